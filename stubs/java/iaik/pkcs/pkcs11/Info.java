/* Stand-in for the PKCS#11 wrapper library (not available): the module information. */
package iaik.pkcs.pkcs11;

/** What C_GetInfo tells about the module. */
public class Info {

    private final String libraryDescription_;

    Info(String libraryDescription) {
        libraryDescription_ = libraryDescription;
    }

    public String getLibraryDescription() {
        return libraryDescription_;
    }
}
