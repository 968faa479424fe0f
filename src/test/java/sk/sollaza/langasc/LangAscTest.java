/*
 * Checks that LangAsc parses and saves through in-memory streams, including a byte-for-byte round
 * trip of a UTF-8 file. It also covers key lookups, next-key numbering, word splitting, renaming a
 * language and the page byte strings that follow links and fill empty texts. ASC includes two
 * intro lines, both escapes, an empty text, a link and the non-numeric key #menu.
 */
package sk.sollaza.langasc;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class LangAscTest {

    /**
     * In the file, "\\n" is a backslash and an n, parsed to a line break, and "\\\\" is two
     * backslashes, parsed to one, giving "C:\dir".
     */
    static final String ASC = "\uFEFFIntro line 1\nIntro line 2\n#0001\nsk=Prvý\\nDruhý riadok\nen=C:\\\\dir\n"
            + "#0002\nsk=Áno\nen=\n#0003\n=#0001\n#menu\nsk=Ponuka\nen=Menu\n";

    static LangAsc parse(byte[] b) throws Exception {
        return LangAsc.parse(new ByteArrayInputStream(b));
    }

    static byte[] save(LangAsc asc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        asc.save(out);
        return out.toByteArray();
    }

    @Test
    public void utf8FileReadsBackExactlyAsSaved() throws Exception {
        byte[] in = ASC.getBytes("UTF-8");
        LangAsc asc = parse(in);
        assertTrue(asc.utf8);
        assertFalse(asc.isChanged());
        assertEquals("Intro line 1\nIntro line 2", asc.getIntroComment());
        assertArrayEquals(new String[] { "sk", "en" }, asc.getLangs());
        assertEquals("Prvý\nDruhý riadok", asc.get("#0001").get("sk"));
        assertEquals("C:\\dir", asc.get("#0001").get("en"));
        assertTrue(asc.get("#0003").isLink());
        assertEquals("Prvý\nDruhý riadok", asc.get("#0003").getWithLink("sk"));
        assertEquals("", asc.get("#0003").get("sk"));
        // Equal bytes follow because every string here has a line per language in sk, en order,
        // the empty en text is written back as "en=", and the link line stays "=#0001".
        assertArrayEquals(in, save(asc));

        asc.get("#0002").set("en", "Yes");
        assertTrue(asc.isChanged());
        LangAsc back = parse(save(asc));
        // save clears the changed flag, even when it writes to a byte array.
        assertFalse(asc.isChanged());
        assertEquals("Yes", back.get("#0002").get("en"));
    }

    @Test
    public void fileWithoutByteOrderMarkUsesDefaultCharset() throws Exception {
        LangAsc asc = parse("#0001\nsk=abc\n".getBytes("UTF-8"));
        assertFalse(asc.utf8);
        byte[] text = "Žltý kôň".getBytes(Charset.defaultCharset());
        asc.get("#0001").set("sk", text);
        byte[] saved = save(asc);
        // Without a byte-order mark in, none is written out.
        assertNotEquals((byte) 0xEF, saved[0]);
        assertArrayEquals(text, parse(saved).get("#0001").getBytes("sk"));
    }

    @Test
    public void keysLookupsAndLanguages() throws Exception {
        assertEquals("#0001", new LangAsc().getNextKey());
        LangAsc asc = parse(ASC.getBytes("UTF-8"));
        // #0003 is the highest numeric key, so the next key is #0004. #menu is skipped because it
        // is not all digits.
        assertEquals("#0004", asc.getNextKey());
        assertEquals("#0002", asc.find("sk", "Áno").getKey());
        assertNull(asc.find("sk", "Án"));
        assertNull(asc.get("#0009"));
        // The split falls on the line break and the space.
        assertEquals(new HashSet<String>(Arrays.asList("Prvý", "Druhý", "riadok")), asc.get("#0001").getWords("sk"));

        asc.renameLang("en", "de");
        assertArrayEquals(new String[] { "sk", "de" }, asc.getLangs());
        assertEquals("Menu", asc.get("#menu").get("de"));
        assertEquals("", asc.get("#menu").get("en"));
        assertTrue(asc.isChanged());
    }

    @Test
    public void bytesForPagesFollowLinksAndReplaceEmptyTexts() throws Exception {
        LangAsc asc = parse(ASC.getBytes("UTF-8"));
        assertEquals("sk", asc.defaultReplaceLang("en"));
        assertEquals("\u00c3\u0081no", asc.get("#0002").getBytesStringWithReplace("en"));
        // #0003 follows its link to #0001, whose en text is "C:\dir".
        assertEquals("C:\\dir", asc.get("#0003").getBytesStringWithReplace("en"));
        assertEquals("#0003 Prvý\nDruhý riadok", asc.get("#0003").toString());
    }
}
