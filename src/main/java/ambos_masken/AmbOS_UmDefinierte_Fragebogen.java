/*
 * Shows FB_NR, NAME and FREIGABE of every ZPT_FB_BESCHREIBUNG row in a modal dialog. It deletes
 * the selected row by its FB_NR, both in the database through executeCommand and in the table
 * model.
 */
package ambos_masken;

import ambos_entity.AmbOS_DataSource;
import ambos_entity.AmbOS_Session;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/** The ZPT_FB_BESCHREIBUNG rows in a table; the chosen one can be deleted. */
public class AmbOS_UmDefinierte_Fragebogen extends JDialog {

	public AmbOS_UmDefinierte_Fragebogen(Frame owner, final AmbOS_Session session) {
		super(owner, "Umdefinierte Fragebogen", true);
		final DefaultTableModel model = new DefaultTableModel(new Object[] {"FB_NR", "NAME", "FREIGABE"}, 0);
		try {
			// Read with the static zeilenLesen, so a failure arrives as an exception here and
			// leaves the table empty; NULL columns show as empty cells.
			Vector zeilen = AmbOS_DataSource.zeilenLesen(session.getDbConnection(),
					"SELECT FB_NR, NAME, FREIGABE FROM ZPT_FB_BESCHREIBUNG ORDER BY FB_NR");
			for (int i = 0; i < zeilen.size(); i++) {
				Hashtable z = (Hashtable) zeilen.elementAt(i);
				model.addRow(new Object[] {z.get("FB_NR"), z.get("NAME"), z.get("FREIGABE")});
			}
		}
		catch (Exception e) {
			System.err.println("Fehler: " + e.getMessage());
		}
		final JTable table = new JTable(model);
		JButton loeschen = new JButton("Löschen");
		loeschen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int zeile = table.getSelectedRow();
				// No selection gives -1, and then nothing is deleted.
				if (zeile < 0)
					return;
				// The JTable has no sorter, so the selected view row is also the model row, whose
				// column 0 holds FB_NR.
				session.ds.executeCommand(new Vector(Arrays.asList("DELETE FROM ZPT_FB_BESCHREIBUNG WHERE FB_NR=?",
						model.getValueAt(zeile, 0))), session);
				model.removeRow(zeile);
			}
		});
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(loeschen, BorderLayout.SOUTH);
		setSize(500, 300);
	}
}
