import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Settings screen with submenu navigation and account view.
 *
 * <p>Has five states:</p>
 * <ul>
 *   <li>State 0 — Main menu (Account, Volume, Info, Back)</li>
 *   <li>State 1 — Account view with left/right cycling</li>
 *   <li>State 2 — Volume 0-100 with left/right adjustment</li>
 *   <li>State 3 — Info view</li>
 *   <li>State 4 — Selection animation before opening a submenu</li>
 * </ul>
 */
public final class SettingsScreen {

    // ---- Frame timing ----
    /** Milliseconds between game ticks (~30 FPS). */
    private long frameDelay;
    /** When true, the settings loop exits and returns to the menu. */
    private boolean stopped;
    /** Reference to the game canvas for input polling. */
    public MusicSettingCanvas canvas;
    /** Graphics context for rendering. */
    public Graphics graphics;

    // ---- Sprites ----
    /** Cartoon background displayed behind the settings UI. */
    private Sprite backgroundSprite;
    /** Side menu panel image (game_menu_2.png). */
    private Sprite menuSprite;
    private Sprite titleAccountSprite;
    private Sprite volumeSprite;
    private Sprite volumeBarSprite;
    private Sprite infoSprite;
    private Sprite[] accountSprites;

    // ---- Audio ----
    /** Music player whose volume is adjusted here. */
    public MidiPlayer music;

    // ---- Selection ----
    /** Currently shown account sprite index. */
    private short accountIndex = 0;
    /** Current highlighted menu item index. */
    private short menuIndex = 0;

    /** Animated water frame shown at the highlighted menu item. */
    private Sprite waterFrame;
    /** Water splash animation played when a menu item is confirmed. */
    private Sprite waterHighlight;

    // ---- Animation ----

    /** Frame sequence of the idle water frame animation (0 -> 1 -> 2). */
    private int[] frameSequence = {0, 1, 2};
    /** Water frame animation counter. */
    private int frameIndex = 0;
    /** Animation interval — a new animation starts every {@code animInterval} game ticks. */
    private int animInterval;
    private Random random;
    /** Game tick counter used for timing animations. */
    private int animTick = 0;

    // ---- State ----
    /** Current volume level (0-5, scaled to 0-100 for storage). */

    private short volumeLevel;

    /**
     * Screen states:
     * <ul>
     *   <li>0 — Settings main menu</li>
     *   <li>1 — Account view</li>
     *   <li>2 — Volume adjustment</li>
     *   <li>3 — Info view</li>
     *   <li>4 — Selection animation before opening a submenu</li>
     * </ul>
     */
    private short state = 0;

    /** Translucent black column used to darken the screen behind the volume panel. */
    public int[] backdropPixels = new int[320];

    public SettingsScreen(MusicSettingCanvas canvas, Graphics graphics, MidiPlayer music) {
        this.canvas = canvas;
        this.graphics = graphics;
        this.music = music;
        // Full-screen mode keeps the 240x320 layout the fixed coordinates assume.
        canvas.setFullScreenMode(true);
        frameDelay = 33;
        stopped = false;

        loadResources();
        reset();
    }

    /**
     * Loads all settings screen sprites and images from the JAR resources.
     */
    private void loadResources() {
        random = new Random();

        // Six slots match accountIndex, which wraps over 0..5.
        accountSprites = new Sprite[6];

        try {
            backgroundSprite = new Sprite(Image.createImage("/image/cartoon.png"));
            menuSprite = new Sprite(Image.createImage("/image/game_menu_2.png"));
            infoSprite = new Sprite(Image.createImage("/image/info.png"));
            titleAccountSprite = new Sprite(Image.createImage("/image/title_account.png"));
            volumeSprite = new Sprite(Image.createImage("/image/volume.png"));
            volumeBarSprite = new Sprite(Image.createImage("/image/volume_bar.png"), 6, 10);
            waterFrame = new Sprite(Image.createImage("/image/frame_water.png"), 27, 27);
            waterHighlight = new Sprite(Image.createImage("/image/frame_water_ban.png"), 50, 50);
            
            accountSprites[0] = new Sprite(Image.createImage("/image/account_1.png"));
            accountSprites[1] = new Sprite(Image.createImage("/image/account_2.png"));
            accountSprites[2] = new Sprite(Image.createImage("/image/account_3.png"));
            accountSprites[3] = new Sprite(Image.createImage("/image/account_4.png"));
            accountSprites[4] = new Sprite(Image.createImage("/image/account_5.png"));
            accountSprites[5] = new Sprite(Image.createImage("/image/account_6.png"));

            System.gc();
        } catch (IOException e) {
            System.err.println("Failed loading images!");
        }
    }

