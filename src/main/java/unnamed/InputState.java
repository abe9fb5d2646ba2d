package unnamed;

/** Constructed by ScreenHost's field initialisers; nothing reads it. */
public final class InputState {
    public InputState() {
    }

    /**
     * The byte is ignored; both constructors build the same empty object.
     */
    public InputState(byte unused) {
    }
}
