import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/**
 * The title menu's exit item ends the MIDlet, in a JVM of its own: the emulator draws no more
 * screens once the MIDlet is destroyed.
 */
public class ExitTest {

    @Test
    public void exitItemExitsTheMidlet() throws Exception {
        Graphics graphics = Emulator.takeOver();
        MusicSettingCanvas canvas = Emulator.canvas;
        TitleScreen title = new TitleScreen(canvas, graphics);
        new Thread(() -> title.runLoop()).start();
        Emulator.press(canvas.downKey);
        Emulator.press(canvas.downKey);
        assertEquals(3, Emulator.getInt(title, "menuIndex"));
        TitleTest.settle();
        Emulator.press(canvas.fireKey);
        Emulator.waitFor(() -> Emulator.destroyed(), 2000);
    }
}
