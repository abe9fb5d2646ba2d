package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * The game's texts by id, in the selected language. /hdr lists the languages, one a line:
 * "name<TAB>resource"; the language name is what the language menu shows (getAlt). Each resource
 * is a UTF-8 table with one text a line: "id<TAB>text". Templates use %0, %1 ... (ImageData.format)
 * and '|' for a line break in panels. Lines starting with '#' are comments.
 */
public final class TextTable {
    private static String[] names = new String[0];
    private static String[] sources = new String[0];
    private static String[] texts = new String[0];
    private static int selected = -1;

    private TextTable() {
    }

    /** Reads the language list from the bytes of /hdr. */
    public static void load(byte[] header) {
        Vector lines = lines(header);
        int n = lines.size();
        names = new String[n];
        sources = new String[n];
        for (int i = 0; i < n; i++) {
            String line = (String) lines.elementAt(i);
            // Each line must hold a tab; the name is everything before the first tab.
            int tab = line.indexOf('\t');
            names[i] = line.substring(0, tab);
            // Only the resource is trimmed; the name keeps any spaces for the menu.
            sources[i] = line.substring(tab + 1).trim();
        }
    }

    /** Selects language i (0-based, as listed in /hdr) and loads its texts. */
    public static void setIndex(int i) {
        // An index out of range is ignored and leaves the current language and texts in place.
        if (i < 0 || i >= sources.length)
            return;
        Vector lines = lines(MathUtil.readResource(sources[i]));
        // The table starts at 400 slots and grows to id + 100 when an id does not fit, e.g. id 450
        // gives 550. For a duplicate id the later line wins.
        String[] table = new String[400];
        for (int k = 0; k < lines.size(); k++) {
            String line = (String) lines.elementAt(k);
            int tab = line.indexOf('\t');
            // A line whose id is not a number throws NumberFormatException here, before texts is
            // replaced, so the previous language stays.
            int id = Integer.parseInt(line.substring(0, tab).trim());
            if (id >= table.length) {
                String[] grown = new String[id + 100];
                System.arraycopy(table, 0, grown, 0, table.length);
                table = grown;
            }
            table[id] = line.substring(tab + 1);
        }
        // texts and selected change only after the whole table is read.
        texts = table;
        selected = i;
    }

    /**
     * Text id into buf (cleared first), or into a new text when buf is null. A negative id throws
     * IllegalArgumentException (the language names are reached through getAlt); an id without
     * text gives an empty text.
     */
    public static ImageData get(int id, ImageData buf) {
        if (id < 0)
            throw new IllegalArgumentException("text id " + id);
        String s = id < texts.length ? texts[id] : null;
        if (buf == null)
            return new ImageData(s);
        // buf is cleared and returned, so the caller's earlier content in it is replaced.
        buf.setLength(0);
        return buf.append(s);
    }

    /** The name of language i. */
    public static ImageData getAlt(int i) {
        return new ImageData(names[i]);
    }

    /** The saved choice when it names a language, otherwise -1 (the player is asked). */
    public static int resolveIndex(int chosen) {
        return chosen >= 0 && chosen < names.length ? chosen : -1;
    }

    /** Makes sure a language is loaded, taking language i (or the last one) when none is. */
    public static void prepare(int i) {
        // A language is loaded only when none is; an index past the list takes the last language.
        if (selected < 0)
            setIndex(i < names.length ? i : names.length - 1);
    }

    /** The non-empty, non-comment lines of UTF-8 text. */
    private static Vector lines(byte[] data) {
        Vector out = new Vector();
        String s;
        try {
            // If UTF-8 is refused, the bytes are read in the platform default encoding.
            s = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            s = new String(data);
        }
        int start = 0;
        int n = s.length();
        while (start < n) {
            int end = s.indexOf('\n', start);
            if (end < 0)
                end = n;
            String line = s.substring(start, end);
            // One trailing carriage return is removed, so CRLF files give the same lines; a
            // comment needs '#' in the first column.
            if (line.endsWith("\r"))
                line = line.substring(0, line.length() - 1);
            if (line.length() > 0 && line.charAt(0) != '#')
                out.addElement(line);
            start = end + 1;
        }
        return out;
    }
}
