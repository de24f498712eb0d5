package iaik.pkcs.pkcs11.provider;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.BooleanAttribute;
import iaik.pkcs.pkcs11.objects.CAST128SecretKey;
import iaik.pkcs.pkcs11.objects.CAST3SecretKey;
import iaik.pkcs.pkcs11.objects.CASTSecretKey;
import iaik.pkcs.pkcs11.objects.DES2SecretKey;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.DESSecretKey;
import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.DSAPrivateKey;
import iaik.pkcs.pkcs11.objects.DSAPublicKey;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.GenericSecretKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.IDEASecretKey;
import iaik.pkcs.pkcs11.objects.KEAPrivateKey;
import iaik.pkcs.pkcs11.objects.KEAPublicKey;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.RC2SecretKey;
import iaik.pkcs.pkcs11.objects.RC4SecretKey;
import iaik.pkcs.pkcs11.objects.RC5SecretKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X942DHPrivateKey;
import iaik.pkcs.pkcs11.objects.X942DHPublicKey;
import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DHParameterSpec;

/**
 * <B>DefaultKeyHandler</B> is the default implementation of the <CODE>KeyHandler</CODE>
 * class. It provides templates for key-pair and secret key generation
 * and can perform automatic conversion of keys, if <CODE>AUTO_CONVERSION</CODE> is
 * set to <CODE>true</CODE> in this object's properties (either in the default
 * properties file
 * <CODE>iaik/pkcs/pkcs11/provider/default/DefaultKeyHandler.properties</CODE>, or the
 * user-defined file <CODE>
 * iaik/pkcs/pkcs11/provider/DefaultKeyHandler.properties</CODE>).
 *
 */
public class DefaultKeyHandler extends KeyHandler
{

    /**
     * DH parameter 512 bit prime.
     */
    private static final byte[] dhPrime512 = {-16, 96, -49, -94, 63, 101, -102, 18, 62, -106, 112, 61, 83, 105,
            -74, 97, 18, 6, -76, -25, 34, -125, -122, -105, 23, -55, -3, 123, 63, -98, 46, 84, -114, -5, 24, 50, -12,
            12, 83, -36, 8, -86, -2, -107, -103, -3, -81, 76, 57, 21, 101, 43, 2, 19, -111, -127, -58, 35, -107, 70,
            -73, -90, -39, -43};

    /**
     * DH parameter 512 bit base.
     */
    private static final byte[] dhBase512 = {15, 64, 8, 104, -4, 110, -4, 18, 96, -7, 67, 83, -22, -53, 73, -29, 20,
            1, 4, 58, 24, 18, -112, -79, 15, 46, -105, -128, -18, 116, -116, -102, 0, 33, -4, 89, 95, 93, 13, -16, 5,
            -104, 31, -36, -85, -24, -65, -120, 116, 23, -64, 108, 31, 91, -90, -104, -114, -10, -73, -109, 100, -73,
            -115, 5};

    /**
     * DH parameter 768 bit prime.
     */
    private static final byte[] dhPrime768 = {-21, -72, 13, 18, 0, 59, 110, -65, 46, 18, 112, 82, -74, 105, -27, 109,
            115, 70, 42, 21, -32, 92, 109, 46, -2, 60, 103, 22, -48, -8, -19, 78, 53, -64, -62, 37, -26, -37, 116, -16,
            95, -78, -30, -61, 10, 75, -126, -15, -86, -49, 9, -7, 2, -89, 6, 87, -72, 72, 47, -48, 100, -86, -72, -9,
            -6, -118, -111, -117, -89, 9, -49, -33, 46, -52, -92, 29, -84, -104, -31, 16, -38, 125, 12, 40, -25, 0,
            -67, 73, 126, 1, -101, 22, -57, 113, 59, -13};

    /**
     * DH parameter 768 bit base.
     */
    private static final byte[] dhBase768 = {55, 97, -4, 22, -70, 100, -6, 34, -90, 57, -102, 36, -75, -35, 100, -40,
            20, 57, 0, 14, 52, -4, -39, -119, 22, 51, -58, 10, -73, -104, -102, 121, 21, -91, 65, -33, -37, 27, 45, 35,
            93, 74, -104, -121, 26, 83, -88, 116, 23, -93, -70, -116, -82, 95, 26, 10, 112, -71, 23, -10, -96, 21, -62,
            101, -40, -113, -55, -88, -34, 3, 79, 83, -44, 97, -103, -66, -104, 97, -66, -68, 0, 102, 31, -41, -57, 89,
            -43, 99, -127, 108, 6, -124, -93, 81, 31, -64};

    /**
     * DH parameter 1024 bit prime.
     */
    private static final byte[] dhPrime1024 = {-86, -62, 47, 83, 18, -118, 18, 67, -88, 34, 84, -59, 33, 121, -48,
            -69, 25, -17, 103, -118, 50, -45, 87, 67, 33, 75, -114, -126, 18, -74, 76, -88, 89, -121, -41, 30, 101,
            112, 34, -43, 66, 17, -55, 56, -16, -75, 40, 95, -101, -53, 11, 91, -110, 72, -109, 52, 72, -58, 118, -116,
            -43, 3, 98, 105, -52, 12, -11, -15, 11, -111, -104, 79, 105, -76, -118, -40, 47, -102, 117, -97, -75, 103,
            -9, -89, -9, 79, 10, 96, -38, -83, -115, -60, 40, 93, 26, 54, 81, 54, 58, -59, 127, -69, 99, -46, -26, -59,
            -81, -21, -15, 112, 51, -55, -64, -88, -8, 31, -80, -92, -15, -8, 103, 78, -112, 105, 123, -13, -25, 103};

    /**
     * DH parameter 1024 bit base.
     */
    private static final byte[] dhBase1024 = {102, 80, -68, -58, -75, -14, -72, -127, -71, -65, 88, -122, 20, 64,
            -43, 35, -111, 32, 111, 73, 109, -24, -50, 11, 6, -128, -113, -96, 61, -49, 96, -127, -36, 63, -96, -87,
            91, -98, -94, -65, -18, 68, -52, -9, -101, -102, -118, -108, 106, 27, -43, 54, -48, 41, 112, -128, 54, -59,
            -47, -14, -56, -86, -118, 48, 100, 77, 2, 19, -123, -111, -103, 77, -90, -52, 59, -112, -123, -117, -33,
            115, 66, -97, -42, -102, -28, -104, 25, 103, -39, 10, 77, 110, -34, 28, -54, 110, 2, 117, 22, -116, -107,
            69, -86, -84, 111, -90, -77, 20, 39, -23, 97, -65, -92, -79, 80, 9, -28, -119, 20, -2, -48, -96, -90, -119,
            -50, 106, 47, -111};

    /**
     * DH parameter 2048 bit prime.
     */
    private static final byte[] dhPrime2048 = {-37, 102, 2, -42, -109, 117, -21, 67, -115, 11, -49, 126, 113, -103,
            22, 95, -21, 40, 103, 76, 21, -53, -95, -112, 76, -89, -127, 120, -1, 9, 44, 121, -46, 115, -85, -102, -8,
            13, 126, -42, 88, -26, 61, 44, 98, -42, 27, 13, 65, 58, -99, 49, 55, -72, -52, -33, -94, -9, 59, -74, -46,
            -105, -87, -76, 62, -38, -125, 16, -105, -85, 124, 98, -57, -56, 123, -14, -24, 50, -94, 57, 24, -37, -118,
            6, -17, -87, 87, 59, -121, 99, 68, -32, 51, 58, 52, 11, -3, 43, 27, 31, 38, 127, 3, 119, 120, -52, 107,
            100, 83, 27, 30, 122, -43, 10, -18, 37, -2, -110, 16, 85, 60, 101, -42, 85, 112, -44, 89, -81, 62, 15, -67,
            -15, -114, -84, 113, 90, -95, 110, 82, -103, 5, 93, -24, 27, -123, -93, 5, 77, 78, 29, 122, 62, -16, 120,
            -18, -30, -69, 104, -54, 23, 1, 37, 6, 127, 51, -23, -46, 82, 115, 32, -111, -63, -112, 122, 98, -58, 65,
            -6, 96, 71, 65, -52, 53, 60, -74, 28, -6, 33, 96, 82, -44, 18, -123, 12, 104, -29, 27, 116, -8, -24, 96,
            79, -56, -39, -71, 7, -29, -102, -23, 96, -92, 23, 25, -124, -57, -17, -105, 103, -100, 122, -85, 118, -83,
            4, 55, 121, -88, -38, -126, -6, 42, 117, -7, 126, -57, -54, -1, -116, 78, 114, 108, -67, 36, 65, 85, -90,
            3, -91, -16, 52, -66, 123, 20, -111, 99, 71};

    /**
     * DH parameter 2048 bit base.
     */
    private static final byte[] dhBase2048 = {-117, 86, 122, -83, -22, 101, -41, -52, 21, 62, -122, -80, -111, 60,
            -113, -91, -109, 46, -113, -99, -62, -99, 15, -120, -2, 37, -86, 12, 93, -116, -63, 5, 115, 35, -28, 100,
            113, -93, -14, 71, -65, -93, 119, -26, -62, 86, -43, 26, 55, -33, 57, 93, 66, -67, -75, -54, -77, 34, 24,
            -62, -36, 5, -120, 41, 108, -22, 75, -95, -38, -61, 85, 86, -122, 122, 120, -71, -36, -82, 85, 14, -107,
            -46, -35, -43, -29, 23, -95, 59, -80, 33, 36, 37, 80, 44, 56, 31, -53, -6, -113, -31, -75, -84, 63, 26, 106,
            11, -48, 60, 10, -117, -61, 16, -103, -30, 44, -19, -110, 71, 127, -106, -1, 56, -82, -54, 28, 84, 65, 99,
            -34, 97, 118, 125, 36, 59, 51, 99, -78, -1, 20, 21, 77, -80, 54, -91, -99, 76, -110, -19, 120, 82, -115, 41,
            54, 103, -21, 38, 94, 96, 89, -45, -78, 119, 73, -61, -10, 73, 56, 13, 97, -104, -107, -98, 15, 107, 117,
            45, 46, 51, 54, -34, -29, 9, -84, 32, 86, -9, -61, -99, 125, 45, -94, -123, 78, -84, 34, -38, -89, 84, -80,
            -18, 81, -36, -66, -122, -107, -98, -44, -30, 52, 103, -83, 107, -116, -3, -42, 50, 78, 126, -125, -44, 72,
            -3, 39, -40, 37, -37, 76, -43, 0, 46, 103, 10, -8, 45, -46, -60, -44, 53, 52, -111, 113, -30, -6, 76, -9, 1,
            -64, 3, 47, -66, 89, -42, -30, -85, 0, -21};

    /**
     * X9.42 DH parameter Base 512.
     */
    private static final byte[] x942Base512 = {126, 19, 102, -15, -94, -46, 109, -107, -39, -27, -116, 104, -127,
            117, -11, -86, 102, -38, -9, 42, 61, -40, 20, 89, 99, -16, 46, -39, -69, -110, 87, -122, -113, -73, -39,
            -124, -63, 86, 122, 72, 43, -119, 84, 87, -88, 38, -111, 19, 36, 78, -56, -101, 9, -126, 71, -61, 38, 118,
            109, -3, 8, -126, -50, 65};

    /**
     * X9.42 DH parameter Prime 512.
     */
    private static final byte[] x942Prime512 = {-67, 46, 57, -115, 64, -123, -71, -120, 116, 123, -101, -7, 22, 89,
            -121, 106, 42, -72, -19, -48, -114, 97, 29, 112, -88, -19, -46, 72, -115, 7, -35, 7, 63, 105, 10, 9, -31,
            -13, -61, -95, -5, -33, -83, -49, -97, 67, -118, 103, -6, 78, 4, -112, 13, -4, 75, 1, -50, -66, 115, 66,
            -24, 4, 61, -21};

