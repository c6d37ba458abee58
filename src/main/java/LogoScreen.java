/*
 * Plays a logo sequence on the canvas it is given. It lays translucent white columns over the
 * current picture, animates a sprite on a near-white background while starting the player loaded
 * from logo.mid, lays white layers again, then hands off to TitleScreen. runLoop calls render
 * about every 33 ms until finish sets stopped. phase picks what each frame draws, and nextPhase
 * holds the phase to enter when a fade wraps. Phase 3 runs the title screen's loop from inside
 * render, so this loop only returns after that one does.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class LogoScreen {
    public Graphics graphics;
    public MusicSettingCanvas canvas;
    private Sprite logoSprite;
    public MidiPlayer midiPlayer;
    /**
     * Pause between frames in milliseconds; 33 gives roughly 30 frames per second, not counting
     * drawing time.
     */
    private long frameDelay;
    private boolean stopped;
    /**
     * Counts frames through a fade, 0 to 7, wrapping to 0 when the fade ends.
     */
    private int fadeStep = 0;
    /**
     * 0 draws shrinking white layers, 1 draws growing white layers, 2 animates the logo, 3 hands
     * over to the title screen.
     */
    private short phase;
    /**
     * Phase that 0 and 1 switch to once fadeStep wraps.
     */
    private short nextPhase;
    /**
     * One 320-entry column, the screen height; drawScanlines repeats it across all 240 columns.
     */
    public int[] bgPixels = new int[320];

    public LogoScreen(MusicSettingCanvas canvas, Graphics graphics) {
        this.canvas = canvas;
        this.graphics = graphics;
        canvas.setFullScreenMode(true);
        this.frameDelay = 33L;
        this.stopped = false;
        this.loadResources();
        this.initState();
    }

    private void loadResources() {
        try {
            this.midiPlayer = new MidiPlayer("/sounds/logo.mid", "audio/midi");
            this.logoSprite = new Sprite(Image.createImage("/image/logo.png"), 102, 46);
        }
        catch (IOException iOException) {
            System.err.println("Failed loading images!");
        }
    }

    private void initState() {
        // semi-transparent white column for the fade effects
        LogoScreen.fillPixels(this.bgPixels, 0x77FFFFFF);
        this.phase = 0;
        this.nextPhase = 2;
        // Centres the 102x46 frame on a 240x320 screen, shifted 8 pixels left.
        this.logoSprite.setPosition(120 - this.logoSprite.getWidth() / 2 - 8, 160 - this.logoSprite.getHeight() / 2);
        this.logoSprite.setFrame(0);
        this.midiPlayer.setVolume(MusicSettingCanvas.getVolume());
    }

    public final void runLoop() {
        while (!this.stopped) {
            this.render(this.graphics);
            try {
                Thread.sleep(this.frameDelay);
            }
            catch (InterruptedException interruptedException) {
            }
        }
    }

    private void render(Graphics graphics) {
        if (this.phase == 0) {
            // Nothing clears the screen in this phase, so layers pile up over earlier frames: 8
            // layers at fadeStep 0, 7 at 1, down to 1 at 7.
            for (int i = 8 - this.fadeStep; i > 0; --i) {
                LogoScreen.drawScanlines(0, 0, graphics, this.bgPixels);
            }
            this.fadeStep = LogoScreen.nextIndex(this.fadeStep, 8);
            if (this.fadeStep == 0) {
                // After the 8th frame fadeStep wraps to 0, and the logo phase begins with the tune
                // started.
                this.phase = this.nextPhase;
                this.midiPlayer.play(1);
            }
        } else if (this.phase == 1) {
            for (int i = 0; i < this.fadeStep; ++i) {
                LogoScreen.drawScanlines(0, 0, graphics, this.bgPixels);
            }
            this.fadeStep = LogoScreen.nextIndex(this.fadeStep, 8);
            if (this.fadeStep == 0) {
                this.phase = this.nextPhase;
            }
        } else if (this.phase == 2) {
            graphics.setColor(250, 250, 250);
            graphics.fillRect(0, 0, 240, 320);
            this.logoSprite.paint(graphics);
            this.logoSprite.nextFrame();
            // The pause runs before this frame's flushGraphics, so the picture just painted shows
            // only after the second has passed.
            if (this.logoSprite.getFrame() == 18) {
                try {
                    Thread.sleep(1000L);
                }
                catch (InterruptedException interruptedException) {
                }
                // Phase 1 starts from zero, so it draws 0 to 7 layers and then moves on to phase
                // 3.
                this.fadeStep = 0;
                this.phase = 1;
                this.nextPhase = 3;
            }
        } else if (this.phase == 3) {
            // finish sets stopped first, so runLoop exits once the nested TitleScreen loop returns
            // and this frame is flushed.
            this.finish();
            TitleScreen titleScreen = new TitleScreen(this.canvas, graphics);
            titleScreen.runLoop();
        }
        this.canvas.flushGraphics();
    }

    private static short nextIndex(int currentIndex, int maxValue) {
        // For example, 7 with maxValue 8 becomes 8 and wraps to 0.
        if (++currentIndex >= maxValue) {
            currentIndex = 0;
        }
        return (short)currentIndex;
    }

    private void finish() {
        this.stopped = true;
        this.midiPlayer.stop();
        this.releaseResources();
        System.gc();
    }

    private void releaseResources() {
        this.midiPlayer = null;
        this.logoSprite = null;
    }

    private static void drawScanlines(int xOffset, int yOffset, Graphics g, int[] colors) {
        for (int i = 0; i < 240; ++i) {
            // A scan length of 1 makes row y read colors[y]; alpha processing blends each
            // translucent pixel with what is already drawn.
            g.drawRGB(colors, 0, 1, xOffset + i, yOffset, 1, 320, true);
        }
    }

    private static void fillPixels(int[] array, int color) {
        // Only the first entry is checked, so an array whose first entry already holds color is
        // left as it is.
        if (array[0] != color) {
            for (int i = array.length - 1; i >= 0; --i) {
                array[i] = color;
            }
        }
    }
}
