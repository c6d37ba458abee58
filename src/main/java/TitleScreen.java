import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Title screen and main menu of the game.
 *
 * <p>Handles two states: the title logo and then menu of options.
 * The menu adapts its layout based on whether a store exists:</p>
 * <ul>
 *   <li><strong>No store:</strong> start game, Settings, Exit</li>
 *   <li><strong>Store exists:</strong> start game (mode 1), start game (mode 2), Settings, Exit</li>
 * </ul>
 *
 * <p>State machine:</p>
 * <pre>
 * state 0 -> title logo visible
 * state 1 -> menu visible, waiting for input
 * state 2 -> selection animation playing
 * </pre>
 *
 * <p>Sprites are loaded lazily when the menu is first opened (state 0 -> 1)
 * to minimize initial memory usage.</p>
 */
public final class TitleScreen {

    // ---- Frame timing ----
    /** Delay between game loop frames (milliseconds). */
    private long frameDelay;
    /** Flag to stop the game loop. */
    private boolean stopped;
    /** Reference to the display canvas. */
    public MusicSettingCanvas canvas;
    /** Graphics context for rendering. */
    public Graphics graphics;

    // ---- Sprites ----
    /** Game title logo (title.png). */
    private Sprite titleSprite;
    /** Cartoon background shown behind the menu. */
    private Sprite backgroundSprite;
    /** Menu panel image (game_menu_1.png). */
    private Sprite menuSprite;

    // ---- Animation ----
    private int frameTick = 0;

    // ---- Audio ----
    /** Background music player for the title screen. */
    public MidiPlayer music;

    // ---- Menu state ----
    /** Current highlighted menu item index. */
    private short menuIndex = 0;

    /** Animated water frame shown at the highlighted menu item. */
    private Sprite waterFrame;
    /** Water splash animation played when a menu item is confirmed. */
    private Sprite waterHighlight;

    /** Water frame animation counter. */
    private int animFrame = 0;
    /** Water frame interval — a new animation starts every {@code animInterval} game ticks. */
    private int animInterval;
    private Random random;

    /** Whether the four-item menu is shown. */
    private boolean fourItemMenu = false;

    /**
     * Screen states:
     * <ul>
     *   <li>0 — Title logo visible</li>
     *   <li>1 — Menu visible, idle</li>
     *   <li>2 — Selection animation playing, then the selected item is opened</li>
     * </ul>
     */
    private short state = 0;

    /**
     * Creates the title screen.
     *
     * @param canvas   the display canvas
     * @param graphics the graphics context
     */
    public TitleScreen(MusicSettingCanvas canvas, Graphics graphics) {
        this.canvas = canvas;
        this.graphics = graphics;
        canvas.setFullScreenMode(true);
        // Only the sleep is fixed, so the real frame period is 33 ms plus the time spent drawing.
        frameDelay = 33;            // ~30 FPS
        stopped = false;

        loadResources();
        reset();
    }

    /**
     * Loads minimal resources required for the title logo only.
     * Menu sprites are loaded lazily by {@link #loadMenuImages()}.
     */
    private void loadResources() {
        random = new Random();

        try {
            music = new MidiPlayer("/sounds/menu.mid", "audio/midi");
            // Only the title logo is needed at startup
            titleSprite = new Sprite(Image.createImage("/image/title.png"));
            System.gc();
        } catch (IOException e) {
            System.err.println("Failed loading images!");
        }
    }

    /**
     * Resets the title screen to its initial state.
     * Determines whether a store exists to configure the menu layout,
     * positions the title logo at center, and starts the music.
     */
    private void reset() {
        fourItemMenu = MusicSettingCanvas.storeExists();
        // Row 1, the second start entry, is highlighted first when a store exists; row 0
        // otherwise.
        menuIndex = (short) (fourItemMenu ? 1 : 0);

        // Center the title logo on screen
        titleSprite.setPosition(
                120 - titleSprite.getWidth() / 2,
                160 - titleSprite.getHeight() / 2);

        state = 0;

        music.looping = true;
        music.setVolume(MusicSettingCanvas.getVolume());
        music.play(1);
    }