    /**
     * X9.42 DH parameter SubPrime 512.
     */
    private static final byte[] x942Subprime512 = {13, -114, -61, 92, -65, -63, 114, -32, -128, 39, -76, 45, -110,
            32, -1, 78, -107, -54, 47, 75, -19, -22, -28, 31, 85, 18, 62, 41, 99, 0, 79, 83, -19, -27, -88, 24, -41,
            -17};

    /**
     * X9.42 DH parameter Base 768.
     */
    private static final byte[] x942Base768 = {-119, -61, -126, -41, 13, 34, 26, 27, 42, 102, 81, 41, -74, 53, 11,
            -23, 99, 91, -10, -65, 22, 106, -26, -35, -102, 46, -37, -7, 9, 6, -6, 68, -19, -60, 120, -106, 85, -41, 98,
            -34, -38, 94, -61, 101, -128, -3, -59, -36, -74, 6, -21, -86, -124, 22, 20, -111, -87, -59, 82, 45, 46, 95,
            -7, -72, -48, 110, -71, 93, 114, 32, 2, -9, -86, 22, 12, 98, -87, -102, -18, 3, 107, -34, 103, -46, 69,
            -119, -35, 110, -115, 17, -29, -88, 90, 83, 107, 83};

    /**
     * X9.42 DH parameter Prime 768.
     */
    private static final byte[] x942Prime768 = {-24, -70, 122, -95, -76, 114, 87, 26, -66, -77, -63, 104, 110, -70,
            84, 75, -43, 70, -118, -40, 41, 96, 107, 13, -117, -86, 24, 1, 113, 25, 46, -8, 111, 18, 68, -12, -5, 83,
            -2, -23, 19, -90, -39, -81, -125, 94, -119, -91, 28, -116, 39, 59, 55, 50, -124, 110, -112, 10, -89, -69,
            -116, 71, 47, -76, -111, -80, 101, -58, -25, 54, 46, 36, -71, 8, 20, -41, 22, 9, -18, -84, 102, -11, 20,
            -82, 73, 63, 5, -71, 102, -114, -51, -44, 15, 123, 79, -69};

    /**
     * X9.42 DH parameter SubPrime 768.
     */
    private static final byte[] x942Subprime768 = {14, -102, -25, 93, -42, 68, 39, -17, -27, 34, -88, 46, 115, -62,
            -28, 62, 3, 60, 83, -32, -69, -50, -98, -54, -115, -8, 88, 55, -58, -117, 17, 49, -42, 76, -97, -25, -93,
            49};

    /**
     * X9.42 DH parameter Base 1024.
     */
    private static final byte[] x942Base1024 = {124, -108, 123, 56, -47, 64, 17, -18, -58, -106, -40, 14, -115, 114,
            44, -76, 58, 108, -82, 53, 109, 32, 106, 58, -29, 67, 45, 98, 55, -28, -125, -43, -93, 127, -108, -125, 103,
            86, 108, 28, -38, -82, -80, -9, -100, -120, 111, 38, -59, 10, 116, 69, 107, 64, -52, 59, 97, 90, 90, -120,
            59, 44, -124, 31, 71, 27, 5, -25, 115, 66, 49, -108, -2, 77, 59, 118, -76, 58, 5, 88, -97, -117, 60, -15,
            77, -33, -110, -114, 17, 34, -107, 28, -32, 121, 109, 37, -81, -67, 94, -106, 75, -86, -43, -45, -64, -85,
            33, -45, 97, -90, -39, 33, 62, 115, -120, 9, 8, -11, 82, -68, -88, -115, 29, -36, -9, 35, -72, 90};

    /**
     * X9.42 DH parameter Prime 1024.
     */
    private static final byte[] x942Prime1024 = {-27, -21, -122, 101, 122, -77, 95, 11, -58, 29, -16, -114, -2, -5,
            -12, -15, -126, 77, 94, -21, -74, 72, 59, 78, -96, 67, -48, 31, -34, -53, -114, -4, -121, -83, 82, 16, -126,
            79, 84, 30, -107, -51, 33, 54, -65, -51, 84, 105, -3, -126, -9, 116, 117, -124, -96, 20, 113, 100, -105,
            -102, 4, 103, -53, 48, 10, -73, -51, 6, 127, 121, 9, -117, -111, -36, -111, -42, -104, 29, -41, 23, -13,
            -58, -45, 7, 73, -70, 82, 60, 116, -127, -125, 29, -116, -26, 51, -29, 8, 59, -92, 39, -102, -30, -27, 17,
            46, 66, 38, -49, -97, 19, -19, -100, -17, -78, -79, 3, 38, -100, 32, -40, -79, 77, 108, 28, -40, -46, -51,
            -13};

    /**
     * X9.42 DH parameter SubPrime 1024.
     */
    private static final byte[] x942Subprime1024 = {10, 70, -69, -105, -95, 52, 74, 90, -86, -41, 34, 86, 86, 10,
            -100, 121, -95, -73, 30, -77, -61, 60, 102, 102, -100, -17, 27, -125, 11, -69, -85, 100, -41, 36, 63, -90,
            119, -105};

    /**
     * X9.42 DH parameter Base 2048.
     */
    private static final byte[] x942Base2048 = {-123, -75, 87, 86, -77, 98, 126, -69, 26, -9, 74, 98, -13, -54, 85,
            -36, -49, 108, -95, 41, 113, 8, 113, 65, 111, -4, 34, 113, -15, -27, 38, -1, 78, 26, 122, 56, 96, -123, -91,
            103, 43, 104, -63, 81, -82, 92, 80, -87, -16, 60, -37, -38, 88, -117, 37, -94, -86, 99, 115, 57, -44, -38,
            -121, 64, -102, -84, -8, -59, 51, -56, -68, 89, 35, -52, -91, 100, 71, -18, 122, -89, 17, 108, -26, 117, -3,
            76, 10, 67, -29, -44, 120, -59, -74, -85, -8, 17, -7, 9, 16, 88, 117, 96, -76, 40, 35, 34, 73, -86, 35,
            -122, -47, 83, 72, -81, 5, -77, -66, 32, -36, -12, 39, -90, 69, 32, -52, -104, -105, 17, 76, 24, -37, -99,
            -77, 11, 100, 90, -77, -123, -94, 100, -120, 4, -26, 126, 122, -70, -32, 122, -98, -91, -99, -123, 126, 14,
            -126, -47, 4, -86, -64, -82, -57, -40, 112, 87, 100, 50, 96, -110, 87, -106, 54, -94, 39, 120, 31, -109,
            -19, 126, 48, 71, 96, -65, -66, -94, 101, 35, -124, -113, -106, -78, -101, -86, 7, 109, -3, 73, -103, -13,
            -85, -112, 75, -17, -33, 99, -75, -71, 51, -34, -96, -2, 114, -95, -46, -67, -120, 51, 22, -112, 32, -105,
            -88, -108, -54, 10, -69, -4, 82, 25, 6, 65, -35, -70, -80, 78, -123, 122, -26, -5, -86, 69, -13, -24, -45,
            -101, 77, 84, 64, 108, -121, -101, -38, 104, 54, -69, -115, -19};

    /**
     * X9.42 DH parameter Prime 2048.
     */
    private static final byte[] x942Prime2048 = {-74, 94, 41, -30, -68, 12, 71, -86, -72, 84, -79, -117, 18, 49, 66,
            -86, 10, -54, -50, -116, 53, 95, -121, 56, 97, 1, -95, -24, 66, -91, 90, 23, 5, -82, -40, -117, -127, 34,
            -90, -24, 44, 25, -44, -113, 49, -65, 111, 36, -9, 100, -12, -97, -98, -97, -3, -36, 45, 24, -75, -95, -27,
            102, 115, -53, -79, 112, 78, 121, -19, -27, 91, -100, -18, 18, 32, 122, -42, 66, 24, -38, 42, 114, 39, 94,
            -86, -121, 23, 102, 107, -41, 52, -74, -16, 89, 66, -63, 27, -66, -87, 108, -51, 97, -114, 21, -96, -92, -7,
            93, 125, 42, 126, 10, 59, 9, 21, 99, 78, -114, 61, 86, 68, 66, 69, -18, -33, 78, 58, 27, -116, 93, -82, 122,
            104, 60, -57, -1, 50, 125, 109, 106, -68, 47, 42, 60, -29, 98, 118, -68, 8, 47, -46, 100, -79, -70, 80, -61,
            -23, -12, 59, 120, -94, 55, -40, -55, -10, 22, 73, -39, -28, 88, -52, -95, 37, -70, 24, 63, -39, 21, -3, 35,
            74, 22, 99, -21, -117, -34, 100, 44, 107, -62, 87, -126, 83, -2, 21, 32, 28, 87, 19, 86, 27, 49, -77, 42,
            -35, 9, 118, 29, -77, -67, 78, -33, -118, -45, -48, -101, -64, -114, -122, 85, 125, 49, 73, -112, -119, -47,
            83, 83, -11, -39, 56, -37, -84, -78, 59, 42, -17, 124, -71, -55, -51, 63, 48, 41, 17, -55, -69, 68, 78, 87,
            -97, -128, 74, -25, -93, -39};

    /**
     * X9.42 DH parameter SubPrime 2048.
     */
    private static final byte[] x942Subprime2048 = {13, -15, -3, -92, -83, 42, -36, -79, 37, 116, 36, 59, -29, -2,
            -78, -95, 32, -66, -78, -123, 72, -39, 87, 98, 19, 35, 118, -35, 62, 124, -14, -97, 49, -19, 100, 17, 99,
            -85};

    /**
     * DSA and KEA parameters 512 bit Prime.
     */
    private static final byte[] dsaPrime512 = {-63, 108, -70, -45, 77, 71, 94, -59, 57, 102, -107, -42, -108, -68,
            -117, -60, 126, 89, -114, 35, -75, -87, -41, -59, -50, -56, 45, 101, -74, -126, 125, 68, -23, 83, 120, 72,
            71, 48, -64, -65, -15, -12, -53, 86, -12, 124, 110, 81, 5, 75, -24, -110, 0, -13, 13, 67, -36, 79, -17,
            -106, 36, -44, 102, 91};

    /**
     * DSA and KEA parameters 512 bit Subprime.
     */
    private static final byte[] dsaSubprime512 = {-73, -72, 16, -75, -116, 9, 52, -10, 66, -121, -113, 54, 11, -106,
            -41, -52, 38, -75, 62, 77};

    /**
     * DSA and KEA parameters 512 bit Base.
     */
    private static final byte[] dsaBase512 = {76, 83, -57, 38, -67, -65, -69, -90, 84, -99, 126, 115, 25, 57, -58,
            -55, 58, -122, -102, 39, -59, -37, 23, -70, 60, -84, 88, -99, 123, 62, 0, 63, -89, 53, -14, -112, -49, -48,
            122, 62, -15, 15, 53, 21, 95, 26, 46, -9, 3, 53, -81, 123, 106, 82, 17, -95, 16, 53, 24, -5, -92, 78, -105,
            24};