    /**
     * Resets the settings screen to its initial state.
     * Fills the backdrop, centers the background, sets the side menu position,
     * positions the first account sprite, and reads current volume.
     */
    private void reset() {
        // A single 320-pixel column of black at alpha 0x77, about 47 % opacity; drawBackdrop
        // repeats it across the width.
        fillPixels(backdropPixels, 0x77000000);

        backgroundSprite.setPosition(
                120 - backgroundSprite.getWidth() / 2,
                160 - backgroundSprite.getHeight() / 2);

        menuSprite.setPosition(95, 88);

        // Default account sprite position
        accountSprites[0].setPosition(34, 66);

        infoSprite.setPosition(64,79);

        state = 0;
        // Stored volume 0..100 maps to levels 0..5 in steps of 20; for example 60 gives 3, and 110
        // or -20 fall outside and become 5.
        volumeLevel = (short) (MusicSettingCanvas.getVolume() / 20);
        if (volumeLevel > 5 || volumeLevel < 0) {
            volumeLevel = 5;
        }

        volumeSprite.setPosition(
                120 - volumeSprite.getWidth() / 2,
                160 - volumeSprite.getHeight() / 2);
    }

    private int nextRandom() {
        return Math.abs(random.nextInt() % 5);
    }

    /**
     * Picks a random water animation interval (ticks between animation starts).
     */
    private void pickInterval() {
        animInterval = nextRandom();
        if (animInterval == 0) {
            animInterval = 10;
        } else if (animInterval == 1) {
            animInterval = 60;
        } else if (animInterval == 2) {
            animInterval = 110;
        } else if (animInterval == 3) {
            animInterval = 160;
        } else if (animInterval == 4) {
            animInterval = 210;
        }
    }
    
    /**
     * Main game/display loop for the settings screen.
     *
     * <p>Handles input and rendering in a tight loop until {@code stopped} is set.
     */
    public final void runLoop() {
        while (!stopped) {
            handleKeys();

            // Position highlight and account sprites for the current state
            positionSprites();

            paint(graphics);

            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Handles keyboard input on the settings screen.
     *
     * <p>Navigation semantics:</p>
     * <ul>
     *   <li>Up/Down — navigate menu (state 0)</li>
     *   <li>Left/Right — adjust volume (state 2) or cycle accounts (state 1)</li>
     *   <li>Fire — confirm selection in main menu</li>
     *   <li>Back soft key — return to previous state or exit settings</li>
     * </ul>
     */
    private void handleKeys() {
        if (canvas.pendingKey == 0) {
            return;
        }

        if (canvas.pendingKey == canvas.upKey
                || canvas.pendingKey == Canvas.KEY_NUM2
                || canvas.pendingKey == -1) {
            // Move up in menu
            if (state == 0) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = 3;
                }
            }
        } else if (canvas.pendingKey == canvas.leftKey
                || canvas.pendingKey == Canvas.KEY_NUM4
                || canvas.pendingKey == -3) {
            // Left: decrease volume or navigate accounts
            if (state == 2) {
                // Volume clamps at 0 and 5, unlike the menu and account indices, which wrap.
                volumeLevel--;
                if (volumeLevel < 0) {
                    volumeLevel = 0;
                }
                // Level 3 is stored as 60; the player then reads the stored value back.
                MusicSettingCanvas.setVolume(volumeLevel * 20);
                music.setVolume(MusicSettingCanvas.getVolume());
            }
            if (state == 1) {
                accountIndex--;
                if (accountIndex < 0) {
                    accountIndex = 5;
                }
            }
        } else if (canvas.pendingKey == canvas.downKey
                || canvas.pendingKey == Canvas.KEY_NUM8
                || canvas.pendingKey == -2) {
            // Move down in menu
            if (state == 0) {
                menuIndex++;
                if (menuIndex > 3) {
                    menuIndex = 0;
                }
            }
        } else if (canvas.pendingKey == canvas.rightKey
                || canvas.pendingKey == Canvas.KEY_NUM6
                || canvas.pendingKey == -4) {
            // right: increase volume and navigate accounts
            if (state == 2) {
                volumeLevel++;
                if (volumeLevel > 5) {
                    volumeLevel = 5;
                }
                MusicSettingCanvas.setVolume(volumeLevel * 20);
                music.setVolume(MusicSettingCanvas.getVolume());
            }
            if (state == 1) {
                accountIndex++;
                if (accountIndex > 5) {
                    accountIndex = 0;
                }
            }
        } else if (canvas.pendingKey == canvas.fireKey
                || canvas.pendingKey == Canvas.KEY_NUM5
                || canvas.pendingKey == -5) {
            // Confirm menu selection
            checkTransitions();
        } else if (canvas.pendingKey == -7
                || canvas.pendingKey == -22) {
            // Back/Escape — on sub-screen, wait then return; on main menu, exit settings
            if ((animTick > 5) & (state == 1)) {
                animTick = 0;
                state = 0;
            } else if (state == 0) {
                // Disposing and setting stopped returns control to the title screen's loop.
                dispose();
                stopped = true;
            } else if (state == 3) {
                animTick = 0;
                state = 0;
            } else if (state == 2) {
                animTick = 0;
                state = 0;
            }
        }

        canvas.pendingKey = 0;
    }

