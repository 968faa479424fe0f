package sk.sollaza.langasc;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A multilingual string file (*.asc): an intro comment, an ordered list of languages and an
 * ordered list of strings, each with a text per language or a link to another key.
 * <p>
 * The file is plain text. Every line before the first key line is the intro comment. A key line
 * is the key alone ("#0001"). The lines after it are "lang=text", one per language, with a line
 * break in the text written as "\n" and a backslash as "\\"; a link string has the one line
 * "=#0002" instead. A UTF-8 file starts with the UTF-8 byte-order mark, any other file is in the
 * platform's default charset.
 */
public class LangAsc {

    static final byte[] BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

    /** The texts are UTF-8; otherwise they are in the platform's default charset. */
    public boolean utf8 = false;
    List<String> langs = new ArrayList<String>();
    List<LangString> strings = new ArrayList<LangString>();
    String introComment = "";
    File filename;
    boolean changed = false;

    public class LangString {
        String key;
        String link;
        Map<String, String> texts = new Hashtable<String, String>();

        LangString(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * What the strings list shows: the key and the text in the first language.
         */
        @Override
        public String toString() {
            return langs.isEmpty() ? key : key + " " + getWithLink(langs.get(0));
        }

        public String get(String lang) {
            String text = texts.get(lang);
            return text == null ? "" : text;
        }

        /**
         * Stores the text, adding the language to the file when it is new. A text equal to the
         * stored one changes nothing, so moving the caret does not mark the file changed.
         */
        public void set(String lang, String text) {
            addLang(lang);
            if (!text.equals(texts.put(lang, text)))
                changed = true;
        }

        /** The text as stored, in the file's encoding. */
        public byte[] getBytes(String lang) {
            return get(lang).getBytes(charset());
        }

        public void set(String lang, byte[] bytes) {
            set(lang, new String(bytes, charset()));
        }

        public boolean isLink() {
            return link != null;
        }

        LangString linked() {
            LangString target = isLink() ? LangAsc.this.get(link) : this;
            return target == null ? new LangString(link) : target;
        }

        public String getWithLink(String lang) {
            return linked().get(lang);
        }

        public Set<String> getWords(String lang) {
            Set<String> words = new HashSet<String>(Arrays.asList(get(lang).split("[^\\p{L}\\p{N}]+")));
            words.remove("");
            return words;
        }

        /**
         * The text's bytes, one char per byte, following a link and taken from
         * defaultReplaceLang(lang) where the text in lang is empty.
         */
        public String getBytesStringWithReplace(String lang) {
            LangString str = linked();
            String text = str.get(lang);
            if (text.equals(""))
                text = str.get(defaultReplaceLang(lang));
            byte[] bytes = text.getBytes(charset());
            StringBuilder sb = new StringBuilder(bytes.length);
            for (byte b : bytes)
                sb.append((char) (b & 255));
            return sb.toString();
        }
    }

    Charset charset() {
        return utf8 ? Charset.forName("UTF-8") : Charset.defaultCharset();
    }

    public static LangAsc parse(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        try {
            while ((n = is.read(buf)) >= 0)
                bos.write(buf, 0, n);
        } finally {
            is.close();
        }
        byte[] data = bos.toByteArray();
        LangAsc asc = new LangAsc();
        int start = 0;
        if (data.length >= 3 && data[0] == BOM[0] && data[1] == BOM[1] && data[2] == BOM[2]) {
            asc.utf8 = true;
            start = 3;
        }
        BufferedReader r = new BufferedReader(new StringReader(new String(data, start, data.length - start,
                asc.charset())));
        StringBuilder intro = new StringBuilder();
        LangString str = null;
        String line;
        while ((line = r.readLine()) != null) {
            if (line.matches("#[^=\\s]+")) {
                str = asc.add(line);
            } else if (str == null) {
                intro.append(intro.length() > 0 ? "\n" : "").append(line);
            } else if (line.startsWith("=")) {
                str.link = line.substring(1);
            } else if (line.indexOf('=') > 0) {
                int eq = line.indexOf('=');
                str.set(line.substring(0, eq), unescape(line.substring(eq + 1)));
            }
        }
        asc.introComment = intro.toString();
        asc.changed = false;
        return asc;
    }

    /**
     * Writes the file and closes the stream. Every language is written for every string, so an
     * empty language survives.
     */
    public void save(OutputStream os) throws IOException {
        try {
            if (utf8)
                os.write(BOM);
            Writer w = new OutputStreamWriter(os, charset());
            if (!introComment.equals(""))
                w.write(introComment + "\n");
            for (LangString str : strings) {
                w.write(str.key + "\n");
                if (str.isLink())
                    w.write("=" + str.link + "\n");
                else
                    for (String lang : langs)
                        w.write(lang + "=" + escape(str.get(lang)) + "\n");
            }
            w.flush();
            changed = false;
        } finally {
            os.close();
        }
    }

    static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\n", "\\n");
    }

    static String unescape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length() && (text.charAt(i + 1) == 'n' || text.charAt(i + 1) == '\\'))
                c = text.charAt(++i) == 'n' ? '\n' : '\\';
            sb.append(c);
        }
        return sb.toString();
    }

    public LangString[] getStrings() {
        return strings.toArray(new LangString[strings.size()]);
    }

    public String[] getLangs() {
        return langs.toArray(new String[langs.size()]);
    }

    public String getIntroComment() {
        return introComment;
    }

    public LangString add(String key) {
        LangString str = new LangString(key);
        strings.add(str);
        changed = true;
        return str;
    }

    public LangString get(String key) {
        for (LangString str : strings)
            if (str.key.equals(key))
                return str;
        return null;
    }

    /**
     * The first string whose own text in lang is exactly text, or null.
     */
    public LangString find(String lang, String text) {
        for (LangString str : strings)
            if (!str.isLink() && str.get(lang).equals(text))
                return str;
        return null;
    }

    /**
     * '#' and four digits, one above the highest numeric key: "#0001" for an empty file.
     */
    public String getNextKey() {
        int max = 0;
        for (LangString str : strings)
            if (str.key.matches("#[0-9]+"))
                max = Math.max(max, Integer.parseInt(str.key.substring(1)));
        return String.format("#%04d", max + 1);
    }

    public void addLang(String lang) {
        if (!langs.contains(lang)) {
            langs.add(lang);
            changed = true;
        }
    }

    /**
     * Renames the language; every string's text moves with it.
     */
    public void renameLang(String from, String to) {
        int i = langs.indexOf(from);
        if (i < 0 || from.equals(to))
            return;
        langs.set(i, to);
        for (LangString str : strings) {
            String text = str.texts.remove(from);
            if (text != null)
                str.texts.put(to, text);
        }
        changed = true;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public File getFilename() {
        return filename;
    }

    public void setFilename(File filename) {
        this.filename = filename;
    }

    /**
     * The language that stands in for lang where a page or a text is missing: the first one.
     */
    public String defaultReplaceLang(String lang) {
        return langs.isEmpty() ? lang : langs.get(0);
    }
}