    /**
     * DSA and KEA parameters 768 bit Prime.
     */
    private static final byte[] dsaPrime768 = {-28, -3, -67, -20, 39, 58, -72, -122, 46, 39, 109, 95, -18, 103, 72,
            -78, 63, -52, 114, 101, -1, -58, 0, -51, 1, -32, 51, 104, -86, -75, 72, 114, -86, 108, -104, -12, -41,
            -106, -69, 125, -112, -52, -77, 106, 69, -11, 90, 5, -69, -96, 109, -35, -43, 61, 27, 65, 25, 96, -38, 9,
            111, -84, 7, 95, 40, 51, -65, -113, 23, 59, -22, -106, -54, 83, 2, 106, 67, -79, 124, -100, 0, -3, 81, -74,
            -98, -92, 4, -64, -42, 9, 107, -86, 101, 75, -35, 43};

    /**
     * DSA and KEA parameters 768 bit Subprime.
     */
    private static final byte[] dsaSubprime768 = {-125, -36, -107, -78, 5, 106, 105, -92, -29, -120, 23, 114, -77, 4,
            106, 119, 2, 26, 125, 105};

    /**
     * DSA and KEA parameters 768 bit Base.
     */
    private static final byte[] dsaBase768 = {98, -7, 116, 90, 6, -5, 15, -93, -87, 78, -74, -26, -40, -3, 78, -56,
            28, -32, 75, 26, 102, -12, -62, -25, -32, -4, 43, 116, 81, 37, 41, -45, 56, 22, -62, -90, -65, -112, 58, 23,
            -24, 64, 102, 66, -22, 76, -14, -98, 127, -42, -47, 46, 22, 115, 79, 6, 83, 91, -5, -47, -90, 28, 54, -15,
            40, -70, -12, 122, 30, 98, 13, -6, -36, -11, 108, 118, -28, -116, 71, -100, -62, 12, 43, -5, -77, 111, -86,
            -116, 54, -125, 78, -106, -56, 68, 32, -48};

    /**
     * DSA and KEA parameters 1024 bit Prime.
     */
    private static final byte[] dsaPrime1024 = {-126, 125, -44, -100, -94, 5, 105, -124, -23, -125, 113, -79, 52, 13,
            93, 113, -125, -110, -123, -78, 90, -54, -93, -126, -41, -84, 56, 110, -108, 64, -124, 63, 10, 70, 122, -88,
            117, -88, -63, -54, 59, 112, -70, 106, -105, 7, 18, -10, -79, -103, -19, 62, -20, 83, 19, -13, -108, 10,
            103, -69, -42, -97, 56, 114, 41, 97, -85, 2, 61, 23, -95, 51, 60, 82, 35, 93, -97, -73, -47, 14, -107, -29,
            -91, 94, -7, -80, 79, -57, -55, 32, -59, 114, -38, 122, -61, -43, 15, 36, 13, -69, -114, 84, -38, -98, -69,
            112, 33, 17, -59, 53, -126, -27, 53, -123, 46, -97, 89, 57, 121, -77, 50, 80, -56, -122, -125, -106, 25,
            23};

    /**
     * DSA and KEA parameters 1024 bit Subprime.
     */
    private static final byte[] dsaSubprime1024 = {-6, 80, 121, -38, -6, 63, 58, -79, -24, 10, 109, -11, -67, 22,
            -14, 36, -40, -8, -41, 27};

    /**
     * DSA and KEA parameters 1024 bit Base.
     */
    private static final byte[] dsaBase1024 = {79, -67, -11, 46, 51, 4, -16, 81, -63, 124, -91, 92, -109, -127, -75,
            -63, 125, 76, 32, 80, 118, -123, 52, 80, -49, -39, -4, 114, -78, -31, -78, -79, 111, -96, 16, 72, -72, -1,
            23, -25, -87, 10, -31, -32, 24, 5, 62, 52, -39, -43, 97, -33, 113, 76, -56, -36, -110, -79, 81, -75, -33,
            102, 89, 112, 107, 94, 87, -61, 25, -94, -42, 88, 59, 125, 50, -46, -23, -31, -15, 102, 62, -86, -84, 70,
            13, -51, 78, 103, 112, 54, -9, -7, -66, 11, 46, 22, -96, 93, 105, 93, 91, -127, 19, -87, 3, -53, 56, 99, 86,
            26, -67, 54, 74, 93, 108, 21, 102, 23, -6, 16, -93, 32, -103, -31, -46, 52, 119, 19};

    /**
     * The RSA public exponent used for generated key-pairs (65537).
     */
    private static final byte[] rsaPublicExponent = { 0x01, 0x00, 0x01 };

    /**
     * Flag for enabling/disabling the auto-conversion of all vendor keys.
     */
    private boolean               autoConversion;

    /**
     * Cache of already converted keys.
     */
    private Map                   keyCache         = Collections
                                                           .synchronizedMap(new WeakHashMap<>(
                                                                   32));

    // reference to iaik.pkcs.pkcs11.provider.IAIKPkcs11 class
    private static Class iaikPkcs11Class;

    /**
     * Get needed KeySpec classes
     */
    private static Class desKeySpecClass;

    private static Class desedeKeySpecClass;

    private static Class secretKeySpecClass;

    private static Class rsaPublicKeySpecClass;

    private static Class dsaPublicKeySpecClass;

    private static Class dhPublicKeySpecClass;

    private static Class x509EncodedKeySpecClass;

    private static Class rsaPrivateCrtKeySpecClass;

    private static Class dsaPrivateKeySpecClass;

    private static Class dhPrivateKeySpecClass;

    private static Class pkcs8EncodedKeySpecClass;

    /* Static initialization block. Loads the default properties, which an optional
       user properties file overrides. */
    static
    {
        URL defaultRes, userRes;
        InputStream defaultPropsStream, userPropsStream;
        Properties defaultProps;
        Properties userProps;
        try
        {
            // The resources are resolved through the class loader of IAIKPkcs11, so the properties
            // files must be visible to that loader.
            defaultRes = (iaikPkcs11Class != null ? iaikPkcs11Class : (iaikPkcs11Class =
                    loadClass("iaik.pkcs.pkcs11.provider.IAIKPkcs11"))).getClassLoader().getResource(
                    "iaik/pkcs/pkcs11/provider/" + "default/DefaultKeyHandler.properties");
            defaultPropsStream = defaultRes.openStream();
            defaultProps = new Properties();
            defaultProps.load(defaultPropsStream);
            userRes = (iaikPkcs11Class != null ? iaikPkcs11Class : (iaikPkcs11Class =
                    loadClass("iaik.pkcs.pkcs11.provider.IAIKPkcs11")))
                    .getClassLoader().getResource(
                            "iaik/pkcs/pkcs11/provider/DefaultKeyHandler.properties");
            if (userRes != null)
            {
                userPropsStream = userRes.openStream();
                // The user properties are chained onto the defaults. Keys missing from the user
                // file fall back to the default values.
                userProps = new Properties(defaultProps);
                userProps.load(userPropsStream);
                userPropsStream.close();
                defaultProperties_ = userProps;
            }
            else
            {
                defaultProperties_ = defaultProps;
            }
        }
        catch (IOException ex)
        {
            IAIKPkcs11.errorStream_
                    .println("Could not load DefaultKeyHandler configuration properties.");
            ex.printStackTrace(IAIKPkcs11.errorStream_);
        }
    }

    /**
     * Constructor which simply calls <CODE>propertiesChanged()</CODE>.
     */
    public DefaultKeyHandler()
    {
        super();
        propertiesChanged();
    }

    /**
     * Parses the properties that have been set for this object.
     */
    protected void propertiesChanged()
    {
        String property;

        // getProperty with a default never returns null. Boolean.valueOf yields true only for
        // "true" in any letter case, and any other text disables conversion.
        property = properties_.getProperty("AUTO_CONVERSION", "false");
        if (property != null)
        {
            autoConversion = Boolean.valueOf(property).booleanValue();
        }
    }

    /**
     * Handles a key passed to a cipher. If auto-conversion is enabled and a
     * current provider instance is available, a foreign key is converted into a
     * PKCS#11 key.
     * 
     * @param keyType
     *        The algorithm name.
     * @param operationMode
     *        The operation mode the key is used for.
     *        <p>
     *        Could be one of:<BR>
     *        <CODE>Cipher.ENCRYPT_MODE<BR>
     *        Cipher.DECRYPT_MODE<BR>
     *        Cipher.WRAP_MODE<BR>
     *        Cipher.UNWRAP_MODE</CODE>
     * @param in
     *        The key to be converted.
     * @return The converted key, or the given key if no conversion took place.
     */
    public Key handleCipherKey(String keyType, int operationMode, Key in)
            throws InvalidKeyException
    {
        IAIKPkcs11 provider;

        // check if auto-conversion is enabled
        if (autoConversion && !(in instanceof IAIKPKCS11Key))
        {
            // check whether we can get a provider instance
            provider = IAIKPkcs11.getCurrentProviderInstance();
            // Without a current provider instance there is no token to import into, so the foreign
            // key is returned as is.
            if (provider != null)
            {
                return convertCipherKey(provider, in, operationMode);
            }
        }
        return in;
    }

    /**
     * Handles a key passed to a MAC. If auto-conversion is enabled and a
     * current provider instance is available, a foreign key is converted into a
     * PKCS#11 key.
     * 
     * @param keyType
     *        The algorithm name.
     * @param in
     *        The key to be converted.
     * @return The converted key, or the given key if no conversion took place.
     */
    public Key handleMacKey(String keyType, Key in) throws InvalidKeyException
    {
        IAIKPkcs11 provider;

        // check if auto-conversion is enabled
        if (autoConversion && !(in instanceof IAIKPKCS11Key))
        {
            // check whether we can get a provider instance
            provider = IAIKPkcs11.getCurrentProviderInstance();
            if (provider != null)
            {
                return convertMacKey(provider, in);
            }
        }
        return in;
    }

    /**
     * Handles a key passed for signing. If auto-conversion is enabled and a
     * current provider instance is available, a foreign key is converted into a
     * PKCS#11 key.
     * 
     * @param keyType
     *        The algorithm name.
     * @param in
     *        The key to be converted.
     * @return The converted key, or the given key if no conversion took place.
     */
    public PrivateKey handleSignatureKey(String keyType, PrivateKey in)
            throws InvalidKeyException
    {
        IAIKPkcs11 provider;

        // check if auto-conversion is enabled
        if (autoConversion && !(in instanceof IAIKPKCS11Key))
        {
            // check whether we can get a provider instance
            provider = IAIKPkcs11.getCurrentProviderInstance();
            if (provider != null)
            {
                return convertSignatureKey(provider, in);
            }
        }
        return in;
    }

    /**
     * Handles a key passed for verification. If auto-conversion is enabled and a
     * current provider instance is available, a foreign key is converted into a
     * PKCS#11 key.
     * 
     * @param keyType
     *        The algorithm name.
     * @param in
     *        The key to be converted.
     * @return The converted key, or the given key if no conversion took place.
     */
    public PublicKey handleVerificationKey(String keyType, PublicKey in)
            throws InvalidKeyException
    {
        IAIKPkcs11 provider;

        // check if auto-conversion is enabled
        if (autoConversion && !(in instanceof IAIKPKCS11Key))
        {
            // check whether we can get a provider instance
            provider = IAIKPkcs11.getCurrentProviderInstance();
            if (provider != null)
            {
                return convertVerificationKey(provider, in);
            }
        }
        return in;
    }

    /**
     * Handles a key passed to a key agreement. If auto-conversion is enabled and a
     * current provider instance is available, a foreign key is converted into a
     * PKCS#11 key.
     * 
     * @param keyType
     *        The algorithm name.
     * @param in
     *        The key to be converted.
     * @param params
     *        Additional parameters; not evaluated.
     * @return The converted key, or the given key if no conversion took place.
     */
    public Key handleKeyAgreementKey(String keyType, Key in,
            AlgorithmParameterSpec params) throws InvalidKeyException
    {
        IAIKPkcs11 provider;

        // check if auto-conversion is enabled
        if (autoConversion && !(in instanceof IAIKPKCS11Key))
        {
            // check whether we can get a provider instance
            provider = IAIKPkcs11.getCurrentProviderInstance();
            if (provider != null)
            {
                return convertKeyAgreementKey(provider, in);
            }
        }
        return in;
    }