    /**
     * Checks if the menu selection animation is ready and transitions to the
     * selected submenu.
     *
     * <p>Transitions: 0 -> 4 (selection animation), then
     * 4 -> 1 (Account), 2 (Volume), 3 (Info), or closes (dispose);
     * 2 and 3 return to 0.</p>
     */
    private void checkTransitions() {
        // Main menu selected — start animation
        if ((animTick > 5) & (state == 0)) {
            // An interval of 1 advances the splash every tick, reaching frame 4 after 4 ticks.
            animInterval = 1;
            // The splash is left on frame 4 by the previous selection and must restart from frame
            // 0.
            waterHighlight.setFrame(0);
            if (menuIndex == 0) {
                state = 4;
                animTick = 0;
            } else if (menuIndex == 1) {
                state = 4;
                animTick = 0;
            } else if (menuIndex == 2) {
                state = 4;
                animTick = 0;
            } else if (menuIndex == 3) {
                state = 4;
                animTick = 0;
            }
        }

        // Volume settings confirmed — return to main menu
        if ((animTick > 5) & (state == 2)) {
            state = 0;
            animTick = 0;
        }

        if ((animTick > 5) & (state == 3)) {
            state = 0;
            animTick = 0;
        }
    }

    /**
     * Positions the highlight sprites for the currently selected menu item
     * and updates the account sprite position.
     */
    private void positionSprites() {
        // Main menu highlight positioning
        if (state == 0) {
            if (menuIndex == 0) {
                waterFrame.setPosition(62, 103);
                waterHighlight.setPosition(51, 92);
            } else if (menuIndex == 1) { 
                waterFrame.setPosition(69, 124);
                waterHighlight.setPosition(58, 114);
            } else if (menuIndex == 2){ 
                waterFrame.setPosition(77, 143);
                waterHighlight.setPosition(66, 132);
            }
            else if (menuIndex == 3){
                waterFrame.setPosition(84, 162);
                waterHighlight.setPosition(73, 151);
            }
        }
        // Account sprite positioning (state 1)
        if (state == 1) {
            // Each account image has its own offset because the images differ in size.
            if (accountIndex == 0) {
                accountSprites[accountIndex].setPosition(34, 66);
            } else if (accountIndex == 1) {
                accountSprites[accountIndex].setPosition(35, 57);
            } else if (accountIndex == 2) {
                accountSprites[accountIndex].setPosition(35, 65);
            } else if (accountIndex == 3) {
                accountSprites[accountIndex].setPosition(35, 61);
            } else if (accountIndex == 4) {
                accountSprites[accountIndex].setPosition(37, 64);
            } else if (accountIndex == 5) {
                accountSprites[accountIndex].setPosition(36, 73);
            }
        }

    }

