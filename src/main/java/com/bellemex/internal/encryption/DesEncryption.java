package com.bellemex.internal.encryption;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesEncryption {

	private static final String CIPHER_ENCRYPTION_SCHEME = "DES/ECB/PKCS5Padding";
	private static final String KEY_ENCRYPTION_SCHEME = "DES";
	private Cipher myCipher;
	private SecretKey mySecretKey;

	/**
	 * Constructs a new encrypt/decrypt instance using the specified key string to initialize the underlying cipher.
	 * 
	 * @param theEncryptionKey
	 *            The encryption key string.
	 */
	public DesEncryption(String theEncryptionKey) {

		try {
			DESKeySpec theKeySpec = new DESKeySpec(theEncryptionKey.getBytes("UTF-8"));
			SecretKeyFactory theSecretKeyFactory = SecretKeyFactory.getInstance(KEY_ENCRYPTION_SCHEME);
			mySecretKey = theSecretKeyFactory.generateSecret(theKeySpec);
			myCipher = Cipher.getInstance(CIPHER_ENCRYPTION_SCHEME);
		} catch (InvalidKeyException e) {
			throw new IllegalArgumentException("Invalid key supplied", e);
		} catch (UnsupportedEncodingException e) {
		} catch (InvalidKeySpecException e) {
		} catch (NoSuchPaddingException e) {
		} catch (NoSuchAlgorithmException e) {
		}
	}

	/**
	 * Creates a new byte array from the given hexa-decimal string.
	 * 
	 * @param value
	 *            String containing the hexa-decimal representation
	 * @return byte array as the representation of the given string representation
	 */
	protected static byte[] fromHex(String value) {

		int len = value.length() / 2;
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++) {
			result[i] = Integer.valueOf(value.substring(2 * i, 2 * i + 2), 16).byteValue();
		}
		return result;
	}

	/**
	 * Private local constant String containing the string of hexa-decimal characters.
	 */
	private static final String HEX = "0123456789ABCDEF";

	/**
	 * Creates a new string containing the hexa-decimal representation of the array of bytes.
	 * 
	 * @param value
	 *            Array of bytes containing string to be converted.
	 * @return String containing the hexa-decimal representation of the array of bytes.
	 */
	protected static String toHex(byte[] value) {

		String result = "";
		if (value == null) {

		} else {

			StringBuffer sbuf = new StringBuffer(value.length * 2);
			for (int i = 0; i < value.length; i++) {
				int b = value[i];
				sbuf.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
			}
			result = sbuf.toString();
		}
		return result;
	}

	/**
	 * Returns the hexa-decimal representation of the passed string containing plain text (encrypted).
	 * 
	 * @param cleartext
	 *            The plain text to be encrypted.
	 * @return The hexa-decimal representation of the passed string containing plain text (encrypted).
	 */
	public String encrypt(String cleartext) {

		byte[] result = process(Cipher.ENCRYPT_MODE, cleartext.getBytes());
		return toHex(result);
	}

	/**
	 * Returns a string containing the plain text representation (decrypted) of the specified hexa-decimal string.
	 * 
	 * @param encrypted
	 *            The hexa-decimal representation of the encrypted string.
	 * @return A string containing the plain text representation (decrypted) of the specified hexa-decimal string.
	 */
	public String decrypt(String encrypted) {

		byte[] enc = fromHex(encrypted);
		byte[] result = process(Cipher.DECRYPT_MODE, enc);
		String s = null;
		try {
			s = new String(result, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return s;
	}

	/**
	 * Processes the passed array of bytes while de or encrypting it, depending on the opmode parameter.
	 * 
	 * @param opmode
	 *            The cipher decryption or encryption operation mode.
	 * @param value
	 *            The passed array of bytes to be de or encrypted.
	 * @return An array of bytes containing the de or encrypted result.
	 */
	private byte[] process(int opmode, byte[] value) {

		byte[] result = null;
		try {
			myCipher.init(opmode, mySecretKey);
			result = myCipher.doFinal(value);
		} catch (BadPaddingException e) {
			throw new IllegalArgumentException("Unable to process the supplied data", e);
		} catch (IllegalBlockSizeException e) {
			throw new IllegalArgumentException("Unable to process the supplied data", e);
		} catch (Exception e) {
		}
		return result;
	}
}
