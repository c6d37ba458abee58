import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * A tune that cannot be loaded stays silent, and no call on it throws, so the game goes on.
 */
public class MidiPlayerTest {

    @Test
    public void tuneThatFailsToLoadIsSilentAndSafe() {
        MidiPlayer tune = new MidiPlayer("/sounds/missing.mid", "audio/midi");
        assertNull(Emulator.get(tune, "player"));
        tune.looping = true;
        tune.setVolume(100);
        tune.setLoops(1);
        tune.play(1);
        tune.stop();
        tune.close();
        tune.release();
    }
}
