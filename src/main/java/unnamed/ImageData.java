package unnamed;

/**
 * The game's mutable text: a growing char buffer passed to fonts, panels and menus. Templates
 * from the text table carry numbered placeholders %0, %1, %2 ... that format and insert fill;
 * "%%" stands for a single '%'.
 */
public final class ImageData {
    private char[] chars;
    private int count;

    public ImageData() {
        this(16);
    }

    /** The capacity is only a start size; the buffer grows as text is added. */
    public ImageData(int capacity) {
        // At least 1, because doubling an empty array in ensure would stay at 0.
        chars = new char[capacity > 0 ? capacity : 1];
    }

    public ImageData(String s) {
        // The 16 spare chars leave room for appends before the first growth.
        this(s == null ? 16 : s.length() + 16);
        append(s);
    }

    private void ensure(int needed) {
        if (needed > chars.length) {
            // Doubles, or jumps straight to the need: 16 chars full plus 40 more gives 56, not 32.
            int size = chars.length << 1;
            if (size < needed)
                size = needed;
            char[] grown = new char[size];
            System.arraycopy(chars, 0, grown, 0, count);
            chars = grown;
        }
    }

    /** A null string appends nothing. */
    public final ImageData append(String s) {
        if (s != null) {
            int n = s.length();
            ensure(count + n);
            s.getChars(0, n, chars, count);
            count += n;
        }
        return this;
    }

    public final ImageData append(ImageData t) {
        if (t != null) {
            ensure(count + t.count);
            System.arraycopy(t.chars, 0, chars, count, t.count);
            count += t.count;
        }
        return this;
    }

    /** Appends the decimal digits of v. */
    public final ImageData append(int v) {
        return append(Integer.toString(v));
    }

    public final ImageData append(char c) {
        ensure(count + 1);
        chars[count++] = c;
        return this;
    }

    /**
     * Returns a new text with each %n replaced by args[n]. Placeholders without an argument (index
     * past the array or a null entry) become empty, and unused arguments are ignored.
     */
    public final ImageData format(ImageData[] args) {
        ImageData out = new ImageData(count + 32);
        for (int i = 0; i < count; i++) {
            char c = chars[i];
            // A '%' as the last char is copied as it is.
            if (c == '%' && i + 1 < count) {
                char next = chars[i + 1];
                if (next == '%') {
                    out.append('%');
                    i++;
                    continue;
                }
                // Only one digit is read, so "%12" is %1 followed by '2'; at most ten arguments
                // can be used.
                if (next >= '0' && next <= '9') {
                    int n = next - '0';
                    // A null entry appends nothing, because append(ImageData) skips null.
                    if (args != null && n < args.length)
                        out.append(args[n]);
                    i++;
                    continue;
                }
            }
            out.append(c);
        }
        return out;
    }

    /** Fills the %0 placeholder with s in place; a null s (missing property) leaves it empty. */
    public final ImageData insert(String s) {
        ImageData[] args = { new ImageData(s) };
        ImageData filled = format(args);
        // Besides filling %0 this empties every other placeholder and turns "%%" into '%' in
        // place.
        chars = filled.chars;
        count = filled.count;
        return this;
    }

    /** Returns a new text; this one is not changed. */
    public final ImageData concat(String s) {
        return copy().append(s);
    }

    public final ImageData concat(int v) {
        return copy().append(v);
    }

    public final ImageData concat(ImageData t) {
        return copy().append(t);
    }

    public final ImageData copy() {
        ImageData c = new ImageData(count + 16);
        return c.append(this);
    }

    /** 0 clears the text, a smaller length truncates it, a larger one pads with '\0'. */
    public final void setLength(int length) {
        // Truncated chars stay in the array but lie past count and are never read.
        ensure(length);
        for (int i = count; i < length; i++)
            chars[i] = '\0';
        count = length;
    }

    public final int length() {
        return count;
    }

    public final char charAt(int index) {
        if (index < 0 || index >= count)
            throw new IndexOutOfBoundsException("index " + index);
        return chars[index];
    }

    public final String toString() {
        return new String(chars, 0, count);
    }
}
