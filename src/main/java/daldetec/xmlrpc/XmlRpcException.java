package daldetec.xmlrpc;

/**
 * A fault answered by an XML-RPC server, with its code and message.
 */
public class XmlRpcException extends Exception
{
   /**
    * The fault code exactly as the server sent it.
    */
   public final int code;

   public XmlRpcException(int code, String message)
   {
      super(message);
      this.code = code;
   }
}
