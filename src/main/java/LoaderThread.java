/**
 * Music loop: request and cancel only set fields, while run makes the playback calls.
 */
final class LoaderThread implements Runnable {

    static boolean running = false;
    static volatile int pendingIndex = -1;
    static volatile int activeIndex = -1;
    static int requestedIndex = -1;
    static long lastTickTime = 0L;

    /**
     * Reserves a background music track for playback.
     * @param trackId the identifier of the music track to play
     */
    public static void request(int trackId) {
        pendingIndex = trackId;
    }

    /**
     * Cancels the currently playing background music.
     */
    public static void cancel() {
        if (activeIndex >= 0) {
            GameScreen.stopSound();
            pendingIndex = activeIndex = -1;
        }
    }

    public final void run() {
        running = true;
        // Clearing running stops the loop after the current pass.
        while (running) {
            lastTickTime = System.currentTimeMillis();
            if (requestedIndex != -1) {
                GameScreen.playSound(requestedIndex);
                try {
                    Thread.sleep(500L);
                } catch (Exception ex) {
                }
                // requestedIndex is accepted only once playback is confirmed half a second later;
                // otherwise the next pass starts it again.
                if (GameScreen.isSoundPlaying()) {
                    activeIndex = requestedIndex;
                    requestedIndex = -1;
                }
            } else if (pendingIndex != -1) {
                GameScreen.stopSound();
                activeIndex = pendingIndex;
                pendingIndex = -1;
                GameScreen.playSound(activeIndex);
            }
            // Busy-yields until about 83 ms (1000/12) have passed since the pass began, giving
            // about 12 passes per second.
            while ((12L * (System.currentTimeMillis() - lastTickTime)) < 1000L) {
                Thread.yield();
            }
            Thread.yield();
        }
    }

    /**
     * Returns the currently active music track index.
     * @return the active track identifier
     */
    static int getActiveIndex() {
        return activeIndex;
    }
}
