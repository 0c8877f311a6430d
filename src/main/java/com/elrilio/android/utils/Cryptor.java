/*
 * Stores a user PIN as a salted SHA-256 hash that is RSA-encrypted with an Android keystore key
 * pair. While the PIN is loaded, the class also holds a session secret: the RSA-encrypted SHA-256
 * hex of a separate key salt plus the PIN. createNewPassword or checkAndLoadPassword sets up that
 * secret. decryptPass turns it back into a CryptoPass, whose pin is the hex digest that keys the
 * native CBC encryption of saved login credentials. The fingerprint methods wrap the session
 * secret with an authentication-bound AES key, so it can later be restored without the PIN. All
 * persisted values live in one private SharedPreferences file.
 */
package com.elrilio.android.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.elrilio.android.model.Credentials;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

/**
 *
 * Cryptor is header/interface for users to use in all possible cases of cryptography
 * Cryptor uses SHA256, the Android keystore and native CBC encryption.
 * 
 */

public class Cryptor
{
	/**
	 * Name of the private SharedPreferences file that holds every key declared below.
	 */
	public static final String PREFS_NAME = "cryptor_prefs";
	
	/**
	 * Alphabet of 62 characters from which getSecureRandomSalt draws salt characters.
	 */
	private static final char[] CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray ();
	
	/**
	 * Keys for the stored PIN: the Base64 RSA-encrypted hash, the plain hash salt, and the Base64
	 * RSA-encrypted key salt, in that order.
	 */
	public static final String PREFERENCIES_PIN_KEY = "preferencies.pin.key";
	public static final String PREFERENCIES_PIN_SALT_KEY = "preferencies.pin.salt.key";
	public static final String PREFERENCIES_PIN_NONCE_KEY = "preferencies.pin.nonce.key";
	
	/**
	 * Username is stored in plain text; the password under the next key is CBC-encrypted with the
	 * CryptoPass pin.
	 */
	public static final String PREFERENCIES_LOGIN_USERNAME = "preferencies.login.username";
	public static final String PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED = "preferencies.login.password.encrypted";
	
	/**
	 * Fingerprint entries: the session secret wrapped by the AES fingerprint key, the IV used for
	 * that wrapping, and the flag that isFingerprintEnabled reads.
	 */
	public static final String PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED_FINGERPRINT = "preferencies.login.password.encrypted.fingerprint";
	public static final String PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED_FINGERPRINT_IV = "preferencies.login.password.encrypted.fingerprint.iv";
	public static final String PREFERENCIES_LOGIN_FINGERPRINT_ENABLED = "preferencies.login.fingerprint.enabled";
	
	/**
	 * pin is the decrypted hex digest used as the CBC key, and signPin is the encrypted session
	 * bytes it came from, which actualCryptoPass uses to check whether this pass still matches the
	 * current session.
	 */
	public static class CryptoPass {
		char[] pin;
		byte[] signPin;
	}
	
	/**
	 * Guards m_SignPass; reads go through syncCopySignPass, which hands out a copy rather than the
	 * shared array.
	 */
	private final Object m_SignPassSyncObject = new Object();
	
	/**
	 * Null means no PIN is loaded. It is set by loadPasswordToSignPass or a fingerprint restore,
	 * and cleared by removePassword or by a failed store in encryptPassword.
	 */
	private byte[] m_SignPass = null;
	private final SecureRandom m_SecureRandom;
	private final AES256JNCryptor m_Cryptor;
	
	public Cryptor (Context context) {
			
		// Runs before the SecureRandom below is constructed, so the generator is created after
		// whatever PRNGFixes installs.
		PRNGFixes.apply();
	
		m_SecureRandom = new SecureRandom ();
		// may be a bit slow, but secure
		m_Cryptor = new AES256JNCryptor (10000);
	}
	
	/**
	 * Recovers the hex digest from a copy of the session secret and logs how long the keystore
	 * decryption took; returns null when no session is loaded or decryption fails.
	 */
	private String decryptPassword () {
		byte[] signPass = syncCopySignPass ();
		if (signPass == null)
			return null;
		
		long time = System.currentTimeMillis ();
		
		String r = decryptWithKeystore (signPass);
		
		Log.d ("crypto", "Decrypting: " + (System.currentTimeMillis () - time) + " ms");
		
		return r;
	}
	
