import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Short sound effects.
 */
public final class Sfx {

    /** Plays the effect of the player's winning stone. */
    public void playPlayerWin() {
        tone(76, 200);
    }

    /** Plays the effect of the opponent's winning stone. */
    public void playOpponentWin() {
        tone(60, 400);
    }

    /**
     * Plays a tone, or nothing where there is no sound.
     *
     * @param note MIDI note.
     * @param duration Duration in milliseconds.
     */
    private static void tone(int note, int duration) {
        try {
            Manager.playTone(note, duration, 80);
        }
        catch (MediaException e) {
        }
    }
}
