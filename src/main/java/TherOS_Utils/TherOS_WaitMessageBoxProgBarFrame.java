/*
 * Shows a titled frame with a message and an indeterminate progress bar as soon as it is built,
 * centred on the screen; stop() disposes it.
 */
package TherOS_Utils;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/** A small frame with a message and a running progress bar, shown while a job works. */
public class TherOS_WaitMessageBoxProgBarFrame extends JFrame {

	public TherOS_WaitMessageBoxProgBarFrame(String message, String title) {
		super(title);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		getContentPane().add(new JLabel(message), BorderLayout.CENTER);
		getContentPane().add(bar, BorderLayout.SOUTH);
		// pack sizes the frame to its label and bar before centring, so the centring uses the
		// final size.
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	public void stop() {
		dispose();
	}
}
