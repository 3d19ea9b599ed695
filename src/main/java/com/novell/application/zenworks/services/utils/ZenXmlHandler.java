/*
 * Builds a table of Service objects, keyed by service name, from the SAX events of XMDF and XSS
 * documents. currentType holds the state of the element being read and elemStack the states to
 * return to: startElement pushes one state and sets a new one, and each end pops it again, either
 * in endElement or in the setName, setHelp and setDisplayName helpers. Text is gathered in
 * valueString and applied when its element ends. Parsing an XMDF and then an XSS with
 * setProcessingXSS(true) into the same handler limits the second pass to the services and methods
 * the first pass created.
 */
package com.novell.application.zenworks.services.utils;

import java.util.Hashtable;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
*
*	tree generator handler
*
*/
public class ZenXmlHandler implements DocumentHandler {

	private static final int NONE        = 0;
	private static final int INDOC       = 1;
	private static final int INSERVICE   = 2;
	private static final int INMETHOD    = 3;
	private static final int INPARAMS    = 4;
	private static final int INPARAM     = 5;
	private static final int INDISPLAYNAME  = 6;
	private static final int INHELP      = 7;
	private static final int INNAME      = 8;
	private static final int INRETURNTYPE= 9;
	private static final int INRETURNSTRING= 10;
	private static final int INPORT      = 11;
	private static final int INVALUE     = 12;
	private static final int INTYPE      = 13;

	/**
	 * State of the open element; elemStack holds the state that each enclosing element returns to
	 * when it ends.
	 */
	private int currentType = NONE;
	private ZenStack elemStack = new ZenStack();
	private String valueString = null;

	private Service currentService   = null;
	private Method currentMethod     = null;
	private Parameter currentParameter = null;

	/**
	 * methodName is read when a param starts, so a method's name element must come before its
	 * params for existing parameters to be found.
	 */
	private String serviceName = new String();
	private String methodName = new String();
	private static final String PARAMSTRING = "param";
	private int paramCounter = 0;

	/**
	 * Kept across documents parsed by this handler, so the XSS pass sees what the XMDF pass
	 * stored.
	 */
	private Hashtable serviceTable = new Hashtable();

	private boolean xssNotFound = false;
	private boolean processingXSS = false;

	public void attribute(java.lang.String s1, java.lang.String s2, boolean b)
		throws java.lang.Exception 
	{	
		//not called
	}

	/**
	 * Text can arrive in several chunks, so it is appended; elements whose text is used clear
	 * valueString when they start.
	 */
	public void characters(char[] ch, int start, int len) {
		//account for dataFeild returns that are cr deliminated.

		valueString = valueString + new String(ch, start, len);
	}

	public void doctypeDecl(java.lang.String s1, java.lang.String s2, java.lang.String s3)
		throws java.lang.Exception
	{
		//called before the start start element
	}

	public void endDocument() { }

	/**
	 * Each case stores what its element collected and pops the enclosing state; for display name,
	 * help and name the helper does the pop.
	 */
	public void endElement(String name) {
		switch(currentType) {
			// End of an xmdf or xss root: clears the per-document state so a following document
			// starts fresh.
			case INDOC:
				serviceName = new String();
				methodName = new String();

				//clear the counters
				paramCounter = 0;

				currentService = null;
				currentMethod = null;
				currentParameter = null;

				//get the state of the document
				currentType = elemStack.popInt();

				break;
			case INSERVICE:
				// In the XSS pass only services already in the table are kept and marked viewable;
				// an XSS service with no XMDF entry is dropped.
				if (processingXSS) {
					Service s = (Service) serviceTable.get(currentService.getName());
					if (s != null) {
						currentService.setViewable(true);
						serviceTable.put(currentService.getName(), currentService);
					}
				} else {
					serviceTable.put(currentService.getName(), currentService);
				}

				currentService = null;
				serviceName = new String();

				currentType = elemStack.popInt();

				break;
			case INMETHOD:
				// An XSS method is stored only if the service already has one of that name;
				// setName has reused that existing Method, so its fields were updated in place.
				if (processingXSS) {
					Method m = currentService.getMethod(currentMethod.getName());
					if (m != null) {
					//a viwable function
						currentService.setMethod(currentMethod);
					}
				} else {
					currentService.setMethod(currentMethod);
				}

				currentMethod = null;

				methodName = new String();

				currentType = elemStack.popInt();

				break;
			case INPARAMS:
				currentParameter = null;
				paramCounter = 0;

				currentType = elemStack.popInt();

				break;
			case INPARAM:
				currentMethod.addParameter(currentParameter);

				currentType = elemStack.popInt();

				break;
			case INDISPLAYNAME:
				setDisplayName();

				break;
			case INHELP:
				setHelp();

				break;
			case INNAME:
				setName();

				break;
			case INPORT:
				currentService.setPort(valueString);

				currentType = elemStack.popInt();

				break;
			case INRETURNTYPE:
				currentType = elemStack.popInt();

				break;
			case INRETURNSTRING:
				currentMethod.setReturnString(valueString);

				currentType = elemStack.popInt();

				break;
			case INVALUE:
				currentType = elemStack.popInt();

				break;
			// Example: <returnType><string></string></returnType> pushes INMETHOD and then
			// INRETURNTYPE, so the peek sees INRETURNTYPE and the return type becomes STRING;
			// inside <param><value><int></int></value></param> the top is INVALUE, so the
			// parameter gets INTEGER.
			case INTYPE:
				if (elemStack.peekInt() == INRETURNTYPE) {
					currentMethod.setReturnType(setType());
				} else {
					currentParameter.setParamType(setType());
				}

				currentType = elemStack.popInt();

				break;
	} //end switch

}

