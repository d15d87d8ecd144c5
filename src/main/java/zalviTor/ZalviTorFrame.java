/*
 * Builds a Swing maintenance window whose menus run database, questionnaire and licence tasks on
 * the AmbOS database. Most handlers open their own session from "ambos.ini", do their work and
 * then close it or leave it. Longer jobs (restore, backup, quota update, subtest recalculation)
 * run on a new thread while a wait box is shown, and each thread stops that box when it finishes.
 * The frame holds little shared state: fileNamePdf is set by key generation and checked on exit,
 * and the editor and scroll pane are created lazily and filled by the backup job. The constructor
 * must run jbInit to wire every menu item to its handler.
 */
package zalviTor;

import TherOS_Utils.TherOS_BrowserLaunch;
import TherOS_Utils.TherOS_Crypt;
import TherOS_Utils.TherOS_Format;
import TherOS_Utils.TherOS_JPanel;
import TherOS_Utils.TherOS_WaitMessageBoxProgBarFrame;

import ambos_entity.AmbOS_DataSource;
import ambos_entity.AmbOS_FB_Beschreibung;
import ambos_entity.AmbOS_Global_Setting;
import ambos_entity.AmbOS_Patient;
import ambos_entity.AmbOS_Session;
import ambos_entity.AmbOS_Test;
import ambos_entity.AmbOS_Testsession;
import ambos_entity.AmbOS_Utils;

import ambos_masken.AmbOS_UmDef_Fragebogen;
import ambos_masken.AmbOS_UmDefinierte_Fragebogen;
import ambos_masken.AmbOS_WaitMessageBoxProgBarMitWindowMessage;

import com.lowagie.text.Document;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfWriter;

import encryption.CipherKey;
import encryption.KeyMaster;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;

import programcontrol.TestDesigner;

/**
 * Top-level window: menu items only, no other controls, with a null-layout content panel that is
 * filled with a log view during a backup.
 */
public class ZalviTorFrame extends JFrame {


	private JMenuBar menuBar = new JMenuBar();
	private JMenu menuFile = new JMenu();
	private JMenuItem menuFileExit = new JMenuItem();
	private JMenu jMenuDatenbank = new JMenu();
	private JMenuItem jMenuItemConnTest = new JMenuItem();
	private JMenuItem jMenuItemNeuenSchluessel = new JMenuItem();
	/**
	 * Path of the key PDF written by the key-generation handler; the exit handler checks it and
	 * marks it for deletion.
	 */
	private String fileNamePdf = "";
	private JMenu jMenuLizenz = new JMenu();
	private JMenuItem jMenuItemLizenzDatei = new JMenuItem();
	private JMenuItem jMenuItemDatenbank = new JMenuItem();
	private JMenuItem jMenuItemAktuellerZustand = new JMenuItem();
	/**
	 * Left null here and created in jbInit, unlike the other items, which are created with the
	 * field.
	 */
	private JMenuItem jMenuItemSubtestwerteberechnen = null;
	private JMenuItem jMenuItemUpdateKontingent = null;
	private JMenuItem jMenuItemDatenbankSichern = new JMenuItem();
	private JMenuItem jMenuItemDatenbankWiederherstellen = new JMenuItem();
	private JMenuItem jMenuItemDatenbankIni = new JMenuItem();
	private JMenuItem jMenuItemFB_Umdeff = new JMenuItem();
	private JMenuItem jMenuItemImportDatenFuerUmdefFB = new JMenuItem();
  private JMenuItem jMenuItemImportExportFB = new JMenuItem();
  private JMenuItem jMenuItemImportImportFB = new JMenuItem();
	/**
	 * Content panel with a null layout, so anything added to it needs explicit bounds, as
	 * getJScrollPane sets.
	 */
	private TherOS_JPanel cp = null;
	/**
	 * Created lazily by getJEditorPane; the backup handler clears it and appends pg_dump output to
	 * it.
	 */
	private JEditorPane jEditorPane = null;
	private JScrollPane jScrollPane = null;

