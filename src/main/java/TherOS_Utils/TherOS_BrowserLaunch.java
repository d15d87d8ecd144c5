/*
 * Opens a path with the desktop's default program through java.awt.Desktop. Where Desktop cannot
 * open files, it runs the xdg-open command instead.
 */
package TherOS_Utils;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

/** Hands a file to the system's viewer. */
public class TherOS_BrowserLaunch {

	public static void open(String path) throws IOException {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
			Desktop.getDesktop().open(new File(path));
		else
			Runtime.getRuntime().exec(new String[] {"xdg-open", path});
	}
}
