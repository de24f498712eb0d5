/*
 * Holds the settings for an elliptic curve integrated encryption scheme: a hash name, a symmetric
 * cipher name with an integer option, a MAC name with an integer option, and two optional
 * shared-secret byte arrays. The no-argument constructor keeps the field defaults, while the other
 * constructors overwrite every setting. Secrets are copied when passed to a constructor or setter,
 * and toString prints a fixed-width summary of the first four settings.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameter specification for elliptic curve integrated encryption scheme
 */
public class ECIESParameterSpec implements AlgorithmParameterSpec {
  /**
   * These defaults apply only through the no-argument constructor; the argument constructors
   * assign whatever they receive, null included.
   */
  private String hashAlgorithm = "SHA256";
  private String symmetricCipher = "XOR";
  private int cryptOpt = 0;
  private String macAlgorithm = "Hmacsha256";
  private int macOpt = 0;
  private byte[] sharedSecret1;
  private byte[] sharedSecret2;

  public ECIESParameterSpec ()
  {
  }

  public ECIESParameterSpec (String hashAlgorithm, String symmetricCipher,
                             int cryptOpt, String macAlgorithm, int macOpt)
          throws CloneNotSupportedException
  {
    // Passes null for both secrets, so they stay null until a setter supplies them.
    this (hashAlgorithm, symmetricCipher, cryptOpt, macAlgorithm, macOpt, null, null);
  }

  public ECIESParameterSpec (String hashAlgorithm, String symmetricCipher,
                             int cryptOpt, String macAlgorithm, int macOpt,
                             byte[] sharedSecret1, byte[] sharedSecret2)
          throws CloneNotSupportedException
  {
    this.hashAlgorithm = hashAlgorithm;
    this.symmetricCipher = symmetricCipher;
    this.cryptOpt = cryptOpt;
    this.macAlgorithm = macAlgorithm;
    this.macOpt = macOpt;
    // A non-null secret is cloned, so later changes to the caller's array do not reach this spec;
    // a null secret leaves the field null.
    if (sharedSecret1 != null) {
      this.sharedSecret1 = sharedSecret1.clone ();
    }
    if (sharedSecret2 != null) {
      this.sharedSecret2 = sharedSecret2.clone ();
    }
  }

  public String getHashAlgorithm ()
  {
    return hashAlgorithm;
  }

  public String getSymmetricCipher ()
  {
    return symmetricCipher;
  }

  public int getCryptOpt ()
  {
    return cryptOpt;
  }

  public String getMacAlgorithm ()
  {
    return macAlgorithm;
  }

  public byte[] getSharedSecret1 ()
  {
    return sharedSecret1;
  }

  public byte[] getSharedSecret2 ()
  {
    return sharedSecret2;
  }

  public int getMacOpt ()
  {
    return macOpt;
  }

  public void setSharedSecret1 (byte[] sharedSecret)
          throws CloneNotSupportedException
  {
    // Same copying rule as the constructor: a non-null array is cloned and null clears the stored
    // secret.
    this.sharedSecret1 = (sharedSecret != null) ? sharedSecret.clone () : null;
  }

  public void setSharedSecret2 (byte[] sharedSecret)
          throws CloneNotSupportedException
  {
    this.sharedSecret2 = (sharedSecret != null) ? sharedSecret.clone () : null;
  }

  public String toString ()
  {
    // Prints only hash, cipher, cryptOpt and MAC, each cut or padded to a fixed width; macOpt and
    // both secrets are left out.
    return "ECIESParameterSpec{" +
            "hashAlgorithm=" + padOrTruncate(hashAlgorithm, 11) +
            " symmetricCipher='" + padOrTruncate(symmetricCipher, 22) +
            " cryptOpt=" + padOrTruncate(String.valueOf (cryptOpt), 4) +
            " macAlgorithm='" + padOrTruncate(macAlgorithm, 15) +
            '}';
  }

  private static String padOrTruncate (String s, int i)
  {
    // Appends a quote, a comma and a run of spaces, then keeps the first i characters: "SHA256"
    // with i = 11 becomes "SHA256'," plus three spaces, a value longer than i loses its tail and
    // the separator, and a null value prints as "null".
    return (s + "',                                          ").substring (0, i);
  }
}
