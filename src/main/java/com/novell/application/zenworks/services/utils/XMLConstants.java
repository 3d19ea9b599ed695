/*
 * Holds the shared constants: integer codes for XML-RPC value types, element names for XML-RPC
 * messages and the service description, servlet request paths, keystore directory names, property
 * keys, localhost identifiers and the keep-alive timeout.
 */
package com.novell.application.zenworks.services.utils;

/**
 * XMLConstants class contains definitions for the XMLRPC and XMDF for the
 * ZENworks project.
 */
public class XMLConstants {

    /**
     * Type codes run from 0 to 8. Each pairs with the ELEM_ tag that has the same suffix below, so
     * STRING (2) goes with "string". Method and Parameter default their type to INTEGER.
     */
    public final static int INTEGER = 0;
    public final static int BOOLEAN = 1;
    public final static int STRING = 2;
    public final static int DOUBLE = 3;
    public final static int DATETIME = 4;
    public final static int STRUCT = 5;
    public final static int ARRAY = 6;
    public final static int BASE64 = 7;
    public final static int NIL = 8;

    /**
     * XMLUtils writes this declaration first into each file it opens.
     */
    public final static String XMLHEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    public final static String XMDF_DOC = "xmdf";
    public final static String XSS_DOC = "xss";

    /**
     * Service, Method and Parameter toXML write the same tags as string literals, so changing a
     * value here does not change their output.
     */
    public final static String ELEM_SERVICE = "service";
    public static final String ELEM_NAME = "name";
    public static final String ELEM_DISPLAY_NAME = "displayName";
    public static final String ELEM_HELP_STRING = "helpString";
    public static final String ELEM_METHOD = "method";
    public static final String ELEM_RETURN_TYPE = "returnType";
    public static final String ELEM_RETURN_STRING = "returnString";
    public static final String ELEM_PARAMS = "params";
    public static final String ELEM_PARAM = "param";
    public static final String ELEM_PORT = "port";

    public static final String ELEM_VALUE = "value";
    public static final String ELEM_INTEGER = "int";
    public static final String ELEM_BOOLEAN = "boolean";
    public static final String ELEM_STRING = "string";
    public static final String ELEM_DOUBLE = "double";
    /**
     * The ISO 8601 suffix is part of the tag name itself.
     */
    public static final String ELEM_DATETIME = "dateTime.iso8601";
    public static final String ELEM_STRUCT = "struct";
    public static final String ELEM_ARRAY = "array";
    public static final String ELEM_BASE64 = "base64";
    public static final String ELEM_NIL = "nil";

    public static final String ELEM_METHOD_NAME = "methodName";
    public final static String ELEM_FAULT_CODE = "faultCode";
    public final static String ELEM_FAULT_STRING = "faultString";
    public static final String ELEM_METHOD_RESPONSE = "methodResponse";

    public final static String ELEM_FAULT = "fault";

    public static final String ELEM_MEMBER = "member";

    public final static String SERVLET_URL = "/XMLRPCServlet/servlet/XMLRPCServlet";
    public final static String PROXY_SERVLET_URL = "/XMLProxyServlet/servlet/XMLProxyServlet";
    /**
     * Unlike the other two paths, this one carries a query string.
     */
    public final static String CS_SERVLET_URL = "/nps/servlet/portalservice?NPService=zfsca.ca";

    public final static String CA_KEYSTORE_DIRECTORY = "ZfSCA";
    public final static String XMLRPC_KEYSTORE_DIRECTORY = "XMLRPC";

    public final static String LOCALHOST_IP = "127.0.0.1";
    public final static String LOCALHOST_NAME = "localhost";

    public final static String XMLSECURITYDIR = "XMLSecurityDir";

    public final static String ZWS_PROPERTY_KEY = "zws_properties";
    public final static String ZWS_PROPERTY_FILE = "zws.properties";

    public final static String DEBUG = "debug";

    public final static String CSCERT = "CSCERT";
    public final static String XMLCERT = "XMLCERT";

    /**
     * 5 * 60 * 1000 = 300000 ms. ServiceObj.isStillAlive reports a service dead only when more
     * than this has passed since its last keep-alive, so exactly 300000 ms still counts as alive.
     */
    public final static int KEEP_ALIVE_TIMEOUT = 5 * 60 * 1000; // 5 minutes



        public final static String PORT_MSG = "GET_PORT";
        public final static String SECURE_MSG = "GET_SECURITY";

}
