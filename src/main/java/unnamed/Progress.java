package unnamed;

/** Hands a clean device surface to code that draws on it directly (the more-games screen). */
public final class Progress {
    private Progress() {
    }

    /** No translation, the full clip and the default colour. */
    public static void reset(Surface surface) {
        // The translation is cleared first, since end places the clip relative to the current
        // translation.
        surface.begin();
        surface.end();
    }
}
