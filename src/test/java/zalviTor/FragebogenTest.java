/*
 * Checks the questionnaire items of the Datenbank menu on two small tests. They cover export to
 * FBs and import back from there. They also cover redefining a test's name in ZPT_FB_BESCHREIBUNG
 * and deleting that entry in the manage dialog.
 */
package zalviTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

/** Datenbank: Fragebogen exportieren, importieren, umdefinieren, verwalten. */
public class FragebogenTest extends ZalviTorTestBasis {

	private File fbs = new File("FBs");

	@Before
	public void zweiTests() throws Exception {
		// Empties the questionnaire tables and the redefinition table, so each test starts from
		// the same two tests.
		for (String t : new String[] {"TEST", "SUBTEST", "ITEM", "TREENODE", "INSTRUCTION", "ANSWERSCALE",
				"ANSWERSCALEPOINT", "ZPT_FB_BESCHREIBUNG"})
			sql(session, "DELETE FROM " + t);
		for (int id = 1; id <= 2; id++) {
			// Each test gets ID id and second column 10 + id, so Test 1 has 11 and Test 2 has 12.
			// Each also gets one subtest, item, scale and scale point.
			zeile(session, "TEST", id, 10 + id, "Test " + id);
			zeile(session, "SUBTEST", id, id, "Subtest " + id, 10.0, 5.0);
			zeile(session, "ITEM", id, id, id, "Frage " + id);
			zeile(session, "ANSWERSCALE", id, id, "Skala " + id);
			zeile(session, "ANSWERSCALEPOINT", id, id, id, 1, "ja");
		}
		// Empties FBs so the export count is exact.
		if (fbs.exists())
			for (File f : fbs.listFiles())
				f.delete();
	}

	@Test
	public void exportSchreibtEineDateiJeTest() {
		klick("Alle Fragebogen exportieren");
		assertEquals(2, fbs.list().length);
		assertTrue(new File(fbs, "fb_2").exists());
	}

	@Test
	public void importBringtDenTestAusDerDateiZurueckUndUebergehtUnbekannte() throws Exception {
		klick("Alle Fragebogen exportieren");
		// fb_99 is a file for a test that is not in the database. The import must skip it, so
		// there is no row with ID 99 and there are still two tests.
		Files.copy(new File(fbs, "fb_1").toPath(), new File(fbs, "fb_99").toPath());
		// Changes and a deletion that the import must undo from fb_1.
		sql(session, "UPDATE TEST SET TESTNAME=? WHERE ID=?", "Geändert", 1);
		sql(session, "UPDATE SUBTEST SET NAME=? WHERE ID=?", "Geändert", 1);
		sql(session, "DELETE FROM ITEM WHERE ID=?", 1);
		klick("Alle Fragebogen importieren");
		assertEquals("Test 1", wert(session, "SELECT TESTNAME FROM TEST WHERE ID=?", 1));
		assertEquals("Subtest 1", wert(session, "SELECT NAME FROM SUBTEST WHERE TESTID=?", 1));
		assertEquals("Frage 1", wert(session, "SELECT TEXT FROM ITEM WHERE TESTID=?", 1));
		// The import also writes a FREIGABE J row for FB_NR 11, the second column of Test 1.
		assertEquals("J", wert(session, "SELECT FREIGABE FROM ZPT_FB_BESCHREIBUNG WHERE FB_NR=?", 11));
		assertEquals(2L, wert(session, "SELECT COUNT(*) FROM TEST"));
		assertNull(wert(session, "SELECT ID FROM TEST WHERE ID=?", 99));
	}

	@Test
	public void umdefinierenUndVerwalten() throws Exception {
		// Redefines Test 2 twice; only the second name must end up under FB_NR 12 with FREIGABE J.
		for (String name : new String[] {"Erster Name", "Zweiter Name"}) {
			Thread t = antworten((Consumer<Window>) w -> {
				finde(w, JComboBox.class).setSelectedItem("Test 2");
				finde(w, JTextField.class).setText(name);
				druecke(w, "Speichern");
			});
			klick("Fragebogen umdefinieren");
			fertig(t);
		}
		assertEquals("Zweiter Name", wert(session, "SELECT NAME FROM ZPT_FB_BESCHREIBUNG WHERE FB_NR=? AND FREIGABE=?", 12, "J"));

		Vector<Object> gesehen = new Vector<Object>();
		// Opens the manage dialog twice. The first time it shows one row, whose name is recorded
		// before the row is deleted; the second time it shows none.
		for (int i = 0; i < 2; i++) {
			Thread t = antworten((Consumer<Window>) w -> {
				JTable tabelle = finde(w, JTable.class);
				gesehen.add(tabelle.getRowCount());
				if (tabelle.getRowCount() > 0) {
					gesehen.add(tabelle.getValueAt(0, 1));
					tabelle.setRowSelectionInterval(0, 0);
					druecke(w, "Löschen");
				}
				// Disposed in both rounds, so that fertig does not wait for it.
				w.dispose();
			});
			klick("Umdefinieren Fragebogen verwalten");
			fertig(t);
		}
		assertEquals("[1, Zweiter Name, 0]", gesehen.toString());
		assertEquals(0L, wert(session, "SELECT COUNT(*) FROM ZPT_FB_BESCHREIBUNG"));
	}
}
