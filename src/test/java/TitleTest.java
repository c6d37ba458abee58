import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The title and its menu, the settings opened from it, and the two ways out of the MIDlet, each
 * run on its own thread as the logo hands them over.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {
    static MusicSettingCanvas canvas;
    static Graphics graphics;
    TitleScreen title;
    Thread loop;

    @BeforeClass
    public static void startEmulator() {
        graphics = Emulator.takeOver();
        canvas = Emulator.canvas;
    }

    @Before
    public void openTitle() {
        title = new TitleScreen(canvas, graphics);
        loop = new Thread(() -> title.runLoop());
        loop.start();
    }

    @After
    public void closeTitle() throws InterruptedException {
        if (loop.isAlive()) {
            Emulator.call(title, "stop");
        }
        loop.join(5000);
    }

    int state() {
        return Emulator.getInt(title, "state");
    }

    int menuIndex() {
        return Emulator.getInt(title, "menuIndex");
    }

    /** Waits out the tick guard that keeps the press opening a screen from also choosing in it. */
    static void settle() throws InterruptedException {
        Thread.sleep(300);
    }

    static void waitForColourAt(int x, int y, String image) throws Exception {
        int colour = StartTest.colour(image);
        Emulator.waitFor(() -> Emulator.pixel(x, y) == colour, 5000);
    }

    /** A VolumeControl that keeps the last level it is given. */
    static VolumeControl recorder(final int[] level) {
        return new VolumeControl() {
            public int setLevel(int l) {
                level[0] = l;
                return l;
            }

            public int getLevel() {
                return level[0];
            }

            public void setMute(boolean mute) {
            }

            public boolean isMuted() {
                return false;
            }
        };
    }

    @Test
    public void menuOpensFromTheTitleWrapsAndGoesBack() {
        assertEquals(0, state());
        // up both opens the menu and moves the pointer, from continue (1) to new game (0)
        Emulator.press(canvas.upKey);
        assertEquals(1, state());
        assertEquals(0, menuIndex());
        Emulator.press(canvas.upKey);
        assertEquals(3, menuIndex());
        Emulator.press(canvas.downKey);
        assertEquals(0, menuIndex());
        Emulator.press(-7);
        assertEquals(0, state());
        Emulator.press(-6);
        assertEquals(1, state());
        Emulator.press(-7);
        // fire on the title only opens the menu
        Emulator.press(canvas.fireKey);
        assertEquals(1, state());
        assertEquals(0, menuIndex());
    }

    @Test
    public void newGameStartsFromTheMenuAndItsExitReturnsToTheTitle() throws Exception {
        Emulator.press(canvas.upKey);
        settle();
        Emulator.press(canvas.fireKey);
        // a key ends the opening banner and leaves the play screen
        settle();
        Emulator.press(canvas.upKey);
        waitForColourAt(5, 300, "/image/background_1.png");
        Emulator.press(-6);
        waitForColourAt(5, 300, "/image/cartoon.png");
        for (int item = 0; item < 4; item++) {
            Emulator.press(canvas.downKey);
        }
        settle();
        Emulator.press(canvas.fireKey);
        waitForColourAt(5, 300, "/image/title.png");
        assertEquals(0, state());
    }

    @Test
    public void settingsTurnPagesSetTheVolumeOfThePlayingTuneAndGoBack() throws Exception {
        final int[] level = {-1};
        Emulator.set(title.music, "volumeControl", recorder(level));
        MusicSettingCanvas.setVolume(100);
        Emulator.press(canvas.downKey);
        settle();
        Emulator.press(canvas.fireKey);
        waitForColourAt(150, 150, "/image/game_menu_2.png");
        assertTrue((Boolean)Emulator.get(title, "stopped"));

        // volume: levels 0 to 5, clamped, applied to the title tune
        Emulator.press(canvas.downKey);
        settle();
        Emulator.press(canvas.fireKey);
        waitForColourAt(85, 152, "/image/volume.png");
        Emulator.press(canvas.leftKey);
        assertEquals(80, MusicSettingCanvas.getVolume());
        assertEquals(80, level[0]);
        Emulator.press(canvas.rightKey);
        Emulator.press(canvas.rightKey);
        assertEquals(100, MusicSettingCanvas.getVolume());
        assertEquals(100, level[0]);
        Emulator.press(-7);
        waitForColourAt(150, 150, "/image/game_menu_2.png");

        // account pages turn both ways and wrap
        Emulator.press(canvas.upKey);
        settle();
        Emulator.press(canvas.fireKey);
        waitForColourAt(120, 160, "/image/account_1.png");
        Emulator.press(canvas.rightKey);
        waitForColourAt(120, 160, "/image/account_2.png");
        Emulator.press(canvas.leftKey);
        Emulator.press(canvas.leftKey);
        waitForColourAt(120, 160, "/image/account_6.png");
        settle();
        Emulator.press(-7);
        waitForColourAt(150, 150, "/image/game_menu_2.png");

        // the info page opens and closes
        Emulator.press(canvas.downKey);
        Emulator.press(canvas.downKey);
        settle();
        Emulator.press(canvas.fireKey);
        waitForColourAt(120, 160, "/image/info.png");
        Emulator.press(-7);
        waitForColourAt(150, 150, "/image/game_menu_2.png");

        // back leaves the settings for the title menu
        settle();
        Emulator.press(-7);
        Emulator.waitFor(() -> !(Boolean)Emulator.get(title, "stopped"), 2000);
        assertEquals(1, state());
        assertFalse(Emulator.destroyed());
    }

    /** Runs last: once the MIDlet is destroyed the emulator draws no more screens. */
    @Test
    public void titleBackExitsTheMidlet() {
        Emulator.set(GameMidlet.gm, MIDlet.class, "destroyed", Boolean.FALSE);
        Emulator.press(-7);
        Emulator.waitFor(() -> Emulator.destroyed(), 2000);
    }
}