    /**
     * Renders the settings screen based on the current state.
     *
     * @param graphics the graphics context
     */
    private void paint(Graphics graphics) {
        // Clear screen to black each frame
        graphics.setColor(0, 0, 0);
        // The account view paints no background, so this clear is what it shows behind its
        // sprites.
        graphics.fillRect(0, 0, 240, 320);

        if (state == 0) {
            // Main menu: background + side menu + animated waterFrame
            backgroundSprite.paint(graphics);
            menuSprite.paint(graphics);

            // Water frame animation (cycles through frames 0-2)
            waterFrame.setFrame(frameSequence[frameIndex]);
            waterFrame.paint(graphics);
            if (frameIndex != 0) {
                frameIndex++;
            }
            if (frameIndex == 0) {
                // The interval is drawn again on every idle tick, as on the title screen.
                pickInterval();
                if (animTick % animInterval == 0) {
                    frameIndex++;
                }
            }
            if (frameIndex > 2) {
                frameIndex = 0;
            }
            animTick++;
        } else if (state == 1) {
            // Account view
            animTick++;
            titleAccountSprite.paint(graphics);
            accountSprites[accountIndex].paint(graphics);
        } else if (state == 2) {
            // Volume adjustment view
            animTick++;
            backgroundSprite.paint(graphics);
            menuSprite.paint(graphics);
            // The backdrop is painted after the menu and before the water frame and volume panel,
            // so only the background and menu are dimmed.
            drawBackdrop(0, 0, graphics, backdropPixels);
            waterFrame.paint(graphics);
            volumeSprite.paint(graphics);
            // Draws volumeLevel + 1 bars, using frame i for bar i; bar 5 sits 24 + 9 * 5 = 69 px
            // right of the panel, and 6 px bars at a 9 px pitch leave 3 px gaps.
            for (int i = 0; i <= volumeLevel; i++) {
                volumeBarSprite.setFrame(i);
                volumeBarSprite.setPosition(
                        volumeSprite.getX() + 24 + 9 * i,
                        volumeSprite.getY() + 5);
                volumeBarSprite.paint(graphics);
            }
        } else if (state == 3) {
            // Info view
            animTick++;
            backgroundSprite.paint(graphics);
            infoSprite.paint(graphics);
        } else if (state == 4) {
            // Splash animation playing — advance frame periodically, then transition
            backgroundSprite.paint(graphics);
            menuSprite.paint(graphics);
            waterHighlight.paint(graphics);

            // animInterval is 1 here, set by checkTransitions, because pickInterval runs only in
            // state 0.
            if (((animTick % animInterval) == 0) & (waterHighlight.getFrame() != 4)) {
                waterHighlight.nextFrame();
            }
            animTick++;

            // When the last frame is reached, transition to the selected submenu
            if (waterHighlight.getFrame() == 4) {
                if (menuIndex == 0) {
                    // The account view always opens on the first image.
                    accountIndex = 0;
                    state = 1;
                }
                if (menuIndex == 1) {
                    state = 2;
                }
                if (menuIndex == 2) {
                    state = 3;
                }
                if (menuIndex == 3) {
                    // Row 3 closes settings the same way as back on the main menu.
                    dispose();
                    stopped = true;
                }
            }
        }
        canvas.flushGraphics();
    }

    /**
     * Releases sprite references and forces GC on settings screen exit.
     */
    private void dispose() {
        // Only sprites used by the account and volume views are released, so the state 0 frame
        // painted after a back press can still draw before the loop ends.
        releaseSprites();
        System.gc();
    }

    /**
     * Releases the volume and account sprite references to allow garbage collection.
     */
    private void releaseSprites() {
        if (volumeSprite != null) {
            volumeSprite = null;
        }
        if (volumeBarSprite != null) {
            volumeBarSprite = null;
        }
        if (accountSprites[0] != null) {
            accountSprites[0] = null;
        }
        if (accountSprites[1] != null) {
            accountSprites[1] = null;
        }
        if (accountSprites[2] != null) {
            accountSprites[2] = null;
        }
        if (accountSprites[3] != null) {
            accountSprites[3] = null;
        }
        if (accountSprites[4] != null) {
            accountSprites[4] = null;
        }
        if (accountSprites[5] != null) {
            accountSprites[5] = null;
        }
    }

    // ---- Static utility methods for drawing and array initialization ----

    /**
     * Draws the backdrop column across the whole screen width.
     *
     * @param sx      screen X offset
     * @param sy      screen Y offset
     * @param g       graphics context
     * @param pixels  ARGB pixel array
     */
    private static void drawBackdrop(int sx, int sy, Graphics g, int[] pixels) {
        // Each call draws one column from the array: width 1, scan length 1, 320 rows, with alpha
        // blending on; 240 calls cover the 240x320 screen.
        for (int j = 0; j < 240; j++) {
            g.drawRGB(pixels, 0, 1, sx + j, sy, 1, 320, true);
        }
    }

    /**
     * Fills an int array with the specified value if not already filled.
     *
     * @param pixels array
     * @param value  ARGB pixel value to fill
     */
    private static void fillPixels(int[] pixels, int value) {
        // Only the first element is checked, so an array already holding the value at index 0 is
        // taken as filled.
        if (pixels[0] == value) {
            return;
        }
        for (int i = pixels.length - 1; i >= 0; i--) {
            pixels[i] = value;
        }
    }
}