    /**
     * Handles a key passed to a key agreement phase. If auto-conversion is enabled
     * and a current provider instance is available, a foreign key is converted into
     * a PKCS#11 key.
     * 
     * @param keyType
     *        The algorithm name.
     * @param in
     *        The key to be converted.
     * @return The converted key, or the given key if no conversion took place.
     */
    public Key handleKeyAgreementPhaseKey(String keyType, Key in)
            throws InvalidKeyException
    {
        IAIKPkcs11 provider;

        // check if auto-conversion is enabled
        if (autoConversion && !(in instanceof IAIKPKCS11Key))
        {
            // check whether we can get a provider instance
            provider = IAIKPkcs11.getCurrentProviderInstance();
            if (provider != null)
            {
                return convertKeyAgreementPhaseKey(provider, in);
            }
        }
        return in;
    }

    /**
     * Handles a key specification passed to generate a public key.
     * 
     * @param keyType
     *        The algorithm name.
     * @param in
     *        Specification for the key to be generated.
     * @return A <CODE>PKCS11KeySpec</CODE> for a session key, or the given
     *         specification if auto-conversion does not apply.
     */
    public KeySpec handleKeyFactoryGeneratePublic(String keyType, KeySpec in)
            throws InvalidKeySpecException
    {
        IAIKPkcs11 provider;

        // check if auto-conversion is enabled
        if (autoConversion && !(in instanceof PKCS11KeySpec))
        {
            // check whether we can get a provider instance
            provider = IAIKPkcs11.getCurrentProviderInstance();
            if (provider != null)
            {
                BooleanAttribute tokenAttr;
                GenericTemplate template;

                // create the session key template
                tokenAttr = new BooleanAttribute(Attribute.TOKEN);
                tokenAttr.setBooleanValue(Boolean.FALSE);
                template = new GenericTemplate();
                template.addAttribute(tokenAttr);

                // create the PKCS11KeySpec
                return new PKCS11KeySpec(in, template)
                        .setUseUserRole(false);
            }
        }
        return in;
    }

    /**
     * Handles a key specification passed to generate a private key.
     * 
     * @param keyType
     *        The algorithm name.
     * @param in
     *        Specification for the key to be generated.
     * @return A <CODE>PKCS11KeySpec</CODE> for a private and sensitive session
     *         key, or the given specification if auto-conversion does not apply.
     */
    public KeySpec handleKeyFactoryGeneratePrivate(String keyType, KeySpec in)
            throws InvalidKeySpecException
    {
        IAIKPkcs11 provider;

        // check if auto-conversion is enabled
        if (autoConversion && !(in instanceof PKCS11KeySpec))
        {
            // check whether we can get a provider instance
            provider = IAIKPkcs11.getCurrentProviderInstance();
            if (provider != null)
            {
                GenericTemplate template;

                // create the session key template
                template = new GenericTemplate();
                // Private keys generated from a spec are session objects, and they are private and
                // sensitive.
                addPrivateAttributes(template);

                // create the PKCS11KeySpec
                return new PKCS11KeySpec(in, template)
                        .setUseUserRole(false);
            }
        }
        return in;
    }

    /**
     * Handles a key passed to a key factory for translation. If auto-conversion is
     * enabled and a current provider instance is available, a foreign key is
     * converted into a PKCS#11 key.
     * 
     * @param keyType
     *        The algorithm name.
     * @param in
     *        The key to be translated.
     * @return The converted key, or the given key if no conversion took place.
     */
    public Key handleKeyFactoryTranslateKey(String keyType, Key in)
            throws InvalidKeyException
    {
        IAIKPkcs11 provider;

        // check if auto-conversion is enabled
        if (autoConversion && !(in instanceof IAIKPKCS11Key))
        {
            // check whether we can get a provider instance
            provider = IAIKPkcs11.getCurrentProviderInstance();
            if (provider != null)
            {
                return convertTranslatedKey(provider, in);
            }
        }
        return in;
    }

    /**
     * Handles a key specification passed to generate a secret key.
     * 
     * @param keyType
     *        The algorithm name.
     * @param in
     *        Specification for the key to be generated.
     * @return A <CODE>PKCS11KeySpec</CODE> for a private and sensitive session
     *         key, or the given specification if auto-conversion does not apply.
     */
    public KeySpec handleSecretKeyFactoryGenerateSecret(String keyType, KeySpec in)
            throws InvalidKeySpecException
    {
        IAIKPkcs11 provider;

        // check if auto-conversion is enabled
        if (autoConversion && !(in instanceof PKCS11KeySpec))
        {
            // check whether we can get a provider instance
            provider = IAIKPkcs11.getCurrentProviderInstance();
            if (provider != null)
            {
                GenericTemplate template;

                // create the session key template
                template = new GenericTemplate();
                // Secret keys generated from a spec receive the same session, private and
                // sensitive attributes as generated private keys.
                addPrivateAttributes(template);

                // create the PKCS11KeySpec
                return new PKCS11KeySpec(in, template)
                        .setUseUserRole(false);
            }
        }
        return in;
    }

