/*
 * Shows a non-modal dialog at once, with an indeterminate bar and a label the caller updates per
 * step; stop() disposes it. Being non-modal, the constructor returns and the job runs on.
 */
package ambos_masken;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/** A non-modal box with a running progress bar and a message that counts the steps of a job. */
public class AmbOS_WaitMessageBoxProgBarMitWindowMessage extends JDialog {

	private JLabel message = new JLabel(" ");
	private int anzahl = 0;

	public AmbOS_WaitMessageBoxProgBarMitWindowMessage(Frame owner, String title) {
		super(owner, title, false);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		getContentPane().add(message, BorderLayout.CENTER);
		getContentPane().add(bar, BorderLayout.SOUTH);
		setSize(500, 90);
		setLocationRelativeTo(owner);
		setVisible(true);
	}

	/** Shows the text behind the count of the steps so far, e.g. "3/10 Kontingent ...". */
	public void setWindowMessageToShow(String text) {
		anzahl++;
		// The count is put before the text with no separator, so the caller supplies one; e.g. the
		// third call with "/10 Kontingent" shows "3/10 Kontingent".
		message.setText(anzahl + text);
	}

	public void stop() {
		dispose();
	}
}
