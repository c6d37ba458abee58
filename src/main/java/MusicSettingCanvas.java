/*
 * Runs a two-choice music menu on its own thread, then hands the same thread and canvas to
 * LogoScreen. keyPressed only stores the last key code. Each pass of the loop, on the thread
 * started by start, reads and clears that code in handleInput, places the pointer in updateCursor
 * and draws in render, about every 33 ms. state chooses the drawing: 2 shows the menu, 1 darkens
 * it after a choice, and 3 stops this loop and runs the logo screen. The static volume is first
 * read from the record store in init, is set to 100 or 0 by the choice, and is read by LogoScreen
 * through getVolume.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class MusicSettingCanvas
extends GameCanvas
implements Runnable {
    /**
     * Milliseconds slept after each frame.
     */
    private long frameDelay;
    private boolean stopped;

    /**
     * Kept statically so start can make this canvas current.
     */
    public static Display display;
    private int fadeStep = 0;
    private Thread thread;
    private Sprite musicBg;
    /**
     * Two 34x19 frames, one per option; updateCursor picks the frame.
     */
    private Sprite pointer;
    /**
     * Music level from 0 to 100, shared with other screens through getVolume; it stays 100 until
     * loadSettings or a choice changes it.
     */
    public static int volume = 100;
    public static String recordStoreName = "sh_RMS";
    /**
     * Either 0 or 1; left and right wrap between them.
     */
    private short selectedIndex = 0;
    /**
     * Written by keyPressed on the event thread, then read and zeroed by the loop, so a second
     * press before the next frame replaces the first.
     */
    public int pendingKey;
    /**
     * The game actions are mapped to this device's key codes.
     */
    public int upKey = this.getKeyCode(UP);
    public int downKey = this.getKeyCode(DOWN);
    public int leftKey = this.getKeyCode(LEFT);
    public int rightKey = this.getKeyCode(RIGHT);
    public int fireKey = this.getKeyCode(FIRE);
    /**
     * 2 shows the menu, 1 runs the dark fade, 3 hands over to LogoScreen, and 0 draws white
     * layers.
     */
    private short state;
    public int[] bgPixels = new int[320];
    public int[] whitePixels = new int[320];

    public MusicSettingCanvas(Display display) {
        // Passing false leaves key events on, so keyPressed is called.
        super(false);
        MusicSettingCanvas.display = display;
        this.setFullScreenMode(true);
        this.frameDelay = 33L;
        this.loadImages();
        this.init();
    }

    public final void start() {
        display.setCurrent(this);
        // stopped is cleared before the thread starts, so run enters its loop.
        this.stopped = false;
        this.thread = new Thread(this);
        this.thread.start();
    }

    private void loadImages() {
        try {
            this.musicBg = new Sprite(Image.createImage("/image/music_setting.png"));
            // Splits the pointer image into 34x19 frames.
            this.pointer = new Sprite(Image.createImage("/image/music_point.png"), 34, 19);
            System.gc();
        }
        catch (IOException iOException) {
            System.err.println("Failed loading images!");
        }
    }

    private void init() {
        // semi-transparent black and white columns for the fade effects
        MusicSettingCanvas.fillPixels(this.bgPixels, 0x77000000);
        MusicSettingCanvas.fillPixels(this.whitePixels, 0x77FFFFFF);
        MusicSettingCanvas.loadSettings();
        // Centres the menu image on the 240x320 screen; updateCursor places the pointer relative
        // to it.
        this.musicBg.setPosition(120 - this.musicBg.getWidth() / 2, 160 - this.musicBg.getHeight() / 2);
        this.state = 2;
    }

    public final void run() {
        // getGraphics draws to the off-screen buffer, and nothing shows until flushGraphics in
        // render.
        Graphics graphics = this.getGraphics();
        graphics.setClip(0, 0, 240, 320);
        while (!this.stopped) {
            this.handleInput();
            // Input is handled first so the pointer moves in the same frame as the key press.
            this.updateCursor();
            this.render(graphics);
            try {
                Thread.sleep(this.frameDelay);
            }
            catch (InterruptedException interruptedException) {
            }
        }
    }

    public final void keyPressed(int keyCode) {
        this.pendingKey = keyCode;
    }

    private void handleInput() {
        if (this.pendingKey != 0) {
            // Up and down keys are used up here without moving the cursor.
            if (this.pendingKey != this.upKey && this.pendingKey != KEY_NUM2 && this.pendingKey != -1) {
                if (this.pendingKey != this.leftKey && this.pendingKey != KEY_NUM4 && this.pendingKey != -3) {
                    if (this.pendingKey != this.downKey && this.pendingKey != KEY_NUM8 && this.pendingKey != -2) {
                        if (this.pendingKey != this.rightKey && this.pendingKey != KEY_NUM6 && this.pendingKey != -4) {
                            // Fire is not checked against state, so pressing it during the dark
                            // fade sets fadeStep back to 0 and starts the fade over.
                            if (this.pendingKey == this.fireKey || this.pendingKey == KEY_NUM5 || this.pendingKey == -5) {
                                this.select();
                            }
                        } else if (this.state == 2) {
                            // Right steps forward, with 1 wrapping to 0, but only in state 2, so
                            // the pointer stays put during a fade.
                            ++this.selectedIndex;
                            if (this.selectedIndex > 1) {
                                this.selectedIndex = 0;
                            }
                        }
                    }
                } else if (this.state == 2) {
                    // Left steps back, with 0 wrapping to 1, again only in state 2.
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 1;
                    }
                }
            }
            // Any key, matched or not, is dropped here so that it acts only once.
            this.pendingKey = 0;
        }
    }

    private void select() {
        if (this.selectedIndex == 0) {
            // 5 * 20 gives 100, full volume; option 1 gives 0 * 20 = 0, silence; setVolume stores
            // the product in volume.
            volume = 5;
            MusicSettingCanvas.setVolume(volume * 20);
        } else if (this.selectedIndex == 1) {
            volume = 0;
            MusicSettingCanvas.setVolume(volume * 20);
        }
        this.fadeStep = 0;
        // Starts the dark fade; render moves to state 3 when it ends.
        this.state = 1;
    }

    private void updateCursor() {
        // The offsets place the pointer over each option within the menu image.
        if (this.selectedIndex == 0) {
            this.pointer.setPosition(this.musicBg.getX() + 18, this.musicBg.getY() + 37);
            this.pointer.setFrame(0);
            return;
        }
        if (this.selectedIndex == 1) {
            this.pointer.setPosition(this.musicBg.getX() + 65, this.musicBg.getY() + 30);
            this.pointer.setFrame(1);
        }
    }

    private void render(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        // The black clear runs in every state, so layers here never pile up across frames.
        graphics.fillRect(0, 0, 240, 320);
        if (this.state == 0) {
            // Draws 5 layers at fadeStep 0, down to 1 at 4; from 5 to 7 the count is 0 or less, so
            // nothing is drawn, and state does not change here.
            for (int i = 5 - this.fadeStep; i > 0; --i) {
                MusicSettingCanvas.drawScanlines(0, 0, graphics, this.whitePixels);
            }
            this.fadeStep = MusicSettingCanvas.nextIndex(this.fadeStep, 8);
        } else if (this.state == 1) {
            // Each added layer darkens the menu more; step 7 draws 7 overlays, then the step
            // wraps to 0.
            this.musicBg.paint(graphics);
            this.pointer.paint(graphics);
            for (int i = 0; i < this.fadeStep; ++i) {
                MusicSettingCanvas.drawScanlines(0, 0, graphics, this.bgPixels);
            }
            this.fadeStep = MusicSettingCanvas.nextIndex(this.fadeStep, 8);
            if (this.fadeStep == 0) {
                // The hand-off runs on the following frame.
                this.state = 3;
            }
        } else if (this.state == 2) {
            this.musicBg.paint(graphics);
            this.pointer.paint(graphics);
        } else if (this.state == 3) {
            // LogoScreen's runLoop blocks this thread; stopped is already set, so run ends after
            // that loop returns and this frame is flushed.
            this.stop();
            // Reuses this canvas and its off-screen Graphics; LogoScreen reads volume while it is
            // being built.
            LogoScreen logoScreen = new LogoScreen(this, graphics);
            logoScreen.runLoop();
        }
        this.flushGraphics();
    }

    private void stop() {
        // The loop exits after the current frame, and the thread is not joined.
        this.stopped = true;
        this.releaseImages();
        System.gc();
    }

    private void releaseImages() {
        this.musicBg = null;
        this.pointer = null;
    }

    public static boolean setVolume(int volumeValue) {
        // Out-of-range values leave volume unchanged; for example, 120 returns false.
        if (volumeValue > 100 || volumeValue < 0) {
            return false;
        }
        volume = volumeValue;
        return true;
    }

    public static int getVolume() {
        return volume;
    }

    private static void loadSettings() {
        RecordStore store = null;
        try {
            // Opening creates the store if it is missing, so on a first run getRecord finds no
            // record 1 and control falls to the catch.
            store = MusicSettingCanvas.openStore(recordStoreName);
            byte[] data = store.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // Record 1 holds an int volume followed by a boolean; the boolean is read and dropped.
            volume = dis.readInt();
            if (volume > 100 || volume < 0) {
                volume = 100;
            }
            dis.readBoolean();
            dis.close();
            bais.close();
            store.closeRecordStore();
        }
        catch (Exception e) {
            // On any error volume keeps its value, which is 100 by default; if openStore returned
            // null, the close below throws and is ignored.
            e.printStackTrace();
            try {
                store.closeRecordStore();
            }
            catch (Exception closeError) {
            }
        }
    }

    private static RecordStore openStore(String name) {
        RecordStore store = null;
        // Record store names are limited to 32 characters, so a longer name returns null without
        // trying to open.
        if (name.length() > 32) {
            return null;
        }
        try {
            // Passing true creates the store when it does not exist; on error this method returns
            // null.
            store = RecordStore.openRecordStore(name, true);
        }
        catch (Exception e) {
            System.err.println("Open RMS error !");
        }
        return store;
    }

    public static boolean storeExists() {
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when this suite owns no stores.
        if (stores == null) {
            return false;
        }
        for (int i = 0; i < stores.length; ++i) {
            // Exact, case-sensitive name match.
            if (!stores[i].equals(recordStoreName)) continue;
            return true;
        }
        return false;
    }

    private static short nextIndex(int currentIndex, int maxValue) {
        // Same wrap as in LogoScreen: for example, 7 with maxValue 8 gives 0.
        if (++currentIndex >= maxValue) {
            currentIndex = 0;
        }
        return (short)currentIndex;
    }

    private static void drawScanlines(int xOffset, int yOffset, Graphics g, int[] colors) {
        for (int i = 0; i < 240; ++i) {
            // Each call draws one column in which row y takes colors[y], blended because alpha is
            // processed.
            g.drawRGB(colors, 0, 1, xOffset + i, yOffset, 1, 320, true);
        }
    }

    private static void fillPixels(int[] array, int color) {
        // Only the first entry is checked before refilling.
        if (array[0] != color) {
            for (int i = array.length - 1; i >= 0; --i) {
                array[i] = color;
            }
        }
    }
}
