/*
 * Checks key generation from the Datenbank menu, and that a key's export line reads back as the
 * same key.
 */
package zalviTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import encryption.CipherKey;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** Datenbank > Neuen Schlüssel erzeugen. */
public class SchluesselTest extends ZalviTorTestBasis {

	@Test
	public void neuerSchluesselKommtVorDieAltenUndInsPdf() throws Exception {
		File keyring = new File("keyring.txt");
		// Starts without a keyring file and without settings.
		keyring.delete();
		sql(session, "DELETE FROM ZPT_GLOBAL_SETTINGS");
		klick("Neuen Schlüssel erzeugen");
		List<String> erste = Files.readAllLines(keyring.toPath());
		// The first key writes two lines.
		assertEquals(2, erste.size());
		klick("Neuen Schlüssel erzeugen");
		List<String> zweite = Files.readAllLines(keyring.toPath());
		assertTrue(zweite.size() > 2);
		// After the second key, the first two lines are still there at the end, so new keys come
		// first.
		assertEquals(erste, zweite.subList(zweite.size() - 2, zweite.size()));
		assertEquals("keyring.txt", wert(session, "SELECT VALUE FROM ZPT_GLOBAL_SETTINGS WHERE ATTRIBUTE=?",
				"ENCRYPTION-KEY-NAME"));
		assertEquals(1L, wert(session, "SELECT COUNT(*) FROM ZPT_GLOBAL_SETTINGS"));
		// keyPrint.pdf shows the newest key's first line on page 1.
		String pdf = new PdfTextExtractor(new PdfReader("keyPrint.pdf")).getTextFromPage(1);
		assertTrue(pdf, pdf.contains(zweite.get(0)));
	}

	@Test
	public void schluesselZeileGibtDenSelbenSchluessel() throws Exception {
		CipherKey k = CipherKey.generateKey("Blowfish", 128);
		// Running export and then fromString gives back the same line, which starts with the
		// algorithm name and a colon.
		assertEquals(k.export(), CipherKey.fromString(k.export()).export());
		assertTrue(k.export().startsWith("Blowfish:"));
	}
}
