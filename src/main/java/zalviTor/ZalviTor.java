/*
 * Entry point: builds the main frame, places it, then makes it visible.
 */
package zalviTor;

/** Starts the admin program: the ZalviTorFrame, centred on the screen. */
public class ZalviTor {

	public static void main(String[] args) {
		ZalviTorFrame frame = new ZalviTorFrame();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
}
