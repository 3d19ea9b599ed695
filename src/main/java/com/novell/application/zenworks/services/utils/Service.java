package com.novell.application.zenworks.services.utils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Service class creates a service as defined in the XML for the ZENworks
 * XMLRPC interface. A service is a description of what functionality the service
 * will perform.
 */

public class Service implements ZenXmdfInterface {

    private String name; // service name used by the system
    private String displayName; // service name displayed to the user
    private String helpString; // description of the service in the form of a
                               // String
    private int port; // port number for this service
    private boolean viewable; // true if this service will be viewable in a
                              // repository

    private Hashtable methodTable; // contain the methods for the service

    /**
     * Creates a Service with default settings.
     */
    public Service() {
        // Methods are keyed by the name they had when setMethod was called.
        methodTable = new Hashtable();

        name = new String();
        displayName = new String();
        helpString = new String();
        // Stays 80 until setPort is called.
        port = 80;
        viewable = false;
    }

    /**
     * Creates a Service and initializes its display name.
     * 
     * @param name
     *            The service display name.
     */
    public Service(String name) {
        // This sets the display name only. toXML emits nothing until setName gives the service a
        // name.
        this();

        this.displayName = name;
    }

    /**
     * Creates a Service with arguments.
     * 
     * @param name
     *            The service display name.
     * @param helpString
     *            The help description of this service that is displayed as a
     *            help string.
     */
    public Service(String name, String helpString) {
        this(name); // initialize display name

        this.helpString = helpString;
    }

    /**
     * Delivers the method via the method name as defined in the XMDF.
     * 
     * @param methodName
     *            The name of the method to be returned.
     */
    public Method getMethod(String methodName) {
        return (Method) methodTable.get(methodName);
    }

    /**
     * Sets the method that implements the Service.
     * 
     * @param method
     *            The XMDF defining the method.
     */
    public void setMethod(Method method) {
        // The key is taken now. Renaming the method later does not move it, so getMethod with the
        // new name returns null.
        methodTable.put(method.getName(), method);
    }

    /**
     * Returns the parameter for the given method name and parameter name.
     * 
     * @param methName
     *            The method name as defined in the XMDF.
     * @param paramName
     *            The paramater name as defined in the XMDF.
     * @return The requested parameter, null if the method is not found.
     */
    public Parameter getParam(String methName, String paramName) {
        // Also null when the method exists but has no parameter of that name.
        Method tempMeth = getMethod(methName);
        if (tempMeth != null)
            return tempMeth.getParameter(paramName);
        else
            return null;
    }

    /**
     * Delivers the viewable field as defined in the XMDF.
     * 
     * @return The returned value.
     */
    public boolean getViewable() {
        return this.viewable;
    }

    /**
     * Sets a parameter that is used to call this method as defined in the XMDF.
     * 
     * @param methodName
     *            The method name associated with this parameter.
     * @param param
     *            A Parameter object
     */
    public void addParameter(String methodName, Parameter param) {

        // Ignored when no method of that name has been set, so methods must be set before their
        // parameters are added.
        Method tempMeth = (Method) methodTable.get(methodName);

        if (tempMeth != null)
            tempMeth.addParameter(param);

    }

    /**
     * Delivers the method count.
     * 
     * @return The number of methods.
     */
    public int getMethodCount() {

        return methodTable.size();
    }

    /**
     * Delivers the method names.
     * 
     * @return A vector containing method names.
     */
    public Vector getMethodNames() {

        Vector methNames = new Vector();
        Enumeration e = methodTable.keys();

        while (e.hasMoreElements())
            methNames.addElement(e.nextElement());

        return methNames;
    }

    /**
     * Delivers the methods display names as defined in the XMDF.
     * 
     * @return The returned value.
     */
    public Vector getMethodDisplayNames() {

        // Display names come in Hashtable order. Methods without a display name contribute empty
        // strings.
        Vector methNames = new Vector();
        Enumeration e = methodTable.keys();

        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            Method tempMeth = (Method) methodTable.get(key);
            String dispName = tempMeth.getDisplayName();

            methNames.addElement(dispName);
        }

        return methNames;
    }

    /**
     * Returns the help string for the specified method as defined in the XMDF.
     * 
     * @param methName
     *            The method name.
     * @return The method's help string.
     */
    public String getMethodHelp(String methName) {

        // Returns null both for an unknown method and for an empty help string, so callers cannot
        // tell the two apart.
        String helpString = new String();
        Method tempMeth = (Method) methodTable.get(methName);

        if (tempMeth != null) {
            helpString = tempMeth.getHelp();
            if (helpString.length() > 0)
                return helpString;
        } else
            return null;

        return null;
    }

    /**
     * Delivers the service name use by ZENworks as defined in the XMDF.
     * 
     * @return The returned value.
     */
    public String getName() {
        return name;
    }

    /**
     * Delivers the display name for the service as defined in the XMDF.
     * 
     * @return The returned value.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Delivers the help message that is displayed to the user.
     */
    public String getHelp() {
        return helpString;
    }

    /**
     * Delivers the specified method that was deleted.
     */
    public Method removeMethod(String methodName) {
        // Returns null when no method had that name.
        return (Method) methodTable.remove(methodName);
    }

    /**
     * Sets the Display name.
     * 
     * @param dispName
     */
    public void setDisplayName(String dispName) {
        displayName = dispName;
    }

    /**
     * Sets the help message.
     * 
     * @param help
     */
    public void setHelp(String help) {
        helpString = help;
    }

    /**
     * Sets the ZENworks special name this is used to identify the service.
     * 
     * @param name
     *            The new name for this service.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the port number for this service.
     * 
     * @param strPort
     *            The string representation of the port integer.
     */
    public void setPort(String strPort) {
        // A non-numeric string throws NumberFormatException and leaves the port unchanged.
        port = Integer.parseInt(strPort);
    }

    /**
     * Sets the viewable flag as defined in the XMDF.
     * 
     * @param isViewable
     */
    public void setViewable(boolean isViewable) {
        this.viewable = isViewable;
    }

    /**
     * Creates an XML string for this service.
     * 
     * @return A String containing XML description for this service,
     */
    public String toXML() {

        String xml = new String();
        XMLUtils utils = new XMLUtils();

        // An unnamed service yields an empty string. Methods go directly inside service, with no
        // wrapper, in Hashtable order. Port and viewable are not written.
        if (name.length() > 0) {
            xml += "<service>";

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

            if (methodTable.size() > 0) { // write out the methods
                Enumeration e = methodTable.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    Method tempMeth = ((Method) methodTable.get(key));
                    xml += tempMeth.toXML();
                }
            }

            xml += "</service>";
        }

        return xml;
    }

}
