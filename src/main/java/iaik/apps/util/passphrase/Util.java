package iaik.apps.util.passphrase;

/**
 * Helpers for the passphrase prompts.
 */
public final class Util {

    private Util() {
    }

    /**
     * Turns a fixed-length PKCS#11 text field, such as a token label, into plain text: cuts the
     * blank (or NUL) padding at its end. null stays null.
     */
    public static String fixString(String string) {
        if (string == null) {
            return null;
        }
        int end = string.length();
        // This trims from the end only, so leading blanks stay. For example, "Token  " gives
        // "Token", and an all-blank field gives "".
        while (end > 0 && (string.charAt(end - 1) == ' ' || string.charAt(end - 1) == '\0')) {
            end--;
        }
        return string.substring(0, end);
    }
}
