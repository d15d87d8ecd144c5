package TherOS_Utils;

import javax.swing.JPanel;

/** Content pane of the program's windows. */
public class TherOS_JPanel extends JPanel {
}
