package daldetec.xmlrpc;

/**
 * Plain Base64, as characters: certificates print it into their text and
 * the signed streams carry signatures in it.
 */
public class Base64
{
   public static char[]
      encode(byte[] data)
   {
      return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
   }

   public static byte[]
      decode(char[] data)
   {
      // Throws IllegalArgumentException on characters outside the basic alphabet, line breaks
      // included.
      return java.util.Base64.getDecoder().decode(new String(data));
   }
}
