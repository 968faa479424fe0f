package sk.sollaza.langasc;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.AbstractButton;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TemplaterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    void write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        FileOutputStream os = new FileOutputStream(f);
        os.write(text.getBytes("UTF-8"));
        os.close();
    }

    String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), "bin/" + name).toPath()), "UTF-8");
    }

    /**
     * Started by the test inside the site folder: runs Templater as its users do, drops the makefile's
     * last row and presses Do It!; exits with the number of source files still open.
     */
    public static void main(String[] args) throws Exception {
        // The lookup below takes the first Frame as Templater's window.
        Templater.main(args);
        String makefile = new String(Files.readAllBytes(Paths.get("makefile.csv")), "UTF-8");
        // Cutting at the last "make:" drops the old.html row, so bin/old.html must keep its first
        // build.
        Files.write(Paths.get("makefile.csv"), makefile.substring(0, makefile.lastIndexOf("make:")).getBytes("UTF-8"));
        File css = new File("bin/style.css");
        // The deleted stylesheet marks the end of the second build: the loop waits until it is
        // back and Do It! is enabled again.
        css.delete();
        // Do It! stands beside the progress bar
        AbstractButton doIt = Dialogs.find(Dialogs.find(Frame.getFrames()[0], JProgressBar.class).getParent(), AbstractButton.class);
        SwingUtilities.invokeAndWait(() -> doIt.doClick());
        while (!(css.exists() && doIt.isEnabled()))
            Thread.sleep(100);
        int open = 0;
        String src = new File("src").getCanonicalPath();
        // /proc/self/fd lists this process's open descriptors as links, so this count works only
        // where that Linux directory exists. getCanonicalPath resolves each link to the file it
        // names.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            String target = fd.getCanonicalPath();
            if (target.startsWith(src)) {
                System.err.println("open: " + target);
                open++;
            }
        }
        System.exit(open);
    }

    /** Builds the site twice, the second time with Do It! after a row was dropped from makefile.csv. */
    @Test(timeout = 60000)
    public void buildsSiteInEveryLanguage() throws Exception {
        // The index row gives index_sk.html and index_en.html, with replace1 and include1 filling
        // @replace1 and @include1 in layout.html.
        write("makefile.csv", "langs:sk,en\nmake:index_@lang.html;*;layout.html;index.html;replace1=Vzorová škola;include1=menu.html\n"
                + "make:about_@lang.html;*;layout.html;about.html\nmake:old.html;sk;;old.html\n");
        // #0002 has escaped line breaks, two ">" lines and "*tučné*", with no en text. The
        // expected pages show the ">" lines as a list, the starred text in bold and the sk text on
        // the en page. #0004 links to #0003.
        write("www.asc", "\uFEFF#0001\nsk=Domov\nen=Home\n#0002\nsk=Vitajte\\n>prvý\\n>druhý\\n*tučné*\nen=\n"
                + "#0003\nsk=O nás\nen=About us\n#0004\n=#0003\n");
        write("src/layout.html", "<html><head><title>x</title></head><body>@include1<h1>@replace1</h1>@content"
                + "<img src=\"img/logo_@lang.png\"></body></html>");
        write("src/menu.html", "<html><body><a href=\"index.html\">#0001</a></body></html>");
        // The test expects "#[0003sk]" to give the sk text in both languages, and the link to
        // about.html to gain the page's language.
        write("src/index.html", "<html><title>#0001</title><body><p>#0002 <a href=\"about.html\">#[0003sk]</a></p></body></html>");
        write("src/about.html", "<body>#0004 <a href=\"missing.html\">x</a></body>");
        // There is no logo_en.png, so the en page is expected to point to img/logo.png.
        write("src/img/logo_sk.png", "sk");
        write("src/img/logo.png", "any");
        write("src/style.css", "p{}");
        write("src/old.html", "#0001 ");
        new File(tmp.getRoot(), "bin").mkdir();

        // The child gets the same java and class path. inheritIO shows its output, including the
        // "open:" lines, and destroy in finally ends it if the wait is interrupted.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), TemplaterTest.class.getName()).directory(tmp.getRoot()).inheritIO().start();
        try {
            assertEquals("source files left open", 0, p.waitFor());
        } finally {
            p.destroy();
        }
        assertEquals("a dropped row is not built again", "#0001 ", read("old.html"));

        assertEquals("<html><head><title>Domov</title></head><body><a href=\"index_sk.html\">Domov</a>"
                + "<h1>Vzorová škola</h1><p>Vitajte<ul><li class=\"NormalText\">prvý</li><li class=\"NormalText\">druhý</li></ul>"
                + "<br><b>tučné</b> <a href=\"about_sk.html\">O nás</a></p><img src=\"img/logo_sk.png\"></body></html>",
                read("index_sk.html"));
        String en = read("index_en.html");
        assertTrue(en, en.contains("<title>Home</title><"));
        assertTrue(en, en.contains("<p>Vitajte<ul>"));
        assertTrue(en, en.contains("<a href=\"about_en.html\">O nás</a>"));
        assertTrue(en, en.contains("<img src=\"img/logo.png\">"));
        // A link to a page that is not built, missing.html, stays as written.
        assertTrue(read("about_en.html").contains("About us <a href=\"missing.html\">"));
        assertEquals("sk", read("img/logo_sk.png"));
        // Files used only as an include or a layout are not copied to bin.
        assertFalse(new File(tmp.getRoot(), "bin/menu.html").exists());
        assertFalse(new File(tmp.getRoot(), "bin/layout.html").exists());
    }
}