    /**
     * Lazily loads the full set of menu sprites.
     * Called when entering the menu from the title screen.
     */
    private void loadMenuImages() {
        try {
            // Menu background + panel
            backgroundSprite = new Sprite(Image.createImage("/image/cartoon.png"));
            menuSprite = new Sprite(Image.createImage("/image/game_menu_1.png"));

            // animation sprites
            waterFrame = new Sprite(Image.createImage("/image/frame_water.png"), 27, 27);
            waterHighlight = new Sprite(Image.createImage("/image/frame_water_ban.png"), 50, 50);

            System.gc();
        } catch (IOException e) {
            System.err.println("Failed loading images!");
        }
        // Center background and position menu panel
        backgroundSprite.setPosition(
                120 - backgroundSprite.getWidth() / 2,
                160 - backgroundSprite.getHeight() / 2);
        menuSprite.setPosition(94, 88);
    }

    private int nextRandom() {
        // The remainder of a negative int keeps its sign, so nextInt() % 5 lies in -4..4 and abs
        // folds it into 0..4; for example -7 % 5 is -2, giving 2.
        return Math.abs(random.nextInt() % 5);
    }

    /**
     * Main game/display loop - runs until {@code stopped} is set to true.
     */
    public final void runLoop() {
        while (!stopped) {
            handleKeys();
            positionHighlight();
            paint(graphics);

            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Picks a random water animation interval (ticks between animation starts).
     */
    private void pickInterval() {
        // Maps 0..4 to 10, 60, 110, 160 or 210 ticks; at 33 ms a tick that is about 0.3 s to 6.9
        // s.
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
     * Handles keyboard input on the title/menu screen.
     *
     * <p>Navigates the menu (up/down), confirms selection (fire), and exits
     * the app or returns to the title (back soft key). Every other handled key
     * opens the menu from the title.</p>
     */
    private void handleKeys() {
        if (canvas.pendingKey == 0) {
            return;
        }

        if (canvas.pendingKey == canvas.upKey
                || canvas.pendingKey == Canvas.KEY_NUM2
                || canvas.pendingKey == -1) {
            // Move selection up
            enterMenu();
            // enterMenu runs first, so a press on the title both opens the menu and moves the
            // selection.
            if (state == 1) {
                menuIndex--;
                if (fourItemMenu) {
                    if (menuIndex < 0) {
                        // Four items wrap over 0..3, three items over 0..2.
                        menuIndex = 3;
                    }
                } else if (menuIndex < 0) {
                    menuIndex = 2;
                }
            }
        } else if (canvas.pendingKey == canvas.leftKey
                || canvas.pendingKey == Canvas.KEY_NUM4
                || canvas.pendingKey == -3) {
            enterMenu();
        } else if (canvas.pendingKey == canvas.downKey
                || canvas.pendingKey == Canvas.KEY_NUM8
                || canvas.pendingKey == -2) {
            // Move selection down
            enterMenu();
            if (state == 1) {
                menuIndex++;
                if (fourItemMenu) {
                    if (menuIndex > 3) {
                        menuIndex = 0;
                    }
                } else if (menuIndex > 2) {
                    menuIndex = 0;
                }
            }
        } else if (canvas.pendingKey == canvas.rightKey
                || canvas.pendingKey == Canvas.KEY_NUM6
                || canvas.pendingKey == -4) {
            enterMenu();
        } else if (canvas.pendingKey == canvas.fireKey
                || canvas.pendingKey == Canvas.KEY_NUM5
                || canvas.pendingKey == -5) {
            // Enter highlighted menu item
            enterMenu();
            confirmSelection();
        } else if (canvas.pendingKey == -7 || canvas.pendingKey == -22) {
            // Back soft key - exit from the title, return to the title from the menu
            if (state == 0) {
                // stop releases the music before the MIDlet is destroyed.
                stop();
                GameMidlet.gm.exit();
            } else if (state == 1) {
                state = 0;
            }
        } else if (canvas.pendingKey == -6 || canvas.pendingKey == -21) {
            // Other soft key - open the menu
            enterMenu();
        }

        // Clearing the key makes each press act on exactly one tick.
        canvas.pendingKey = 0;
    }

    /**
     * Transitions from title (state 0) to the menu (state 1).
     */
    private void enterMenu() {
        if (state == 0) {
            // Menu images are loaded only once; they stay loaded across title and menu switches
            // and are reloaded only after stop has released them.
            if (backgroundSprite == null) {
                loadMenuImages();
            }
            // Counting from 0 here starts the tick guard in confirmSelection when the menu opens.
            frameTick = 0;
            state = 1;
        }
    }

    /**
     * Starts the selection animation once the menu has been shown for a few ticks.
     * Sets the animation speed to advance every tick ({@code animInterval = 1}),
     * then the selection is processed when the animation reaches its last frame.
     */
    private void confirmSelection() {
        // The tick guard stops one fire press from both opening and selecting: enterMenu runs
        // first and resets frameTick to 0, so a fire press on the title only opens the menu.
        if ((state == 1) & (frameTick > 5)) {
            // With an interval of 1, frameTick % 1 is always 0, so the splash advances one frame
            // per tick and reaches frame 4 after 4 ticks, about 132 ms.
            animInterval = 1;
            frameTick = 0;
            // A previous selection leaves the splash on frame 4; without this reset, state 2 would
            // open the item on its first tick.
            waterHighlight.setFrame(0);
            if (fourItemMenu) {
                if (menuIndex == 0) {
                    state = 2;
                } else if (menuIndex == 1) {
                    state = 2;
                } else if (menuIndex == 2) {
                    state = 2;
                } else if (menuIndex == 3) {
                    state = 2;
                }
            } else if (menuIndex == 0) {
                state = 2;
            } else if (menuIndex == 1) {
                state = 2;
            } else if (menuIndex == 2) {
                state = 2;
            }
        }
    }

    /**
     * Positions both the water frame and the splash sprite at the current
     * menu item's location.
     */
    private void positionHighlight() {
        // Nothing is placed in state 0, when the menu sprites may not be loaded yet.
        if (state == 1 || state == 2) {
            if (fourItemMenu) {
                // 4-item menu
                if (menuIndex == 0) { // start game, mode 1
                    // The 50 px splash sits about 11 px up and left of the 27 px frame, roughly
                    // centering it: (50 - 27) / 2 = 11.5.
                    waterFrame.setPosition(62, 103);
                    waterHighlight.setPosition(51, 92);
                } else if (menuIndex == 1) { // start game, mode 2
                    waterFrame.setPosition(69, 124);
                    waterHighlight.setPosition(58, 114);
                } else if (menuIndex == 2) { // Settings
                    waterFrame.setPosition(77, 143);
                    waterHighlight.setPosition(66, 132);
                } else if (menuIndex == 3) { // Exit
                    waterFrame.setPosition(84, 162);
                    waterHighlight.setPosition(73, 151);
                }
            } else if (menuIndex == 0) { // start game, mode 1
                waterFrame.setPosition(62, 103);
                waterHighlight.setPosition(51, 92);
            } else if (menuIndex == 1) { // Settings
                waterFrame.setPosition(77, 143);
                waterHighlight.setPosition(66, 132);
            } else if (menuIndex == 2) { // Exit
                waterFrame.setPosition(84, 162);
                waterHighlight.setPosition(73, 151);
            }
        }
    }

    /**
     * Renders the current screen state to the display.
     *
     * @param graphics the graphics context
     */
    private void paint(Graphics graphics) {
        if (state == 0) {
            // Title logo only
            titleSprite.paint(graphics);
        } else if (state == 1) {
            backgroundSprite.paint(graphics);
            menuSprite.paint(graphics);

            // Render animated water frame
            waterFrame.setFrame(animFrame);
            waterFrame.paint(graphics);

            // Advance animation once started
            if (animFrame != 0) {
                animFrame++;
            }
            // Start new animation when idle
            if (animFrame == 0) {
                // The interval is drawn again on every idle tick, so the animation starts on a
                // tick where frameTick divides by the latest draw, not on a fixed schedule.
                pickInterval();
                if (frameTick % animInterval == 0) {
                    animFrame++;
                }
            }
            // Cycle back to rest frame
            if (animFrame > 2) {
                animFrame = 0;
            }
            frameTick++;
        } else if (state == 2) {
            backgroundSprite.paint(graphics);
            menuSprite.paint(graphics);
            waterHighlight.paint(graphics);

            // Advance splash animation at fixed interval
            if ((frameTick % animInterval == 0) & (waterHighlight.getFrame() != 4)) {
                waterHighlight.nextFrame();
            }
            frameTick++;

            // When the splash animation reaches its last frame, open the selected item
            if (waterHighlight.getFrame() == 4) {
                if (fourItemMenu) {
                    if (menuIndex == 0) { // start game, mode 1
                        stop();
                        if (titleSprite != null) {
                            titleSprite = null;
                        }
                        // The game runs on this thread, so the menu loop waits until it returns;
                        // loadResources and reset then rebuild the music and the title from
                        // scratch.
                        GameScreen gs = new GameScreen(canvas, graphics, 1);
                        gs.run();
                        loadResources();
                        reset();
                        state = 0;
                        // stop set stopped, so it is cleared here for runLoop to keep going on the
                        // title.
                        stopped = false;
                    } else if (menuIndex == 1) { // start game, mode 2
                        stop();
                        if (titleSprite != null) {
                            titleSprite = null;
                        }
                        GameScreen gs = new GameScreen(canvas, graphics, 2);
                        gs.run();
                        loadResources();
                        reset();
                        state = 0;
                        stopped = false;
                    } else if (menuIndex == 2) { // Settings
                        // The settings loop also runs on this thread; the same player is passed so
                        // volume changes apply to the music already playing.
                        stopped = true;
                        SettingsScreen ss = new SettingsScreen(canvas, graphics, music);
                        ss.runLoop();
                        // Settings returns to the menu, not the title, and the title's own sprites
                        // are left loaded.
                        state = 1;
                        stopped = false;
                        if (backgroundSprite == null) {
                            loadMenuImages();
                        }
                    } else if (menuIndex == 3) { // Exit
                        stop();
                        GameMidlet.gm.exit();
                    }
                } else if (menuIndex == 0) { // start game, mode 1
                    stop();
                    if (titleSprite != null) {
                        titleSprite = null;
                    }
                    GameScreen gs = new GameScreen(canvas, graphics, 1);
                    gs.run();
                    loadResources();
                    reset();
                    state = 0;
                    stopped = false;
                } else if (menuIndex == 1) { // Settings
                    stopped = true;
                    SettingsScreen ss = new SettingsScreen(canvas, graphics, music);
                    ss.runLoop();
                    state = 1;
                    stopped = false;
                    if (backgroundSprite == null) {
                        loadMenuImages();
                    }
                } else if (menuIndex == 2) { // Exit
                    stop();
                    GameMidlet.gm.exit();
                }
            }
        }
        // Flushed once per frame, after any game or settings screen has returned.
        canvas.flushGraphics();
    }

    /**
     * Stops the game loop, releases sprites/music, and forces GC.
     */
    private void stop() {
        if (music != null) {
            music.release();
            music = null;
        }
        releaseSprites();
        System.gc();
        // runLoop ends after the current frame finishes.
        stopped = true;
    }

    /**
     * Releases all sprite references to allow garbage collection.
     */
    private void releaseSprites() {
        // random is recreated by loadResources, which both game-start branches call before the
        // title runs again.
        if (random != null) {
            random = null;
        }
        if (backgroundSprite != null) {
            backgroundSprite = null;
        }
        if (menuSprite != null) {
            menuSprite = null;
        }
        if (waterFrame != null) {
            waterFrame = null;
        }
        if (waterHighlight != null) {
            waterHighlight = null;
        }
    }
}
