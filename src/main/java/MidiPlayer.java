import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one tune from the JAR resources through a javax.microedition.media Player. No member
 * throws: a tune that fails to load or start prints its error and stays silent, and the game goes
 * on.
 */
public final class MidiPlayer {
    /**
     * When true the tune loops until it is stopped; otherwise it plays the number of times given
     * to play or setLoops.
     */
    public boolean looping;
    private Player player;
    private VolumeControl volumeControl;

    public MidiPlayer(String resourcePath, String contentType) {
        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(resourcePath), contentType);
            // Realized and prefetched here, so the volume can be set before playback starts.
            this.player.realize();
            this.player.prefetch();
            this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
        }
        catch (Exception e) {
            System.err.println("Failed loading " + resourcePath + "!");
            this.player = null;
        }
    }

    /**
     * Sets the volume, 0 to 100, on the player's VolumeControl where the host has one.
     */
    public void setVolume(int level) {
        if (this.volumeControl != null) {
            this.volumeControl.setLevel(level);
        }
    }

    public void play(int loops) {
        if (this.player == null) {
            return;
        }
        try {
            this.player.setLoopCount(this.looping ? -1 : loops);
            this.player.start();
        }
        catch (Exception e) {
            System.err.println("Failed playing sound!");
        }
    }

    /**
     * The game's tunes are started through this call, so it starts playback just as play does.
     */
    public void setLoops(int loops) {
        this.play(loops);
    }

    public void stop() {
        if (this.player == null) {
            return;
        }
        try {
            this.player.stop();
        }
        catch (Exception e) {
            System.err.println("Failed stopping sound!");
        }
    }

    /**
     * Stops and frees the player; calling it again does nothing.
     */
    public void close() {
        if (this.player == null) {
            return;
        }
        this.stop();
        this.player.close();
        this.player = null;
        this.volumeControl = null;
    }

    public void release() {
        this.close();
    }
}
