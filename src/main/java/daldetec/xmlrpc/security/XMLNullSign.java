/*
 * Supplies a Signature whose init and update steps keep no state, so the output of signing or
 * verifying never depends on the key or data given.
 */
package daldetec.xmlrpc.security;

import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/**
 * This class provides "null signatures": signing yields a fixed
 * byte sequence and every signature verifies.
 */

public class XMLNullSign extends Signature implements Cloneable {

  public XMLNullSign() {
    // The algorithm name matches the "Signature.NULLXML" entry that XMLSecurityProvider registers.
    super("NULLXML");
  }

  public void engineInitSign(PrivateKey privateKey) {
  }

  public void engineInitVerify(PublicKey publicKey) {
  }

  public void engineUpdate(byte input) {
  }

  public void engineUpdate(byte[] buf, int offset, int length) {
  }

  public byte[] engineSign() {
    byte[] result = new byte[8];
    // A byte counter is enough because it only runs from 0 to 7, so the result is always
    // {0,1,2,3,4,5,6,7}.
    for (byte i = 0; i < result.length; i++) {
      result[i] = i;
    }
    return result;
  }

  public boolean engineVerify(byte[] sigBytes) {
    return true;
  }

  public void engineSetParameter(String param,
                                 Object value)
                          throws InvalidParameterException {
    // Every parameter name and value is rejected, while reading any parameter yields null.
    throw new InvalidParameterException("No parameters excepted.");
  }

  public Object engineGetParameter(String param) {
    return null;
  }
}
