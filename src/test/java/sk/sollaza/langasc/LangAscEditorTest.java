/*
 * Drives a LangAscEditor window through its menu items, buttons, popup menus and public methods,
 * and checks the LangAsc model, the text areas, the clipboard and the files on disk. Before each
 * test, open writes ASC into a temporary folder and opens it through "jMenuItem", with a Dialogs
 * thread answering the file chooser; after each test the window is disposed. Private fields are
 * reached by name through Dialogs.field, so renaming a field in the editor breaks these tests.
 * User actions run on the event dispatch thread through edt and click.
 */
package sk.sollaza.langasc;

import static org.junit.Assert.*;
import static sk.sollaza.langasc.Dialogs.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The editor's jobs, each through the menu item, button or method that the user's action runs. */
public class LangAscEditorTest {

    static final String ASC = "\uFEFFStrings of the sample site\n#0001\nsk=Ahoj svet\nen=Hello world\n"
            + "#0002\nsk=Prvý riadok\\nDruhý riadok\nen=\n#0003\n=#0001\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File file;
    LangAscEditor ed;

    @Before
    public void open() throws Exception {
        file = write("www.asc", ASC);
        edt(() -> {
            ed = new LangAscEditor();
            ed.setVisible(true);
        });
        // Dialogs must start before the click, because click waits in invokeAndWait until the
        // modal file chooser has closed.
        Dialogs d = new Dialogs(file);
        click(ed, "jMenuItem");
        d.done();
    }

    @After
    public void close() throws Exception {
        edt(() -> ed.dispose());
    }

    /**
     * TemporaryFolder.newFile fails when the name already exists, so each name can be written only
     * once per test.
     */
    File write(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        FileOutputStream os = new FileOutputStream(f);
        os.write(text.getBytes("UTF-8"));
        os.close();
        return f;
    }

    /**
     * LangAsc.parse closes the stream itself.
     */
    static LangAsc read(File f) throws Exception {
        return LangAsc.parse(new FileInputStream(f));
    }

    /**
     * All three selections run in one task on the event dispatch thread, in the order string, then
     * language, then preview language.
     */
    void select(int string, String lang, String preview) throws Exception {
        JList strings = field(ed, "jListStrings"), langs = field(ed, "jListLangs"), previews = field(ed, "jListPreviewLang");
        edt(() -> {
            strings.setSelectedIndex(string);
            langs.setSelectedValue(lang, false);
            previews.setSelectedValue(preview, false);
        });
    }

    String text(String area) throws Exception {
        return ((JTextArea) field(ed, area)).getText();
    }