	/**
	 * Returns a fresh copy so callers cannot alter the shared session bytes; returns null when no
	 * PIN is loaded.
	 */
	private byte[] syncCopySignPass () {
		synchronized (m_SignPassSyncObject) {
			if (m_SignPass == null)
				return null;
			
			byte[] p = new byte[m_SignPass.length];
			
			System.arraycopy (m_SignPass, 0, p, 0, m_SignPass.length);
			return p;
		}
	}
	
	/**
	 * Generates an RSA key pair in AndroidKeyStore under the alias "privateKey", with a
	 * certificate valid from now for one year; the keystore helpers below look the pair up by that
	 * alias. Returns false on algorithm, provider or parameter errors.
	 */
	private boolean initializePrivateKey (Context context) {
		
		long time = System.currentTimeMillis ();
		
		try {
			
			Calendar start = Calendar.getInstance ();
			Calendar end = Calendar.getInstance ();
			
			end.add (Calendar.YEAR, 1);
			
			KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder (context)
					.setAlias ("privateKey")
					.setSubject (new X500Principal("CN=" + "Sample Name" + ", O=" + "Android Authority"))
					.setSerialNumber (BigInteger.ONE)
					.setStartDate (start.getTime ())
					.setEndDate (end.getTime ())
					.build ();
			
			KeyPairGenerator generator = KeyPairGenerator.getInstance ("RSA", "AndroidKeyStore");
			generator.initialize (spec);
			
			generator.genKeyPair ();
			
			Log.d ("crypto", "Time to save privateKey: " + (System.currentTimeMillis () - time) + " ms");
			
			return true;
			
		} catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
			e.printStackTrace ();
		}
		
