package iaik.pkcs.pkcs11.provider;

/**
 * Constants shared by the provider classes.
 */
public final class Constants {

    /** The platform's line separator. */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * The class only holds constants, so it is never instantiated.
     */
    private Constants() {
    }
}
