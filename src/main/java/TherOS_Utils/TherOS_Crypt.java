/*
 * Turns text into Base64 of its AES cipher bytes under one key built into the class, and back
 * again. encryptOld and decryptOld share crypt, which wraps every cipher failure in an
 * IllegalArgumentException.
 */
package TherOS_Utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Reversible encryption of passwords and licence lines: AES with the key fixed here, as Base64 text. */
public class TherOS_Crypt {

	private static final SecretKeySpec KEY = new SecretKeySpec(
			"TherOS-Ambos-Key".getBytes(StandardCharsets.US_ASCII), "AES");

	public String encryptOld(String text) {
		return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE,
				text.getBytes(StandardCharsets.UTF_8)));
	}

	/** Throws an IllegalArgumentException for text that was not made by encryptOld. */
	public String decryptOld(String text) {
		// trim lets a value read with a trailing line end or blanks from an ini or licence file
		// still decode.
		return new String(crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(text.trim())),
				StandardCharsets.UTF_8);
	}

	private byte[] crypt(int mode, byte[] daten) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, KEY);
			return cipher.doFinal(daten);
		}
		catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