    /**
     * Handles a secret key passed to a secret key factory for translation. If
     * auto-conversion is enabled and a current provider instance is available, a
     * foreign key is converted into a PKCS#11 key.
     * 
     * @param keyType
     *        The algorithm name.
     * @param in
     *        The key to be translated.
     * @return The converted key, or the given key if no conversion took place.
     */
    public SecretKey handleSecretKeyFactoryTranslateKey(String keyType, SecretKey in)
            throws InvalidKeyException
    {
        IAIKPkcs11 provider;

        // check if auto-conversion is enabled
        if (autoConversion && !(in instanceof IAIKPKCS11Key))
        {
            // check whether we can get a provider instance
            provider = IAIKPkcs11.getCurrentProviderInstance();
            if (provider != null)
            {
                return convertSecretKey(provider, in);
            }
        }
        return in;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Out-side callable methods.
    // ///////////////////////////////////////////////////////////////////////////

    /**
     * Returns a <CODE>KeyPair</CODE> template for key-pair generation with the
     * given key size.
     * 
     * @param algorithmName
     *        String identifying the algorithm (<i>RSA</i>, <i>RSA/X9.31</i>,
     *        <i>DH</i>, <i>DH/X9.42</i>, <i>DSA</i>, <i>ECDSA</i>, <i>EC</i> or
     *        <i>KEA</i>).
     * @param parameter
     *        The key size in bits, or -1 for the default size.
     * @return The key-pair template.
     * @exception InvalidParameterException
     *            if the key size is not supported.
     * @see iaik.pkcs.pkcs11.objects.KeyPair
     */
    public KeyPair getKeyPairGeneratorTemplate(String algorithmName, int parameter)
            throws InvalidParameterException
    {

        int lengthInBits = parameter;
        KeyPair keyPair;

        // Names are matched case-insensitively, so "rsa" and "Rsa/x9.31" select this branch too.
        // Any name that matches no branch ends in the IAIKPkcs11Exception at the bottom, not in an
        // InvalidParameterException.
        if (algorithmName.equalsIgnoreCase("RSA")
                || algorithmName.equalsIgnoreCase("RSA/X9.31"))
        {
            // length in bits?
            if (lengthInBits != -1 && lengthInBits < 0)
            {
                throw new InvalidParameterException("Invalid key size: " + lengthInBits);
            }
            if (lengthInBits == -1)
            {
                // take default size
                lengthInBits = 1024;
            }

            RSAPrivateKey privateKeyTemplate    = new RSAPrivateKey();
            RSAPublicKey publicKeyTemplate      = new RSAPublicKey();

            // The modulus length goes on the public template only. The private template is left
            // without size attributes and is completed later by setPrivateKeyAttributes.
            publicKeyTemplate.getModulusBits().setLongValue(new Long(lengthInBits));
            publicKeyTemplate.getPublicExponent().setByteArrayValue(rsaPublicExponent);

            keyPair = new KeyPair(publicKeyTemplate, privateKeyTemplate);

        }
        else if (algorithmName.equalsIgnoreCase("DH"))
        {
            // length in bits?
            if (lengthInBits == -1)
            {
                // take default size
                lengthInBits = 1024;
            }

            DHPrivateKey privateKeyTemplate     = new DHPrivateKey();
            // DERIVE is set so the generated DH private key can be used in a key agreement.
            privateKeyTemplate.getDerive().setBooleanValue(Boolean.TRUE);
            DHPublicKey  publicKeyTemplate      = new DHPublicKey();

            // Prime and base must come from the same row of the tables. Mixing, for example,
            // dhPrime1024 with dhBase512 would give an inconsistent domain.
            switch (lengthInBits)
            {
                case 512:
                    publicKeyTemplate.getPrime().setByteArrayValue(dhPrime512);
                    publicKeyTemplate.getBase().setByteArrayValue(dhBase512);
                    break;
                case 768:
                    publicKeyTemplate.getPrime().setByteArrayValue(dhPrime768);
                    publicKeyTemplate.getBase().setByteArrayValue(dhBase768);
                    break;
                case 1024:
                    publicKeyTemplate.getPrime().setByteArrayValue(dhPrime1024);
                    publicKeyTemplate.getBase().setByteArrayValue(dhBase1024);
                    break;
                case 2048:
                    publicKeyTemplate.getPrime().setByteArrayValue(dhPrime2048);
                    publicKeyTemplate.getBase().setByteArrayValue(dhBase2048);
                    break;

                default:
                    throw new InvalidParameterException("Unsupported key size: "
                            + lengthInBits);
            } // switch

            keyPair = new KeyPair(publicKeyTemplate, privateKeyTemplate);

        }
        else if (algorithmName.equalsIgnoreCase("DH/X9.42"))
        {
            // length in bits?
            if (lengthInBits == -1)
            {
                // take default size
                lengthInBits = 1024;
            }

            X942DHPrivateKey privateKeyTemplate = new X942DHPrivateKey();
            privateKeyTemplate.getDerive().setBooleanValue(Boolean.TRUE);
            X942DHPublicKey  publicKeyTemplate  = new X942DHPublicKey();

            // X9.42 domains need the subprime as well, so all three arrays of one size are set
            // together.
            switch (lengthInBits)
            {
                case 512:
                    publicKeyTemplate.getPrime().setByteArrayValue(x942Prime512);
                    publicKeyTemplate.getSubprime().setByteArrayValue(x942Subprime512);
                    publicKeyTemplate.getBase().setByteArrayValue(x942Base512);
                    break;
                case 768:
                    publicKeyTemplate.getPrime().setByteArrayValue(x942Prime768);
                    publicKeyTemplate.getSubprime().setByteArrayValue(x942Subprime768);
                    publicKeyTemplate.getBase().setByteArrayValue(x942Base768);
                    break;
                case 1024:
                    publicKeyTemplate.getPrime().setByteArrayValue(x942Prime1024);
                    publicKeyTemplate.getSubprime().setByteArrayValue(x942Subprime1024);
                    publicKeyTemplate.getBase().setByteArrayValue(x942Base1024);
                    break;
                case 2048:
                    publicKeyTemplate.getPrime().setByteArrayValue(x942Prime2048);
                    publicKeyTemplate.getSubprime().setByteArrayValue(x942Subprime2048);
                    publicKeyTemplate.getBase().setByteArrayValue(x942Base2048);
                    break;

                default:
                    throw new InvalidParameterException("Unsupported key size: "
                            + lengthInBits);
            } // switch

            keyPair = new KeyPair(publicKeyTemplate, privateKeyTemplate);

        }
        else if (algorithmName.equalsIgnoreCase("DSA"))
        {
            // length in bits?
            if (lengthInBits == -1)
            {
                // take default size
                lengthInBits = 1024;
            }

            DSAPrivateKey privateKeyTemplate   = new DSAPrivateKey();
            // The private key is marked for signing, and the public key is marked for verification
            // after the switch.
            privateKeyTemplate.getSign().setBooleanValue(Boolean.TRUE);
            DSAPublicKey publicKeyTemplate     = new DSAPublicKey();

            switch (lengthInBits)
            {
                case 512:
                    publicKeyTemplate.getPrime().setByteArrayValue(dsaPrime512);
                    publicKeyTemplate.getSubprime().setByteArrayValue(dsaSubprime512);
                    publicKeyTemplate.getBase().setByteArrayValue(dsaBase512);
                    break;
                case 768:
                    publicKeyTemplate.getPrime().setByteArrayValue(dsaPrime768);
                    publicKeyTemplate.getSubprime().setByteArrayValue(dsaSubprime768);
                    publicKeyTemplate.getBase().setByteArrayValue(dsaBase768);
                    break;
                case 1024:
                    publicKeyTemplate.getPrime().setByteArrayValue(dsaPrime1024);
                    publicKeyTemplate.getSubprime().setByteArrayValue(dsaSubprime1024);
                    publicKeyTemplate.getBase().setByteArrayValue(dsaBase1024);
                    break;

                default:
                    throw new InvalidParameterException("Unsupported key size: "
                            + lengthInBits);
            } // switch
            // VERIFY is only reached when the switch found a supported size, because the default
            // case throws first.
            publicKeyTemplate.getVerify().setBooleanValue(Boolean.TRUE);

            keyPair = new KeyPair(publicKeyTemplate, privateKeyTemplate);

        }
        else if (algorithmName.equalsIgnoreCase("ECDSA")
                || algorithmName.equalsIgnoreCase("EC"))
        {
            // length in bits?
            if (lengthInBits == -1)
            {
                // take default size
                lengthInBits = 192;
            }

            ECDSAPrivateKey privateKeyTemplate  = new ECDSAPrivateKey();
            privateKeyTemplate.getSign().setBooleanValue(Boolean.TRUE);
            ECDSAPublicKey  publicKeyTemplate   = new ECDSAPublicKey();

            ObjectID curveId;
            // The key size only selects a named curve object identifier. Sizes without an entry,
            // such as 160 or 512, throw. The public template stores the DER encoding of the chosen
            // identifier.
            switch (lengthInBits)
            {
                case 163:
                    curveId = new ObjectID("1.2.840.10045.3.0.1");
                    break;
                case 176:
                    curveId = new ObjectID("1.2.840.10045.3.0.4");
                    break;
                case 191:
                    curveId = new ObjectID("1.2.840.10045.3.0.5");
                    break;
                case 192:
                    curveId = new ObjectID("1.2.840.10045.3.1.1");
                    break;
                case 208:
                    curveId = new ObjectID("1.2.840.10045.3.0.10");
                    break;
                case 224:
                    curveId = new ObjectID("1.3.132.0.33");
                    break;
                case 239:
                    curveId = new ObjectID("1.2.840.10045.3.1.4");
                    break;
                case 256:
                    curveId = new ObjectID("1.2.840.10045.3.1.7");
                    break;
                case 384:
                    curveId = new ObjectID("1.3.132.0.34");
                    break;
                case 521:
                    curveId = new ObjectID("1.3.132.0.35");
                    break;
                default:
                    throw new InvalidParameterException("Unsupported key size: "
                            + lengthInBits);
            }
            // EC parameters are stored as the DER-encoded curve identifier, not as explicit curve
            // parameters.
            publicKeyTemplate.getEcdsaParams().setByteArrayValue(DerCoder.encode(curveId));
            publicKeyTemplate.getVerify().setBooleanValue(Boolean.TRUE);

            keyPair = new KeyPair(publicKeyTemplate, privateKeyTemplate);
        }
        else if (algorithmName.equalsIgnoreCase("KEA"))
        {
            // length in bits?
            if (lengthInBits == -1)
            {
                // take default size
                lengthInBits = 1024;
            }

            KEAPrivateKey privateKeyTemplate    = new KEAPrivateKey();
            privateKeyTemplate.getDerive().setBooleanValue(Boolean.TRUE);
            KEAPublicKey publicKeyTemplate      = new KEAPublicKey();

            // KEA reuses the DSA domain tables, so KEA and DSA key pairs of the same size share
            // prime, subprime and base.
            switch (lengthInBits)
            {
                case 512:
                    publicKeyTemplate.getPrime().setByteArrayValue(dsaPrime512);
                    publicKeyTemplate.getSubprime().setByteArrayValue(dsaSubprime512);
                    publicKeyTemplate.getBase().setByteArrayValue(dsaBase512);
                    break;
                case 768:
                    publicKeyTemplate.getPrime().setByteArrayValue(dsaPrime768);
                    publicKeyTemplate.getSubprime().setByteArrayValue(dsaSubprime768);
                    publicKeyTemplate.getBase().setByteArrayValue(dsaBase768);
                    break;
                case 1024:
                    publicKeyTemplate.getPrime().setByteArrayValue(dsaPrime1024);
                    publicKeyTemplate.getSubprime().setByteArrayValue(dsaSubprime1024);
                    publicKeyTemplate.getBase().setByteArrayValue(dsaBase1024);
                    break;

                default:
                    throw new InvalidParameterException("Unsupported key size: "
                            + lengthInBits);
            } // switch

            keyPair = new KeyPair(publicKeyTemplate, privateKeyTemplate);

        }
        else
        {
            // Unknown names raise IAIKPkcs11Exception rather than the declared
            // InvalidParameterException, so callers catching only the latter will not see this
            // case.
            throw new IAIKPkcs11Exception("Unknown algorithm: " + algorithmName);
        }

        // the private key becomes a token object, private and sensitive
        setPrivateKeyAttributes(keyPair, true);

        return keyPair;
    }

    /**
     * Returns a <CODE>KeyPair</CODE> template for key-pair generation with the
     * given algorithm parameters. For <I>DH</I> an instance of
     * <CODE>javax.crypto.spec.DHParameterSpec</CODE> is expected, for
     * <I>DH/X9.42</I>, <I>DSA</I> and <I>KEA</I> an instance of
     * <CODE>java.security.spec.DSAParameterSpec</CODE>. <I>RSA</I> and
     * <I>ECDSA</I> do not support parameters.
     * 
     * @param algorithmName
     *        String identifying the algorithm.
     * @param algorithmParams
     *        algorithm parameters to be used
     * @return The key-pair template.
     * @exception InvalidAlgorithmParameterException
     *            if the algorithm does not support parameters, or the algorithm
     *            parameters passed with <CODE>algorithmParams</CODE> do not match
     *            with the algorithm name.
     * @see iaik.pkcs.pkcs11.objects.KeyPair
     */
    public KeyPair getKeyPairGeneratorTemplate(String algorithmName,
            AlgorithmParameterSpec algorithmParams) throws InvalidAlgorithmParameterException
    {

        KeyPair keyPair;

        // RSA and EC reject any parameter object, including null. Size-based generation goes
        // through the int overload.
        if (algorithmName.equalsIgnoreCase("RSA")
                || algorithmName.equalsIgnoreCase("RSA/X9.31"))
        {
            throw new InvalidAlgorithmParameterException(
                    "This implementation does not support key-pair generation parameters.");

        }
        else if (algorithmName.equalsIgnoreCase("DH"))
        {
            // A null algorithmParams also fails this instanceof test and is reported as
            // unsupported.
            if (!(algorithmParams instanceof DHParameterSpec))
            {
                throw new InvalidAlgorithmParameterException(
                        "Unsupported algorithm parameters: " + algorithmParams);
            }
            DHParameterSpec params = (DHParameterSpec) algorithmParams;

            DHPrivateKey privateKeyTemplate     = new DHPrivateKey();
            privateKeyTemplate.getDerive().setBooleanValue(Boolean.TRUE);
            // The private value length L from the spec is copied to VALUE_BITS. A spec built
            // without L carries 0 here.
            privateKeyTemplate.getValueBits().setLongValue(new Long(params.getL()));
            DHPublicKey  publicKeyTemplate      = new DHPublicKey();

            // The BigInteger values are turned into unsigned byte arrays, which is the form the
            // prime and base attributes take in the fixed-size templates as well.
            byte[] prime = Util.unsignedBigIntergerToByteArray(params.getP());
            byte[] base = Util.unsignedBigIntergerToByteArray(params.getG());

            publicKeyTemplate.getPrime().setByteArrayValue(prime);
            publicKeyTemplate.getBase().setByteArrayValue(base);

            keyPair = new KeyPair(publicKeyTemplate, privateKeyTemplate);

        }
        else if (algorithmName.equalsIgnoreCase("DH/X9.42"))
        {
            if (!(algorithmParams instanceof DSAParameterSpec))
            {
                throw new InvalidAlgorithmParameterException(
                        "Unsupported algorithm parameters: " + algorithmParams);
            }
            // X9.42 domain parameters are taken from a DSAParameterSpec, because it carries P, Q
            // and G.
            DSAParameterSpec params = (DSAParameterSpec) algorithmParams;

            // The private template of this branch is an X942DHPrivateKey, matching the
            // X942DHPublicKey public template.
            X942DHPrivateKey privateKeyTemplate = new X942DHPrivateKey();
            privateKeyTemplate.getDerive().setBooleanValue(Boolean.TRUE);
            X942DHPublicKey  publicKeyTemplate  = new X942DHPublicKey();

            byte[] prime = Util.unsignedBigIntergerToByteArray(params.getP());
            byte[] subprime = Util.unsignedBigIntergerToByteArray(params.getQ());
            byte[] base = Util.unsignedBigIntergerToByteArray(params.getG());

            publicKeyTemplate.getPrime().setByteArrayValue(prime);
            publicKeyTemplate.getSubprime().setByteArrayValue(subprime);
            publicKeyTemplate.getBase().setByteArrayValue(base);

            keyPair = new KeyPair(publicKeyTemplate, privateKeyTemplate);

        }
        else if (algorithmName.equalsIgnoreCase("DSA"))
        {
            if (!(algorithmParams instanceof DSAParameterSpec))
            {
                throw new InvalidAlgorithmParameterException(
                        "Unsupported algorithm parameters: " + algorithmParams);
            }
            DSAParameterSpec params = (DSAParameterSpec) algorithmParams;

            DSAPrivateKey privateKeyTemplate   = new DSAPrivateKey();
            privateKeyTemplate.getSign().setBooleanValue(Boolean.TRUE);
            DSAPublicKey publicKeyTemplate     = new DSAPublicKey();

            byte[] prime = Util.unsignedBigIntergerToByteArray(params.getP());
            byte[] subprime = Util.unsignedBigIntergerToByteArray(params.getQ());
            byte[] base = Util.unsignedBigIntergerToByteArray(params.getG());

            publicKeyTemplate.getPrime().setByteArrayValue(prime);
            publicKeyTemplate.getSubprime().setByteArrayValue(subprime);
            publicKeyTemplate.getBase().setByteArrayValue(base);

            keyPair = new KeyPair(publicKeyTemplate, privateKeyTemplate);

        }
        else if (algorithmName.equalsIgnoreCase("ECDSA")
                || algorithmName.equalsIgnoreCase("EC"))
        {
            throw new InvalidAlgorithmParameterException(
                    "This implementation does not support key-pair generation parameters.");

        }
        else if (algorithmName.equalsIgnoreCase("KEA"))
        {
            // KEA, like DSA, takes its P, Q and G from a DSAParameterSpec.
            if (!(algorithmParams instanceof DSAParameterSpec))
            {
                throw new InvalidAlgorithmParameterException(
                        "Unsupported algorithm parameters: " + algorithmParams);
            }
            DSAParameterSpec params = (DSAParameterSpec) algorithmParams;

            KEAPrivateKey privateKeyTemplate    = new KEAPrivateKey();
            privateKeyTemplate.getDerive().setBooleanValue(Boolean.TRUE);
            KEAPublicKey publicKeyTemplate      = new KEAPublicKey();

            byte[] prime = Util.unsignedBigIntergerToByteArray(params.getP());
            byte[] subprime = Util.unsignedBigIntergerToByteArray(params.getQ());
            byte[] base = Util.unsignedBigIntergerToByteArray(params.getG());

            publicKeyTemplate.getPrime().setByteArrayValue(prime);
            publicKeyTemplate.getSubprime().setByteArrayValue(subprime);
            publicKeyTemplate.getBase().setByteArrayValue(base);

            keyPair = new KeyPair(publicKeyTemplate, privateKeyTemplate);

        }
        else
        {
            // As in the int overload, an unknown algorithm raises IAIKPkcs11Exception rather than
            // InvalidAlgorithmParameterException.
            throw new IAIKPkcs11Exception("Unknown algorithm: " + algorithmName);
        }

        // the private key becomes a token object, private and sensitive
        setPrivateKeyAttributes(keyPair, true);

        return keyPair;
    }

    /**
     * Returns a secret key template for key generation.
     * <CODE>parameter</CODE> defines the length of the key to be generated in
     * bits.
     * 
     * @param algorithmName
     *        String identifying the algorithm.
     * @param parameter
     *        The number of bits of the key, or -1 for the default. Choose one of:<br>
     *        128, 192 or 256 for AES<br>
     *        112 or 128 for DES2<br>
     *        56 or 64 for DES<br>
     *        168 or 192 for DESede (Triple DES)<br>
     *        128 for IDEA<br>
     *        8 to 64 for CAST<br>
     *        8 to 128 for CAST128<br>
     *        8 to 64 for CAST3<br>
     *        8 to 1024 for RC2<br>
     *        0 to 2040 for RC5<br>
     *        8 to 2048 for RC4<br>
     *        8 or more for GenericSecret<br>
     * @return A template to be given to the key generator.
     * @exception InvalidParameterException
     *            if the key size is not valid for the algorithm.
     */
    public iaik.pkcs.pkcs11.objects.SecretKey getKeyGeneratorTemplate(
            String algorithmName, int parameter) throws InvalidParameterException
    {

        iaik.pkcs.pkcs11.objects.SecretKey secretKeyTemplate = null;

        if (algorithmName.equalsIgnoreCase("AES"))
        {
            // AES accepts exactly 128, 192 or 256 bits, or -1 for the default.
            if (parameter != -1 && parameter != 128 && parameter != 192
                    && parameter != 256)
            {
                throw new InvalidParameterException("Invalid key size: " + parameter);
            }
            secretKeyTemplate = new AESSecretKey();
            ((AESSecretKey) secretKeyTemplate).getValueLen().setLongValue(
                    new Long((parameter == -1 ? 16 : ((parameter + 7) / 8))));
        }
        else if (algorithmName.equalsIgnoreCase("CAST128"))
        {
            // Sizes must be whole bytes between 8 and 128 bits. Because of the multiple-of-8
            // check, (parameter+7)/8 is an exact division, so 40 bits gives 5 bytes.
            if (parameter != -1 && (parameter < 8 || parameter > 128 || parameter % 8 != 0))
            {
                throw new InvalidParameterException("Invalid key size: " + parameter);
            }
            secretKeyTemplate = new CAST128SecretKey();
            ((CAST128SecretKey) secretKeyTemplate).getValueLen().setLongValue(
                    new Long((parameter == -1 ? 16 : ((parameter + 7) / 8))));
        }
        else if (algorithmName.equalsIgnoreCase("CAST3"))
        {
            // CAST3 and CAST default to 8 bytes (64 bits), the top of their allowed range.
            if (parameter != -1 && (parameter < 8 || parameter > 64 || parameter % 8 != 0))
            {
                throw new InvalidParameterException("Invalid key size: " + parameter);
            }
            secretKeyTemplate = new CAST3SecretKey();
            ((CAST3SecretKey) secretKeyTemplate).getValueLen().setLongValue(
                    new Long((parameter == -1 ? 8 : ((parameter + 7) / 8))));
        }
        else if (algorithmName.equalsIgnoreCase("CAST"))
        {
            if (parameter != -1 && (parameter < 8 || parameter > 64 || parameter % 8 != 0))
            {
                throw new InvalidParameterException("Invalid key size: " + parameter);
            }
            secretKeyTemplate = new CASTSecretKey();
            ((CASTSecretKey) secretKeyTemplate).getValueLen().setLongValue(
                    new Long((parameter == -1 ? 8 : ((parameter + 7) / 8))));
        }
        else if (algorithmName.equalsIgnoreCase("DES2"))
        {
            // DES2, DESede, DES and IDEA get no VALUE_LEN, since their key length is fixed by the
            // key type. The accepted sizes, such as 112 or 128 for DES2, count bits with and
            // without the parity bits.
            if (parameter != -1 && parameter != 112 && parameter != 128)
            {
                throw new InvalidParameterException("Invalid key size: " + parameter);
            }
            secretKeyTemplate = new DES2SecretKey();
        }
        else if (algorithmName.equalsIgnoreCase("DESede"))
        {
            if (parameter != -1 && parameter != 168 && parameter != 192)
            {
                throw new InvalidParameterException("Invalid key size: " + parameter);
            }
            secretKeyTemplate = new DES3SecretKey();
        }
        else if (algorithmName.equalsIgnoreCase("DES"))
        {
            if (parameter != -1 && parameter != 56 && parameter != 64)
            {
                throw new InvalidParameterException("Invalid key size: " + parameter);
            }
            secretKeyTemplate = new DESSecretKey();
        }
        else if (algorithmName.equalsIgnoreCase("GenericSecret"))
        {
            // GenericSecret has no upper limit. Any multiple of 8 from 8 bits upward is accepted,
            // and the default is 16 bytes.
            if (parameter != -1 && (parameter < 8 || parameter % 8 != 0))
            {
                throw new InvalidParameterException("Invalid key size: " + parameter);
            }
            secretKeyTemplate = new GenericSecretKey();
            ((GenericSecretKey) secretKeyTemplate).getValueLen().setLongValue(
                    new Long((parameter == -1 ? 16 : ((parameter + 7) / 8))));
        }
        else if (algorithmName.equalsIgnoreCase("IDEA"))
        {
            if (parameter != -1 && parameter != 128)
            {
                throw new InvalidParameterException("Invalid key size: " + parameter);
            }
            secretKeyTemplate = new IDEASecretKey();
        }
        else if (algorithmName.equalsIgnoreCase("RC2"))
        {
            // RC2 accepts 8 to 1024 bits, giving 1 to 128 bytes.
            if (parameter != -1 && (parameter < 8 || parameter > 1024 || parameter % 8 != 0))
            {
                throw new InvalidParameterException("Invalid key size: " + parameter);
            }
            secretKeyTemplate = new RC2SecretKey();
            ((RC2SecretKey) secretKeyTemplate).getValueLen().setLongValue(
                    new Long((parameter == -1 ? 16 : ((parameter + 7) / 8))));
        }
        else if (algorithmName.equalsIgnoreCase("RC4"))
        {
            // RC4 accepts 8 to 2048 bits, giving 1 to 256 bytes.
            if (parameter != -1 && (parameter < 8 || parameter > 2048 || parameter % 8 != 0))
            {
                throw new InvalidParameterException("Invalid key size: " + parameter);
            }
            secretKeyTemplate = new RC4SecretKey();
            ((RC4SecretKey) secretKeyTemplate).getValueLen().setLongValue(
                    new Long((parameter == -1 ? 16 : ((parameter + 7) / 8))));
        }
        else if (algorithmName.equalsIgnoreCase("RC5"))
        {
            // RC5 is the only algorithm that allows 0 bits. That yields a VALUE_LEN of 0 bytes,
            // and 2040 bits yields 255 bytes.
            if (parameter != -1 && (parameter < 0 || parameter > 2040 || parameter % 8 != 0))
            {
                throw new InvalidParameterException("Invalid key size: " + parameter);
            }
            secretKeyTemplate = new RC5SecretKey();
            ((RC5SecretKey) secretKeyTemplate).getValueLen().setLongValue(
                    new Long((parameter == -1 ? 16 : ((parameter + 7) / 8))));
        }
        else
        {
            // Unknown names leave secretKeyTemplate null, so throwing here also keeps the
            // attribute setters below from failing with a NullPointerException.
            throw new IAIKPkcs11Exception("Unknown algorithm: " + algorithmName);
        }

        // Generated secret keys are session objects, and they are private and sensitive. This
        // differs from key-pair private keys, which become token objects.
        secretKeyTemplate.getToken().setBooleanValue(Boolean.FALSE);
        secretKeyTemplate.getPrivate().setBooleanValue(Boolean.TRUE);
        secretKeyTemplate.getSensitive().setBooleanValue(Boolean.TRUE);

        return secretKeyTemplate;
    }

    /**
     * Returns a secret key template for key generation with additional
     * parameters. This implementation supports no key-generation parameters and
     * always throws an <CODE>InvalidAlgorithmParameterException</CODE>.
     * 
     * @param algorithmName
     *        String identifying the algorithm.
     * @param parameter
     *        Additional parameters needed for the key generation.
     * @return Never returns normally.
     * @exception InvalidAlgorithmParameterException
     *            always.
     */
    public iaik.pkcs.pkcs11.objects.SecretKey getKeyGeneratorTemplate(
            String algorithmName, AlgorithmParameterSpec parameter)
            throws InvalidAlgorithmParameterException
    {
        // This overload rejects every parameter object, including null, whatever the message text
        // says.
        throw new InvalidAlgorithmParameterException(
                "params must be null or instance of PKCS11KeyGenerationSpec");
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Properties changing and handling
    // ///////////////////////////////////////////////////////////////////////////

    /**
     * Changes the auto-conversion behaviour of the <CODE>DefaultKeyHandler</CODE>
     * instance. If on is true, automatic conversion of all keys of unknown providers
     * is enabled.
     * 
     * @param on
     *        A boolean indicating whether auto-conversion should be turned on or
     *        off.
     */
    public void setAutoConversion(boolean on)
    {
        autoConversion = on;
        // The new value is also written to properties_, so a later propertiesChanged() reads it
        // back instead of restoring the value from the file.
        properties_.put("AUTO_CONVERSION", (true == on ? "true" : "false"));
    }

    /**
     * Returns whether auto-conversion is currently turned on.
     * 
     * @return true, if auto-conversion is currently turned on. false, if
     *         auto-conversion is currently turned off.
     */
    public boolean isAutoConversion()
    {
        return autoConversion;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Private or utility methods
    // ///////////////////////////////////////////////////////////////////////////

    /**
     * Converts a key for a cipher to an <CODE>IAIKPKCS11Key</CODE>.
     * 
     * @param in
     *        Key to be converted.
     * @param operationMode
     *        The operation mode the key is used for.
     *        <p>
     *        Could be one of:<BR>
     *        <CODE>Cipher.ENCRYPT_MODE<BR>
     *        Cipher.DECRYPT_MODE<BR>
     *        Cipher.WRAP_MODE<BR>
     *        Cipher.UNWRAP_MODE</CODE>
     * @return The converted key.
     */
    private IAIKPKCS11Key convertCipherKey(IAIKPkcs11 provider, Key in, int operationMode)
            throws InvalidKeyException
    {
        IAIKPKCS11Key cachedKey;

        // check if key was already converted
        cachedKey = (IAIKPKCS11Key) keyCache.get(new KeyIdentity(in, operationMode));
        if (cachedKey != null)
        {
            return cachedKey;
        }

        try
        {
            BooleanAttribute modeAttr;
            GenericTemplate template;

            // create the session key template with the attribute for the operation mode
            modeAttr = null;
            if (operationMode == Cipher.ENCRYPT_MODE)
            {
                modeAttr = new BooleanAttribute(Attribute.ENCRYPT);
                modeAttr.setBooleanValue(Boolean.TRUE);
            }
            else if (operationMode == Cipher.DECRYPT_MODE)
            {
                modeAttr = new BooleanAttribute(Attribute.DECRYPT);
                modeAttr.setBooleanValue(Boolean.TRUE);
            }
            else if (operationMode == Cipher.WRAP_MODE)
            {
                modeAttr = new BooleanAttribute(Attribute.WRAP);
                modeAttr.setBooleanValue(Boolean.TRUE);
            }
            else if (operationMode == Cipher.UNWRAP_MODE)
            {
                modeAttr = new BooleanAttribute(Attribute.UNWRAP);
                modeAttr.setBooleanValue(Boolean.TRUE);
            }

            if (modeAttr == null)
            {
                // InvalidKeySpecException is a GeneralSecurityException, so an invalid mode is
                // caught below and reaches the caller as IAIKPkcs11Exception, not as
                // InvalidKeySpecException.
                throw new InvalidKeySpecException("operationMode has to be "
                        + "Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE, "
                        + "Cipher.WRAP_MODE, or Cipher.UNWRAP_MODE");
            }
            template = new GenericTemplate();
            template.addAttribute(modeAttr);

            // differentiate between public, private and secret key
            if (in instanceof PublicKey)
            {
                // session public key template
                addSessionAttribute(template);

                return createPublicKey(provider, (PublicKey) in, template, in.getAlgorithm(), operationMode);
            }
            else
            {
                // private of secret key
                addPrivateAttributes(template);

                if (in instanceof SecretKey)
                {
                    return createSecretKey(provider, (SecretKey) in, template,
                            in.getAlgorithm(), operationMode);
                }
                else if (in instanceof PrivateKey)
                {
                    return createPrivateKey(provider, (PrivateKey) in, template,
                            in.getAlgorithm(), operationMode);
                }
            }

        } catch (GeneralSecurityException ex)
        {
            // Conversion failures are wrapped in the provider's unchecked exception here, while
            // the signature and agreement paths throw InvalidKeyException instead.
            throw new IAIKPkcs11Exception("error converting key to PKCS#11 key: " + ex);
        }

        // This is reached for a key that is neither public, secret nor private. It is also reached
        // for a failed cache cast, but not for a conversion error, which is caught above.
        throw new InvalidKeyException("incompatible key class: " + in.getClass());
    }

    /**
     * Converts a MAC key to an <CODE>IAIKPKCS11SecretKey</CODE>.
     * 
     * @param in
     *        Key to be converted.
     * @return The converted key.
     */
    private IAIKPKCS11SecretKey convertMacKey(IAIKPkcs11 provider, Key in)
            throws InvalidKeyException
    {
        IAIKPKCS11SecretKey cachedKey;

        // check if key was already converted
        cachedKey = (IAIKPKCS11SecretKey) keyCache.get(new KeyIdentity(in, Attribute.SIGN));
        if (cachedKey != null)
        {
            return cachedKey;
        }

        try
        {
            BooleanAttribute signAttr;
            GenericTemplate template;

            // create the session key template
            signAttr = new BooleanAttribute(Attribute.SIGN);
            signAttr.setBooleanValue(Boolean.TRUE);
            template = new GenericTemplate();
            template.addAttribute(signAttr);

            // private of secret key
            addPrivateAttributes(template);

            // check the type of the input key
            if (in instanceof SecretKey)
            {
                // The converted key is always created as a "Generic" secret key. That selects
                // SecretKeySpec for the value and the Generic factory of the token, whatever
                // algorithm the input reports.
                return createSecretKey(provider, (SecretKey) in, template, "Generic", Attribute.SIGN);
            }

        } catch (GeneralSecurityException ex)
        {
            throw new IAIKPkcs11Exception("error converting key to PKCS#11 key: " + ex);
        }

        // Only SecretKey instances can become MAC keys. Any other key type ends here.
        throw new InvalidKeyException("incompatible key class: " + in.getClass());
    }

    /**
     * Converts a signing key to an <CODE>IAIKPKCS11PrivateKey</CODE>.
     * 
     * @param in
     *        Key to be converted.
     * @return The converted key.
     */
    private IAIKPKCS11PrivateKey convertSignatureKey(IAIKPkcs11 provider, PrivateKey in)
            throws InvalidKeyException
    {
        IAIKPKCS11PrivateKey cachedKey;

        // check if key was already converted
        cachedKey = (IAIKPKCS11PrivateKey) keyCache.get(new KeyIdentity(in, Attribute.SIGN));
        if (cachedKey != null)
        {
            return cachedKey;
        }

        try
        {
            BooleanAttribute signAttr;
            GenericTemplate template;

            // create the session key template
            signAttr = new BooleanAttribute(Attribute.SIGN);
            signAttr.setBooleanValue(Boolean.TRUE);
            template = new GenericTemplate();
            template.addAttribute(signAttr);

            // private of secret key
            addPrivateAttributes(template);

            return createPrivateKey(provider, in, template, in.getAlgorithm(), Attribute.SIGN);

        } catch (GeneralSecurityException ex)
        {
            throw new InvalidKeyException("error converting key to PKCS#11 key: " + ex);
        }
    }

    /**
     * Converts a verification key to an <CODE>IAIKPKCS11PublicKey</CODE>.
     * 
     * @param in
     *        Key to be converted.
     * @return The converted key.
     */
    private IAIKPKCS11PublicKey convertVerificationKey(IAIKPkcs11 provider, PublicKey in)
            throws InvalidKeyException
    {
        IAIKPKCS11PublicKey cachedKey;

        // check if key was already converted
        cachedKey = (IAIKPKCS11PublicKey) keyCache.get(new KeyIdentity(in, Attribute.VERIFY));
        if (cachedKey != null)
        {
            return cachedKey;
        }

        try
        {
            BooleanAttribute verifyAttr, tokenAttr;
            GenericTemplate template;

            // create the session key template
            verifyAttr = new BooleanAttribute(Attribute.VERIFY);
            verifyAttr.setBooleanValue(Boolean.TRUE);
            tokenAttr = new BooleanAttribute(Attribute.TOKEN);
            tokenAttr.setBooleanValue(Boolean.FALSE);
            template = new GenericTemplate();
            template.addAttribute(verifyAttr);
            template.addAttribute(tokenAttr);

            return createPublicKey(provider, in, template, in.getAlgorithm(), Attribute.VERIFY);

        } catch (GeneralSecurityException ex)
        {
            throw new InvalidKeyException("error converting key to PKCS#11 key: " + ex);
        }
    }

    /**
     * Converts a key agreement private key to an <CODE>IAIKPKCS11PrivateKey</CODE>.
     * 
     * @param in
     *        Key to be converted.
     * @return The converted key.
     */
    private IAIKPKCS11PrivateKey convertKeyAgreementKey(IAIKPkcs11 provider, Key in)
            throws InvalidKeyException
    {
        IAIKPKCS11PrivateKey cachedKey;

        // check type of key input, throw exception if incompatible
        if (!(in instanceof PrivateKey))
        {
            throw new InvalidKeyException(
                    "Invalid key. Key must be a java.security.PrivateKey.");
        }

        // check if key was already converted
        cachedKey = (IAIKPKCS11PrivateKey) keyCache.get(new KeyIdentity(in, Attribute.DERIVE));
        if (cachedKey != null)
        {
            return cachedKey;
        }

        try
        {
            BooleanAttribute deriveAttr;
            GenericTemplate template;

            // create the session key template
            deriveAttr = new BooleanAttribute(Attribute.DERIVE);
            deriveAttr.setBooleanValue(Boolean.TRUE);
            template = new GenericTemplate();
            template.addAttribute(deriveAttr);

            // private of secret key
            addPrivateAttributes(template);

            return createPrivateKey(provider, (PrivateKey) in, template, in.getAlgorithm(), Attribute.DERIVE);

        } catch (GeneralSecurityException ex)
        {
            throw new InvalidKeyException("error converting key to PKCS#11 key: " + ex);
        }
    }

    /**
     * Converts a key agreement phase public key to an
     * <CODE>IAIKPKCS11PublicKey</CODE>.
     * 
     * @param in
     *        Key to be converted.
     * @return The converted key.
     */
    private IAIKPKCS11PublicKey convertKeyAgreementPhaseKey(IAIKPkcs11 provider, Key in)
            throws InvalidKeyException
    {
        IAIKPKCS11PublicKey cachedKey;

        // check type of key input, throw exception if incompatible
        if (!(in instanceof PublicKey))
        {
            throw new InvalidKeyException(
                    "Invalid key. Key must be a java.security.PublicKey");
        }

        // check if key was already converted
        cachedKey = (IAIKPKCS11PublicKey) keyCache.get(new KeyIdentity(in, Attribute.DERIVE));
        if (cachedKey != null)
        {
            return cachedKey;
        }

        try
        {
            BooleanAttribute deriveAttr, tokenAttr;
            GenericTemplate template;

            // create the session key template
            deriveAttr = new BooleanAttribute(Attribute.DERIVE);
            deriveAttr.setBooleanValue(Boolean.TRUE);
            tokenAttr = new BooleanAttribute(Attribute.TOKEN);
            tokenAttr.setBooleanValue(Boolean.FALSE);
            template = new GenericTemplate();
            template.addAttribute(deriveAttr);
            template.addAttribute(tokenAttr);

            return createPublicKey(provider, (PublicKey) in, template, in.getAlgorithm(), Attribute.DERIVE);

        } catch (GeneralSecurityException ex)
        {
            throw new InvalidKeyException("error converting key to PKCS#11 key: " + ex);
        }
    }

    /**
     * Converts a key passed for translation to an <CODE>IAIKPKCS11Key</CODE>.
     * 
     * @param in
     *        Key to be converted.
     * @return The converted key.
     */
    private IAIKPKCS11Key convertTranslatedKey(IAIKPkcs11 provider, Key in)
            throws InvalidKeyException
    {
        IAIKPKCS11Key cachedKey;

        // check if key was already converted
        cachedKey = (IAIKPKCS11Key) keyCache.get(new KeyIdentity(in, null));
        if (cachedKey != null)
        {
            return cachedKey;
        }

        try
        {
            GenericTemplate template = new GenericTemplate();

            // differentiate between private and public key
            if (in instanceof PrivateKey)
            {
                addPrivateAttributes(template);

                return createPrivateKey(provider, (PrivateKey) in, template,
                        in.getAlgorithm(), null);

            }
            else if (in instanceof PublicKey)
            {
                BooleanAttribute tokenAttr;

                // session public key template
                tokenAttr = new BooleanAttribute(Attribute.TOKEN);
                tokenAttr.setBooleanValue(Boolean.FALSE);
                template.addAttribute(tokenAttr);

                return createPublicKey(provider, (PublicKey) in, template, in.getAlgorithm(), null);
            }

        } catch (GeneralSecurityException ex)
        {
            throw new IAIKPkcs11Exception("error converting key to PKCS#11 key: " + ex);
        }

        throw new InvalidKeyException("incompatible key class: " + in.getClass());
    }

    /**
     * Converts a secret key to an <CODE>IAIKPKCS11SecretKey</CODE>.
     * 
     * @param in
     *        Key to be converted.
     * @return The converted key.
     */
    private IAIKPKCS11SecretKey convertSecretKey(IAIKPkcs11 provider, SecretKey in)
            throws InvalidKeyException
    {
        IAIKPKCS11SecretKey cachedKey;

        // check if key was already converted
        cachedKey = (IAIKPKCS11SecretKey) keyCache.get(new KeyIdentity(in, null));
        if (cachedKey != null)
        {
            return cachedKey;
        }

        try
        {
            // The secret key keeps its own algorithm name, so getKeySpecClass chooses DESKeySpec,
            // DESedeKeySpec or SecretKeySpec from it.
            GenericTemplate template = new GenericTemplate();
            addPrivateAttributes(template);

            return createSecretKey(provider, in, template, in.getAlgorithm(), null);

        } catch (GeneralSecurityException ex)
        {
            throw new IAIKPkcs11Exception("error converting key to PKCS#11 key: " + ex);
        }
    }

    /**
     * Creates a new secret key with the given provider and puts it into the cache.
     * 
     * @param provider
     *        The <CODE>IAIKPkcs11</CODE> instance to be used.
     * @param in
     *        The original secret key supplied by the caller.
     * @param template
     *        The attributes requested for the key to create.
     * @param algorithm
     *        The algorithm of the key to create.
     * @param usage
     *        What the key is converted for; the cache keeps one key for each usage.
     * @return The newly created secret key.
     */
    private IAIKPKCS11SecretKey createSecretKey(IAIKPkcs11 provider, SecretKey in,
            GenericTemplate template, String algorithm, Object usage) throws NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException
    {
        SecretKeyFactory keyFactory;
        KeySpec keySpec;
        Class keySpecClass;
        IAIKPKCS11SecretKey cachedKey;

        // utility function that returns the matching KeySpec class
        keySpecClass = getKeySpecClass(algorithm);

        // copy value into keySpec
        keyFactory = SecretKeyFactory.getInstance(in.getAlgorithm(), provider.getName());
        // Both factories are looked up by the token's provider name. If that provider lacks either
        // algorithm, NoSuchAlgorithmException propagates to the convert method.
        keySpec = keyFactory.getKeySpec(in, keySpecClass);

        // encode the key
        keyFactory = SecretKeyFactory.getInstance(algorithm, provider.getName());
        cachedKey = (IAIKPKCS11SecretKey) keyFactory
                .generateSecret(new PKCS11KeySpec(keySpec, template)
                        .setUseUserRole(false));

        // put the key into the cache and return it
        keyCache.put(new KeyIdentity(in, usage), cachedKey);
        return cachedKey;
    }

    /**
     * Returns the correct Class object for the given algorithm.
     * 
     * @param algorithm
     *        The algorithm to get the KeySpec for.
     * @return The Class object for the KeySpec.
     */
    private static Class getKeySpecClass(String algorithm)
    {
        // The KeySpec classes are loaded on first use and remembered in static fields. Two threads
        // racing here only load the same class twice.
        if (algorithm.equalsIgnoreCase("DES"))
        {
            return desKeySpecClass != null ? desKeySpecClass
                    : (desKeySpecClass = loadClass("javax.crypto.spec.DESKeySpec"));
        }
        else if (algorithm.equalsIgnoreCase("DESede"))
        {
            return desedeKeySpecClass != null ? desedeKeySpecClass
                    : (desedeKeySpecClass = loadClass("javax.crypto.spec.DESedeKeySpec"));
        }
        else
        {
            // Every algorithm other than DES and DESede falls back to the raw-bytes SecretKeySpec.
            return secretKeySpecClass != null ? secretKeySpecClass
                    : (secretKeySpecClass = loadClass("javax.crypto.spec.SecretKeySpec"));
        }
    }

    /**
     * Creates a new public key with the given provider and puts it into the cache.
     * 
     * @param provider
     *        The <CODE>IAIKPkcs11</CODE> instance to be used.
     * @param in
     *        The original public key supplied by the caller.
     * @param template
     *        The attributes requested for the key to create.
     * @param algorithm
     *        The algorithm selecting the KeySpec class.
     * @param usage
     *        What the key is converted for; the cache keeps one key for each usage.
     * @return The newly created public key.
     */
    private IAIKPKCS11PublicKey createPublicKey(IAIKPkcs11 provider, PublicKey in,
            GenericTemplate template, String algorithm, Object usage) throws NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException
    {
        KeyFactory keyFactory;
        KeySpec keySpec;
        Class keySpecClass;
        IAIKPKCS11PublicKey cachedKey;

        // copy value into keySpec
        keyFactory = KeyFactory.getInstance(in.getAlgorithm(), provider.getName());
        // based on the key algorithm, get the correct class

        if (algorithm.equalsIgnoreCase("RSA"))
        {
            keySpecClass = rsaPublicKeySpecClass != null ? rsaPublicKeySpecClass
                    : (rsaPublicKeySpecClass = loadClass("java.security.spec.RSAPublicKeySpec"));
        }
        else if (algorithm.equalsIgnoreCase("DSA"))
        {
            keySpecClass = dsaPublicKeySpecClass != null ? dsaPublicKeySpecClass
                    : (dsaPublicKeySpecClass = loadClass("java.security.spec.DSAPublicKeySpec"));
        }
        else if (algorithm.equalsIgnoreCase("DH"))
        {
            keySpecClass = dhPublicKeySpecClass != null ? dhPublicKeySpecClass
                    : (dhPublicKeySpecClass = loadClass("javax.crypto.spec.DHPublicKeySpec"));
        }
        else
        {
            // Algorithms without a dedicated spec, such as EC, are transferred through their X.509
            // SubjectPublicKeyInfo encoding.
            keySpecClass = x509EncodedKeySpecClass != null ? x509EncodedKeySpecClass
                    : (x509EncodedKeySpecClass = loadClass("java.security.spec.X509EncodedKeySpec"));
        }

        keySpec = keyFactory.getKeySpec(in, keySpecClass);

        // encode the key
        keyFactory = KeyFactory.getInstance(in.getAlgorithm(), provider.getName());
        cachedKey = (IAIKPKCS11PublicKey) keyFactory
                .generatePublic(new PKCS11KeySpec(keySpec, template)
                        .setUseUserRole(false));

        // put the key into the cache and return it
        keyCache.put(new KeyIdentity(in, usage), cachedKey);
        return cachedKey;
    }

    /**
     * Creates a new private key with the given provider and puts it into the cache.
     * 
     * @param provider
     *        The <CODE>IAIKPkcs11</CODE> instance to be used.
     * @param in
     *        The original private key supplied by the caller.
     * @param template
     *        The attributes requested for the key to create.
     * @param algorithm
     *        The algorithm selecting the KeySpec class.
     * @param usage
     *        What the key is converted for; the cache keeps one key for each usage.
     * @return The newly created private key.
     */
    private IAIKPKCS11PrivateKey createPrivateKey(IAIKPkcs11 provider, PrivateKey in,
            GenericTemplate template, String algorithm, Object usage) throws NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException
    {
        KeyFactory keyFactory;
        KeySpec keySpec;
        Class keySpecClass;
        IAIKPKCS11PrivateKey cachedKey;

        // copy value into keySpec
        keyFactory = KeyFactory.getInstance(in.getAlgorithm(), provider.getName());

        // based on the key algorithm, get the correct class
        if (algorithm.equalsIgnoreCase("RSA"))
        {
            // RSA private keys are requested as CRT specs, so the factory must be able to express
            // the input key with all CRT components.
            keySpecClass = rsaPrivateCrtKeySpecClass != null ? rsaPrivateCrtKeySpecClass
                    : (rsaPrivateCrtKeySpecClass = loadClass("java.security.spec.RSAPrivateCrtKeySpec"));
        }
        else if (algorithm.equalsIgnoreCase("DSA"))
        {
            keySpecClass = dsaPrivateKeySpecClass != null ? dsaPrivateKeySpecClass
                    : (dsaPrivateKeySpecClass = loadClass("java.security.spec.DSAPrivateKeySpec"));
        }
        else if (algorithm.equalsIgnoreCase("DH"))
        {
            keySpecClass = dhPrivateKeySpecClass != null ? dhPrivateKeySpecClass
                    : (dhPrivateKeySpecClass = loadClass("javax.crypto.spec.DHPrivateKeySpec"));
        }
        else
        {
            // Algorithms without a dedicated spec, such as EC, are transferred as a PKCS#8
            // encoding.
            keySpecClass = pkcs8EncodedKeySpecClass != null ? pkcs8EncodedKeySpecClass
                    : (pkcs8EncodedKeySpecClass = loadClass("java.security.spec.PKCS8EncodedKeySpec"));
        }

        keySpec = keyFactory.getKeySpec(in, keySpecClass);

        // encode the key
        keyFactory = KeyFactory.getInstance(in.getAlgorithm(), provider.getName());
        cachedKey = (IAIKPKCS11PrivateKey) keyFactory
                .generatePrivate(new PKCS11KeySpec(keySpec, template)
                        .setUseUserRole(false));

        // put the key into the cache and return it
        keyCache.put(new KeyIdentity(in, usage), cachedKey);
        return cachedKey;
    }

    /**
     * Adds the session, private and sensitive attributes to the template.
     * 
     * @param template
     *        The template to add the attributes to.
     */
    private void addPrivateAttributes(GenericTemplate template)
    {
        BooleanAttribute attribute;

        // Adding TOKEN false first makes every key built from this template a session object as
        // well as private and sensitive.
        addSessionAttribute(template);

        attribute = new BooleanAttribute(Attribute.PRIVATE);
        attribute.setBooleanValue(Boolean.TRUE);
        template.addAttribute(attribute);

        attribute = new BooleanAttribute(Attribute.SENSITIVE);
        attribute.setBooleanValue(Boolean.TRUE);
        template.addAttribute(attribute);
    }

    /**
     * Makes key to a session object.
     * 
     * @param template
     *        The template to add the attribute to.
     */
    private static void addSessionAttribute(GenericTemplate template)
    {
        BooleanAttribute attribute;

        attribute = new BooleanAttribute(Attribute.TOKEN);
        attribute.setBooleanValue(Boolean.FALSE);
        template.addAttribute(attribute);
    }

    /**
     * Marks the private key of a key-pair template as token object, private and
     * sensitive.
     * 
     * @param keyPair
     *        The key-pair to modify the attributes of.
     * @param session
     *        Not evaluated.
     */
    private static void setPrivateKeyAttributes(KeyPair keyPair, boolean session)
    {
        iaik.pkcs.pkcs11.objects.PrivateKey privateKeyTemplate;

        privateKeyTemplate = keyPair.getPrivateKey();

        // This sets TOKEN true whatever the session flag says, so generated private keys persist
        // on the token.
        privateKeyTemplate.getToken().setBooleanValue(Boolean.TRUE);
        privateKeyTemplate.getPrivate().setBooleanValue(Boolean.TRUE);
        privateKeyTemplate.getSensitive().setBooleanValue(Boolean.TRUE);
    }

    /**
     * Simple helper method that catches the ClassNotFoundException and throws a
     * NoClassDefFoundError instead.
     */
    private static Class loadClass(String name)
    {
        try
        {
            // A missing JCE spec class is a setup error, so the checked exception becomes an Error
            // that callers need not declare.
            return Class.forName(name);
        } catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

} // DefaultKeyHandler
