package unnamed;

/**
 * The slide-in curve of scene 13's side cards.
 */
public final class Easing {
    /**
     * Eases out from 0 at the start to 150 after 500 ms, and stays at 150 after that.
     */
    public static int slideOffset(int ms) {
        if (ms >= 500) {
            return 150;
        }
        int left = 500 - ms;
        return 150 - 150 * left * left / 250000;
    }
}
