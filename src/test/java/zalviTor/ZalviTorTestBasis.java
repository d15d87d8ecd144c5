/*
 * Shared base of the zalviTor tests. starten opens the frame once per JVM and a fresh session
 * before each test. A test calls antworten to start a thread that waits for and answers the job's
 * dialogs, clicks a menu item with klick, then calls fertig to join that thread and wait for the
 * windows to close. antworten must come before klick, because doClick runs the job on the calling
 * thread, which blocks on the first modal dialog.
 */
package zalviTor;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ambos_entity.AmbOS_DataSource;
import ambos_entity.AmbOS_Session;
import ambos_entity.AmbOS_Utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;

import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Before;

/**
 * The program's window as main starts it, its menu items, one helper that answers the dialogs a
 * job shows, and SQL for the test data on the database of ambos.ini.
 */
public abstract class ZalviTorTestBasis {

	/**
	 * Static, so one frame serves every test class in the same JVM.
	 */
	static ZalviTorFrame frame;
	/** The messages of the option panes that the last answered job showed. */
	static Vector<String> meldungen = new Vector<String>();
	/**
	 * Set true by the answering thread only after every answer was given; fertig checks it.
	 */
	static boolean alleBeantwortet;
	static AmbOS_Session session;

	@Before
	public void starten() {
		if (frame == null) {
			ZalviTor.main(new String[0]);
			for (Frame f : Frame.getFrames())
				if (f instanceof ZalviTorFrame)
					frame = (ZalviTorFrame) f;
		}
		session = AmbOS_Utils.createSession("ambos.ini");
		AmbOS_Utils.updatedatenbank(session, false, false);
	}

	static void klick(String text) {
		JMenuBar bar = frame.getJMenuBar();
		for (int m = 0; m < bar.getMenuCount(); m++)
			for (int i = 0; i < bar.getMenu(m).getItemCount(); i++)
				if (bar.getMenu(m).getItem(i).getText().trim().equals(text)) {
					bar.getMenu(m).getItem(i).doClick();
					return;
				}
		fail("kein Menüpunkt " + text);
	}

	/**
	 * Answers, in order, the modal dialogs that the next job shows: an option pane with the value
	 * given (an option, a choice of an input dialog, or JOptionPane's OK_OPTION ...), a file chooser
	 * or file dialog with the File given (null cancels), any dialog with a Consumer given.
	 */
	static Thread antworten(final Object... antworten) {
		// Reset before the thread starts, so the messages and the flag belong to this job only.
		meldungen.clear();
		alleBeantwortet = false;
		Thread t = new Thread() {
			public void run() {
				Vector<Window> erledigt = new Vector<Window>();
				try {
					for (final Object antwort : antworten) {
						final Window w = naechsterDialog(erledigt);
						// Remembered so that a dialog still closing after its answer is not
						// answered twice.
						erledigt.add(w);
						// Run on the event thread as Swing requires, and waited for so the next
						// search sees its effect.
						SwingUtilities.invokeAndWait(() -> beantworten(w, antwort));
					}
					alleBeantwortet = true;
				}
				catch (Exception e) {
					// When no further dialog appears, open dialogs are closed so the blocked click
					// returns; the flag stays false and fertig fails.
					e.printStackTrace();
					for (Window w : Window.getWindows())
						if (w instanceof Dialog && w.isShowing())
							w.dispose();
				}
			}
		};
		t.start();
		return t;
	}

	private static Window naechsterDialog(Vector<Window> erledigt) throws Exception {
		// Polls every 100 ms, up to 300 times, which is about 30 seconds.
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && ((Dialog) w).isModal() && w.isShowing() && !erledigt.contains(w))
					return w;
			Thread.sleep(100);
		}
		throw new Exception("kein Dialog");
	}

	private static void beantworten(Window w, Object antwort) {
		JFileChooser fc = finde(w, JFileChooser.class);
		JOptionPane p = finde(w, JOptionPane.class);
		// A Consumer is checked first, so it can handle any dialog, option panes and choosers
		// included.
		if (antwort instanceof Consumer)
			((Consumer<Window>) antwort).accept(w);
		else if (w instanceof FileDialog) {
			((FileDialog) w).setDirectory(((File) antwort).getParent() + File.separator);
			((FileDialog) w).setFile(((File) antwort).getName());
			// Directory and file name are set separately, then dispose closes the dialog.
			w.dispose();
		}
		else if (fc != null && antwort == null)
			fc.cancelSelection();
		else if (fc != null) {
			fc.setSelectedFile((File) antwort);
			fc.approveSelection();
		}
		else {
			meldungen.add(String.valueOf(p.getMessage()));
			// For an input dialog with a list of choices, the answer becomes the selected input
			// and the pane is confirmed with OK_OPTION.
			if (p.getSelectionValues() != null) {
				p.setInputValue(antwort);
				antwort = JOptionPane.OK_OPTION;
			}
			// Setting the value closes the option pane's dialog and ends its show call.
			p.setValue(antwort);
		}
	}

	static <T> T finde(Container c, Class<T> klasse) {
		return klasse.cast(finde(c, k -> klasse.isInstance(k)));
	}

	static void druecke(Container c, String text) {
		((AbstractButton) finde(c, k -> k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())))
				.doClick();
	}

	private static Component finde(Container c, Predicate<Component> passt) {
		for (Component k : c.getComponents()) {
			// Depth-first: a component is tested before its children, and the first match is
			// returned.
			Component t = passt.test(k) ? k : k instanceof Container ? finde((Container) k, passt) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	/** Waits until every dialog was answered and the job's windows are closed. */
	static void fertig(Thread t) throws Exception {
		// Waits up to 60 seconds for the answers, then up to another 60 seconds (600 × 100 ms)
		// until no window but the frame is showing.
		t.join(60000);
		assertTrue("nicht alle Dialoge beantwortet", alleBeantwortet);
		for (int i = 0; i < 600; i++) {
			boolean offen = false;
			for (Window w : Window.getWindows())
				offen |= w != frame && w.isShowing();
			if (!offen)
				return;
			Thread.sleep(100);
		}
		fail("Fenster bleibt offen");
	}

	static void sql(AmbOS_Session s, String sql, Object... werte) throws Exception {
		AmbOS_DataSource.ausfuehren(s.getDbConnection(), sql, werte);
	}

	static void zeile(AmbOS_Session s, String tabelle, Object... werte) throws Exception {
		// One placeholder per value, e.g. three values give VALUES (?, ?, ?), so the values must
		// follow the table's column order.
		sql(s, "INSERT INTO " + tabelle + " VALUES (" + String.join(", ", Collections.nCopies(werte.length, "?"))
				+ ")", werte);
	}

	/** The first column of the first row, or null. */
	static Object wert(AmbOS_Session s, String sql, Object... werte) throws Exception {
		Vector v = AmbOS_DataSource.zeilenLesen(s.getDbConnection(), sql, werte);
		// No row gives an empty Hashtable and so null; the callers select one column, so its
		// single value is returned.
		Hashtable z = v.isEmpty() ? new Hashtable() : (Hashtable) v.elementAt(0);
		return z.isEmpty() ? null : z.values().iterator().next();
	}
}
