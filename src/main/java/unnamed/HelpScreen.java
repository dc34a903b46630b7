package unnamed;

import com.renrolia.war.MainCanvas;

/**
 * The exit prompt's action (scene 12, row 0).
 */
public final class HelpScreen {
    /**
     * Ends the application: the main loop leaves on the quit flag and then calls Midlet.quitApp().
     */
    public static void quit() {
        MainCanvas.isQuitting = true;
    }
}
