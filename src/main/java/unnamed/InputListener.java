package unnamed;

/**
 * Key codes and pointer positions the host canvas hands on; GameCanvas implements it.
 */
public interface InputListener {
    void keyPressed(int key);

    void keyReleased(int key);

    void pointerPressed(int x, int y);

    void pointerReleased(int x, int y);

    /**
     * Only the vertical position of a drag is passed on.
     */
    void pointerDragged(int y);
}