	public void endExternalEntity(java.lang.String s)
		throws java.lang.Exception
	{}

	public void endPrefixMapping(java.lang.String prefix)
	{//prefix has to do with SAX2
	}

	public void error(java.lang.String s1, java.lang.String s2, int i1, int i2)
		throws java.lang.Exception
   	{}

	/**
	 * Returns the table itself, which later parses through this handler keep changing.
	 */
	public Hashtable getHashTable() {
		return serviceTable;
	}

	public void ignorableWhitespace(char[] ch, int start, int len)
	{ //white space
	}
	  
	public void notationDecl(java.lang.String name, java.lang.String pub, java.lang.String sys)
	{}
	  
	public void processingInstruction(java.lang.String target, java.lang.String data)
	{} 

	public Object resolveEntity(java.lang.String pub, java.lang.String sys)
        throws java.lang.Exception
   {
     return null;
   }

	public void setDocumentLocator(Locator l) { }

	/**
	*	Applies the collected display name to the service, method or parameter
	*	on top of the element stack.
	*/
	private void setDisplayName() {
		// The pops here stand in for the ones endElement skips for INDISPLAYNAME; the peeked state
		// tells which object the text belongs to.
		switch (elemStack.peekInt()) {
			case INSERVICE:
				currentService.setDisplayName(valueString);

				currentType = elemStack.popInt();

				break;
			case INMETHOD:
				currentMethod.setDisplayName(valueString);
	
				currentType = elemStack.popInt();

				break;
			case INPARAM:
				currentParameter.setDisplayName(valueString);

				currentType = elemStack.popInt();

				break;
		} //end switch
	}

	/**
	*	Applies the collected help string to the service, method or parameter
	*	on top of the element stack.
	*/
	private void setHelp() {
		switch (elemStack.peekInt()) {
			case INSERVICE:
				currentService.setHelp(valueString);

				currentType = elemStack.popInt();

				break;
			case INMETHOD:
				currentMethod.setHelp(valueString);

				currentType = elemStack.popInt();

				break;
			case INPARAM:
				currentParameter.setHelp(valueString);

				currentType = elemStack.popInt();

				break;
		} //end switch
}

	/**
	*	Selects or creates the current service or method from the collected name.
	*/
	private void setName() {
		// An existing service of the same name is reused, so a second document adds to it rather
		// than replacing it; an empty name skips the lookup and starts a new Service.
		switch (elemStack.peekInt()) {
			case INSERVICE:
				Service s = null;

				serviceName = valueString;

				if (serviceName.length() > 0) {
					s = (Service) serviceTable.get(serviceName);
				}

				if (s != null) {
					//change the state of the variedbile
					currentService = s;
				} else {
					currentService = new Service();
					currentService.setName(valueString);
				}

				currentType = elemStack.popInt();

				break;
		case INMETHOD:
			Method m = null;
			methodName = valueString;

			// Methods are looked up in the current service the same way, so a service's name
			// element must come before its methods.
			if (methodName.length() > 0) {
				m = currentService.getMethod(methodName);
			}

			if (m != null) {
				currentMethod = m;
			} else {
				currentMethod = new Method();
				currentMethod.setName(valueString);
			}

			currentType = elemStack.popInt();

			break;
		} //end switch
}
	
	/**
	 * Set true after the XMDF has been parsed and before the XSS, so endElement filters against
	 * the stored services.
	 */
	public void setProcessingXSS(boolean isXSS) {
		processingXSS = isXSS;
	}

