import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The versus music, looped.
 */
public final class Music {

    private final String resource;

    private Player player;

    private boolean enabled = true;

    /**
     * @param resource Name of the MIDI resource.
     */
    public Music(String resource) {
        this.resource = resource;
    }

    /**
     * Plays the music from the start, unless it is disabled; silent where there is no sound.
     */
    public void play() {
        if (!enabled)
            return;
        try {
            if (player == null) {
                player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
                player.setLoopCount(-1);
            }
            player.setMediaTime(0);
            player.start();
        }
        catch (MediaException e) {
        }
        catch (IOException e) {
        }
    }

    /**
     * Stops the music.
     */
    public void stop() {
        if (player == null)
            return;
        try {
            player.stop();
        }
        catch (MediaException e) {
        }
    }

    /**
     * Lets the music play, or stops and silences it.
     *
     * @param on true to let it play.
     */
    public void setEnabled(boolean on) {
        enabled = on;
        if (!on)
            stop();
    }
}
