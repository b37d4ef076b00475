/**
 * Vibration.
 */
public final class Haptics {

    /**
     * Vibrates the phone.
     *
     * @param ms Duration in milliseconds.
     */
    public static void vibrate(int ms) {
        GameMain.display.vibrate(ms);
    }
}