    /** Right-clicks the component, which opens its popup menu. */
    void popup(String component) throws Exception {
        JComponent c = field(ed, component);
        // The last argument marks the press as a popup trigger, and the click count is 1 at point
        // (5, 5).
        edt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true)));
    }

    static void clipboard(String s) {
        // The StringSelection serves as both the contents and the clipboard owner.
        StringSelection ss = new StringSelection(s);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, ss);
    }

    static String clipboard() throws Exception {
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }

    @Test(timeout = 30000)
    public void opensFile() throws Exception {
        // Each row shows the key and the text in the first language, sk. Index 1 of the preview
        // list is "en", the second language in file order. The intro comment appears without the
        // byte-order mark. The file is unchanged because parse resets the changed flag.
        assertEquals(file, ed.getLangAsc().getFilename());
        assertEquals(3, ((JList) field(ed, "jListStrings")).getModel().getSize());
        assertEquals("#0001 Ahoj svet", ((JList) field(ed, "jListStrings")).getModel().getElementAt(0).toString());
        assertEquals("en", ((JList) field(ed, "jListPreviewLang")).getModel().getElementAt(1));
        assertEquals("Strings of the sample site", text("jTextComment"));
        assertFalse(ed.getLangAsc().isChanged());
    }

    @Test(timeout = 30000)
    public void editsTextAndShowsPreviewAndLinks() throws Exception {
        select(0, "en", "sk");
        assertEquals("Hello world", text("jTextTranslation"));
        assertEquals("Ahoj svet", text("jTextPreview"));
        JTextArea area = field(ed, "jTextTranslation");
        // The test expects typing in the translation area to reach the model at once, with no save
        // or other step.
        edt(() -> area.setText("Hi"));
        assertEquals("Hi", ed.getLangAsc().get("#0001").get("en"));
        assertTrue(ed.getLangAsc().isChanged());
        // #0003 is a link, so the test expects it to show the linked #0001 text "Hi" with the area
        // disabled.
        select(2, "en", "sk");
        assertEquals("Hi", text("jTextTranslation"));
        assertFalse(area.isEnabled());
        select(1, "sk", "en");
        // The escaped "\n" stored in #0002 appears as a real line break.
        assertEquals("Prvý riadok\nDruhý riadok", text("jTextTranslation"));
    }

    @Test(timeout = 30000)
    public void savesSavesAsAndAsksBeforeClosing() throws Exception {
        select(1, "en", "sk");
        JTextArea area = field(ed, "jTextTranslation");
        edt(() -> area.setText("Line one\nLine two"));
        // "jMenuItem1" writes the current file with no dialog, so no Dialogs thread is needed.
        click(ed, "jMenuItem1");
        assertEquals("Line one\nLine two", read(file).get("#0002").get("en"));
        assertFalse(ed.getLangAsc().isChanged());

        File other = new File(tmp.getRoot(), "copy.asc");
        Dialogs d = new Dialogs(other);
        // Answering the chooser with copy.asc also makes it the editor's file, and the link in
        // #0003 survives the save.
        click(ed, "jMenuItem4");
        d.done();
        assertEquals(other, ed.getLangAsc().getFilename());
        assertTrue(read(other).get("#0003").isLink());

        // This edit comes after the save, so closing the window asks first. Cancelling keeps the
        // model changed and leaves copy.asc on disk as it was.
        edt(() -> area.replaceSelection("!"));
        d = new Dialogs(JOptionPane.CANCEL_OPTION);
        edt(() -> ed.dispatchEvent(new WindowEvent(ed, WindowEvent.WINDOW_CLOSING)));
        assertEquals("Save before exit?", d.done());
        assertTrue(ed.getLangAsc().isChanged());
        assertEquals("Line one\nLine two", read(other).get("#0002").get("en"));
    }

    @Test(timeout = 30000)
    public void newStringGetsHashAndIsSelected() throws Exception {
        // The typed "0010" is expected to gain a leading '#'. The second, cancelled prompt adds
        // nothing: 3 strings from the file plus 1 make 4.
        Dialogs d = new Dialogs("0010");
        click(ed, "jButton");
        d.done();
        assertEquals("#0010", ed.getSelectedString().getKey());
        d = new Dialogs(JOptionPane.CANCEL_OPTION);
        click(ed, "jButton");
        d.done();
        assertEquals(4, ed.getLangAsc().getStrings().length);
    }

    @Test(timeout = 30000)
    public void clipboardSmartNewReusesOrAdds() throws Exception {
        select(1, "sk", "en");
        // The blanks and the line break around the text do not stop the match with #0001. The
        // clipboard then holds the key without its '#'.
        clipboard(" Ahoj svet \n");
        edt(() -> ed.clipboardSmartNew());
        assertEquals("#0001", ed.getSelectedString().getKey());
        assertEquals("0001", clipboard());
        clipboard("Nový text");
        // A text found nowhere becomes a new string in the selected language, sk. Its key is the
        // next free one after #0003, and it is placed on the clipboard as "0004".
        edt(() -> ed.clipboardSmartNew());
        assertEquals("Nový text", ed.getSelectedString().get("sk"));
        assertEquals("0004", clipboard());
        assertEquals(4, ed.getLangAsc().getStrings().length);
    }

    @Test(timeout = 30000)
    public void addsAndRenamesLanguages() throws Exception {
        // The "jMenuItem6" item that adds a language is clicked after the popup is opened, the way
        // a user reaches it.
        popup("jListLangs");
        Dialogs d = new Dialogs("de");
        click(ed, "jMenuItem6");
        d.done();
        assertEquals(3, ((JList) field(ed, "jListLangs")).getModel().getSize());
        select(0, "en", "sk");
        d = new Dialogs("eng");
        click(ed, "jMenuItem3");
        d.done();
        // Renaming keeps the language's place and moves its texts, so the list order stays sk,
        // eng, de and "Hello world" is still shown.
        assertEquals("eng", ed.getSelectedLang());
        assertEquals("Hello world", text("jTextTranslation"));
        assertArrayEquals(new String[] { "sk", "eng", "de" }, ed.getLangAsc().getLangs());
    }

    @Test(timeout = 30000)
    public void searchesTranslationPreviewAndEmptyTexts() throws Exception {
        select(0, "sk", "en");
        JTextField field = field(ed, "jTextFieldSearch");
        edt(() -> {
            // The upper-case "RIADOK" is expected to find #0002's sk text, where "riadok" occurs
            // twice, giving two highlights.
            field.setText("RIADOK");
            field.postActionEvent();
        });
        assertEquals("#0002", ed.getSelectedString().getKey());
        assertEquals(2, ((JTextArea) field(ed, "jTextTranslation")).getHighlighter().getHighlights().length);

        popup("jTextFieldSearch");
        // This radio item switches the search to the preview language, en, where "world" occurs
        // once in #0001.
        click(ed, "jRadioButtonMenuItem1");
        edt(() -> {
            field.setText("world");
            field.postActionEvent();
        });
        assertEquals("#0001", ed.getSelectedString().getKey());
        assertEquals(1, ((JTextArea) field(ed, "jTextPreview")).getHighlighter().getHighlights().length);

        select(0, "en", "sk");
        edt(() -> {
            field.setText("");
            // An empty search with en selected, starting at #0001, is expected to stop at #0002,
            // the string whose own en text is empty.
            ed.search();
        });
        assertEquals("#0002", ed.getSelectedString().getKey());
    }

    @Test(timeout = 30000)
    public void importsLanguageFromOtherFile() throws Exception {
        // The other file has no byte-order mark. Only #0001 and #0002 also exist in the open file,
        // and #0009 is not added.
        File other = write("other.asc", "#0001\nen=Hello, world\n#0002\nen=Line\n#0009\nen=Only there\n");
        select(0, "en", "sk");
        // The three answers are taken in order: the file for the chooser, then YES, then OK for
        // the message the test compares.
        Dialogs d = new Dialogs(other, JOptionPane.YES_OPTION, JOptionPane.OK_OPTION);
        click(ed, "jMenuItem5");
        assertEquals("Imported 2 strings.\nwords=1 other=1 total=2", d.done());
        assertEquals("Hello, world", ed.getLangAsc().get("#0001").get("en"));
        assertEquals("Line", ed.getLangAsc().get("#0002").get("en"));
        assertEquals("Ahoj svet", ed.getLangAsc().get("#0001").get("sk"));
        assertNull(ed.getLangAsc().get("#0009"));
    }

    @Test(timeout = 30000)
    public void importsLanguageFromClipboard() throws Exception {
        select(0, "en", "sk");
        clipboard("0002\tLine one\u21b2Line two\textra\n#0003\tLinked\nno tab\n\tempty key\n");
        Dialogs d = new Dialogs(JOptionPane.YES_OPTION, JOptionPane.OK_OPTION);
        edt(() -> ed.importSelectedLang_Clipboard());
        assertEquals("Imported 1 strings.\nwords=3 other=0 total=3", d.done());
        assertEquals("Line one\nLine two", ed.getLangAsc().get("#0002").get("en"));
        assertTrue(ed.getLangAsc().get("#0003").isLink());
    }

    @Test(timeout = 30000)
    public void exportsSelectedAndPreviewLanguages() throws Exception {
        select(0, "en", "sk");
        File out = new File(tmp.getRoot(), "export.asc");
        // The chooser gets export.asc and OK closes the "Saved" message. The export holds the
        // selected language first, then the preview language, and all three strings. The open
        // file's name and changed flag stay as they were.
        Dialogs d = new Dialogs(out, JOptionPane.OK_OPTION);
        click(ed, "mntmExportSelectedLangs");
        assertEquals("Saved", d.done());
        LangAsc exported = read(out);
        assertArrayEquals(new String[] { "en", "sk" }, exported.getLangs());
        assertEquals(3, exported.getStrings().length);
        assertEquals("Prvý riadok\nDruhý riadok", exported.get("#0002").get("sk"));
        assertFalse(ed.getLangAsc().isChanged());
        assertEquals(file, ed.getLangAsc().getFilename());
    }
}
