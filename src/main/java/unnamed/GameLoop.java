package unnamed;

/**
 * What the host canvas drives each frame and on interruptions; GameCanvas implements it.
 */
public interface GameLoop {
    void initialize();

    void tick(long now);

    void paint(Surface surface);

    void saveAndStopSound();

    void pause();

    void resume();

    void exit();
}
