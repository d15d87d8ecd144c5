/*
 * Wraps a SecretKey that is either generated by KeyGenerator or rebuilt from text. export and
 * fromString convert it to and from one line of algorithm name, colon and Base64 key bytes.
 */
package encryption;

import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** A secret key, written as one line "ALG:base64". */
public class CipherKey {

	private SecretKey key;

	private CipherKey(SecretKey key) {
		this.key = key;
	}

	/** A new AES key of 128 bits. */
	public static CipherKey generateKey() throws NoSuchAlgorithmException {
		return generateKey("AES", 128);
	}

	public static CipherKey generateKey(String alg, int bits) throws NoSuchAlgorithmException {
		KeyGenerator generator = KeyGenerator.getInstance(alg);
		generator.init(bits);
		return new CipherKey(generator.generateKey());
	}

	public String export() {
		return key.getAlgorithm() + ":" + Base64.getEncoder().encodeToString(key.getEncoded());
	}

	/** The key of a line written by export(). */
	public static CipherKey fromString(String line) {
		// Splits at the first colon, which Base64 never contains; a line without one gives -1, and
		// substring throws. E.g. "AES:" followed by 24 Base64 characters rebuilds a 16-byte AES
		// key.
		int i = line.indexOf(':');
		return new CipherKey(new SecretKeySpec(Base64.getDecoder().decode(line.substring(i + 1).trim()),
				line.substring(0, i)));
	}
}
