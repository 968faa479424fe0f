/*
 * Edits LangAsc translation files in a Swing window: one list of string keys, two lists over the
 * same languages, an editable area for the chosen language and a read-only preview in a second
 * language. Selection listeners on the three lists call translationUpdate, which fills both text
 * areas while translationAligning is set, so the caret listener's translationSet does not write
 * that programmatic text back into the model. Open, Save, Save as and window closing all consult
 * langAsc.isChanged and go through save, saveAs and saveIt. The Tools menu merges one language
 * from another file or from tab-separated clipboard text through importLang, or exports up to two
 * languages to a new file.
 */
package sk.sollaza.langasc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;

import sk.sollaza.langasc.LangAsc.LangString;
import sk.sollaza.misc.ui.ObjectListModel;

public class LangAscEditor extends JFrame {

    /**
     * Accepts every non-file entry so the user can move between directories, and files whose path
     * ends in ".asc" ignoring case, so "EN.ASC" is listed too; every chooser gets this filter
     * through makeFileChooser.
     */
    static FileFilter langAscFileFilter = new FileFilter() {

        @Override
        public boolean accept(File f) {
            if (f.isFile())
                return f.toString().toLowerCase().endsWith(".asc");
            else
                return true;
        }

        @Override
        public String getDescription() {
            return "Lang Files";
        }

    };
    /**
     * Starting directory for every chooser made by makeFileChooser; begins at the working
     * directory and is updated only after an approved dialog in openFile or saveAs, not after
     * import or export.
     */
    File recentDir = new File(".");

