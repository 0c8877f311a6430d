package com.elrilio.android.utils;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;

import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.modes.CCMBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.AEADParameters;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

/**
 * The app's own crypto calls: AES-256-CBC for data kept on the device, and the SJCL envelopes of
 * the web app (PBKDF2-HMAC-SHA256 and AES-CCM).
 */
public class JNIBridge {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final int IV_BYTES = 16;
    private static final int SJCL_TAG_BITS = 64;
    private static final SecureRandom s_SecureRandom = new SecureRandom();

    /**
     * The AES key is SHA-256 of the given key bytes. A fresh random IV stands in front of the
     * ciphertext.
     */
    public static byte[] encryptCbc(byte[] data, byte[] key) {
        byte[] iv = new byte[IV_BYTES];
        s_SecureRandom.nextBytes(iv);
        try {
            byte[] ct = cbc(true, data, key, iv);
            byte[] result = Arrays.copyOf(iv, IV_BYTES + ct.length);
            System.arraycopy(ct, 0, result, IV_BYTES, ct.length);
            return result;
        } catch (InvalidCipherTextException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for data that cannot be decrypted with this key.
     */
    public static String decryptCbc(byte[] data, byte[] key) {
        if (data == null || data.length <= IV_BYTES)
            return null;
        try {
            byte[] plain = cbc(false, Arrays.copyOfRange(data, IV_BYTES, data.length), key, Arrays.copyOf(data, IV_BYTES));
            return new String(plain, UTF_8);
        } catch (InvalidCipherTextException | IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] cbc(boolean encrypt, byte[] data, byte[] key, byte[] iv) throws InvalidCipherTextException {
        SHA256Digest sha256 = new SHA256Digest();
        byte[] aesKey = new byte[sha256.getDigestSize()];
        sha256.update(key, 0, key.length);
        sha256.doFinal(aesKey, 0);

        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(aesKey), iv));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        length += cipher.doFinal(out, length);
        return Arrays.copyOf(out, length);
    }

    /**
     * Opens an envelope as the sjcl library writes it: key = PBKDF2-HMAC-SHA256(password, salt,
     * iter) of ksBytes bytes, AES-CCM with a 64-bit tag at the end of ct and no associated data.
     * Returns null when the tag does not verify.
     */
    public static String getMsgFromJni(byte[] iv, byte[] ct, byte[] password, byte[] salt, int iter, int ksBytes) {
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        generator.init(password, salt, iter);
        KeyParameter key = (KeyParameter) generator.generateDerivedParameters(ksBytes * 8);

        // The nonce is the iv cut to 15 - L bytes, L being the smallest length field, from 2 up,
        // that holds the plaintext length.
        int plainLength = ct.length - SJCL_TAG_BITS / 8;
        int lengthBytes = 2;
        while (lengthBytes < 4 && (plainLength >>> (8 * lengthBytes)) != 0)
            lengthBytes++;
        byte[] nonce = Arrays.copyOf(iv, Math.min(iv.length, 15 - lengthBytes));

        CCMBlockCipher cipher = new CCMBlockCipher(new AESEngine());
        cipher.init(false, new AEADParameters(key, SJCL_TAG_BITS, nonce));
        try {
            return new String(cipher.processPacket(ct, 0, ct.length), UTF_8);
        } catch (InvalidCipherTextException | IllegalStateException e) {
            return null;
        }
    }
}