	/**
	 * A failure in jbInit is only printed, so the frame can still appear with only part of its
	 * menu built.
	 */
	public ZalviTorFrame() {
  try {
		jbInit();
  }
  catch (Exception e) {
			e.printStackTrace();
	}
 }
/**
 * Component initialization.
 * @throws java.lang.Exception
 */
	private void jbInit() throws Exception {
		// The menu bar is attached before its menus are added; Swing shows whatever the bar holds
		// once the frame is displayed.
		this.setJMenuBar(menuBar);
		cp = new TherOS_JPanel();
		// The layout is set to null both on the panel and again through getContentPane, which
		// returns the same panel after setContentPane.
		cp.setLayout(null);
		this.setContentPane(cp);
		this.getContentPane().setLayout(null);
		this.setSize(new Dimension(669, 417));
		this.setTitle("Ambos Services");
    Image logoImage = Toolkit.getDefaultToolkit().getImage(getClass().getResource(
        "/TherOS_icons/Ambos-logo.png"));
    setIconImage(logoImage);
		this.menuBar.setFont(new Font("Dialog", Font.BOLD, 14));
		this.menuFile.setText("File");
		this.menuFile.setFont(new Font("Dialog", Font.BOLD, 16));
		this.menuFileExit.setText("Exit");
		this.menuFileExit.setFont(new Font("Dialog", Font.BOLD, 12));
		this.menuFileExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				fileExit_ActionPerformed(ae);
			}
		});
		this.jMenuDatenbank.setText("Datenbank");
		this.jMenuDatenbank.setFont(new Font("Dialog", Font.BOLD, 16));
		this.jMenuItemConnTest.setText("Connection Test");
		this.jMenuItemConnTest.setFont(new Font("Dialog", Font.BOLD, 14));
    jMenuItemConnTest.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemConnTest_actionPerformed(e);
      }
    });
		this.jMenuItemNeuenSchluessel.setText("Neuen Schlüssel erzeugen");
		this.jMenuItemNeuenSchluessel.setFont(new Font("Dialog", Font.BOLD, 14));
    jMenuItemNeuenSchluessel.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemNeuenSchluessel_actionPerformed(e);
      }
    });
		this.jMenuItemDatenbankIni.setText("Datenbank initialisieren");
		this.jMenuItemDatenbankIni.setFont(new Font("Dialog", Font.BOLD, 14));
    jMenuItemDatenbankIni.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemDatenbankIni_actionPerformed(e);
      }
    });
		this.jMenuItemDatenbankSichern.setText("Datenbank sichern");
		this.jMenuItemDatenbankSichern.setFont(new Font("Dialog", Font.BOLD, 14));
    jMenuItemDatenbankSichern.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemDatenbankSichern_actionPerformed(e);
      }
    });
		this.jMenuItemDatenbankWiederherstellen.setText("Datenbank wiederherstellen");
		this.jMenuItemDatenbankWiederherstellen.setFont(new Font("Dialog", Font.BOLD, 14));
    jMenuItemDatenbankWiederherstellen.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemDatenbankWiederherstellen_actionPerformed(e);
      }
    });
		this.jMenuLizenz.setText("Lizenzen");
		this.jMenuLizenz.setFont(new Font("Dialog", Font.BOLD, 16));
		this.jMenuItemLizenzDatei.setText("Lizenz-Datei einlesen ");
		this.jMenuItemLizenzDatei.setFont(new Font("Dialog", Font.BOLD, 14));
    jMenuItemLizenzDatei.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemLizenzDatei_actionPerformed(e);
      }
    });
		this.jMenuItemDatenbank.setText("Datenbank Struktur anpassen");
		this.jMenuItemDatenbank.setFont(new Font("Dialog", Font.BOLD, 14));
    jMenuItemDatenbank.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemDatenbank_actionPerformed(e);
      }
    });
		this.jMenuItemAktuellerZustand.setText("Aktuelle Zustand");
		this.jMenuItemAktuellerZustand.setFont(new Font("Dialog", Font.BOLD, 14));
    jMenuItemAktuellerZustand.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemAktuellerZustand_actionPerformed(e);
      }
    });
		// Each listener only forwards the event to a private handler below, so the menu wiring
		// stays separate from the work.
		this.jMenuItemSubtestwerteberechnen = new JMenuItem();
		this.jMenuItemSubtestwerteberechnen.setText("Subtestwerte neu berechnen");
		this.jMenuItemSubtestwerteberechnen.setBounds(new Rectangle(25, 345, 300, 30));
		this.jMenuItemSubtestwerteberechnen.setFont(new Font("Dialog", Font.BOLD, 14));
    jMenuItemSubtestwerteberechnen.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemSubtestwerteberechnen_actionPerformed(e);
      }
    });
		this.jMenuItemUpdateKontingent = new JMenuItem();
		this.jMenuItemUpdateKontingent.setText("Kontingent aktualisieren");
		this.jMenuItemUpdateKontingent.setBounds(new Rectangle(25, 345, 300, 30));
		this.jMenuItemUpdateKontingent.setFont(new Font("Dialog", Font.BOLD, 14));
    jMenuItemUpdateKontingent.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemUpdateKontingent_actionPerformed(e);
      }
    });
		jMenuItemFB_Umdeff.setText("Fragebogen umdefinieren");
		jMenuItemFB_Umdeff.setBounds(new Rectangle(25, 345, 300, 30));
		jMenuItemFB_Umdeff.setFont(new Font("Dialog", Font.BOLD, 14));
    jMenuItemFB_Umdeff.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemFB_Umdeff_actionPerformed(e);
      }
    });
		jMenuItemImportDatenFuerUmdefFB.setText("Umdefinieren Fragebogen verwalten");
		jMenuItemImportDatenFuerUmdefFB.setBounds(new Rectangle(25, 345, 300, 30));
		jMenuItemImportDatenFuerUmdefFB.setFont(new Font("Dialog", Font.BOLD, 14));
    jMenuItemImportDatenFuerUmdefFB.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemImportDatenFuerUmdefFB_actionPerformed(e);
      }
    });
    jMenuItemImportExportFB.setText("Alle Fragebogen exportieren");
    jMenuItemImportExportFB.setBounds(new Rectangle(25, 345, 300, 30));
    jMenuItemImportExportFB.setFont(new Font("Dialog", Font.BOLD, 14));
    jMenuItemImportExportFB.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemImportExportFB_actionPerformed(e);
      }
    });


    jMenuItemImportImportFB.setText("Alle Fragebogen importieren");
    jMenuItemImportImportFB.setBounds(new Rectangle(25, 345, 300, 30));
    jMenuItemImportImportFB.setFont(new Font("Dialog", Font.BOLD, 14));
    jMenuItemImportImportFB.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jMenuItemImportImportFB_actionPerformed(e);
      }
    });

    // The order of these add calls is the order the entries appear in each menu and in the bar.
    this.menuFile.add(menuFileExit);
		this.menuBar.add(menuFile);
		this.jMenuDatenbank.add(jMenuItemConnTest);
		this.jMenuDatenbank.add(jMenuItemNeuenSchluessel);
		this.jMenuDatenbank.add(jMenuItemDatenbankIni);
		this.jMenuDatenbank.add(jMenuItemDatenbank);
		this.jMenuDatenbank.add(jMenuItemDatenbankSichern);
		this.jMenuDatenbank.add(jMenuItemDatenbankWiederherstellen);
		this.jMenuDatenbank.add(jMenuItemFB_Umdeff);
		this.jMenuDatenbank.add(jMenuItemImportDatenFuerUmdefFB);
		this.jMenuDatenbank.add(jMenuItemImportExportFB);
		this.jMenuDatenbank.add(jMenuItemImportImportFB);
		this.jMenuDatenbank.add(this.jMenuItemSubtestwerteberechnen);
		this.jMenuDatenbank.add(this.jMenuItemUpdateKontingent);
		this.menuBar.add(jMenuDatenbank);
		this.jMenuLizenz.add(jMenuItemLizenzDatei);
		this.jMenuLizenz.add(jMenuItemAktuellerZustand);
		this.menuBar.add(jMenuLizenz);


  }

  /**
   * Exports every questionnaire in TEST, in ID order, to a file named after its ID in the FBs
   * folder under the program home directory.
   */
  private void jMenuItemImportExportFB_actionPerformed(ActionEvent e) {
    AmbOS_Session session = AmbOS_Utils.createSession("ambos.ini");
    AmbOS_DataSource ds;
    new ProgressMonitor(this, null, "Test Import läauft...", 0, 100);
    ds = new AmbOS_DataSource(session, "TEST", "*", "",
                                       "order by ID");
    Vector v = ds.getObjectArray();
    for (int i = 0; i < v.size(); i++) {
      AmbOS_Test t = (AmbOS_Test) v.elementAt(i);
      // Example: a test with ID 7 is written to programm_home_dir + "FBs" + separator + "fb_7";
      // the import handler reads the number back from after the underscore.
      String fbFileName = AmbOS_Session.programm_home_dir + "FBs" + File.separator + "fb_" + t.getID();
      try {
        // The file is named by ID while exportTest is given the test number; the import side looks
        // tests up by ID.
        TestDesigner.exportTest(session.getDbConnection(), t.getTest_nr(),
                                fbFileName, "");
      }
      catch (Exception ex) {
          // A failed export is only printed and the loop goes on with the next test, so one bad
          // test does not stop the rest.
          System.err.println("Fehler: " + ex);
      }
    }

  }

  /**
   * Re-imports questionnaires from the FBs folder: for each file whose name ends in a number after
   * an underscore, the matching TEST row is deleted and rebuilt from the file. Its description is
   * then marked released ("J") and given the test name.
   */
  private void jMenuItemImportImportFB_actionPerformed(ActionEvent e) {
    AmbOS_Session session = AmbOS_Utils.createSession("ambos.ini");
    ProgressMonitor pg = new ProgressMonitor(this, null, "Test Import läauft...", 0, 100);
    AmbOS_DataSource ds ;
    // A missing FBs folder ends the handler quietly, with no message.
    File directory = new File(AmbOS_Session.programm_home_dir + "FBs" + File.separator);
    if (! directory.exists())
      return;
    String[] files = directory.list();
    for (int i = 0; i < files.length; i++) {
      String fileName = files[i];
      String fbFileName = AmbOS_Session.programm_home_dir + "FBs" + File.separator + fileName;

      // Takes the text after the first underscore, e.g. "fb_7" gives "7". With no underscore,
      // indexOf is -1 and substring(0) keeps the whole name, so a file named "12" is also
      // accepted.
      int index = fileName.indexOf("_");
      String testNrSt = fileName.substring(index + 1);
      // The parsed value is discarded. A file whose suffix is not a number is passed over.
      try {
        Integer.parseInt(testNrSt);
      }
      catch (NumberFormatException nfe) {
        continue;
      }
      // Only a file whose number matches an existing TEST ID is imported; any other file is passed
      // over without a message.
      ds = new AmbOS_DataSource(session, "TEST", "*",
                                "ID=" + testNrSt, "order by ID");
      Vector v = ds.getObjectArray();
      if (v.size() > 0) {
        AmbOS_Test t = (AmbOS_Test) v.elementAt(0);
        // The old rows are removed before import, so the file replaces the test instead of adding
        // to it.
        delete(t.getID(), session);

        try {
          // The same ID is passed to importTest, so the rebuilt test keeps the ID it had before.
          TestDesigner.importTest(session.getDbConnection(), t.getID(), fbFileName, pg, null, null);
          AmbOS_FB_Beschreibung b = t.get_beschreibung();
          // The description read from the loaded test is updated if present; otherwise a new one
          // is inserted with the test number, released and named like the test.
          if (b != null) {
            b.setFreigabe("J");
            b.setName(t.getTestname());
            session.ds.executeCommand(b.getUpdateCmd(), session);
          }
          else {
            b = new AmbOS_FB_Beschreibung();
            b.setFb_nr(t.getTest_nr());
            b.setFreigabe("J");
            b.setName(t.getTestname());
            session.ds.executeCommand(b.getInsertCmd(), session);
          }

        }
        catch (Exception e1) {
          // A failed import or description write is printed and the loop moves on to the next
          // file.
          e1.printStackTrace();
        }
      }
    }
  }

  /**
   * Deletes all stored parts of one test: its test-plan rows, then the answer scale points,
   * scales, instructions, tree nodes, items and subtests, and finally the test itself through
   * TestDesigner.
   */
  private void delete(Integer test_nr, AmbOS_Session session) {
                 String cmd = "";
                 try {
                    // The value is used as TEST_NR for the test-plan table and as TESTID for every
                    // other table. It is concatenated into the SQL text, so it must be a plain
                    // Integer.
                    cmd = "DELETE FROM ZPT_TESTPLAN_PROT WHERE TEST_NR=" + test_nr;
                    session.ds.executeCommand(cmd,session);
                    cmd = "DELETE FROM ANSWERSCALEPOINT  WHERE TESTID=" + test_nr;
                    session.ds.executeCommand(cmd,session);
                    cmd = "DELETE FROM ANSWERSCALE  WHERE TESTID=" + test_nr;
                    session.ds.executeCommand(cmd,session);
                    cmd = "DELETE FROM INSTRUCTION  WHERE TESTID=" + test_nr;
                    session.ds.executeCommand(cmd,session);
                    cmd = "DELETE FROM TREENODE  WHERE TESTID=" + test_nr;
                    session.ds.executeCommand(cmd,session);
                    cmd = "DELETE FROM ITEM  WHERE TESTID=" + test_nr;
                    session.ds.executeCommand(cmd,session);
                    cmd = "DELETE FROM SUBTEST  WHERE TESTID=" + test_nr;
                    session.ds.executeCommand(cmd,session);
                    
                    cmd = "DELETE FROM ANSWERSCALEPOINT  WHERE TESTID=" + test_nr;
                    session.ds.executeCommand( cmd,session);
                    cmd = "DELETE FROM ANSWERSCALE  WHERE TESTID=" + test_nr;
                    session.ds.executeCommand( cmd,session);
                    cmd = "DELETE FROM INSTRUCTION  WHERE TESTID=" + test_nr;
                    session.ds.executeCommand( cmd,session);
                    cmd = "DELETE FROM TREENODE  WHERE TESTID=" + test_nr;
                    session.ds.executeCommand( cmd,session);
                    cmd = "DELETE FROM ITEM  WHERE TESTID=" + test_nr;
                    session.ds.executeCommand( cmd,session);
                    cmd = "DELETE FROM SUBTEST  WHERE TESTID=" + test_nr;
                    session.ds.executeCommand( cmd,session);

                    cmd = "DELETE FROM ANSWERSCALEPOINT  WHERE TESTID=" + test_nr;
                    session.ds.executeCommand(cmd,session);
                    cmd = "DELETE FROM ANSWERSCALE  WHERE TESTID=" + test_nr;
                    session.ds.executeCommand(cmd,session);
                    cmd = "DELETE FROM INSTRUCTION  WHERE TESTID=" + test_nr;
                    session.ds.executeCommand(cmd,session);
                    cmd = "DELETE FROM TREENODE  WHERE TESTID=" + test_nr;
                    session.ds.executeCommand(cmd,session);
                    cmd = "DELETE FROM ITEM  WHERE TESTID=" + test_nr;
                    session.ds.executeCommand(cmd,session);
                    cmd = "DELETE FROM SUBTEST  WHERE TESTID=" + test_nr;
                    session.ds.executeCommand(cmd,session);

                    cmd = "DELETE FROM ANSWERSCALEPOINT  WHERE TESTID=" + test_nr;
                    session.ds.executeCommand( cmd,session);
                    cmd = "DELETE FROM ANSWERSCALE  WHERE TESTID=" + test_nr;
                    session.ds.executeCommand( cmd,session);
                    cmd = "DELETE FROM INSTRUCTION  WHERE TESTID=" + test_nr;
                    session.ds.executeCommand( cmd,session);
                    cmd = "DELETE FROM TREENODE  WHERE TESTID=" + test_nr;
                    session.ds.executeCommand( cmd,session);
                    cmd = "DELETE FROM ITEM  WHERE TESTID=" + test_nr;
                    session.ds.executeCommand( cmd,session);
                    cmd = "DELETE FROM SUBTEST  WHERE TESTID=" + test_nr;
                    session.ds.executeCommand( cmd,session);

                    // Runs after the child tables are emptied, so no rows still point at the test
                    // when it is removed.
                    TestDesigner.deleteTest(session.getDbConnection(), test_nr);
                }
                 catch (Exception ex) {
                    // The first failing statement skips the rest, including deleteTest, and the
                    // error is only printed; the caller then imports anyway.
                    System.err.println("Fehler: " + ex);
               }
  }

  /**
   * Opens the dialog for managing redefined questionnaires, centred on the screen.
   */
  private void jMenuItemImportDatenFuerUmdefFB_actionPerformed(ActionEvent e) {
		AmbOS_Session session = AmbOS_Utils.createSession("ambos.ini");
		JDialog dlg = new AmbOS_UmDefinierte_Fragebogen(this, session);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Größe von dlg errechnen.
		Dimension dialogSize = dlg.getSize();

		// The clamped size is only used for the position; the dialog itself is not resized.
		// Example: screen 1920x1080 and dialog 800x600 give location (560, 240); a dialog taller
		// than the screen gets y = 0 rather than a negative value.
		if (dialogSize.height > screenSize.height) {
			dialogSize.height = screenSize.height;
		}
		if (dialogSize.width > screenSize.width) {
			dialogSize.width = screenSize.width;
		}

		// dlg zentrieren.
		dlg.setLocation((screenSize.width - dialogSize.width) / 2,
			(screenSize.height - dialogSize.height) / 2);

		// Dialog anzeigen
		dlg.setVisible(true);
	}

	/**
	 * Opens the questionnaire redefinition dialog, sized and centred the same way as the dialog
	 * above.
	 */
	private void jMenuItemFB_Umdeff_actionPerformed(ActionEvent e) {
		AmbOS_Session session = AmbOS_Utils.createSession("ambos.ini");
		JDialog dlg = new AmbOS_UmDef_Fragebogen(this, session);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Größe von dlg errechnen.
		Dimension dialogSize = dlg.getSize();

		if (dialogSize.height > screenSize.height) {
			dialogSize.height = screenSize.height;
		}
		if (dialogSize.width > screenSize.width) {
			dialogSize.width = screenSize.width;
		}

		// dlg zentrieren.
		dlg.setLocation((screenSize.width - dialogSize.width) / 2,
						(screenSize.height - dialogSize.height) / 2);

		// Dialog anzeigen
		dlg.setVisible(true);
	}

	/**
	 * Fills the database with its initial data through the shared utility, using a fresh session
	 * from "ambos.ini".
	 */
	private void jMenuItemDatenbankIni_actionPerformed(ActionEvent e) {
		AmbOS_Session session = AmbOS_Utils.createSession("ambos.ini");
		AmbOS_Utils.insertDatenInDatenbank(session);
	}

	/**
	 * Restores the database from a directory chosen by the user into the database named in
	 * "ambos.ini".
	 */
	private void jMenuItemDatenbankWiederherstellen_actionPerformed(ActionEvent e) {
	    JFileChooser chooser = new JFileChooser();
	    chooser.setCurrentDirectory(new java.io.File("."));
	    chooser.setDialogTitle("");
	    // Only directories can be picked, and the all-files filter is turned off, so the selected
	    // path is always a folder.
	    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	    chooser.setAcceptAllFileFilterUsed(false);
	    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
	      System.out.println("getCurrentDirectory(): "
	         + chooser.getCurrentDirectory());
	      System.out.println("getSelectedFile() : "
	         + chooser.getSelectedFile() );
	      String fileName = chooser.getSelectedFile().getPath();
	      System.out.println(fileName);
	      // The chosen folder path becomes the source session; the second argument is passed as
	      // true, as the Java-DB option below passes false.
	      AmbOS_Session sessionFrom = new AmbOS_Session(fileName, true);
	      System.out.println(sessionFrom.createConnection());
	      final TherOS_WaitMessageBoxProgBarFrame waitMessageBox =
	  		new TherOS_WaitMessageBoxProgBarFrame(
	                    "Bitte warten...",
	                    "AMBOS");
	        // sessionFrom is read inside the anonymous thread, so it must stay effectively final.
	        Thread datenEinlesen = new Thread(){
	  		public void run()
	  		{
	  			// The target session is created on the worker thread, and the wait box is stopped
	  			// only after the restore returns.
	  			AmbOS_Utils.datenbankWiederherstellen(sessionFrom, AmbOS_Utils.createSession("ambos.ini"));
	  			waitMessageBox.stop();
	  		}

	  	};
	  	datenEinlesen.start();

	    }
	    else {
	      System.out.println("No Selection ");
	    }

	}

	/**
	 * Writes a pg_dump backup of the database to a file chosen by the user, showing pg_dump's
	 * messages in the frame as it runs.
	 */
	private void jMenuItemDatenbankSichern_actionPerformed(ActionEvent e) {
		// Clears the log from any earlier backup; on the first run the editor does not exist yet.
		if (jEditorPane != null)
		jEditorPane.setText("");
		repaint();
		// A LOAD dialog is used to pick the name; getFile is null when the user cancels, which
		// ends the handler.
		FileDialog d = new FileDialog(this, "Öfnen", FileDialog.LOAD);
		d.setVisible(true);
		String dir = d.getDirectory();
		String f = d.getFile();
		if (f == null)
			return;
		// Example: directory "C:\data\" and name "ambos" give "C:\data\ambos.backup".
		String fileName = dir + f + ".backup";
		final TherOS_WaitMessageBoxProgBarFrame waitMessageBox =
	  		new TherOS_WaitMessageBoxProgBarFrame(
	                    "Bitte warten...",
	                    "AMBOS");
	    Thread datenEinlesen = new Thread(){
	  	public void run() {
	  		// Adding the scroll pane creates the editor through getJScrollPane, so jEditorPane is
	  		// set before the stderr loop writes to it.
	  		cp.add(getJScrollPane(), null);
	  		jScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	  		AmbOS_Session session = AmbOS_Utils.createSession("ambos.ini");
	  		// pg_dump.exe is expected in the PostreSQL\bin folder under the external-programs
	  		// path.
	  		String postgresPath = AmbOS_Session.EXTERNE_PROGRAMME_PATH + "PostreSQL\\" +
	  									"bin\\pg_dump.exe";
	  		String dbLocation = session.DBLOCATION;
	  		// DBLOCATION is read as host:port, e.g. "localhost:5432" gives host "localhost" and
	  		// port "5432".
	  		String[] parts = dbLocation.split(":");
	  		String host = parts[0];
	  		String port = parts[1];
	  		// On Windows, PostgreSQL client tools read passwords from
	  		// %APPDATA%\postgresql\pgpass.conf, which this block prepares so pg_dump runs without
	  		// a password prompt.
	  		String appData = System.getenv("APPDATA");
	  		try {
				TherOS_Crypt therOS_Crypt = new TherOS_Crypt();
				String passwordOrg = therOS_Crypt.decryptOld(session.DBPASSWORD);
				// A pgpass entry has the form host:port:database:user:password; the "*" matches
				// any database.
				String line = host + ":" + port + ":*:" + session.DBUSERNAME + ":" + passwordOrg;
				String pg = appData + "\\postgresql\\";
				File f = new File(pg);
				if (! f.exists())
					f.mkdir();

				String pgConfig = pg + "pgpass.conf";
				f = new File(pgConfig);
				if (f.exists()) {
					FileInputStream fis = new FileInputStream(pgConfig);
					BufferedInputStream bis = new BufferedInputStream(fis);
					// The existing file is read as ISO-8859-1 line by line to find an entry for
					// this host and user.
					BufferedReader dis = new BufferedReader(new InputStreamReader(bis, "ISO-8859-1"));
					String record = null;
					boolean recordFound = false;
					while ((record = dis.readLine()) != null) {
						String[] parts1 = record.split(":");
						// A blank, comment or short line is no entry.
						if (parts1.length < 5)
							continue;
						String host1 = parts1[0];
						String port1 = parts1[1];
						String stern = parts1[2];
						String user = parts1[3];
						String password = parts1[4];
						// Only host and user are compared; port and database are ignored, so an
						// existing entry for the same host and user stops a new line from being
						// added even if its port differs.
						if (host1.equals(host) &&
							user.equals(session.DBUSERNAME)) {
							recordFound = true;
							break;
						}
					}
					bis.close();
					fis.close();
					// With no matching entry, the new line is appended with CRLF, and earlier
					// entries stay in place.
					if (!recordFound) {
						FileWriter fstream = new FileWriter(pgConfig,true);
						BufferedWriter out = new BufferedWriter(fstream);
						out.write(line + "\r\n");
						//Close the output stream
						out.close();
					}
				}
				else {
					// With no file yet, it is created holding just this one entry.
					DataOutputStream dout = null;
					FileOutputStream fout  = null;
					fout = new FileOutputStream(pgConfig);
					dout = new DataOutputStream(fout);
					dout.writeBytes(line + "\r\n");
					dout.close();
					fout.close();
				}
				
				System.out.println(fileName);
				// Custom-format dump (-F c) that includes large objects (-b), in verbose mode
				// (-v), into the chosen file. The final argument, the database name, is the
				// database user name.
				String command[] = {
					    postgresPath,
					    "-h", host,
					    "-p", port,
					    "-U", session.DBUSERNAME,
					    "-F", "c",
					    "-b", 
					    "-v",
					    "-f", fileName,
					    session.DBUSERNAME
					};
				
				Process p = Runtime.getRuntime().exec(command);
				// Only stderr is read; with -f the dump goes to the file, and the verbose progress
				// messages arrive on stderr.
				BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				String s = null;
				System.out.println("Here is the standard error of the command (if any):\n");
				while ((s = stdError.readLine()) != null) {
					System.out.println(s);
					// Each stderr line is appended to the log and the caret moved to the end so
					// the newest line stays in view.
					String text = jEditorPane.getText()+"\n";
					text = text+s;
					jEditorPane.setText(text);
					jEditorPane.setCaretPosition(jEditorPane.getDocument().getLength());
				}
				
				// waitFor runs after stderr reaches end of stream, which happens when pg_dump
				// closes it; exit code 0 counts as success.
				int exitCode = p.waitFor();
				if (exitCode == 0)
					JOptionPane.showMessageDialog(null, "Datenbank wurde erfolgreich gesichert",
							"Datenbank-Sicherung", JOptionPane.INFORMATION_MESSAGE);
				else
					JOptionPane.showMessageDialog(null, "Es sind bei der Sicherung einige Fehler aufgetreten\n"
							+ " Bitte setzen sich mit Ihrem Administrator in Verbindung", "Datenbank-Sicherung",
							JOptionPane.ERROR_MESSAGE);
				System.out.println("Exited with error code "+exitCode);
				
			}
			catch (Exception e)
			{
			     e.printStackTrace();
			}
	  		// Reached after success or after a caught exception, so the wait box is closed either
	  		// way.
	  		waitMessageBox.stop();
	  	}
	  };
	  datenEinlesen.start();
	}


  /**
   * Exits the program, but not while the key PDF is still open.
   */
  void fileExit_ActionPerformed(ActionEvent e) {
		// The check uses the path stored by the key handler; while the PDF is open, exit is
		// refused with a message.
		boolean fileIsOpen = AmbOS_Utils.istFileOpen(fileNamePdf);
		if (fileIsOpen) {
			JOptionPane.showMessageDialog(this, "Bitte schliessen Sie erst die PDF-Datei " + fileNamePdf);
			return;
		}
		File file = new File(fileNamePdf);
		// The PDF is removed only when the JVM shuts down, right after System.exit.
		file.deleteOnExit();
		System.exit(0);
  }

	/**
	 * Reports whether a database connection can be made with the settings in "ambos.ini".
	 */
	private void jMenuItemConnTest_actionPerformed(ActionEvent e) {
		AmbOS_Session session = AmbOS_Utils.createSession("ambos.ini");
		Connection dbConnection = session.getDbConnection();
		// A null connection counts as failure; the session is closed only on the success path.
		if (dbConnection != null) {
			JOptionPane.showMessageDialog(this, "Datenbankverbindung hat geklapt!", "Datenbank", JOptionPane.INFORMATION_MESSAGE);
			session.closeConn(getClass().getName());
			return;
		}
		JOptionPane.showMessageDialog(this, "Datenbankverbindung hat fehlgeslagen\n" +
							"!Bitte prüfen Sie Datenbank-Server\n" +
							"event. müssen Sie Ambos neu installieren!", "Datenbank", JOptionPane.ERROR_MESSAGE);
	}

  /**
   * Creates new encryption keys, records "keyring.txt" as the key file name in the global
   * settings, and prints the whole key file to a PDF that is opened for the user.
   */
  private void jMenuItemNeuenSchluessel_actionPerformed(ActionEvent e) {
		AmbOS_Session session = AmbOS_Utils.createSession("ambos.ini");
		session.closeConn(getClass().getName());
		String fileName = AmbOS_Session.programm_home_dir + "keyring.txt";
		// Matched case-insensitively through UPPER, so stored attribute names in any case are
		// found.
		String sqlCmd = "UPPER(ATTRIBUTE)='ENCRYPTION-KEY-NAME'";
		AmbOS_DataSource ds = new AmbOS_DataSource(session, "ZPT_GLOBAL_SETTINGS", "*",
												   sqlCmd, "ORDER BY ID");
		Vector v = ds.getObjectArray();
		// No setting yet: one is inserted with an ID from ZPT_GLOBAL_SETT_SEQ. Otherwise the first
		// match, in ID order, gets the new value.
		if (v.size() == 0) {
			AmbOS_Global_Setting gs = new AmbOS_Global_Setting();
			Long id = ds.getSequenceNextValue("ZPT_GLOBAL_SETT_SEQ", session);
			gs.setId(id.intValue());
			gs.setAttribute("ENCRYPTION-KEY-NAME");
			gs.setValue("keyring.txt");
			ds.executeCommand(gs.getInsertCmd(), session);
		}
		else {
			AmbOS_Global_Setting gs = (AmbOS_Global_Setting) v.elementAt(0);
			gs.setValue("keyring.txt");
			ds.executeCommand(gs.getUpdateCmd(), session);
		}
		try {
			Vector keyLineVec = new Vector();
			File file = new File(fileName);
			// Existing key lines are read before KeyMaster writes the file, and appended after its
			// output, so the file lists the new keys first and the older lines after them.
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(fileName);
				BufferedInputStream bis = new BufferedInputStream(fis);
				BufferedReader bfr = new BufferedReader(new InputStreamReader(bis));
				String record = "";
				while ((record = bfr.readLine()) != null) {
					keyLineVec.add(record);
				}
				bfr.close();
			}

			KeyMaster km = KeyMaster.getSingletonInstance();
			// Two keys: one with generateKey's defaults, and a 128-bit Blowfish key.
			CipherKey k = CipherKey.generateKey();
			CipherKey b = CipherKey.generateKey("Blowfish", 128);
			String keyString = k.export();
			System.out.println("Encryption key k generated");
			System.out.println("Encryption key b generated");
			// The first key is exported to a string and read back, and the parsed copy is what
			// goes into the key master.
			CipherKey d = CipherKey.fromString(keyString);
			km.addKey(d);
			km.addKey(b);
			km.saveToFile(fileName);
			if (keyLineVec.size() > 0) {
				FileWriter fw = new FileWriter(fileName, true);
				// Re-append the previously stored key lines
				for (int i = 0; i < keyLineVec.size(); i++) {
					String lineSt = (String) keyLineVec.elementAt(i);
					fw.write(lineSt + "\n");
				}
			fw.close();
			}

			// The finished file is read back in full so the PDF shows exactly what was saved, old
			// lines included.
			FileInputStream fis = new FileInputStream(fileName);
			BufferedInputStream bis = new BufferedInputStream(fis);
			BufferedReader bfr = new BufferedReader(new InputStreamReader(bis));
			String record = "";
			String keys = "";
			while ((record = bfr.readLine()) != null) {
				keys += record + "\n";
			}
			bis.close();
			fis.close();

			// Stored in the field so the exit handler can refuse to quit while this PDF is open
			// and delete it on exit.
			fileNamePdf = AmbOS_Session.programm_home_dir + "keyPrint.pdf";
			// A4 page with 50-point margins on all sides; the key text goes in as one Helvetica 12
			// phrase.
			Document document = new Document(PageSize.A4, 50, 50, 50, 50);
			PdfWriter.getInstance(document, new FileOutputStream(fileNamePdf));
			document.addAuthor("Ambos");
			document.addSubject("Key");
			document.open();
			Phrase p = new Phrase(keys, FontFactory.getFont(FontFactory.HELVETICA, 12, com.lowagie.text.Font.NORMAL));
			document.add(p);
			document.close();
			TherOS_BrowserLaunch.open(fileNamePdf);
		}
		catch (Exception exp) {
			exp.printStackTrace();
		}

	}

	/**
	 * Reads a licence file chosen by the user, updates the licence data, reports how long it is
	 * valid and how many sessions remain, and renames the file.
	 */
	private void jMenuItemLizenzDatei_actionPerformed(ActionEvent e) {
		File lizenzFile = null;
		try {
			AmbOS_Session session = AmbOS_Utils.createSession("ambos.ini");
			session.getINSTITUT_NAME();
			// The chooser opens in the licence directory; cancel skips all work and leaves the
			// session open.
			JFileChooser jfc = new JFileChooser(AmbOS_Session.LIZENZ_DIR);
			jfc.setDialogTitle("Lizenz-Datei");
			int returnValue = jfc.showOpenDialog(this);
			if (returnValue == JFileChooser.APPROVE_OPTION) {
				lizenzFile = jfc.getSelectedFile();
				// A chosen file that does not exist causes no read and no message; only the
				// session is closed.
				if (lizenzFile.exists()) {
					AmbOS_Utils.lizenzDateiLesen(session, lizenzFile);
					session.updateLizenzDaten();
					// The expiry date shown is today plus the remaining days, e.g. 30 remaining
					// days show the date 30 days from now.
					Long remDays = new Long(session.getRemDays());
					Calendar calendar = Calendar.getInstance();
					calendar.add(Calendar.DAY_OF_YEAR, remDays.intValue());
					String gueltigBis = TherOS_Format.dateTostringToDDMMYYYYToShow(calendar.getTime());
					long remSess = session.getRemSessions();
					// A negative count of remaining sessions is shown as 0.
					if (remSess < 0)
						remSess = 0;
					JOptionPane.showMessageDialog(this, "Die Lizenz Datei wurde erfolgreich eingelesen!\n" +
									"Ihr Lizenz ist bis: " + gueltigBis  + " gültig\n" +
									"Sie können noch " + remSess + " Sitzungen absolvieren!",
									"Lizenz-Datei-Einlesen", JOptionPane.INFORMATION_MESSAGE);
					lizenzFile = jfc.getSelectedFile();
					String fName = lizenzFile.getAbsolutePath();
					// The file gets a ".gelesen_am_" suffix with a time stamp, so its name records
					// when it was read.
					File newFile = new File(fName + ".gelesen_am_" + TherOS_Format.dateToDateAndTimeStringToFileStamp(new java.util.Date()));

					lizenzFile.renameTo(newFile);

				}
				session.closeConn(getClass().getName());
			}
		}  catch (Exception exc) {
			// Any exception in reading, updating or renaming ends with this one generic error
			// message.
			JOptionPane.showMessageDialog(this, "Fehler beim einlesen der Lizenz-Datei\n", "Lizenz-Datei-Einlesen", JOptionPane.ERROR_MESSAGE);
		}

	}

	/**
	 * Updates the database structure. If the configured user is not a superuser, it first asks for
	 * the password of the "postgres" role and uses it to grant that user superuser rights.
	 */
	private void jMenuItemDatenbank_actionPerformed(ActionEvent e) {
		Hashtable dbInfo = AmbOS_Utils.getAmbosHashtable("ambos.ini");
		AmbOS_Session session = new AmbOS_Session(dbInfo);
		// A superuser goes straight to the structure update; everyone else must enter the password
		// or the handler stops.
		if (! session.istSuperUser()) {
			JLabel jPassword = new JLabel("Bitte Superpasswort eingeben!");
			JTextField password = new JPasswordField();
			Object[] ob = {jPassword, password};
			int result = JOptionPane.showConfirmDialog(this, ob, "Please input password for JOptionPane showConfirmDialog", JOptionPane.OK_CANCEL_OPTION);
			if (result != JOptionPane.OK_OPTION) {
				return;
			}
			else {
				String location = "";
				String user = "";
				String dbNameIn = "";
				String SSLVERBINDUNG = "";
				String passwordDB = "";
				// Missing keys in the ini table stay as empty strings; every value present is
				// trimmed.
				if (dbInfo.get("dblocation") != null)
					location = ((String) dbInfo.get("dblocation")).trim();
				if (dbInfo.get("dbuser") != null)
					user = ((String) dbInfo.get("dbuser")).trim();
				if (dbInfo.get("dbpassword") != null)
					passwordDB = ((String) dbInfo.get("dbpassword")).trim();
				if (dbInfo.get("dbname") != null)
					dbNameIn = ((String) dbInfo.get("dbname")).trim();
				if (dbInfo.get("sslverbindung") != null)
					SSLVERBINDUNG = ((String) dbInfo.get("sslverbindung")).trim();



				String superPassword = password.getText();
				Hashtable dbInfoSuper = new Hashtable();
				dbInfoSuper.put("dblocation", location);
				// The new session connects as "postgres" with the same location, database name and
				// SSL setting as the configured user.
				dbInfoSuper.put("dbuser", "postgres");
				TherOS_Crypt therOS_Crypt =  new TherOS_Crypt();
				 // The typed password is encoded with encryptOld before going into the connection
				 // table, the same encoding the backup decodes with decryptOld.
				 String passwordKodiert = therOS_Crypt.encryptOld(superPassword);
				dbInfoSuper.put("dbpassword", passwordKodiert);
				dbInfoSuper.put("sslverbindung", SSLVERBINDUNG);
				dbInfoSuper.put("dbname", dbNameIn);
				AmbOS_Session sessionSuperUser = new AmbOS_Session(dbInfoSuper);
				// The role name is the configured database user, concatenated into the statement.
				sessionSuperUser.ds.executeCommand(" ALTER Role " + session.DBUSERNAME + "   SUPERUSER",sessionSuperUser);
				sessionSuperUser.closeConn("");
			}

		}
			// Runs for superusers and, after the grant, for users who entered the password;
			// cancelling the prompt skips it.
			AmbOS_Utils.updatedatenbank(session, true, false);
		session.closeConn("");
	}

	/**
	 * Shows when the user licence expires and how many sessions remain.
	 */
	private void jMenuItemAktuellerZustand_actionPerformed(ActionEvent e) {
		AmbOS_Session session = AmbOS_Utils.createSession("ambos.ini");
		session.checkLicences();
		// Expiry is computed as today plus the remaining days. Unlike the licence import, a
		// negative session count is shown as it is.
		Long remDays = new Long(session.getRemDays());
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, remDays.intValue());
		JOptionPane.showMessageDialog(this, "Aktueller Zustand Ihrer Lizenzen:\n" +
			"Am " + TherOS_Format.dateTostringToDDMMYYYYToShow(calendar.getTime()) + " läuft Ihre Nutzer-Lizenz ab!\n" +
			"Sie können noch " + session.getRemSessions() + " Sitzungen absolvieren!","Aktueller Zustand", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Recalculates the quota of every client who had sessions between the start of the previous
	 * quarter and the end of the current one, limited to clients who have approvals.
	 */
	private void jMenuItemUpdateKontingent_actionPerformed(ActionEvent e) {
	  AmbOS_Session session = AmbOS_Utils.createSession("ambos.ini");
	  session.loadData();
	  session.loadSmallTableData(false);
	  final String vonStr;
	  final String bisStr;
	  Calendar currentDate = Calendar.getInstance();
	  // The day is set to 1 before any month change, so a date like 31 May cannot roll into the
	  // next month when the month is moved or set.
	  currentDate.set(Calendar.DAY_OF_MONTH, 1);
	  currentDate.add(Calendar.MONTH, -3);
	  int month = currentDate.get(Calendar.MONTH);
	  // Snaps the month to the first month of its quarter: January, April, July or October.
	  if (month >= Calendar.JANUARY && month <= Calendar.MARCH)
		currentDate.set(Calendar.MONTH, Calendar.JANUARY);
	  else if (month >= Calendar.APRIL && month <= Calendar.JUNE)
		currentDate.set(Calendar.MONTH, Calendar.APRIL);
	  else if (month >= Calendar.JULY  && month <= Calendar.SEPTEMBER)
		currentDate.set(Calendar.MONTH, Calendar.JULY);
	  else if (month >= Calendar.OCTOBER  && month <= Calendar.DECEMBER)
		currentDate.set(Calendar.MONTH, Calendar.OCTOBER);
	  // Example for 15 May: day 1 gives 1 May, minus three months gives 1 Feb, snapping gives 1
	  // Jan. So von is the first day of the quarter before the current one.
	  Date von = currentDate.getTime();

	  // A fresh calendar for the end of the range: the first day of the current quarter, then two
	  // months on, then the last day of that month.
	  currentDate = Calendar.getInstance();
	  currentDate.set(Calendar.DAY_OF_MONTH, 1);
	  month = currentDate.get(Calendar.MONTH);
	  if (month >= Calendar.JANUARY && month <= Calendar.MARCH)
		currentDate.set(Calendar.MONTH, Calendar.JANUARY);
	  else if (month >= Calendar.APRIL && month <= Calendar.JUNE)
		currentDate.set(Calendar.MONTH, Calendar.APRIL);
	  else if (month >= Calendar.JULY  && month <= Calendar.SEPTEMBER)
		currentDate.set(Calendar.MONTH, Calendar.JULY);
	  else if (month >= Calendar.OCTOBER  && month <= Calendar.DECEMBER)
		currentDate.set(Calendar.MONTH, Calendar.OCTOBER);
	  // Example for 15 May: snapping gives 1 Apr, plus two months gives 1 Jun, and the last day is
	  // 30 so bis is 30 Jun; with von on 1 Jan the range spans two quarters.
	  currentDate.add(Calendar.MONTH, 2);
	  int maxNoOfDay = currentDate.getActualMaximum(Calendar.DAY_OF_MONTH);
	  currentDate.set(Calendar.DAY_OF_MONTH, maxNoOfDay);
	  Date bis = currentDate.getTime();
	  // Both bounds are formatted for the database and concatenated into the query as they are.
	  vonStr =  TherOS_Format.dateTostringToYYYYMMDDForDB(von);
	  bisStr = TherOS_Format.dateTostringToYYYYMMDDForDB(bis);
	  final ZalviTorFrame thisFrame = this;
	  final AmbOS_WaitMessageBoxProgBarMitWindowMessage waitMessageBox = new AmbOS_WaitMessageBoxProgBarMitWindowMessage(this, "Kontingent wird aktualisiert");
      Thread datenEinlesen = new Thread() {
        public void run()
        {
    		// Collects each client number once (DISTINCT) from sessions in the range, highest
    		// number first.
    		Vector patNoVector = new Vector();
    		String sitzungCmd = "SELECT DISTINCT(KLIENT_NR) FROM SITZUNGEN " +
    						"WHERE SITZUNGS_DATUM>=" + vonStr +
    						" AND SITZUNGS_DATUM<=" + bisStr +
    						" ORDER BY KLIENT_NR DESC";
    		ResultSet rs = session.ds.fetchExtern(sitzungCmd, session);
    		if (rs != null) {
    			try {
    				while (rs.next()) {
    					patNoVector.add(new Long(rs.getLong(1)));
    				}
    				// The statement is closed only after a full read; an SQLException is printed
    				// only in debug mode, and the clients read so far are still processed.
    				rs.getStatement().close();
    			}
    			catch (SQLException sqle) {
    				if (AmbOS_Session.ISDEBUG) {
    					System.out.println(sqle.getMessage());
    				}
    			}
    		}
    		// Only clients with at least one approval are kept, since the rest have no quota to
    		// update.
    		Vector<AmbOS_Patient> patVector = new Vector<AmbOS_Patient>();
    		for (int i = 0; i < patNoVector.size(); i++) {
    		  Long patNo = (Long) patNoVector.elementAt(i);
    		  AmbOS_Patient klient = session.getPatientUeberNrDB(patNo);
    		  Vector bewilVec = klient.getPatientenBewilligungen();
    		  if (bewilVec.size() > 0)
    		    patVector.add(klient);
    		}
    		// The count is shown before any update begins; the dialog blocks the worker thread
    		// until it is closed.
    		JOptionPane.showMessageDialog(thisFrame, "Es muss Kontingent von " + patVector.size() + " Patienten aktualisiert werden!", "Kontingent-Aktualisieren",
                    JOptionPane.INFORMATION_MESSAGE);
    		for (int i = 0; i < patVector.size(); i++) {
    		  AmbOS_Patient klient = patVector.elementAt(i);
    		  // The message shows the total with a leading "/" and the client name for the client
    		  // in progress.
    		  waitMessageBox.setWindowMessageToShow("/" + patVector.size()+ " Kontingent von Patienten '" +  klient.getPatNameVorname() + "' wird aktualisiert...");
    		  // Each kept client is updated in the same order as read, which is descending client
    		  // number.
    		  session.setAbrechnungsZifferBeiSitzungen(klient, true);
    		}
    		JOptionPane.showMessageDialog(thisFrame, "Es wurd Kontingent von " + patVector.size() + " Patienten aktualisiert!", "Kontingent-Aktualisieren",
                    JOptionPane.INFORMATION_MESSAGE);
    		waitMessageBox.stop();
        }
      };
      datenEinlesen.start();
	}

  /**
   * Recalculates the stored subtest values of every test session for one questionnaire, on
   * PostgreSQL or the Java DB as the user chooses.
   */
  private void jMenuItemSubtestwerteberechnen_actionPerformed(ActionEvent e) {
	boolean mitJavaDB = false;  
    Object[] possibleValues = { "PostgreSQL",
    								"Java-DB"};
    // Option index 0 is PostgreSQL and index 1 is Java-DB; the returned value is the index of the
    // button pressed.
    int selectedValue = JOptionPane.showOptionDialog(null,
        "Wie geht es weiter?",
        "Datenbank",
        JOptionPane.DEFAULT_OPTION,
        JOptionPane.QUESTION_MESSAGE,
        null,
        possibleValues,
        possibleValues[0]);

    // A closed dialog keeps the PostgreSQL default.
    if (selectedValue != JOptionPane.CLOSED_OPTION) {
  	  if (selectedValue == 1)
  		mitJavaDB = true;  
  	  else 
  		mitJavaDB = false;  
  	  
      }
   AmbOS_Session s = null;
   // The Java DB session is built from "Ambos_Java_DB"; PostgreSQL uses the usual "ambos.ini"
   // session.
   if (mitJavaDB) {
	   s = new AmbOS_Session("Ambos_Java_DB",false);
   }
   else {
	   s = AmbOS_Utils.createSession("ambos.ini");
   }
   final AmbOS_Session session = s;
  AmbOS_Test selectedTest = null;
 final  Vector testSessionVec;
  Vector dokNameVec = new Vector();
  // Tests are listed by name, and the chosen name is matched back to its test in the loop below.
  AmbOS_DataSource ds = new AmbOS_DataSource(session, "TEST", "*", "", "ORDER BY TESTNAME");
  Vector objektVector = ds.getObjectArray();
  for (int i = 0; i < objektVector.size(); i++) {
    AmbOS_Test test = (AmbOS_Test) objektVector.elementAt(i);
    dokNameVec.add(test.getTestname());
  }
  Object[] possibleValues1 = dokNameVec.toArray();
  // With no tests the list is empty and no default is given; cancel returns null and ends the
  // handler.
  String selectedValue1 = (String) JOptionPane.showInputDialog(this, "Auswählen", "Fragebogen",
      JOptionPane.INFORMATION_MESSAGE, null,
      possibleValues1, possibleValues1.length > 0 ? possibleValues1[0] : null);
	if (selectedValue1 == null)
		return;
  // The first test with the chosen name wins, so with duplicate names the earliest in name order
  // is used.
  for (int i = 0; i < objektVector.size(); i++) {
    AmbOS_Test test = (AmbOS_Test) objektVector.elementAt(i);
    if (selectedValue1.equals(test.getTestname())) {
      selectedTest = test;
      break;
    }
  }
  if (selectedTest != null) {
    Vector subTestVec = selectedTest.getSubtests(session);
    String sqlWhere = "TESTID=" + selectedTest.getID().intValue();
    ds = new AmbOS_DataSource(session, "TESTSESSION", "*", sqlWhere, "order by ID");
    testSessionVec = ds.getObjectArray();
    // Row count is sessions times subtests, e.g. 500 sessions and 12 subtests give 6000 rows.
    int zeilenAnzahl = testSessionVec.size() * subTestVec.size();
    // The estimate allows 60 rows per minute with integer division: 6000 rows give 100, which is
    // over 59, so 1 Stunde(n); 50 rows give 0 Minute(n).
    int zeit = zeilenAnzahl / 60;
    String zeitEinheit = "Minute(n)";
    if (zeit > 59) {
      zeit = zeit / 60;
      zeitEinheit = "Stunde(n)";
    }
    int retVal = JOptionPane.showConfirmDialog(this,
      "Es sind " + zeilenAnzahl + " Zeilen zu aktualisieren\n" +
      "Es kann ca. " + zeit + " " + zeitEinheit + " dauern.\n"
      + "Möchten Sie dieses Prozess starten?", "Subtestwerte",
      JOptionPane.YES_NO_OPTION);
    // Only an explicit No stops here; closing the confirm dialog returns CLOSED_OPTION and the job
    // starts anyway.
    if (retVal == JOptionPane.NO_OPTION)
      return;
    final TherOS_WaitMessageBoxProgBarFrame waitMessageBox =
  		new TherOS_WaitMessageBoxProgBarFrame(
                      "Bitte warten...Subtestwerte werden neue berechnet....",
                      "AMBOS");
      Thread datenEinlesen = new Thread(){
  			public void run() {
  				// Session counts are updated first, then each test session of the chosen test
  				// stores its recalculated subtest values.
  				session.updateSitzungen_zaehlen();
  				for (int i = 0; i < testSessionVec.size(); i++) {
  					AmbOS_Testsession testSession = (AmbOS_Testsession) testSessionVec.elementAt(i);
  					testSession.speicherSubtestStdWerte(session);
  				}
  				waitMessageBox.stop();
  			}

  		};
  		datenEinlesen.start();

  }
}
	/**
	 * Creates the log editor once and reuses it on every call.
	 */
	private JEditorPane getJEditorPane() {
		if (jEditorPane == null) {
			jEditorPane = new JEditorPane();
			jEditorPane.setBounds(new Rectangle(4, 5, 521, 352));
		}
		return jEditorPane;
	}

	/**
	 * Creates the scroll pane once with the editor as its view; a later backup adds it to the
	 * panel again, and AWT's add first detaches a component from its current parent, so it is not
	 * shown twice.
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			// Set by hand because the panel has a null layout; it nearly fills the 669x417 frame.
			jScrollPane.setBounds(new Rectangle(2, 2, 659, 359));
			jScrollPane.setViewportView(getJEditorPane());
		}
		return jScrollPane;
	}
}
