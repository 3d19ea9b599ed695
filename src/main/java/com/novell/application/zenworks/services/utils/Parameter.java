package com.novell.application.zenworks.services.utils;

/**
 * Parameter class implements a parameter definition as defined in the XML for the ZENworks XMLRPC
 * interface.
 */
public class Parameter implements ZenXmdfInterface {

        /**
         * This value is the key under which Method stores the parameter.
         */
        private String name; // uniquely identifies the parameter
        private String displayName; // value that is presented to the user
        private String helpString; // more description of what this parameter displays.
        private int type; // param type


        /**
         * Creates a Parameter with default settings.
         */
        public Parameter() {
                // Empty strings keep the length tests in toXML free of null checks.
                displayName = new String();
                helpString = new String();
                name = new String();

                type = XMLConstants.INTEGER;
        }

        /**
         * Creates a Parameter and initializes its display name.
         * @param name The parameter display name.
         */
        public Parameter(String name) {
                // This sets the display name, not the name. The name stays empty until setName is
                // called.
                this();

                displayName = name;
        }

        /**
         * Creates a Parameter with arguments.
         * @param name The parameter display name.
         * @param helpString The help description of this parameter that is displayed as a help string.
         */
        public Parameter (String name, String helpString) {
                this(name); // initialize display name

                this.helpString = helpString;
        }


        /**
         * Delivers the parameter display name as defined in the XMDF.
         */
        public String getDisplayName() {
                return displayName;
        }


        /**
         * Delivers the parameter name as defined in the XMDF.
         */
        public String getName() {
                return name;
        }

        /**
         * Delivers the parameter Help string as defined in the XMDF.
         */
        public String getHelp() {
                return helpString;
        }

        /**
         * Delivers the parameter type as defined in the XMDF.
         */
        public int getParamType() {
                return this.type;
        }


        /**
         * Sets the Display Name for the name that is displayed to the user.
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
         * Sets the ZENworks special name that is used to identify the Parameter.
         * @param name The new name for this parameter.
         */
        public void setName(String name) {
                this.name = name;
        }

        /**
         * Sets the parameter type as defined in the XMDF.
         */
        public void setParamType(int type) {
                this.type = type;
        }


        /**
         * Creates an XML string for a Parameter.
         * @return A String containing XML description for this Parameter.
         */
        public String toXML() {

                String xml = new String();
                XMLUtils utils = new XMLUtils();

                // Emits nothing when both display name and help are empty. Name and type are never
                // part of the output, so a parameter that has only those set produces an empty
                // string.
                if (displayName.length() > 0 || helpString.length() > 0) {

                        xml += "<param>";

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


                        xml += "</param>";

                }

                return xml;
        }

}