	/**
	 * The codes are the XMLConstants type codes, in XMLWorker.getType's order. Unknown names give
	 * NIL, the same as "nil".
	 */
	private int setType() {
		if ("int".compareTo(valueString) == 0) {
			return XMLConstants.INTEGER;
		} else if ("boolean".compareTo(valueString) == 0) {
			return XMLConstants.BOOLEAN;
		} else if ("string".compareTo(valueString) == 0) {
			return XMLConstants.STRING;
		} else if ("double".compareTo(valueString) == 0) {
			return XMLConstants.DOUBLE;
		} else if ("dateTime.iso8601".compareTo(valueString) == 0) {
			return XMLConstants.DATETIME;
		} else if ("struct".compareTo(valueString) == 0) {
			return XMLConstants.STRUCT;
		} else if ("array".compareTo(valueString) == 0) {
			return XMLConstants.ARRAY;
		} else if ("base64".compareTo(valueString) == 0) {
			return XMLConstants.BASE64;
		} else if ("nil".compareTo(valueString) == 0) {
			return XMLConstants.NIL;
		} else {
			//unknown types are treated as nil
			return XMLConstants.NIL;
		}
	}

	public void skippedEntity(java.lang.String name)
	{}

	public void startDocument() { }

   /**
    * Tags with one fixed parent push a constant state, for example method always pushes INSERVICE;
    * tags that can appear under several parents push currentType instead.
    */
   public void startElement(String elemName, AttributeList attrs)
		throws SAXException
   {
		if (elemName.compareTo("service") == 0) {
			// Pushes INDOC so the end of the service returns to the root state.
			elemStack.pushInt(INDOC);
			currentType = INSERVICE;
		} else if (elemName.compareTo("method") == 0) {
			elemStack.pushInt(INSERVICE);
			currentType = INMETHOD;
		} else if (elemName.compareTo("params") == 0) {
			elemStack.pushInt(INMETHOD);
			currentType = INPARAMS;
		} else if (elemName.compareTo(PARAMSTRING) == 0) {
			// Parameters are named by position, param0, param1 and so on. The counter advances
			// at each param, found or created, and is cleared at the end of params.
			Parameter p = currentService.getParam(methodName, PARAMSTRING + paramCounter);
			if (p != null) {
				currentParameter = p;
			} else {
				currentParameter = new Parameter();
				currentParameter.setName(PARAMSTRING + paramCounter);
			}
			paramCounter++;

			elemStack.pushInt(INPARAMS);
			currentType = INPARAM;
		} else if (elemName.compareTo("displayName") == 0) {
			// displayName, helpString and name can sit under a service, method or param, so the
			// enclosing state is pushed for the helpers to peek.
			valueString = new String();

			elemStack.pushInt(currentType);

			currentType = INDISPLAYNAME;
		} else if (elemName.compareTo("helpString") == 0) {
			valueString = new String();

			elemStack.pushInt(currentType);
			currentType = INHELP;
		} else if (elemName.compareTo("returnType") == 0) {
			valueString = new String();

			elemStack.pushInt(INMETHOD);
			currentType = INRETURNTYPE;
		} else if (elemName.compareTo("returnString") == 0) {
			valueString = new String();

			elemStack.pushInt(INMETHOD);
			currentType = INRETURNSTRING;
		} else if (elemName.compareTo("name") == 0) {
			valueString = new String();

			elemStack.pushInt(currentType);

			currentType = INNAME;
		} else if (elemName.compareTo("port") == 0) {
			valueString = new String();

			elemStack.pushInt(INSERVICE);

			currentType = INPORT;
		} else if (elemName.compareTo("xmdf") == 0) {
			// Root elements push the previous state, NONE for the first document, and switch to
			// INDOC.
			elemStack.pushInt(currentType);

			currentType = INDOC;
		} else if (elemName.compareTo("xss") == 0) {
			elemStack.pushInt(currentType);
			currentType = INDOC;
		} else if (elemName.compareTo("value") == 0) {
			elemStack.pushInt(currentType);

			currentType = INVALUE;
		} else {
			// Any other tag is a type tag such as <double>; its name becomes the value that
			// setType maps when it ends.
			valueString = elemName;

			elemStack.pushInt(currentType);

			currentType = INTYPE;
		}
	}


	public void startPrefixMapping(java.lang.String prefix, java.lang.String uri)
	{//SAX2
	}

	public void startExternalEntity(java.lang.String systemId)
		throws java.lang.Exception
	{}

	public void unparsedEntityDecl(java.lang.String name, java.lang.String publicId, java.lang.String systemId, java.lang.String notationName) 
	{//unparsed
	}

} //end ZenXMLHandler
