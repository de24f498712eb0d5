package iaik.pkcs.pkcs11.provider;

/**
 * A licence banner, that will be displayed when this class is loaded.
 */

final class LicenseBanner {

  /**
   * Throwaway constructor.
   * <p>
   * THIS CLASS ONLY HAS A STATIC INITIALIZER SO NO INSTANCE SHOULD BE CREATED.
   * </p>
   * 
   */
  protected LicenseBanner () {}

  static {
    // Throwable is caught so that a failure while printing can never make class initialisation
    // fail.
    try {
      String[] mess = new String[] {
          "*****************************************************************************",
          "***                 Welcome to the IAIK PKCS#11 Provider                  ***",
          "***                                                                       ***",
          "*** This version of IAIK JCE is licensed for educational and research use ***",
          "*** and evaluation only. Commercial use of this software is prohibited.   ***",
          "*** For details please see https://vendor.example/sales/#Licences.        ***",
          "*** This message does not appear in the registered commercial version.    ***",
          "*****************************************************************************",
          "" };
      // The banner goes to standard error once per class load, since it runs in the static
      // initializer.
      for (int i = 0; i < mess.length; i++) {
        System.err.println(mess[i]);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

}
