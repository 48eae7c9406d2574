package Utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes for file names, encryption of the stored passwords and of the stamp header, and masking
 * of passwords in logged JSON.
 */
public final class CryptoUtil {

	private static final String CIPHER = "AES/CBC/PKCS5Padding";

	private static final int IV_LENGTH = 16;

	/**
	 * Hex SHA-256 of the data, safe in a file name.
	 */
	public static String hash(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : sha256(data)) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static SecretKeySpec key() {
		byte[] digest = sha256("Syncronization.Settings".getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	private static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Base64 of a random IV followed by the AES ciphertext. An empty text stays empty. Used for the
	 * stored passwords and the X-AweSync-Hash header of "user~date" (see FilePusher.findEmailDate).
	 */
	public static String encrypt(String text) throws GeneralSecurityException {
		if (text == null || text.length() <= 0) {
			return "";
		}
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return Base64.getEncoder().encodeToString(result);
	}

	public static String decrypt(String value) throws GeneralSecurityException {
		if (value == null || value.length() <= 0) {
			return "";
		}
		byte[] data;
		try {
			data = Base64.getDecoder().decode(value);
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("Not an encrypted value", e);
		}
		if (data.length <= IV_LENGTH) {
			throw new GeneralSecurityException("Not an encrypted value");
		}
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	/**
	 * Replaces the value of every "pwd" or "password" member of a JSON text with ***.
	 */
	public static String mask(String json) {
		if (json == null) {
			return null;
		}
		return json.replaceAll("(?i)(\"(pwd|password)\"\\s*:\\s*\")(?:[^\"\\\\]|\\\\.)*\"", "$1***\"");
	}
}