    /**
     * The look and feel is set before the frame is constructed so its components use it; the same
     * try block also dumps all JVM system properties to standard output, and any failure there is
     * only printed, after which the editor still opens.
     */
    public static void main(String[] args) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            System.getProperties().list(System.out);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new LangAscEditor().setVisible(true);
    }

    private JPanel jContentPane = null;
    private JMenuBar jJMenuBar = null;
    private JLabel jLabel = null;
    private JLabel jLabel2 = null;
    private JLabel jLabel3 = null;
    private JLabel jLabel4 = null;
    private JList jListLangs = null;
    private JList jListStrings = null;
    private JMenu jMenu = null;
    private JMenuItem jMenuItem = null;
    private JMenuItem jMenuItem1 = null;
    private JMenuItem jMenuItem2 = null;
    private JPanel jPanel = null;
    private JPanel jPanel1 = null;
    private JPanel jPanel2 = null;
    private JScrollPane jScrollPane = null;
    private JScrollPane jScrollPane2 = null;
    private JScrollPane jScrollPane3 = null;
    private JScrollPane jScrollPane4 = null;
    private JTabbedPane jTabbedPane = null;
    private JTextArea jTextComment = null;
    /**
     * The document being edited; starts empty so a new file can be built and written with Save as,
     * and is replaced as a whole by setLangAsc after a successful open.
     */
    private LangAsc langAsc = new LangAsc();
    private ObjectListModel stringsModel = new ObjectListModel();
    /**
     * Shared by both the editing language list and the preview language list, so one setObjects
     * call in updateUI refreshes both while each list keeps its own selection.
     */
    private ObjectListModel langsModel = new ObjectListModel();
    private JTextArea jTextTranslation = null;
    private JButton jButton = null;
    private JButton jButton2 = null;
    private JPopupMenu jPopupMenuLangs = null;
    private JMenuItem jMenuItem3 = null;
    private JTextArea jTextPreview = null;
    private JScrollPane jScrollPane1 = null;
    private JList jListPreviewLang = null;
    private JPanel jPanel3 = null;
    private JTextField jTextFieldSearch = null;
    private JLabel jLabel1 = null;
    private JPanel jPanel4 = null;
    private JPopupMenu jPopupMenuSearch = null;
    private JRadioButtonMenuItem jRadioButtonSearchTranslation = null;
    private JRadioButtonMenuItem jRadioButtonMenuItem1 = null;
    private JMenuItem jMenuItem4 = null;
    private JMenu jMenu1 = null;
    private JMenuItem jMenuItem5 = null;
    private JMenuItem jMenuItem6 = null;

    /**
     * Any file ending in ".php" in the working directory turns on phpmode before the window is
     * built; with no such file the flag keeps its default of false.
     */
    public LangAscEditor() {
        String[] list = (new File(".")).list(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".php");
            }
        });
        if (list.length > 0)
            phpmode = true;
        initialize();
    }

    /**
     * Central failure handler for file and clipboard actions: prints the stack trace and shows the
     * exception's string form in a modal error dialog, after which the caller carries on or
     * returns false.
     */
    void exception(Exception e) {
        e.printStackTrace();
        JOptionPane.showMessageDialog(this, e, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * This method initializes jContentPane
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() {
        // Like every getX method here, builds its component on the first call and returns the
        // cached one afterwards, so layout code and listeners can call these in any order and
        // still share one instance.
        if (jContentPane == null) {
            jContentPane = new JPanel();
            jContentPane.setLayout(new BorderLayout());
            jContentPane.add(getJPanel(), BorderLayout.CENTER);
        }
        return jContentPane;
    }

    /**
     * This method initializes jJMenuBar 
     * 
     * @return javax.swing.JMenuBar
     */
    private JMenuBar getJJMenuBar() {
        if (jJMenuBar == null) {
            jJMenuBar = new JMenuBar();
            jJMenuBar.add(getJMenu());
            jJMenuBar.add(getJMenu1());
        }
        return jJMenuBar;
    }

    /**
     * This method initializes jLabel      
     *  
     * @return javax.swing.JLabel       
     */
    private JLabel getJLabel() {
        if (jLabel == null) {
            jLabel = new JLabel();
            jLabel.setText("Comment");
        }
        return jLabel;
    }

    /**
     * This method initializes jLabel2 
     * 
     * @return javax.swing.JLabel
     */
    private JLabel getJLabel2() {
        if (jLabel2 == null) {
            jLabel2 = new JLabel();
            jLabel2.setText("Strings");
        }
        return jLabel2;
    }

    /**
     * This method initializes jLabel3         
     *  
     * @return javax.swing.JLabel       
     */
    private JLabel getJLabel3() {
        if (jLabel3 == null) {
            jLabel3 = new JLabel();
            jLabel3.setText("Translation");
        }
        return jLabel3;
    }

    /**
     * This method initializes jLabel4 
     * 
     * @return javax.swing.JLabel
     */
    private JLabel getJLabel4() {
        if (jLabel4 == null) {
            jLabel4 = new JLabel();
            jLabel4.setText("Langs");
        }
        return jLabel4;
    }

    /**
     * This method initializes jListLangs      
     *  
     * @return javax.swing.JList        
     */
    private JList getJListLangs() {
        if (jListLangs == null) {
            jListLangs = new JList();
            jListLangs.setMinimumSize(new Dimension(60, 60));
            // Any change of the selected language re-renders the translation and preview areas for
            // the currently selected string.
            jListLangs.addListSelectionListener(new ListSelectionListener() {

                @Override
                public void valueChanged(ListSelectionEvent e) {
                    translationUpdate();
                }
            });
            // The popup trigger is checked on both press and release because platforms differ on
            // which of the two mouse events reports isPopupTrigger.
            jListLangs.addMouseListener(new java.awt.event.MouseAdapter() {

                @Override
                public void mousePressed(java.awt.event.MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        getJPopupMenuLangs().show(e.getComponent(), e.getX(), e.getY());
                    }
                }

                @Override
                public void mouseReleased(java.awt.event.MouseEvent e) {
                    if (e.isPopupTrigger())
                        getJPopupMenuLangs().show(e.getComponent(), e.getX(), e.getY());
                }
            });
            jListLangs.setModel(langsModel);
        }
        return jListLangs;
    }

    /**
     * This method initializes jListStrings    
     *  
     * @return javax.swing.JList        
     */
    private JList getJListStrings() {
        if (jListStrings == null) {
            jListStrings = new JList();
            jListStrings.setMinimumSize(new Dimension(60, 60));
            jListStrings.addListSelectionListener(new ListSelectionListener() {

                @Override
                public void valueChanged(ListSelectionEvent e) {
                    translationUpdate();
                }
            });
            jListStrings.setModel(stringsModel);
        }
        return jListStrings;
    }

    /**
     * Fills both text areas for the selected string: the translation area from the editing
     * language and the preview from the preview language, each falling back to "???" when the
     * string or that language is not selected, e.g. a string chosen but no preview language gives
     * "???" only in the preview.
     */
    protected void translationUpdate() {
        String s = "???";
        String ps = "???";
        LangString str = getSelectedString();
        String lang = getSelectedLang();
        if (str != null && lang != null)
            s = str.getWithLink(lang);
        lang = getSelectedPreviewLang();
        if (str != null && lang != null)
            ps = str.getWithLink(lang);
        // The flag must be up while setText runs, since setText moves the caret and fires
        // caretUpdate; without it translationSet would push the displayed text straight back into
        // the string through str.set. The finally block clears the flag even if a setter throws.
        try {
            translationAligning = true;
            getJTextTranslation().setText(s);
            getJTextPreview().setText(ps);
            // Both areas are disabled when no string is selected or the selected string is a link,
            // so link entries cannot be typed into.
            boolean enable = str == null ? false : !str.isLink();
            getJTextTranslation().setEnabled(enable);
            getJTextPreview().setEnabled(enable);
        } finally {
            translationAligning = false;
        }
    }

    /**
     * This method initializes jMenu        
     *  
     * @return javax.swing.JMenu        
     */
    private JMenu getJMenu() {
        // File menu order is Open, Save, Save as, a separator, then Exit.
        if (jMenu == null) {
            jMenu = new JMenu();
            jMenu.add(getJMenuItem());
            jMenu.add(getJMenuItem1());
            jMenu.add(getJMenuItem4());
            jMenu.addSeparator();
            jMenu.add(getJMenuItem2());
            jMenu.setText("File");
        }
        return jMenu;
    }

    /**
     * This method initializes jMenuItem        
     *  
     * @return javax.swing.JMenuItem        
     */
    private JMenuItem getJMenuItem() {
        if (jMenuItem == null) {
            jMenuItem = new JMenuItem();
            jMenuItem.setText("Open...");
            // Ctrl+O opens; the accelerator fires on key press because the last argument is false.
            jMenuItem.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_O,
                    java.awt.event.InputEvent.CTRL_MASK, false));
            jMenuItem.addActionListener(new java.awt.event.ActionListener() {

                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    openFile();
                }
            });
        }
        return jMenuItem;
    }

    /**
     * This method initializes jMenuItem1       
     *  
     * @return javax.swing.JMenuItem        
     */
    private JMenuItem getJMenuItem1() {
        if (jMenuItem1 == null) {
            jMenuItem1 = new JMenuItem();
            jMenuItem1.setText("Save");
            jMenuItem1.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S,
                    java.awt.event.InputEvent.CTRL_MASK, false));
            jMenuItem1.addActionListener(new java.awt.event.ActionListener() {

                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    save();
                }
            });
        }
        return jMenuItem1;
    }

    /**
     * This method initializes jMenuItem2       
     *  
     * @return javax.swing.JMenuItem        
     */
    private JMenuItem getJMenuItem2() {
        if (jMenuItem2 == null) {
            jMenuItem2 = new JMenuItem();
            jMenuItem2.setText("Exit");
            jMenuItem2.addActionListener(new java.awt.event.ActionListener() {

                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    doExit();
                }
            });
        }
        return jMenuItem2;
    }

    /**
     * This method initializes jPanel   
     *  
     * @return javax.swing.JPanel       
     */
    private JPanel getJPanel() {
        // The tabbed pane is the only child and, with weight 1 in both directions and BOTH fill,
        // takes all space in the window.
        if (jPanel == null) {
            jPanel = new JPanel();
            GridBagConstraints consGridBagConstraints1 = new GridBagConstraints();
            consGridBagConstraints1.gridx = 0;
            consGridBagConstraints1.gridy = 0;
            consGridBagConstraints1.weightx = 1.0;
            consGridBagConstraints1.weighty = 1.0;
            consGridBagConstraints1.fill = GridBagConstraints.BOTH;
            jPanel.setLayout(new GridBagLayout());
            jPanel.add(getJTabbedPane(), consGridBagConstraints1);
        }
        return jPanel;
    }

    /**
     * This method initializes jPanel1  
     *  
     * @return javax.swing.JPanel       
     */
    private JPanel getJPanel1() {
        // Comment tab layout: the label centred in row 0 and the comment text in row 1, which gets
        // all spare space.
        if (jPanel1 == null) {
            jPanel1 = new JPanel();
            GridBagConstraints consGridBagConstraints4 = new GridBagConstraints();
            GridBagConstraints consGridBagConstraints2 = new GridBagConstraints();
            consGridBagConstraints4.gridx = 0;
            consGridBagConstraints2.gridx = 0;
            consGridBagConstraints2.gridy = 1;
            consGridBagConstraints2.weightx = 1.0;
            consGridBagConstraints2.weighty = 1.0;
            consGridBagConstraints2.fill = java.awt.GridBagConstraints.BOTH;
            consGridBagConstraints2.insets = new java.awt.Insets(5, 5, 5, 5);
            consGridBagConstraints4.gridy = 0;
            consGridBagConstraints4.anchor = GridBagConstraints.CENTER;
            consGridBagConstraints4.insets = new java.awt.Insets(5, 5, 5, 5);
            jPanel1.setLayout(new GridBagLayout());
            jPanel1.add(getJScrollPane(), consGridBagConstraints2);
            jPanel1.add(getJLabel(), consGridBagConstraints4);
        }
        return jPanel1;
    }

    /**
     * This method initializes jPanel2  
     *  
     * @return javax.swing.JPanel       
     */
    private JPanel getJPanel2() {
        // Grid of the Strings tab: column 1 holds the Strings label, the key list spanning rows 1
        // and 2 and the New button; column 2 holds the Langs label, the editing language list and
        // the preview language list; column 3 holds the header panel, the translation, the preview
        // and the clipboard button. Only the translation and preview cells have weight, so they
        // absorb all extra width and height.
        if (jPanel2 == null) {
            jPanel2 = new JPanel();
            GridBagConstraints consGridBagConstraints15 = new GridBagConstraints();
            GridBagConstraints consGridBagConstraints14 = new GridBagConstraints();
            GridBagConstraints consGridBagConstraints23 = new GridBagConstraints();
            GridBagConstraints consGridBagConstraints3 = new GridBagConstraints();
            GridBagConstraints consGridBagConstraints13 = new GridBagConstraints();
            GridBagConstraints consGridBagConstraints11 = new GridBagConstraints();
            GridBagConstraints consGridBagConstraints21 = new GridBagConstraints();
            GridBagConstraints consGridBagConstraints41 = new GridBagConstraints();
            GridBagConstraints consGridBagConstraints7 = new GridBagConstraints();
            GridBagConstraints consGridBagConstraints6 = new GridBagConstraints();
            consGridBagConstraints15.gridx = 3;
            consGridBagConstraints15.gridy = 0;
            consGridBagConstraints15.anchor = GridBagConstraints.EAST;
            consGridBagConstraints15.insets = new java.awt.Insets(0, 5, 0, 5);
            consGridBagConstraints14.gridx = 2;
            consGridBagConstraints14.gridy = 2;
            consGridBagConstraints14.fill = GridBagConstraints.BOTH;
            consGridBagConstraints14.insets = new java.awt.Insets(5, 5, 5, 5);
            consGridBagConstraints23.weightx = 1.0;
            consGridBagConstraints23.weighty = 1.0;
            consGridBagConstraints23.fill = GridBagConstraints.BOTH;
            consGridBagConstraints23.gridx = 3;
            consGridBagConstraints23.gridy = 2;
            consGridBagConstraints23.insets = new java.awt.Insets(5, 5, 5, 5);
            consGridBagConstraints3.gridx = 3;
            consGridBagConstraints3.gridy = 3;
            consGridBagConstraints3.insets = new java.awt.Insets(5, 5, 5, 5);
            consGridBagConstraints13.gridx = 1;
            consGridBagConstraints13.gridy = 3;
            consGridBagConstraints13.insets = new java.awt.Insets(5, 5, 5, 5);
            consGridBagConstraints15.fill = GridBagConstraints.BOTH;
            consGridBagConstraints21.gridx = 2;
            consGridBagConstraints21.gridy = 0;
            consGridBagConstraints21.insets = new java.awt.Insets(5, 5, 5, 5);
            consGridBagConstraints11.gridx = 2;
            consGridBagConstraints11.gridy = 1;
            consGridBagConstraints11.fill = java.awt.GridBagConstraints.BOTH;
            consGridBagConstraints11.insets = new java.awt.Insets(5, 5, 5, 5);
            consGridBagConstraints11.gridheight = 1;
            consGridBagConstraints41.weightx = 1.0;
            consGridBagConstraints41.weighty = 1.0;
            consGridBagConstraints41.fill = java.awt.GridBagConstraints.BOTH;
            consGridBagConstraints6.gridx = 1;
            consGridBagConstraints6.gridy = 1;
            consGridBagConstraints6.fill = GridBagConstraints.BOTH;
            consGridBagConstraints6.insets = new java.awt.Insets(5, 5, 5, 5);
            consGridBagConstraints7.gridx = 1;
            consGridBagConstraints7.gridy = 0;
            consGridBagConstraints7.insets = new java.awt.Insets(5, 5, 5, 5);
            consGridBagConstraints41.gridx = 3;
            consGridBagConstraints41.gridy = 1;
            consGridBagConstraints41.insets = new java.awt.Insets(5, 5, 5, 5);
            consGridBagConstraints6.gridheight = 2;
            jPanel2.setLayout(new GridBagLayout());
            jPanel2.add(getJScrollPane2(), consGridBagConstraints6);
            jPanel2.add(getJLabel2(), consGridBagConstraints7);
            jPanel2.add(getJScrollPane3(), consGridBagConstraints41);
            jPanel2.add(getJScrollPane4(), consGridBagConstraints11);
            jPanel2.add(getJLabel4(), consGridBagConstraints21);
            jPanel2.add(getJButton(), consGridBagConstraints13);
            jPanel2.add(getJButton2(), consGridBagConstraints3);
            // The preview area is placed in the grid directly rather than inside a scroll pane.
            jPanel2.add(getJTextPreview(), consGridBagConstraints23);
            jPanel2.add(getJScrollPane1(), consGridBagConstraints14);
            jPanel2.add(getJPanel3(), consGridBagConstraints15);
        }
        return jPanel2;
    }

    /**
     * This method initializes jScrollPane      
     *  
     * @return javax.swing.JScrollPane  
     */
    private JScrollPane getJScrollPane() {
        if (jScrollPane == null) {
            jScrollPane = new JScrollPane();
            jScrollPane.setViewportView(getJTextComment());
        }
        return jScrollPane;
    }

    /**
     * This method initializes jScrollPane2     
     *  
     * @return javax.swing.JScrollPane  
     */
    private JScrollPane getJScrollPane2() {
        if (jScrollPane2 == null) {
            jScrollPane2 = new JScrollPane();
            jScrollPane2.setViewportView(getJListStrings());
        }
        return jScrollPane2;
    }

    /**
     * This method initializes jScrollPane3     
     *  
     * @return javax.swing.JScrollPane  
     */
    private JScrollPane getJScrollPane3() {
        if (jScrollPane3 == null) {
            jScrollPane3 = new JScrollPane();
            jScrollPane3.setViewportView(getJTextTranslation());
            // Scrolls the translation viewport back to its top-left corner.
            jScrollPane3.getViewport().setViewPosition(new java.awt.Point());
        }
        return jScrollPane3;
    }

    /**
     * This method initializes jScrollPane4     
     *  
     * @return javax.swing.JScrollPane  
     */
    private JScrollPane getJScrollPane4() {
        // Fixed 60 by 60 minimum and preferred sizes keep the language list small so the text
        // column gets the room.
        if (jScrollPane4 == null) {
            jScrollPane4 = new JScrollPane();
            jScrollPane4.setViewportView(getJListLangs());
            jScrollPane4.setMinimumSize(new Dimension(60, 60));
            jScrollPane4.setPreferredSize(new Dimension(60, 60));
        }
        return jScrollPane4;
    }

    /**
     * This method initializes jTabbedPane      
     *  
     * @return javax.swing.JTabbedPane  
     */
    private JTabbedPane getJTabbedPane() {
        // Strings is added first, so it is the tab shown at startup.
        if (jTabbedPane == null) {
            jTabbedPane = new JTabbedPane();
            jTabbedPane.addTab("Strings", null, getJPanel2(), null);
            jTabbedPane.addTab("Comment", null, getJPanel1(), null);
        }
        return jTabbedPane;
    }

    /**
     * This method initializes jTextComment     
     *  
     * @return javax.swing.JTextArea    
     */
    private JTextArea getJTextComment() {
        if (jTextComment == null) {
            jTextComment = new JTextArea();
            // The intro comment is display only; updateUI sets its text from the loaded document.
            jTextComment.setEditable(false);
        }
        return jTextComment;
    }

    LangAsc getLangAsc() {
        return langAsc;
    }

    /**
     * This method initializes this
     */
    private void initialize() {
        // DO_NOTHING_ON_CLOSE together with the windowClosing listener routes the close box
        // through doExit, so closing can be cancelled or held back by a failed save.
        this.setContentPane(getJContentPane());
        this.setJMenuBar(getJJMenuBar());
        this.setSize(535, 380);
        this.setTitle("LangAsc Editor 4.5");
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {

            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                doExit();
            }
        });
    }

    /**
     * Asks before discarding unsaved changes. Cancel or closing the prompt aborts. Yes also aborts if
     * saving fails or is cancelled. No continues without saving.
     */
    protected void openFile() {
        if (langAsc.isChanged()) {
            int choice = JOptionPane.showConfirmDialog(this, "Save current file?");
            if (choice == JOptionPane.CANCEL_OPTION || choice == JOptionPane.CLOSED_OPTION)
                return;
            else if (choice == JOptionPane.YES_OPTION)
                if (!save())
                    return;
        }
        // The file is parsed into a separate object before setLangAsc, so a parse error leaves the
        // current document untouched; recentDir is already updated at that point even if parsing
        // fails.
        JFileChooser jf = makeFileChooser();
        if (jf.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            recentDir = jf.getCurrentDirectory();
            try {
                File f = jf.getSelectedFile();
                LangAsc lang = LangAsc.parse(new BufferedInputStream(new FileInputStream(f)));
                // Recording the source file lets a later Save write back to it without asking for
                // a name.
                lang.setFilename(f);
                setLangAsc(lang);
            } catch (Exception e) {
                exception(e);
            }
        }
    }

    private JFileChooser makeFileChooser() {
        JFileChooser jf = new JFileChooser();
        jf.setFileFilter(langAscFileFilter);
        jf.setCurrentDirectory(recentDir);
        return jf;
    }

    /**
     * A document with no filename, such as the empty one at startup, goes through saveAs; the
     * result is true only when the file was written, and openFile and doExit use it to decide
     * whether to continue.
     */
    protected boolean save() {
        File file = langAsc.getFilename();
        if (file == null) {
            return saveAs();
        }
        return saveIt();
    }

    /**
     * The changed flag is cleared only after the write returns without an exception, so a failed
     * save leaves the document marked as changed.
     */
    private boolean saveIt() {
        try {
            langAsc.save(new BufferedOutputStream(new FileOutputStream(langAsc.getFilename())));
            langAsc.setChanged(false);
            return true;
        } catch (Exception e) {
            exception(e);
            return false;
        }
    }

    /**
     * The filename is set before writing, so even when saveIt then fails the document keeps
     * pointing at the newly chosen file; a cancelled dialog returns false and leaves the old
     * filename alone.
     */
    private boolean saveAs() {
        JFileChooser jf = makeFileChooser();
        if (jf.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            recentDir = jf.getCurrentDirectory();
            langAsc.setFilename(jf.getSelectedFile());
            return saveIt();
        }
        return false;
    }

    void setLangAsc(LangAsc langAsc) {
        this.langAsc = langAsc;
        updateUI();
    }

    /**
     * Refreshes every view from langAsc; the list models are reloaded before translationUpdate
     * because that method reads the lists' current selections.
     */
    private void updateUI() {
        getJTextComment().setText(langAsc.getIntroComment());
        langsModel.setObjects(langAsc.getLangs());
        stringsModel.setObjects(langAsc.getStrings());
        translationUpdate();
    }

    LangString getSelectedString() {
        return (LangString) getJListStrings().getSelectedValue();
    }

    /**
     * An ArrayIndexOutOfBoundsException from the list is treated the same as no selection and
     * yields null.
     */
    String getSelectedLang() {
        try {
            return (String) getJListLangs().getSelectedValue();
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Unlike getSelectedLang, nothing here catches exceptions from the preview list.
     */
    String getSelectedPreviewLang() {
        return (String) getJListPreviewLang().getSelectedValue();
    }

    /**
     * This method initializes jTextTranslation 
     * 
     * @return javax.swing.JTextArea
     */
    private JTextArea getJTextTranslation() {
        // Wrapping by word with a 14 point Arial font; the caret listener fires on every caret
        // move, including each typed character, so the model is updated as the user types.
        if (jTextTranslation == null) {
            jTextTranslation = new JTextArea();
            jTextTranslation.setLineWrap(true);
            jTextTranslation.setFont(new Font("Arial", Font.PLAIN, 14));
            jTextTranslation.setColumns(10);
            jTextTranslation.setWrapStyleWord(true);
            jTextTranslation.addCaretListener(new javax.swing.event.CaretListener() {

                @Override
                public void caretUpdate(javax.swing.event.CaretEvent e) {
                    translationSet();
                }
            });
        }
        return jTextTranslation;
    }

    /**
     * True only while translationUpdate is setting text programmatically; translationSet returns
     * immediately while it is set.
     */
    private boolean translationAligning = false;

    /**
     * Writes the whole translation text into the selected string for the selected language, and
     * only when both are selected and the string is not a link; caret moves that do not change the
     * text simply store the same value again.
     */
    protected void translationSet() {
        if (translationAligning)
            return;
        LangString str = getSelectedString();
        String lang = getSelectedLang();
        if (str != null && lang != null && !str.isLink())
            str.set(lang, getJTextTranslation().getText());
    }

    /**
     * This method initializes jButton 
     * 
     * @return javax.swing.JButton
     */
    private JButton getJButton() {
        if (jButton == null) {
            jButton = new JButton();
            jButton.setText("New");
            jButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // The dialog suggests langAsc.getNextKey as the default key; pressing Cancel
                    // returns null and adds nothing.
                    String key = JOptionPane.showInputDialog(LangAscEditor.this, "Key", langAsc.getNextKey());
                    if (key != null) {
                        // Keys always start with "#": typing "title" gives "#title", while
                        // "#title" stays as it is; an empty entry becomes just "#".
                        if (!key.startsWith("#"))
                            key = "#" + key;
                        LangString str = langAsc.add(key);
                        // The lists are rebuilt before selecting, so the new string is already in
                        // the model; setSelectedValue with true also scrolls it into view.
                        updateUI();
                        getJListStrings().setSelectedValue(str, true);
                    }
                }
            });
        }
        return jButton;
    }

    /**
     * This method initializes jButton2 
     * 
     * @return javax.swing.JButton
     */
    private JButton getJButton2() {
        if (jButton2 == null) {
            jButton2 = new JButton();
            jButton2.setText("Clipboard Smart New");
            jButton2.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    clipboardSmartNew();
                }
            });
        }
        return jButton2;
    }

    boolean phpmode = false;
    private JMenuItem mntmExportSelectedLangs;

    /**
     * Takes the clipboard text, trimmed, as text for the selected language; reuses an existing
     * string whose text matches it through langAsc.find, otherwise creates one under getNextKey.
     * Either way it selects that string and puts its key minus the first character back on the
     * clipboard, so a key "#title" becomes "title".
     */
    protected void clipboardSmartNew() {
        Clipboard cb = getToolkit().getSystemClipboard();
        try {
            // Non-text clipboard content makes getData throw, which ends in the error dialog
            // below.
            String s = (String) cb.getData(DataFlavor.stringFlavor);
            if (s != null)
                s = s.trim();
            String lang = getSelectedLang();
            // Empty or whitespace-only clipboard text, or no selected language, only shows a
            // message and changes nothing.
            if (s == null || s.equals("") || lang == null)
                JOptionPane.showMessageDialog(this, "Some problem...");
            else {
                LangString str = langAsc.find(lang, s);
                if (str == null) {
                    str = langAsc.add(langAsc.getNextKey());
                    str.set(lang, s);
                    // The views are rebuilt only when a new string was created; a found string is
                    // already in the list.
                    updateUI();
                }
                getJListStrings().setSelectedValue(str, true);
                StringSelection ss = new StringSelection(str.getKey().substring(1));
                cb.setContents(ss, ss);
            }
        } catch (Exception e) {
            exception(e);
        }

    }

    /**
     * This method initializes jPopupMenuLangs 
     * 
     * @return javax.swing.JPopupMenu
     */
    private JPopupMenu getJPopupMenuLangs() {
        // Right-click menu of the language list: New... then Rename....
        if (jPopupMenuLangs == null) {
            jPopupMenuLangs = new JPopupMenu();
            jPopupMenuLangs.add(getJMenuItem6());
            jPopupMenuLangs.add(getJMenuItem3());
        }
        return jPopupMenuLangs;
    }

    /**
     * This method initializes jMenuItem3 
     * 
     * @return javax.swing.JMenuItem
     */
    private JMenuItem getJMenuItem3() {
        if (jMenuItem3 == null) {
            jMenuItem3 = new JMenuItem();
            jMenuItem3.setText("Rename...");
            jMenuItem3.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Without a selected language the rename does nothing; after renaming, the
                    // language is reselected under its new name so the text areas keep following
                    // it.
                    String origLang = getSelectedLang();
                    if (origLang == null)
                        return;
                    String newLang = JOptionPane.showInputDialog(LangAscEditor.this, "New lang", origLang);
                    if (newLang != null) {
                        langAsc.renameLang(origLang, newLang);
                        updateUI();
                        getJListLangs().setSelectedValue(newLang, true);
                    }
                }
            });
        }
        return jMenuItem3;
    }

    /**
     * This method initializes jTextPreview 
     * 
     * @return javax.swing.JTextArea
     */
    private JTextArea getJTextPreview() {
        // Never editable; translationUpdate only toggles whether it is enabled.
        if (jTextPreview == null) {
            jTextPreview = new JTextArea();
            jTextPreview.setFont(new Font("Arial", Font.PLAIN, 14));
            jTextPreview.setColumns(10);
            jTextPreview.setWrapStyleWord(true);
            jTextPreview.setLineWrap(true);
            jTextPreview.setEditable(false);
        }
        return jTextPreview;
    }

    /**
     * This method initializes jScrollPane1 
     * 
     * @return javax.swing.JScrollPane
     */
    private JScrollPane getJScrollPane1() {
        if (jScrollPane1 == null) {
            jScrollPane1 = new JScrollPane();
            jScrollPane1.setViewportView(getJListPreviewLang());
            jScrollPane1.setPreferredSize(new Dimension(60, 60));
            jScrollPane1.setMinimumSize(new Dimension(60, 60));
        }
        return jScrollPane1;
    }

    /**
     * This method initializes jListPreviewLang 
     * 
     * @return javax.swing.JList
     */
    private JList getJListPreviewLang() {
        // Uses the same langsModel as the editing language list, but its own selection picks the
        // preview language.
        if (jListPreviewLang == null) {
            jListPreviewLang = new JList();
            jListPreviewLang.setMinimumSize(new Dimension(60, 60));
            jListPreviewLang.addListSelectionListener(new javax.swing.event.ListSelectionListener() {

                @Override
                public void valueChanged(javax.swing.event.ListSelectionEvent e) {
                    translationUpdate();
                }
            });
            jListPreviewLang.setModel(langsModel);
        }
        return jListPreviewLang;
    }

    /**
     * This method initializes jPanel3 
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJPanel3() {
        // Header row of column 3: the Translation label at the left, then the empty jPanel4 whose
        // weightx of 1 takes the spare width and pushes the Search label and field to the right.
        if (jPanel3 == null) {
            jPanel3 = new JPanel();
            GridBagConstraints consGridBagConstraints31 = new GridBagConstraints();
            GridBagConstraints consGridBagConstraints42 = new GridBagConstraints();
            GridBagConstraints consGridBagConstraints5 = new GridBagConstraints();
            GridBagConstraints consGridBagConstraints61 = new GridBagConstraints();
            consGridBagConstraints61.gridx = 1;
            consGridBagConstraints61.gridy = 0;
            consGridBagConstraints61.weightx = 1.0;
            consGridBagConstraints5.gridx = 2;
            consGridBagConstraints5.gridy = 0;
            consGridBagConstraints5.insets = new java.awt.Insets(0, 0, 0, 5);
            consGridBagConstraints42.gridx = 0;
            consGridBagConstraints42.gridy = 0;
            consGridBagConstraints42.anchor = java.awt.GridBagConstraints.WEST;
            consGridBagConstraints42.insets = new java.awt.Insets(5, 5, 5, 5);
            consGridBagConstraints31.gridx = 3;
            consGridBagConstraints31.gridy = 0;
            consGridBagConstraints31.weightx = 0.0;
            consGridBagConstraints31.fill = java.awt.GridBagConstraints.HORIZONTAL;
            jPanel3.setLayout(new GridBagLayout());
            jPanel3.add(getJTextFieldSearch(), consGridBagConstraints31);
            jPanel3.add(getJLabel3(), consGridBagConstraints42);
            jPanel3.add(getJLabel1(), consGridBagConstraints5);
            jPanel3.add(getJPanel4(), consGridBagConstraints61);
        }
        return jPanel3;
    }

    /**
     * This method initializes jTextFieldSearch 
     * 
     * @return javax.swing.JTextField
     */
    private JTextField getJTextFieldSearch() {
        // Enter in the field runs search; its right-click menu chooses whether the translation or
        // the preview language is searched.
        if (jTextFieldSearch == null) {
            jTextFieldSearch = new JTextField();
            jTextFieldSearch.setColumns(15);
            jTextFieldSearch.addActionListener(new java.awt.event.ActionListener() {

                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    search();
                }
            });
            jTextFieldSearch.addMouseListener(new java.awt.event.MouseAdapter() {

                @Override
                public void mouseReleased(java.awt.event.MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        getJPopupMenuSearch().show(e.getComponent(), e.getX(), e.getY());
                    }
                }

                @Override
                public void mousePressed(java.awt.event.MouseEvent e) {
                    if (e.isPopupTrigger())
                        getJPopupMenuSearch().show(e.getComponent(), e.getX(), e.getY());
                }
            });
        }
        return jTextFieldSearch;
    }

    /**
     * Cyclic search from the string after the selected one, wrapping around; case is ignored and
     * link strings are skipped. With 5 strings and index 3 selected, indices 4, 0, 1, 2, 3 are
     * checked, so the current string is tried last and stays selected when nothing matches.
     */
    protected void search() {
        LangString[] strings = langAsc.getStrings();
        if (strings.length == 0)
            return;
        boolean searchPreview = !getJRadioButtonSearchTranslation().isSelected();
        String stext = getJTextFieldSearch().getText().toLowerCase();
        // Empty search text finds the next string with an empty translation, and always in the
        // editing language, never the preview.
        if (stext.equals(""))
            searchPreview = false;
        String lang = searchPreview ? getSelectedPreviewLang() : getSelectedLang();
        // With no language selected for the chosen target the search does nothing.
        if (lang == null)
            return;
        LangString ostr = getSelectedString();
        if (ostr == null)
            ostr = strings[0];
        int bi = 0;
        for (bi = 0; bi < strings.length && !strings[bi].equals(ostr); bi++)
            ;
        // If the selected string is not in the array, the start is the last index, so checking
        // begins at index 0.
        if (bi >= strings.length)
            bi = strings.length - 1;
        int ni = bi;
        do {
            ni = (ni + 1) % strings.length;
            if (!strings[ni].isLink()) {
                String sni = strings[ni].get(lang).toLowerCase();
                if (stext.equals("") ? sni.equals("") : sni.indexOf(stext) >= 0)
                    break;
            }
        } while (ni != bi);
        // Selecting the string fires the list listener, which reloads the text areas before the
        // highlighting below runs on the new text.
        getJListStrings().setSelectedValue(strings[ni], true);
        if (!stext.equals("")) {
            JTextArea tf = searchPreview ? getJTextPreview() : getJTextTranslation();
            String text = tf.getText().toLowerCase();
            int from = 0;
            // Highlights every occurrence in yellow; continuing from the end of each match keeps
            // them apart, so "aa" inside "aaa" is marked once, at index 0.
            while (true) {
                int index = text.indexOf(stext, from);
                if (index < 0)
                    break;
                int to = index + stext.length();
                from = to;
                try {
                    tf.getHighlighter().addHighlight(index, to,
                            new javax.swing.text.DefaultHighlighter.DefaultHighlightPainter(Color.yellow));
                } catch (BadLocationException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * This method initializes jLabel1 
     * 
     * @return javax.swing.JLabel
     */
    private JLabel getJLabel1() {
        if (jLabel1 == null) {
            jLabel1 = new JLabel();
            jLabel1.setText("Search:");
        }
        return jLabel1;
    }

    /**
     * This method initializes jPanel4 
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJPanel4() {
        if (jPanel4 == null) {
            jPanel4 = new JPanel();
        }
        return jPanel4;
    }

    /**
     * This method initializes jPopupMenuSearch 
     * 
     * @return javax.swing.JPopupMenu
     */
    private JPopupMenu getJPopupMenuSearch() {
        // The button group makes the two items mutually exclusive; search only reads whether the
        // translation item is selected, and that item starts selected.
        if (jPopupMenuSearch == null) {
            jPopupMenuSearch = new JPopupMenu();
            jPopupMenuSearch.add(getJRadioButtonSearchTranslation());
            jPopupMenuSearch.add(getJRadioButtonMenuItem1());
            ButtonGroup bg = new ButtonGroup();
            bg.add(getJRadioButtonSearchTranslation());
            bg.add(getJRadioButtonMenuItem1());
        }
        return jPopupMenuSearch;
    }

    /**
     * This method initializes jRadioButtonSearchTranslation 
     * 
     * @return javax.swing.JRadioButtonMenuItem
     */
    private JRadioButtonMenuItem getJRadioButtonSearchTranslation() {
        if (jRadioButtonSearchTranslation == null) {
            jRadioButtonSearchTranslation = new JRadioButtonMenuItem();
            jRadioButtonSearchTranslation.setText("Search translation");
            jRadioButtonSearchTranslation.setSelected(true);
        }
        return jRadioButtonSearchTranslation;
    }

    /**
     * This method initializes jRadioButtonMenuItem1 
     * 
     * @return javax.swing.JRadioButtonMenuItem
     */
    private JRadioButtonMenuItem getJRadioButtonMenuItem1() {
        if (jRadioButtonMenuItem1 == null) {
            jRadioButtonMenuItem1 = new JRadioButtonMenuItem();
            jRadioButtonMenuItem1.setText("Search preview");
        }
        return jRadioButtonMenuItem1;
    }

    /**
     * This method initializes jMenuItem4 
     * 
     * @return javax.swing.JMenuItem
     */
    private JMenuItem getJMenuItem4() {
        if (jMenuItem4 == null) {
            jMenuItem4 = new JMenuItem();
            jMenuItem4.setText("Save as...");
            jMenuItem4.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Unlike Save in doExit and openFile, the result of saveAs is ignored here.
                    saveAs();
                }
            });
        }
        return jMenuItem4;
    }

    /**
     * This method initializes jMenu1 
     * 
     * @return javax.swing.JMenu
     */
    private JMenu getJMenu1() {
        // Tools menu: import from file, import from clipboard, a separator, then export.
        if (jMenu1 == null) {
            jMenu1 = new JMenu();
            jMenu1.add(getJMenuItem5());
            JMenuItem item1 = new JMenuItem();
            item1.setText("Import selected lang from clipboard...");
            item1.addActionListener(new java.awt.event.ActionListener() {

                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    importSelectedLang_Clipboard();
                }
            });
            jMenu1.add(item1);
            jMenu1.setText("Tools");
            jMenu1.addSeparator();
            jMenu1.add(getMntmExportSelectedLangs());

        }
        return jMenu1;
    }

    /**
     * This method initializes jMenuItem5 
     * 
     * @return javax.swing.JMenuItem
     */
    private JMenuItem getJMenuItem5() {
        if (jMenuItem5 == null) {
            jMenuItem5 = new JMenuItem();
            jMenuItem5.setText("Import selected lang from other file...");
            jMenuItem5.addActionListener(new java.awt.event.ActionListener() {

                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    importSelectedLang();
                }
            });
        }
        return jMenuItem5;
    }

    /**
     * The other file is parsed before the confirmation dialog, so a parse error is reported
     * without asking; declining the confirmation leaves the document unchanged.
     */
    protected void importSelectedLang() {
        String lang = getSelectedLang();
        if (lang == null)
            return;
        JFileChooser jf = makeFileChooser();
        if (jf.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                LangAsc lang2 = LangAsc.parse(new BufferedInputStream(new FileInputStream(jf.getSelectedFile())));
                if (JOptionPane.showConfirmDialog(this, "Import language '" + lang + "' from file: "
                        + jf.getSelectedFile() + "?") == JOptionPane.YES_OPTION)
                    importLang(lang, lang2);
            } catch (Exception e) {
                exception(e);
            }
        }
    }

    /**
     * Merges one language into the current document: a non-link string takes the source text when
     * the source has a non-link string under the same key whose text differs. Strings found only
     * in the source are not added, and the current document's other languages are not touched.
     */
    void importLang(String lang, LangAsc lang2) {
        LangString[] strings = langAsc.getStrings();
        int count = 0;
        int wordCount = 0;
        int otherCount = 0;
        for (int i = 0; i < strings.length; i++) {
            LangString str = strings[i];
            LangString str2 = lang2.get(str.getKey());
            if (str.isLink())
                continue;
            if (str2 == null || str2.isLink())
                continue;
            if (str.get(lang).equals(str2.get(lang)))
                continue;
            // Statistics only: if the source text has 2 words missing from the current text's word
            // set, wordCount grows by 2; if it adds no new words, the string counts once in
            // otherCount. Both cases add 1 to count.
            Set<String> words = str2.getWords(lang);
            words.removeAll(str.getWords(lang));
            if (words.size() > 0)
                wordCount += words.size();
            else
                otherCount++;
            count++;
            // The value is copied through getBytes rather than get.
            str.set(lang, str2.getBytes(lang));
        }
        updateUI();
        // The reported total adds new words to strings without new words, so it can differ from
        // the number of imported strings.
        JOptionPane.showMessageDialog(this, "Imported " + count + " strings.\nwords=" + wordCount + " other=" + otherCount
                + " total=" + (wordCount + otherCount));
    }

    /**
     * Builds a temporary document with only the selected language, marked utf8, from clipboard
     * lines of the form key, tab, text, then merges it through importLang after confirmation; with
     * no selected language nothing happens.
     */
    protected void importSelectedLang_Clipboard() {
        String lang = getSelectedLang();
        if (lang == null)
            return;
        try {
            LangAsc lang2 = new LangAsc();
            lang2.utf8 = true;
            lang2.addLang(lang);
            String data = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            for (String riadok : data.split("\n")) {
                // Trimming removes a trailing carriage return from CRLF text, and also a leading
                // tab, so a row with an empty key is left with one column and skipped.
                riadok = riadok.trim();
                String[] stlpce = riadok.split("\t");
                // Rows with fewer than two columns or an empty key or text are skipped, and
                // columns after the second are ignored.
                if (stlpce.length >= 2) {
                    String key = stlpce[0].trim();
                    String text = stlpce[1].trim();
                    if (key.equals("") || text.equals(""))
                        continue;
                    if (key.charAt(0) != '#')
                        key = '#' + key;
                    // A row "greeting", tab, "Hello" followed by U+21B2 and "World" gives key
                    // "#greeting" with the text "Hello", a newline, "World", so multi-line text
                    // can travel as one row.
                    text = text.replace('\u21b2', '\n'); // enter arrow
                    lang2.add(key).set(lang, text);
                }
            }
            if (JOptionPane.showConfirmDialog(this,
                    "Import " + lang2.strings.size() + " string from clipboard to language '" + lang + "'?") != JOptionPane.YES_OPTION)
                return;
            importLang(lang, lang2);
        } catch (Exception e) {
            exception(e);
        }
    }
    
    /**
     * Writes a new document holding every key of the current one with its text in the selected
     * language and, when a preview language is selected, that language too; nothing happens
     * without a selected language.
     */
    protected void exportSelectedLangs() {
		String lang = getSelectedLang();
		if (lang == null)
			return;
		String lang2 = getSelectedPreviewLang();
		JFileChooser jf = makeFileChooser();
		if (jf.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			LangAsc langAsc2 = new LangAsc();
			for(LangString s : this.langAsc.strings) {
				LangString s2 = langAsc2.add(s.key);
				s2.set(lang, s.get(lang));
				if(lang2 != null)
					s2.set(lang2, s.get(lang2));
			}
            // Saving here does not change the current document's filename, its changed flag or
            // recentDir.
            try {
				langAsc2.save(new BufferedOutputStream(new FileOutputStream(jf.getSelectedFile())));
				JOptionPane.showMessageDialog(this, "Saved");
			} catch (Exception e) {
				exception(e);
			}
		}
	}

    /**
     * Exits at once when nothing has changed; Yes exits only if save succeeds, No exits without
     * saving, and Cancel, closing the prompt or a failed save keep the window open.
     */
    private void doExit() {
        if (!langAsc.isChanged())
            System.exit(0);
        int choice = JOptionPane.showConfirmDialog(this, "Save before exit?", "Exit", JOptionPane.YES_NO_CANCEL_OPTION);
        if (choice == JOptionPane.YES_OPTION)
            if (save())
                System.exit(0);
        if (choice == JOptionPane.NO_OPTION)
            System.exit(0);
    }

    /**
     * This method initializes jMenuItem6 
     * 
     * @return javax.swing.JMenuItem
     */
    private JMenuItem getJMenuItem6() {
        if (jMenuItem6 == null) {
            jMenuItem6 = new JMenuItem();
            jMenuItem6.setText("New...");
            jMenuItem6.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    newLang();
                }
            });
        }
        return jMenuItem6;
    }

    /**
     * A cancelled dialog adds nothing; any other input, including an empty one, goes to addLang
     * unchanged, and updateUI then lists it in both language lists.
     */
    private void newLang() {
        String lang = JOptionPane.showInputDialog(this, "Lang", "");
        if (lang != null) {
            langAsc.addLang(lang);
            updateUI();
        }
    }
    /**
     * Built on first call like the other menu items; its action runs exportSelectedLangs.
     */
    private JMenuItem getMntmExportSelectedLangs() {
    	if (mntmExportSelectedLangs == null) {
    		mntmExportSelectedLangs = new JMenuItem("Export selected langs to other file...");
    		mntmExportSelectedLangs.addActionListener(new ActionListener() {
    			@Override
    			public void actionPerformed(ActionEvent arg0) {
    				exportSelectedLangs();
    			}
    		});
    	}
    	return mntmExportSelectedLangs;
    }
}
