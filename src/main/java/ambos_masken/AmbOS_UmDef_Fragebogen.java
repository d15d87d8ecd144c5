/*
 * Lets the user pick a test, type a name and choose J or N. On Speichern it writes the test's
 * ZPT_FB_BESCHREIBUNG row: an update when get_beschreibung finds one, otherwise an insert with
 * FB_NR set to the test's TEST_NR. The dialog is modal and closes after saving.
 */
package ambos_masken;

import ambos_entity.AmbOS_DataSource;
import ambos_entity.AmbOS_FB_Beschreibung;
import ambos_entity.AmbOS_Session;
import ambos_entity.AmbOS_Test;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/** Gives the questionnaire of a test a name and a release (J/N): its ZPT_FB_BESCHREIBUNG row. */
public class AmbOS_UmDef_Fragebogen extends JDialog {

	public AmbOS_UmDef_Fragebogen(Frame owner, final AmbOS_Session session) {
		super(owner, "Fragebogen umdefinieren", true);
		final Vector tests = new AmbOS_DataSource(session, "TEST", "*", "", "ORDER BY TESTNAME").getObjectArray();
		Vector namen = new Vector();
		// Names are added in the order of tests, so the combo box index is also the index into
		// tests.
		for (int i = 0; i < tests.size(); i++)
			namen.add(((AmbOS_Test) tests.elementAt(i)).getTestname());
		final JComboBox testBox = new JComboBox(namen);
		final JTextField name = new JTextField(20);
		final JComboBox freigabe = new JComboBox(new String[] {"J", "N"});
		JButton speichern = new JButton("Speichern");
		speichern.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AmbOS_Test test = (AmbOS_Test) tests.elementAt(testBox.getSelectedIndex());
				AmbOS_FB_Beschreibung b = test.get_beschreibung();
				boolean neu = b == null;
				if (neu) {
					b = new AmbOS_FB_Beschreibung();
					b.setFb_nr(test.getTest_nr());
				}
				b.setName(name.getText());
				b.setFreigabe((String) freigabe.getSelectedItem());
				// Element 0 of the command Vector is the SQL and the others are its values, as
				// executeCommand expects; errors are only printed, and the dialog closes either
				// way.
				session.ds.executeCommand(neu ? b.getInsertCmd() : b.getUpdateCmd(), session);
				dispose();
			}
		});
		// Two columns, with rows as needed; the empty label fills the left cell so the button sits
		// in the right column.
		getContentPane().setLayout(new GridLayout(0, 2, 5, 5));
		add(new JLabel("Fragebogen"));
		add(testBox);
		add(new JLabel("Name"));
		add(name);
		add(new JLabel("Freigabe"));
		add(freigabe);
		add(new JLabel());
		add(speichern);
		pack();
	}
}
