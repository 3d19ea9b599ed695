package com.novell.application.zenworks.services.utils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Method class implements a Method as defined in the XML
 * for the ZENworks XMLRPC interface.
 */
public class Method implements ZenXmdfInterface {

        /**
         * Parameters are keyed by their name, so adding one with an existing name replaces it.
         * Enumeration follows Hashtable order, not insertion order.
         */
        private Hashtable paramTable;
        private String name;
        private String displayName;
        private String helpString;
        private String returnString;
        private int returnType;

        private static final String paramString  = "param";


        /**
         * Creates a Method with default settings.
         */
        public Method () {
                paramTable = new Hashtable();

                // Empty strings rather than null, so toXML can test lengths without null checks.
                name = new String();
                displayName = new String();
                helpString  = new String();
                returnString = new String();
                returnType = XMLConstants.INTEGER;
        }

        /**
         * Creates a method and initializes its name.
         * @param name The method name.
         */
        public Method(String name) {
                this();

                this.name = name;
        }

        /**
         * Creates a Method with arguments.
         * @param name The method name.
         * @param helpString The help description of this method that is displayed as a help string.
         */
        public Method (String name, String helpString) {
                this(name); // initialize name

                this.helpString = helpString;
        }


        /**
         * Delivers the parameter given a parameter name as defined in the XMDF for this method.
         * @param paramName The parameter name to be returned.
         */
        public Parameter getParameter(String paramName) {
                return (Parameter) paramTable.get(paramName);
        }

        /**
         * Delivers the return String for this method as specified in the XMDF.
         */
        public String getReturnString() {
                return returnString;
        }


        /**
         * Sets a parameter to be used by this method.
         * @param param A Parameter object for a passed parameter.
         */
        public void addParameter(Parameter param) {
                // Parameters built with Parameter(String) keep an empty name until setName is
                // called, so they all share the key "" and replace one another.
                paramTable.put(param.getName(), param);
        }


        /**
         * Delivers the Parameter names.
         */
        public Vector getParamNames() {
                // Names come back in Hashtable order, which can differ from the order they were
                // added.
                Vector paramNames = new Vector();
                Enumeration e = paramTable.keys();

                while (e.hasMoreElements()) {
                        paramNames.addElement(e.nextElement());
                }
                return paramNames;
        }

        /**
         * Delivers the Parameter count.
         * @return The returned value.
         */
        public int getParamCount() {
                return paramTable.size();
        }

        /**
         * Deliver the return type as specified in the XMDF for this method.
         * @return The returned value.
         */
        public int getReturnType() {
                return returnType;
        }


        /**
         * Delivers the display Name as defined in the XMDF.
         * @return The returned value.
         */
        public String getDisplayName() {
                return displayName;
        }

        /**
         * Delivers the Help String of this method as specified in the XMDF.
         */
        public String getHelp() {
                return helpString;
        }

        /**
         * Delivers the method name as defined in the XMDF.
         */
        public String getName() {
                return name;
        }


        /**
         * Deletes the Parameter at the specified index location.
         * @param index The parameter to delete.
         */
        public void removeParameter(int index) {
                // The index counts in Hashtable enumeration order, not insertion order. An index
                // outside 0..count-1 removes nothing.
                int i = 0;
                Enumeration e = paramTable.keys();

                while (e.hasMoreElements()) {
                        if (index == i++ ) {
                                Object obj = e.nextElement();
                                paramTable.remove(obj);
                        } else {
                                e.nextElement();
                        }
                }
        }


        /**
         * Sets the display Name for the name that is displayed to the user.
         * @param dispName
         */
        public void setDisplayName(String dispName) {
                displayName = dispName;
        }


        /**
         * Sets the help message that is displayed to the user.
         * @param help
         */
        public void setHelp(String help) {
                helpString = help;
        }


        /**
         * Sets the ZENworks special name that is used to identify the Method.
         * @param name The new name for this method.
         */
        public void setName(String name) {
                this.name = name;
        }

        /**
         * Sets the return type as specified in the XMDF.
         */
        public void setReturnType(int type) {
                returnType = type;
        }

        /**
         * Sets the return String for this method as specified in the XMDF.
         */
        public void setReturnString(String retString) {
                returnString = retString;
        }

        /**
         * Creates an XML string for a Method.
         * @return A String containing XML description for this Method.
         */
        public String toXML() {

                // An unnamed method yields an empty string and so vanishes from the enclosing
                // service XML. Texts have their <, > and & escaped.
                String xml = new String();
                XMLUtils utils = new XMLUtils();

                if (name.length() > 0) {

                        xml += "<method>";
                        xml += "<name>";
                        xml += name;
                        xml += "</name>";

                        if (displayName.length() > 0) {
                                xml += "<displayName>";
                                xml += utils.preProcessString(displayName);
                                xml += "</displayName>";
                        }

                        if (helpString.length() > 0) {
                                xml += "<helpString>";
                                xml += utils.preProcessString(helpString);
                                xml += "</helpString>";
                        }


                        if (returnString.length() > 0) {
                                xml += "<returnString>";
                                xml += utils.preProcessString(returnString);
                                xml += "</returnString>";
                        }

                        // The params wrapper is written whenever the table is non-empty, even if
                        // every parameter renders as an empty string.
                        if (paramTable.size() > 0) {//write the params
                                xml += "<params>";
                                Enumeration e = paramTable.keys();
                                while (e.hasMoreElements()) {
                                        String key = (String)e.nextElement();
                                        Parameter tempParam = ((Parameter)paramTable.get(key));
                                        xml += tempParam.toXML();
                                }
                                xml += "</params>";
                        }

                        xml += "</method>";
                }
                return xml;
        }


}
