/*
 * Supplies the SHA-512 key derivation mechanism and the name SHA512Derivation to the shared
 * PKCS11KeyDerivation logic, fetching the mechanism through Mechanism.get on every call.
 */
package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Generic provider for CKM_SHA512_KEY_DERIVATION mechanisms.
 */
public class Sha512KeyDerivation extends PKCS11KeyDerivation
{
    protected Mechanism getMechanism()
    {
        return Mechanism.get(PKCS11Constants.CKM_SHA512_KEY_DERIVATION);
    }

    protected String getAlgorithmName()
    {
        return "SHA512Derivation";
    }
}