		return false;
	}

	public boolean createNewPassword (String password, Context context) {
		// The key pair must exist before encryptPassword runs, because every step of storing the
		// PIN encrypts with its public key.
		if (!initializePrivateKey (context))
			return false;
		
		try {
			return encryptPassword (password, context);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private boolean encryptPassword (String password, Context context) throws UnsupportedEncodingException {
		// A fresh 64-character key salt is drawn on each new password, so the session secret and
		// the derived pin differ from any earlier password, even the same one.
		String saltKey = new String (getSecureRandomSalt (64));

		if (loadPasswordToSignPass (password, saltKey)) {
			// If the session loaded but the preferences could not be written, the session is
			// cleared so memory never holds a PIN that checkAndLoadPassword could not verify
			// later.
			if (!storePassword (password, saltKey, context)) {
				synchronized (m_SignPassSyncObject) {
					m_SignPass = null;
				}
				
				return false;
			}
		} else
			return false;
		
		return true;
	}
	
	/**
	 * Uses its own 16-character hash salt, kept in plain text. For example, saltPass "K3x…" and
	 * PIN "1234" hash the string "K3x…1234". The hash and the key salt are each RSA-encrypted and
	 * Base64-encoded before being saved. Returns false if any step yields empty or null output.
	 */
	private boolean storePassword (String password, String saltKey, Context context) {
		try {
			String saltPass = new String (getSecureRandomSalt (16));
			String hashText = computeSha256 ((saltPass + password).getBytes ("UTF-8"));
			
			if (hashText == null || hashText.length () <= 0)
				return false;
			
			// PIN/PASS/SALT
			byte[] hashCrypt = encryptWithKeystore (hashText);
			if (hashCrypt == null)
				return false;
			
			// SALTKEY
			byte[] saltCrypt = encryptWithKeystore (saltKey);
			if (saltCrypt == null)
				return false;
			
			SharedPreferences.Editor edit = context.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE).edit ();
			
			edit.putString (PREFERENCIES_PIN_KEY, Base64.encodeToString (hashCrypt, Base64.NO_WRAP));
			edit.putString (PREFERENCIES_PIN_SALT_KEY, saltPass);
			edit.putString (PREFERENCIES_PIN_NONCE_KEY, Base64.encodeToString (saltCrypt, Base64.NO_WRAP));
			
			// commit writes synchronously, so the stored values exist before this method reports
			// success.
			edit.commit ();
			
			return true;
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace ();
		}
		
		return false;
	}
	
	/**
	 * Recomputes the hash from the stored plain salt and the candidate PIN, then compares it with
	 * the decrypted stored hash. On a match, it rebuilds the session from the decrypted key salt,
	 * which gives the same hex pin as when the password was created.
	 */
	public boolean checkAndLoadPassword (String password, Context context) {
		
		SharedPreferences pref = context.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
		
		String hashKey = pref.getString (PREFERENCIES_PIN_KEY, null);
		// As storePassword writes them, PIN_SALT_KEY holds the plain hash salt, and PIN_NONCE_KEY
		// holds the keystore-encrypted key salt.
		String saltPass = pref.getString (PREFERENCIES_PIN_SALT_KEY, null);
		String saltCrypt = pref.getString (PREFERENCIES_PIN_NONCE_KEY, null);
		
		// Any missing entry, for example before createNewPassword or after removePassword, makes
		// the check fail without touching the keystore.
		if (hashKey == null || password == null || saltPass == null || saltCrypt == null)
			return false;
		
		try {
			String hashText = computeSha256 ((saltPass + password).getBytes ("UTF-8"));

			if (hashText == null || hashText.length () <= 0)
				return false;
			
			byte[] hash = Base64.decode (hashKey, Base64.NO_WRAP);
			
			String hashDecrypt = decryptWithKeystore (hash);
			if (hashDecrypt == null)
				return false;
			
			byte[] salt = Base64.decode (saltCrypt, Base64.NO_WRAP);
			
			String saltDecrypt = decryptWithKeystore (salt);
			if (saltDecrypt == null)
				return false;
			
			// The comparison is on hex strings. A wrong PIN falls through to return false and
			// leaves any existing session unchanged.
			if (hashDecrypt.equals (hashText))
				return loadPasswordToSignPass (password, saltDecrypt);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace ();
		}
		
		return false;
	}
	
	/**
	 * The session secret is RSA-encrypt(SHA-256 hex of key salt + PIN). PKCS1 padding is
	 * randomized, so each call stores different bytes that still decrypt to the same hex string.
	 */
	private boolean loadPasswordToSignPass (String password, String key) throws UnsupportedEncodingException {
		
		String resultPass = computeSha256 ((key + password).getBytes ("UTF-8"));
		
		byte[] r = encryptWithKeystore (resultPass);
		if (r != null) {
			
			synchronized (m_SignPassSyncObject) {
				m_SignPass = new byte[r.length];
				
				System.arraycopy (r, 0, m_SignPass, 0, r.length);
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Fills a byte array of the requested length from the shared SecureRandom.
	 */
	private byte[] getSecureRandomData (int length) {
		byte[] r = new byte[length];
		
		m_SecureRandom.nextBytes (r);
		return r;
	}
	
	/**
	 * Returns the digest as lowercase hex via BigInteger. If SHA-256 is unavailable, it returns an
	 * empty string, which the callers' length checks treat as failure.
	 */
	public static String computeSha256 (byte[] data) {

		try {
			MessageDigest sha256 = MessageDigest.getInstance ("SHA-256");
			
			sha256.update (data);
			
			byte[] hash = sha256.digest ();
			
			return new BigInteger (1, hash).toString (16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace ();
		}
		return "";
	}
	
	public static String computeSha512 (byte[] data) {

		try {
			MessageDigest messageDigest = MessageDigest.getInstance ("SHA-512");
			
			messageDigest.update (data);
			
			byte[] hash = messageDigest.digest();
			
			StringBuffer hexString = new StringBuffer ();

			for (int i = 0; i < hash.length; i++) {
				// Adding 0x100 forces three hex digits, and substring(1, 3) keeps the last two.
				// For example, byte 0x0A gives 0x10A, then "10a", then "0a", so every byte yields
				// exactly two characters.
				hexString.append (Integer.toHexString (0x0100 + (hash[i] & 0x00FF)).substring (1, 3));
			}
			
			return hexString.toString ();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace ();
		}
		return "";
	}

	/**
	 * nextDouble lies in [0, 1), so multiplying by 62 and truncating gives an index from 0 to 61.
	 * For example, 0.5 gives 31, which is 'V'.
	 */
	private char[] getSecureRandomSalt (int length) {
		char[] r = new char[length];
		
		for (int i = 0; i < length; i++)
			r[i] = CHARS[(int) (m_SecureRandom.nextDouble () * CHARS.length)];
		
		return r;
	}

	/**
	 * Encrypts the UTF-8 bytes of the text with the public key from the "privateKey" certificate,
	 * using RSA/ECB/PKCS1Padding from the AndroidOpenSSL provider. Any exception, including a
	 * missing entry, is printed and yields null.
	 */
	private byte[] encryptWithKeystore (String dataText) {
		
		try {
			KeyStore keystore = KeyStore.getInstance ("AndroidKeyStore");
			keystore.load (null);
			
			long time = System.currentTimeMillis ();
			
			KeyStore.PrivateKeyEntry privateKeyEntry = ((KeyStore.PrivateKeyEntry) keystore.getEntry ("privateKey", null));
			
			RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate ().getPublicKey ();
			
			Log.d ("crypto", "Load from keystore crypting: " + (System.currentTimeMillis () - time) + " ms");
			
			Cipher input = Cipher.getInstance ("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
			input.init (Cipher.ENCRYPT_MODE, publicKey);
			
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream ();
			CipherOutputStream cipherOutputStream = new CipherOutputStream (outputStream, input);
			
			cipherOutputStream.write (dataText.getBytes ("UTF-8"));
			
			// Closing the stream runs the cipher's final step; the encrypted bytes are in
			// outputStream only after this call.
			cipherOutputStream.close ();
			
			return outputStream.toByteArray ();
			
		} catch (Exception e) {
			e.printStackTrace ();
		}
		
		return null;
	}
	
	/**
	 * Decrypts with the private key of the "privateKey" entry, reading the plaintext one byte at a
	 * time into a list, then copying it to an array and decoding it as UTF-8. Any failure returns
	 * null.
	 */
	private String decryptWithKeystore (byte[] data) {
		
		try {
			KeyStore keystore = KeyStore.getInstance ("AndroidKeyStore");
			keystore.load (null);
			
			long time = System.currentTimeMillis ();
			
			KeyStore.PrivateKeyEntry privateKeyEntry = ((KeyStore.PrivateKeyEntry) keystore.getEntry ("privateKey", null));
			PrivateKey privateKey = privateKeyEntry.getPrivateKey ();
			
			Log.d ("crypto", "Load from keystore decrypting: " + (System.currentTimeMillis () - time) + " ms");
			
			Cipher output = Cipher.getInstance ("RSA/ECB/PKCS1Padding");
			output.init (Cipher.DECRYPT_MODE, privateKey);
			
			CipherInputStream cipherInputStream = new CipherInputStream (new ByteArrayInputStream (data), output);
			ArrayList<Byte> values = new ArrayList<Byte> ();
			
			int nextByte;
			while ((nextByte = cipherInputStream.read ()) != -1) {
				values.add ((byte) nextByte);
			}
			
			byte[] bytes = new byte[values.size ()];
			
			for (int i = 0; i < bytes.length; i++)
				bytes[i] = values.get (i).byteValue ();
				
			return new String (bytes, 0, bytes.length, "UTF-8");
			
		} catch (Exception e) {
			e.printStackTrace ();
		}
		
		return null;
	}
	
	/**
	 * Clears the in-memory session and the three PIN entries. The saved login and fingerprint
	 * entries are left in place. apply writes in the background, and the method always reports
	 * true.
	 */
	public boolean removePassword (Context context) {
		synchronized (m_SignPassSyncObject) {
			m_SignPass = null;
		}
		
		SharedPreferences.Editor edit = context.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE).edit ();
		
		edit.remove (PREFERENCIES_PIN_KEY);
		edit.remove (PREFERENCIES_PIN_SALT_KEY);
		edit.remove (PREFERENCIES_PIN_NONCE_KEY).apply();
		
		return true;
	}
	
	/**
	 * Returns null when no session is loaded or keystore decryption fails. signPin holds the same
	 * copy that was decrypted, so actualCryptoPass can compare it later.
	 */
	public CryptoPass decryptPass () {
		if (m_Cryptor == null)
			return null;
		
		byte[] signPass = syncCopySignPass ();
		if (signPass == null)
			return null;

		String pin = decryptWithKeystore (signPass);
		if (pin == null)
			return null;
		
		CryptoPass cryptoPass = new CryptoPass ();
		cryptoPass.pin = pin.toCharArray ();
		cryptoPass.signPin = signPass;
		
		return cryptoPass;
	}
	
	/**
	 * Compares bytes, not decrypted values. Because each load re-encrypts the session with random
	 * padding, a CryptoPass obtained before a later checkAndLoadPassword no longer matches.
	 */
	public boolean actualCryptoPass (CryptoPass password) {
		if (password.signPin == null)
			return false;
		
		byte[] signPass = syncCopySignPass ();
		if (signPass == null)
			return false;

		return Arrays.equals (signPass, password.signPin);
	}
	
	/**
	 * Encrypts the UTF-8 data natively in CBC mode, keyed by the UTF-8 bytes of the pin
	 * characters, and returns Base64 without line breaks. A null pass, null data, or null native
	 * result gives null.
	 */
	public String encryptWithCryptoPass (String dataCrypt, CryptoPass password) throws CryptorException, UnsupportedEncodingException {
		
		if (m_Cryptor == null || password == null)
			return null;
		
		if (dataCrypt == null)
			return null;
		
		byte[] r = JNIBridge.encryptCbc (dataCrypt.getBytes ("UTF-8"), new String (password.pin).getBytes ("UTF-8"));
		
		if (r == null)
			return null;

		return Base64.encodeToString (r, Base64.NO_WRAP);
	}
	
	/**
	 * Reverses encryptWithCryptoPass: it Base64-decodes the data and decrypts it natively with the
	 * same pin-derived key bytes.
	 */
	public String decryptWithCryptoPass (String dataDecrypt, CryptoPass password) throws CryptorException, UnsupportedEncodingException {
		
		if (m_Cryptor == null || password == null)
			return null;
		
		if (dataDecrypt == null)
			return null;
		
		byte[] data = Base64.decode (dataDecrypt, Base64.NO_WRAP);

		return JNIBridge.decryptCbc (data, new String (password.pin).getBytes ("UTF-8"));
	}
	
	/**
	 * Needs a loaded session to derive the key. It rejects null credentials or fields, and returns
	 * false on any encryption error.
	 */
	public boolean saveCredentials (Credentials credentials, Context context) {
		if (credentials == null || credentials.username == null || credentials.password == null)
			return false;
		
		CryptoPass pass = decryptPass ();
		if (pass == null)
			return false;
		
		try {
			String pass_text = encryptWithCryptoPass (credentials.password, pass);
			if (pass_text == null)
				return false;
			
			SharedPreferences.Editor edit = context.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE).edit ();
			
			edit.putString (PREFERENCIES_LOGIN_USERNAME, credentials.username);
			edit.putString (PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED, pass_text);
			
			edit.commit ();
			return true;
			
		} catch (CryptorException e) {
			e.printStackTrace ();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace ();
		}
		
		return false;
	}
	
	/**
	 * Returns null when pass is null, when no encrypted password is stored, when the username is
	 * missing, or when decryption yields null or throws.
	 */
	public Credentials loadCredentials (Context context, CryptoPass pass) {
		if (pass == null)
			return null;
		
		SharedPreferences pref = context.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
		
		String username = pref.getString (PREFERENCIES_LOGIN_USERNAME, null);
		String pass_text = pref.getString (PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED, null);
		
		if (pass_text == null)
			return null;
		
		try {
				String pass_result = decryptWithCryptoPass (pass_text, pass);
				
				if (username != null && pass_result != null)
					return new Credentials (username, pass_result);
				
		} catch (CryptorException e) {
			e.printStackTrace ();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace ();
		}
		
		return null;
	}
	
	public Credentials loadCredentials (Context context) {
		// Uses the current session; decryptPass returns null when none is loaded, which makes the
		// overload above return null.
		return loadCredentials (context, decryptPass ());
	}
	
	/**
	 * Expects a cipher from initDecryptCipherForFingerprint that the user has already
	 * authenticated. The unwrapped bytes become the session secret directly. If unwrapping fails,
	 * the previous session stays and loading is still attempted with it.
	 */
	public Credentials loadCredentialsByFingerprint (Context context, Cipher cipher) {
		SharedPreferences pref = context.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
		
		String pass_crypted = pref.getString (PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED_FINGERPRINT, null);
		
		try {
			byte[] signPass = cipher.doFinal (Base64.decode (pass_crypted, Base64.NO_WRAP));
			synchronized (m_SignPassSyncObject) {
				m_SignPass = signPass;
			}
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace ();
		} catch (BadPaddingException e) {
			e.printStackTrace ();
		}
		
		return loadCredentials (context, decryptPass ());
	}
	
	// FINGERPRINT ciphers
	@TargetApi(23)
	public void generateKeyForFingerprint () throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
	    // AES key under "privateKeyFingerprint" for CBC with PKCS7 padding. It requires user
	    // authentication, so a cipher initialized with it must be authorized before doFinal
	    // succeeds.
	    KeyGenerator keyGen = KeyGenerator.getInstance (KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
	    keyGen.init (new KeyGenParameterSpec.Builder ("privateKeyFingerprint", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
	            .setBlockModes (KeyProperties.BLOCK_MODE_CBC)
	            .setEncryptionPaddings (KeyProperties.ENCRYPTION_PADDING_PKCS7)
	            .setUserAuthenticationRequired (true)
	            .build ());
	    keyGen.generateKey ();
	}
	
	/**
	 * Wraps a copy of the session secret with an authenticated encrypt cipher and stores the
	 * result, its IV and the enabled flag. Returns false on padding or block-size errors.
	 */
	public boolean storeCredentialsByFingerprintCipher (Context context, Cipher cipher) {
		try {
			byte[] crypted = cipher.doFinal (syncCopySignPass ());
			
			SharedPreferences.Editor edit = context.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE).edit ();
			
			edit.putString (PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED_FINGERPRINT, Base64.encodeToString (crypted, Base64.NO_WRAP));
			// The IV is chosen by the cipher at initialization. It is saved because the decrypt
			// cipher must be initialized with the same IV.
			edit.putString (PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED_FINGERPRINT_IV, Base64.encodeToString (cipher.getIV (), Base64.NO_WRAP));
			edit.putBoolean (PREFERENCIES_LOGIN_FINGERPRINT_ENABLED, true);
		
			edit.commit ();
			return true;
		} catch (BadPaddingException e) {
			e.printStackTrace ();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace ();
		}
		
		return false;
	}
	
	/**
	 * Builds an AES/CBC/PKCS7 encrypt cipher from the fingerprint key, leaving the IV to the
	 * cipher; pass it to storeCredentialsByFingerprintCipher after authentication.
	 */
	@TargetApi(23)
	public Cipher initEncryptCipherForFingerprint () throws
			InvalidKeyException, UnrecoverableKeyException,
			NoSuchAlgorithmException, KeyStoreException, IOException, CertificateException, NoSuchPaddingException {
	    KeyStore keyStore = KeyStore.getInstance ("AndroidKeyStore");
	    Cipher cipher = Cipher.getInstance (KeyProperties.KEY_ALGORITHM_AES + "/"
	            + KeyProperties.BLOCK_MODE_CBC + "/"
	            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
	
	    keyStore.load (null);
	    
	    SecretKey key = (SecretKey) keyStore.getKey ("privateKeyFingerprint", null);
	    cipher.init (Cipher.ENCRYPT_MODE, key);
	    
	    return cipher;
	}
	
	/**
	 * Builds the matching decrypt cipher, using the IV saved by
	 * storeCredentialsByFingerprintCipher, which must therefore have run first.
	 */
	@TargetApi(23)
	public Cipher initDecryptCipherForFingerprint (Context context) throws 
			KeyStoreException, NoSuchPaddingException, NoSuchAlgorithmException, 
			IOException, CertificateException, UnrecoverableKeyException, 
			InvalidAlgorithmParameterException, InvalidKeyException {
		
		KeyStore keyStore = KeyStore.getInstance ("AndroidKeyStore");
		
		Cipher cipher = Cipher.getInstance (KeyProperties.KEY_ALGORITHM_AES + "/"
		        + KeyProperties.BLOCK_MODE_CBC + "/"
		        + KeyProperties.ENCRYPTION_PADDING_PKCS7);
		
		keyStore.load (null);
		
		SecretKey key = (SecretKey) keyStore.getKey ("privateKeyFingerprint", null);
		
		SharedPreferences pref = context.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
		
		String iv_text = pref.getString (PREFERENCIES_LOGIN_PASSWORD_ENCRYPTED_FINGERPRINT_IV, null);
		
		cipher.init (Cipher.DECRYPT_MODE, key, new IvParameterSpec (Base64.decode (iv_text, Base64.NO_WRAP)));
		
		return cipher;
	}
	
	/**
	 * True only when the flag exists and was stored as true; storeCredentialsByFingerprintCipher
	 * is the only method here that writes it.
	 */
	public boolean isFingerprintEnabled (Context context) {
		SharedPreferences pref = context.getSharedPreferences (PREFS_NAME, Context.MODE_PRIVATE);
	
		return pref.contains (PREFERENCIES_LOGIN_FINGERPRINT_ENABLED) && pref.getBoolean (PREFERENCIES_LOGIN_FINGERPRINT_ENABLED, false); 
	}
}
