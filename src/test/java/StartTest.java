/*
 * Drives the emulator from launch through the sound choice and the logo to the title. Each screen
 * is recognised by sampling the centre pixel against an image's top-left colour, and each tune by
 * the loop count of whichever player is started. The logo's loop count must be caught while its
 * colour shows, before the title replaces it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start: GameMidlet opens the sound choice, and fire leads through the logo, with its tune
 * played once, to the title, whose tune loops.
 */
public class StartTest {

    static int colour(String image) throws Exception {
        int[] rgb = new int[1];
        Image.createImage(image).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // Masks off the alpha byte, so 0xFF336699 becomes 0x336699.
        return rgb[0] & 0xFFFFFF;
    }

    /** The loop count of the tune that is playing, or null while none plays. */
    static Integer playingLoopCount() {
        List<?> players = (List<?>)Emulator.get(null, MIDletBridge.class, "players");
        // Walks a snapshot array under the list's lock, so the game thread adding or closing
        // players cannot break the loop.
        synchronized (players) {
            for (Object player : players.toArray()) {
                if (((Player)player).getState() == Player.STARTED) {
                    return (Integer)Emulator.get(player, "iLoopCount");
                }
            }
        }
        return null;
    }

    @Test
    public void soundChoiceLeadsThroughTheLogoToTheTitle() throws Exception {
        final MusicSettingCanvas canvas = Emulator.start();
        final int musicSetting = colour("/image/music_setting.png");
        final int logo = colour("/image/logo.png");
        final int title = colour("/image/title.png");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.pixel(120, 160) == musicSetting;
            }
        }, 5000);

        // left and right move the pointer between on (0) and off (1), wrapping
        Emulator.press(canvas.rightKey);
        assertEquals(1, Emulator.getInt(canvas, "selectedIndex"));
        Emulator.press(canvas.rightKey);
        assertEquals(0, Emulator.getInt(canvas, "selectedIndex"));
        Emulator.press(canvas.leftKey);
        assertEquals(1, Emulator.getInt(canvas, "selectedIndex"));
        Emulator.press(canvas.fireKey);
        // Choosing off (index 1) sets the volume to 0.
        assertEquals(0, MusicSettingCanvas.getVolume());

        final Integer[] logoLoops = new Integer[1];
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // Records only the first sighting, so later polls cannot overwrite it.
                if (Emulator.pixel(120, 160) == logo && logoLoops[0] == null) {
                    logoLoops[0] = playingLoopCount();
                }
                return Emulator.pixel(120, 160) == title;
            }
        }, 10000);
        // A loop count of 1 means the logo tune plays once.
        assertEquals(Integer.valueOf(1), logoLoops[0]);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // -1 is the player loop count for looping without end.
                return Integer.valueOf(-1).equals(playingLoopCount());
            }
        }, 3000);
        assertTrue(canvas.isShown());
    }
}
