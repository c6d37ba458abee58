/*
 * Runs a match-three puzzle on a MIDP canvas. run loops handleInput, updateState and renderScreen
 * until finished is set, sleeping frameDelay milliseconds after each frame. The short field state
 * picks the screen: 0 to 4 are the five play stages, 5 the end screen, 6 to 9 the menu, selection,
 * image and volume screens, and 23 a fade that switches to nextState. Input only records intent in
 * flags and pick holders. renderScreen both draws and advances play, stepping the swap slide,
 * match bursts, tile drop, refill and cascade checks over successive frames. Progress goes to a
 * RecordStore so a start with typeLevel 2 resumes from it.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives in instance fields that run's thread reads and writes each frame. The
 * canvas is read for pendingKey and the key codes, and pendingKey is written back to 0 once a key
 * has been handled.
 */
public final class GameScreen
{

	/**
	 * Milliseconds run sleeps after each frame. With 33 a frame takes at least 33 ms, so play runs
	 * at most about 30 frames per second, and every tick counter below counts these frames.
	 */
	private long frameDelay;
	/**
	 * Ends run's loop. Only releaseResources sets it, and the loop tests it before each frame, so
	 * the frame in progress still completes.
	 */
	private boolean finished;
	/**
	 * Supplies pendingKey and the mapped key codes, and receives the flushGraphics call that ends
	 * every frame.
	 */
	public MusicSettingCanvas canvas;
	/**
	 * The drawing target handed to the constructor; run passes it to renderScreen on every frame.
	 */
	public Graphics graphics;
	/**
	 * When true, drawing the board layer also steps sprite 1, and in stages 2 and 4 sprite 3,
	 * through their frames. It starts false.
	 */
	private boolean animateBoard = false;
	/**
	 * Selects whether each tile cell is drawn with its own animGrid frame and whether animGrid
	 * advances. The prepare methods zero animGrid for redrawn cells only while it is set.
	 */
	private boolean animateTiles = true;
	/**
	 * Set by updateCascade when a refill has produced new runs, and cleared when one produces
	 * none. While set, refills put plain random tiles in empty cells instead of special tiles,
	 * with an optional countdown overlay in stages 3 and 4. Each refill also reparks the combo
	 * number so that it slides in again.
	 */
	private boolean cascading = false;
	/**
	 * True while the opening banner plays. The time bar does not drain while it is set, and a new
	 * round sets it again.
	 */
	private boolean readyBanner = true;
	/**
	 * True while the level-up banner plays at the start of stages 1 to 4. A stage change sets this
	 * instead of readyBanner.
	 */
	private boolean stageIntro = false;
	/**
	 * Raised by updateState when the board is cleared and no burst or effect is running.
	 * renderScreen then plays the clear banner and moves on after 50 frames.
	 */
	private boolean passPending = false;
	/**
	 * Raised by updateState when the time bar is empty, cells remain and no burst or effect is
	 * running. renderScreen then plays the failure banner and restarts the round.
	 */
	private boolean failPending = false;
	/**
	 * True from a match until burstFrame passes 4. While it is true, updateState raises neither
	 * passPending nor failPending, so a banner never starts in the middle of a burst.
	 */
	private boolean fired = false;
	/**
	 * True while two picked tiles slide. It blocks cursor movement and new picks, and renderScreen
	 * animates the pair each frame until settleActiveTiles lands them.
	 */
	private boolean swapping = false;
	/**
	 * Set by resolveMatches when a swap formed no run, so that the next slide returns the two
	 * tiles to their cells. settleActiveTiles clears it when that slide lands.
	 */
	private boolean swapBack = false;
	/**
	 * Asks renderScreen for one shiftTilesDown pass per frame. It stays set until a pass moves
	 * nothing.
	 */
	private boolean shiftPending = false;
	/**
	 * Set by each shiftTilesDown pass. Once refillDelay passes 10, empty cells are refilled and
	 * updateCascade runs.
	 */
	private boolean refillPending = false;
	/**
	 * handleInput and resolveMatches raise one of these four for a slide. moveActiveSprites and
	 * settleActiveTiles test them in the order up, down, right, left, and resetMoveState lowers
	 * all four.
	 */
	private boolean swapUp = false;
	private boolean swapDown = false;
	private boolean swapRight = false;
	private boolean swapLeft = false;
	/**
	 * 1 from the moment a swap or cascade marks a run until updateCascade finds no further run.
	 * While it is 1, handleInput ignores cursor moves, picks and fire.
	 */
	private int matchState = 0;
	/**
	 * Set by findVertical4 and findHorizontal4 when a run of four exists. The refill in stages 2
	 * to 4 reads them to decide whether one refilled cell becomes special tile 15 or 16.
	 */
	private boolean vertical4Found = false;
	private boolean horizontal4Found = false;
	/**
	 * Counts of run-of-three centres found by findVertical3 and findHorizontal3. A count of 3 or
	 * more also earns a special tile in the refill of stages 2 to 4.
	 */
	private int vertical3Count = 0;
	private int horizontal3Count = 0;
	/**
	 * Counts refilled cells that passed one of the special-tile tests since resolveMatches or
	 * markMatches last zeroed it. Only the cell that brings it to 1 receives the special value, or
	 * in a cascade the countdown overlay.
	 */
	private int refillCount = 0;
	/**
	 * Set by markMatches for a row or column clear. While it is set the ordinary effect cells in
	 * effectGrid are not drawn. In stages 2 to 4 it clears when effectFrame passes 4.
	 */
	private boolean lineClear = false;
	/**
	 * True for the eight frames of the shuffle fade. The tiles are redrawn at random during that
	 * fade.
	 */
	private boolean shuffling = false;
	/**
	 * Set on every frame while the board counts as cleared. It keeps the menu key from opening the
	 * menu until a round change clears it.
	 */
	private boolean proceedPending = false;
	/**
	 * True while the explosion plays for overlay cells that counted down to 24 in stages 3 and 4.
	 */
	private boolean exploding = false;
	/**
	 * True while the shuffle banner plays, before shuffling takes over.
	 */
	private boolean shuffleNotice = false;
	/**
	 * boardAnimPeriod, effectPeriod and blinkPeriod are used as divisors in modulo tests and must
	 * stay above 0.
	 */
	private int boardAnimPeriod = 300;
	/**
	 * burstFrame and effectFrame each advance when effectTicks is a multiple of this value. With 1
	 * they advance on every increment.
	 */
	private int effectPeriod = 1;
	/**
	 * Pixels a sliding tile moves per frame. With 27-pixel cells the slide passes the target on
	 * the fifth frame, because 4 × 7 = 28 is at least 27, and then snaps to the exact cell.
	 */
	private int slideStep = 7;
	/**
	 * Banner frames step when the banner's tick count is a multiple of this value. With 1 they
	 * step every frame.
	 */
	private int blinkPeriod = 1;
	/**
	 * Horizontal pixels the combo label and number move each frame. It is negative, so they slide
	 * left.
	 */
	private int comboSlideX = -10;
	/**
	 * Screen offset of the board grid. With 8 columns of 27 pixels, column i is drawn at x = 1 +
	 * 120 − 108 + 27i = 13 + 27i.
	 */
	private int boardX = 1;
	/**
	 * Rows start at y 38, so row j is drawn at y = 38 + 27j.
	 */
	private int boardY = 38;
	/**
	 * Added to random draws so new tiles land on the colour sprite indices. getRandomColor then
	 * gives 4 to 7 and getRandomPattern gives 4 to 8.
	 */
	private int colorBase = 4;
	/**
	 * Effect cells are drawn at (27i − 12, 27j + 10). These are screen coordinates, not offset by
	 * boardX or boardY.
	 */
	private int effectOffsetX = 12;
	private int effectOffsetY = 10;
	/**
	 * Milliseconds per time bar segment. With 189 segments a full bar lasts at least 189 × 3.2 s,
	 * roughly ten minutes of play while readyBanner is clear.
	 */
	private int segmentMillis = 3200;
	/**
	 * One player per stage tune, created by initMusic1 to initMusic5. Each is closed when its
	 * stage is left and may be null.
	 */
	public MidiPlayer stageMusic1;
	public MidiPlayer stageMusic2;
	public MidiPlayer stageMusic3;
	public MidiPlayer stageMusic4;
	public MidiPlayer stageMusic5;
	/**
	 * Created by initPassMusic when a board is cleared or the end screen opens, and closed when
	 * the next round or stage begins.
	 */
	public MidiPlayer passMusic;
	/**
	 * Created by initFailMusic when time runs out, and closed when the round restarts.
	 */
	public MidiPlayer failMusic;
	/**
	 * Loaded by loadEndImage before the end screen or stage 4 is entered. State 5 paints it every
	 * frame.
	 */
	private Sprite endSprite;
	/**
	 * Menu background. Its null test tells handleInput whether loadMenuImages has run yet.
	 */
	private Sprite cartoon;
	private Sprite menuSprite;
	private Sprite titleAccountSprite;
	private Sprite volumeSprite;
	private Sprite volumeBarSprite;
	/**
	 * Six images shown one at a time in state 8. loadAccountImages creates them, and leaving state
	 * 8 drops them again.
	 */
	private Sprite[] accountSprites;
	/**
	 * Selects the image shown in state 8. Left and right step it from 0 to 5 with wrap.
	 */
	private short accountIndex = 0;
	/**
	 * Highlighted menu entry, 0 to 4 with wrap. Up and down change it in state 6, and
	 * selectMenuItem and state 7 act on it.
	 */
	private short menuIndex = 0;
	/**
	 * Frame of the menu highlight animation, cycling 0, 1, 2 and back to 0.
	 */
	private int menuAnimFrame = 0;
	/**
	 * Frame counter for the menu screens. It also gates fire, which must wait until it exceeds 5,
	 * and it times the state 7 selection animation.
	 */
	private int menuTicks = 0;
	/**
	 * Volume step from 0 to 5. The value stored is volumeLevel × 20.
	 */
	private short volumeLevel;
	/**
	 * Start mode from the constructor. 1 starts at stage 0, and 2 resumes from the saved record.
	 */
	private int typeLevel;
	/**
	 * Read once in load. saveRecords writes nothing when it is false.
	 */
	private boolean saveEnabled = false;
	private Sprite resetSprite;
	private Sprite digitSprite;
	private Sprite timeBarSprite;
	private Sprite backgroundSprite1;
	private Sprite backgroundSprite2;
	private Sprite comboNumSprite;
	private Sprite shufflesLeftSprite;
	private Sprite comboSprite;
	private Sprite clearSprite;
	private Sprite readySprite;
	private Sprite goSprite;
	private Sprite failSprite;
	private Sprite levelUpSprite;
	/**
	 * Target layer, indexed [column][row]. After prepare, 0 is no cell, 1 a cell still to clear
	 * and 2 a cleared cell, and a round is won when no 1 remains. Each value is also the
	 * frameSprites index that draws the cell.
	 */
	private byte[][] board;
	/**
	 * Holds 9 where the current match cleared a board cell, and 2 elsewhere. Cells at 9 are drawn
	 * with sprite 9 during the effect phase.
	 */
	private byte[][] effectGrid;
	/**
	 * Playing pieces, indexed like board. 0 is no cell and 2 an empty cell awaiting drop or
	 * refill. 4 to 8 are colours, 15 and 16 line-clear specials, 23 a piece every run scan skips,
	 * and 24 a piece that later becomes 23.
	 */
	private byte[][] tiles;
	/**
	 * Used in stages 2 and 4 only. After prepare each cell is 2 (none) or 3 (a blocker). A match
	 * on a 3 turns it into 24 and leaves the board cell under it uncleared that time, so a later
	 * match is needed to clear the cell.
	 */
	private byte[][] blocks;
	/**
	 * Holds 9 or 17 where the current match hit a blocker, and 2 elsewhere. The value is the
	 * sprite index used to draw the hit.
	 */
	private byte[][] blockEffectGrid;
	/**
	 * Per-cell tile animation frame, from 0 to 2.
	 */
	private byte[][] animGrid;
	/**
	 * Scratch grid for match marking: 1 marks a cell to clear and 2 leaves it. Every marking pass
	 * resets the whole grid to 2 first.
	 */
	private byte[][] clearGrid;
	/**
	 * Sprite index of the burst over each cleared tile. Colours 4 to 8 give 10 to 14, a line clear
	 * gives 17, and 2 means no burst.
	 */
	private byte[][] burstGrid;
	/**
	 * Used in stages 3 and 4. 2 means no overlay. A cascade can place 22, each move counts it down
	 * to 18, then 18 becomes 24, which clearExplodedTiles turns into an explosion.
	 */
	private byte[][] overlayGrid;
	/**
	 * Holds 9 while a cell's explosion is drawn with sprite 9, and 2 otherwise.
	 */
	private byte[][] explosionGrid;
	/**
	 * Indexed by cell value, so every value a grid can hold needs a loaded sprite before it is
	 * drawn. One Sprite serves every cell of a value, so each paint is preceded by its own
	 * setPosition and, where needed, setFrame.
	 */
	private Sprite[] frameSprites;
	private Sprite cursorSprite;
	/**
	 * 0 with nothing picked and 1 after fire picked the first cell. It is also the cursor sprite's
	 * frame, so the pick shows on screen.
	 */
	private short cursorFrame = 0;
	/**
	 * Step from 0 to 7, shared by the shuffle fade and the state 23 fade. Each fade ends when
	 * wrapIndex wraps it to 0, so the next fade also starts from 0.
	 */
	private int fadeStep = 0;
	/**
	 * Counted only while state 8 shows. Leaving the menu and starting a round zero it.
	 */
	private int screenTicks = 0;
	/**
	 * Frame of the burst sprites. It also serves as the phase counter that ends fired once it
	 * passes 4.
	 */
	private int burstFrame = 0;
	private int effectTicks = 0;
	/**
	 * Frame counter tested against animInterval to start idle tile animations.
	 */
	private int animTicks = 0;
	/**
	 * Modulus for starting animations. pickInterval sets it to 10, 60, 110, 160 or 210, and
	 * selectMenuItem sets it to 1.
	 */
	private int animInterval;
	/**
	 * Frames the shuffle banner has shown so far.
	 */
	private int shuffleNoticeTicks = 0;
	/**
	 * Frames the failure banner has shown. updateState swaps in the fail tune when it is exactly
	 * 1.
	 */
	private int failTicks = 0;
	/**
	 * Frames the clear banner has shown. updateState saves and swaps in the pass tune when it is
	 * exactly 1.
	 */
	private int clearTicks = 0;
	/**
	 * Frames of the opening or level-up banner. A direction or fire press dismisses the opening
	 * banner once this passes 5.
	 */
	private int introTicks = 0;
	/**
	 * Frames since the opening banner's ramp finished. It drives the go sprite and ends the banner
	 * after 95.
	 */
	private int goTicks = 0;
	/**
	 * Frames of play since the last banner or reset. Moves and picks need it above 5, so the first
	 * five frames of play ignore those keys.
	 */
	private int elapsedTicks = 0;
	/**
	 * Counts board cells drawn while animateBoard is set. It is the dividend for boardAnimPeriod.
	 */
	private int boardAnimTicks = 0;
	/**
	 * Recorded when the second cell is picked, so that resolveMatches can raise the same direction
	 * flag for the slide back.
	 */
	private int swapDirection = 0;
	/**
	 * Frames since the effect phase ended. The refill waits until it passes 10.
	 */
	private int refillDelay = 0;
	/**
	 * Segments left in the time bar, from 189 down to 0. Reaching 0 while cells remain fails the
	 * round.
	 */
	private int timeBarLength = 189;
	/**
	 * Stage being played, from 0 to 4. The header's first digit shows it.
	 */
	private int stageIndex;
	/**
	 * Round within the stage, from 0 to 4. Five cleared rounds advance the stage.
	 */
	private int roundIndex;
	/**
	 * Cascades in the current chain. updateCascade caps it at 10 and zeroes it when a chain ends,
	 * and every round start zeroes it too.
	 */
	private int comboCount = 0;
	/**
	 * Shuffles the player may still use in this round, from 3 down to 0. It is also the frame of
	 * the counter sprite.
	 */
	private int shufflesLeft = 3;
	/**
	 * Frame of the effect sprites, from 0 to 4. It passing 4 ends the effect phase and starts the
	 * drop.
	 */
	private int effectFrame = 0;
	/**
	 * Position in frameSequence for whichever banner is showing. All banners share it, so each
	 * resets it to 0 when it ends.
	 */
	private int bannerStep = 0;
	/**
	 * Seven entries. Every banner indexes this with bannerStep, and bannerStep only grows while it
	 * is 5 or less, so its highest value is 6, the last valid index. A longer ramp needs a longer
	 * table.
	 */
	private int[] frameSequence = {0, 1, 2, 3, 2, 3, 2};
	/**
	 * Frame and length counter for the explosion. It stops the explosion at 4, and
	 * clearExplodedTiles sets it back to 0.
	 */
	private int explosionFrame = 0;
	/**
	 * Third saved value. saveRecords always writes 1, and startLevel advances a round only when it
	 * reads 1.
	 */
	private int stageResult;
	/**
	 * Cursor column and row, indexed like board.
	 */
	private int cursorCol;
	private int cursorRow;
	/**
	 * Each of these eight one-element arrays holds a single value in element 0: the sprite index,
	 * overlay value, column and row of the first and second picked cells.
	 */
	private int[] firstTile;
	private int[] firstOverlay;
	private int[] firstCol;
	private int[] firstRow;
	private int[] secondTile;
	private int[] secondOverlay;
	private int[] secondCol;
	private int[] secondRow;
	/**
	 * Steps taken so far by each sliding tile, in slideStep units. resetMoveState zeroes them when
	 * a slide lands.
	 */
	private int firstStepX;
	private int firstStepY;
	private int secondStepX;
	private int secondStepY;
	/**
	 * Start of the current time bar segment in milliseconds. 0 means hasTimedOut starts a new
	 * segment on its next call.
	 */
	private long lastTickTime = 0L;
	private long endTime = 0L;
	/**
	 * Separate generators for layout and pattern draws, colours, columns and rows, each seeded by
	 * the default constructor.
	 */
	private Random rngPattern;
	private Random rngColor;
	private Random rngColumn;
	private Random rngRow;
	// current screen
	private short state = 0;
	/**
	 * Screen the state 23 fade switches to when it wraps.
	 */
	private short nextState = 0;
	/**
	 * Play state to return to from the menu. It is set only when the menu opens from states 0 to
	 * 4.
	 */
	private short prevState;
	/**
	 * One entry per screen row. drawBackgroundStrip draws it as a 1-pixel column 240 times to tint
	 * the whole 240 by 320 screen.
	 */
	public int[] blackPixels = new int[320];
	/**
	 * Same layout as blackPixels, filled with translucent white and used for the shuffle fade.
	 */
	public int[] whitePixels = new int[320];

	/**
	 * Builds the whole game at once: it loads the startup images, positions sprites and prepares
	 * the first board through load and startLevel. Nothing animates until run is called.
	 */
	public GameScreen(MusicSettingCanvas c, Graphics g, int typelevel) {
		super();
		this.canvas = c;
		this.graphics = g;
		this.typeLevel = typelevel;

		// Positions in this class are computed around the point (120, 160), and the tint strips
		// cover 240 by 320.
		c.setFullScreenMode(true);
		frameDelay = 33;

		finished = false;
		// loadImages must run before load, because load positions the sprites it creates.
		loadImages();
		load();

	}

	/**
	 * Allocates the helper grids and pick holders and loads the sprites every stage needs. Slots
	 * 3, 9 to 13 and 15 to 24 of frameSprites stay null until the lazy loaders fill them.
	 */
	private void loadImages()
	{
		rngPattern = new Random();
		rngColor = new Random();
		rngColumn = new Random();
		rngRow = new Random();
		// 25 slots, so 24 is the highest cell value any grid may hold.
		frameSprites = new Sprite[25];
		// The helper grids are fixed at 8 by 8. The loops that walk tiles also index these grids,
		// so a LevelData layout larger than 8 columns or 8 rows would index past them.
		animGrid = new byte[8][8];
		clearGrid = new byte[8][8];
		burstGrid = new byte[8][8];
		effectGrid = new byte[8][8];
		blockEffectGrid = new byte[8][8];
		overlayGrid = new byte[8][8];
		explosionGrid = new byte[8][8];
		// One-element holders for the two picks. Every reader uses element 0 only.
		firstTile = new int[1];
		firstCol = new int[1];
		firstRow = new int[1];
		secondTile = new int[1];
		secondCol = new int[1];
		secondRow = new int[1];
		firstOverlay = new int[1];
		secondOverlay = new int[1];
		try
		{
			backgroundSprite1 = new Sprite(Image.createImage("/image/background_1.png"));
			backgroundSprite2 = new Sprite(Image.createImage("/image/background_2.png"));
			// A Sprite built with a frame size is cut into frames of that size. 27 by 27 matches
			// the cell pitch used in every position calculation.
			frameSprites[0] = new Sprite(Image.createImage("/image/frame_black.png"), 27, 27);
			frameSprites[1] = new Sprite(Image.createImage("/image/frame_fire.png"), 27, 27);
			frameSprites[2] = new Sprite(Image.createImage("/image/frame_0.png"), 27, 27);
			frameSprites[4] = new Sprite(Image.createImage("/image/frame_blue.png"), 27, 27);
			frameSprites[5] = new Sprite(Image.createImage("/image/frame_green.png"), 27, 27);
			frameSprites[6] = new Sprite(Image.createImage("/image/frame_purple.png"), 27, 27);
			frameSprites[7] = new Sprite(Image.createImage("/image/frame_ice.png"), 27, 27);
			frameSprites[8] = new Sprite(Image.createImage("/image/frame_water.png"), 27, 27);
			// Slot 14 is loaded at startup because it serves both burst value 14 and the menu
			// selection animation.
			frameSprites[14] = new Sprite(Image.createImage("/image/frame_water_ban.png"), 50, 50);
			// The cursor frame is 33 by 32, slightly larger than a cell so it can surround one.
			cursorSprite = new Sprite(Image.createImage("/image/frame_choice.png"), 33, 32);
			// Frames of 1 by 15 pixels: each time bar segment is one pixel wide and drawn with its
			// own frame.
			timeBarSprite = new Sprite(Image.createImage("/image/time_bar.png"), 1, 15);
			// 9 by 9 digit frames for the stage and round numbers in the header.
			digitSprite = new Sprite(Image.createImage("/image/12345.png"), 9, 9);
			comboSprite = new Sprite(Image.createImage("/image/combo.png"));
			// Frames of 15 by 20 pixels for the shuffles-left digit.
			shufflesLeftSprite = new Sprite(Image.createImage("/image/number.png"), 15, 20);
			clearSprite = new Sprite(Image.createImage("/image/clear.png"), 122, 40);
			readySprite = new Sprite(Image.createImage("/image/ready.png"), 131, 38);
			goSprite = new Sprite(Image.createImage("/image/go.png"), 76, 36);
			failSprite = new Sprite(Image.createImage("/image/gameover.png"), 130, 62);
			levelUpSprite = new Sprite(Image.createImage("/image/levelup.png"), 143, 33);
			resetSprite = new Sprite(Image.createImage("/image/reset.png"), 124, 42);
			comboNumSprite = new Sprite(Image.createImage("/image/combo_num.png"), 34, 35);
			// Collects after the batch of image loads, as every loader here does.
			System.gc();
		}
		catch (IOException ioex)
		{
			// After a failure the sprites not yet created stay null.
			System.err.println("Failed loading images!");
		}
	}

	/**
	 * Fills the tint buffers, positions the fixed HUD sprites around the first background, and
	 * starts the first level.
	 */
	private void load()
	{
		// semi-transparent black and white line buffers
		fillIfDifferent(blackPixels, 0x77000000);
		fillIfDifferent(whitePixels, 0x77FFFFFF);
		// Decides once, at start-up, whether clears are saved.
		saveEnabled = MusicSettingCanvas.storeExists();
		// Centres the background on (120, 160). The combo positions below are measured from its
		// right edge.
		backgroundSprite1.setPosition(120 - backgroundSprite1.getWidth() / 2, 160 - backgroundSprite1.getHeight() / 2);
		// The second background is painted after the board and cursor each frame, so it covers
		// them wherever it overlaps.
		backgroundSprite2.setPosition(backgroundSprite1.getX() + 10, 173);
		timeBarSprite.setPosition(5, 14);
		// The combo label rests just past the background's right edge, and slides in from there.
		comboSprite.setPosition(backgroundSprite1.getX() + backgroundSprite1.getWidth(), 265);
		// comboCount is 0 here, so the number starts on frame 0.
		comboNumSprite.setFrame(comboCount);
		comboNumSprite.setPosition(backgroundSprite1.getX() + comboSprite.getWidth() + backgroundSprite1.getWidth(), 258);
		// Sprite 1 draws board value 1. nextFrame walks this sequence 0, 1, 2, 1, 0 instead of the
		// raw frame order.
		int[] fireSequence = {0, 1, 2, 1, 0};
		frameSprites[1].setFrameSequence(fireSequence);
		// The banners are centred horizontally at y 128.
		readySprite.setPosition(120 - readySprite.getWidth() / 2, 128);
		goSprite.setPosition(120 - goSprite.getWidth() / 2, 128);
		clearSprite.setPosition(120 - clearSprite.getWidth() / 2, 128);
		levelUpSprite.setPosition(120 - levelUpSprite.getWidth() / 2, 128);
		// The failure banner is 62 pixels tall, so it starts higher, at y 112.
		failSprite.setPosition(120 - failSprite.getWidth() / 2, 112);
		resetSprite.setPosition(120 - resetSprite.getWidth() / 2, 128);
		// Positioning comes before startLevel, because startLevel does not touch these sprites.
		startLevel();
	}

	/**
	 * Chooses the first stage from typeLevel and, for typeLevel 2, from the saved record. It then
	 * loads the lazy sprite batches that stage needs, prepares the board and creates its tune. Any
	 * other typeLevel prepares nothing.
	 */
	private void startLevel()
	{
		if (typeLevel == 1)
		{
			stageIndex = 0;
			roundIndex = 0;
			state = 0;
			// state must already hold the wanted set here, because prepareStage1 chooses
			// between the stage 1A and 1B layouts from it.
			prepareStage1();
			initMusic1();
			return;
		}
		if (typeLevel == 2)
		{
			// Fills stageIndex, roundIndex and stageResult from the record store when one exists.
			loadRecords();
			// advance one round, or one stage after the fifth round
			if (stageResult == 0)
			{
				// Result 0 starts over at stage 0, round 0. That includes a missing store, where
				// loadRecords sets both indexes to 0 and stageResult keeps its default 0.
				stageIndex = 0;
				roundIndex = 0;
			} else if (stageResult == 1)
			{
				// Worked example: a record of stage 1, round 4, result 1 resumes at stage 2, round
				// 0. Stage 4, round 4 stays on that final round.
				if (roundIndex != 4)
				{
					roundIndex++;
				} else if (stageIndex != 4 & roundIndex == 4)
				{
					stageIndex++;
					roundIndex = 0;
				} else if (stageIndex == 4 & roundIndex == 4)
				{
					stageIndex = 4;
					roundIndex = 4;
				}
			}
			// Stages 0 and 1 share prepareStage1 and differ only in the state value set just
			// before it.
			if (stageIndex == 0)
			{
				state = 0;
				prepareStage1();
				initMusic1();
				return;
			}
			if (stageIndex == 1)
			{
				state = 1;
				prepareStage1();
				initMusic2();
				return;
			}
			if (stageIndex == 2)
			{
				// frameSprites[15] stands for the whole loadSpecialImages batch and
				// frameSprites[19] for the countdown batch. Stages from 2 on need sprites 3, 15,
				// 16, 17 and 24, and stages 3 and 4 also need 18 to 23.
				if (frameSprites[15] == null)
				{
					loadSpecialImages();
				}
				state = 2;
				prepareStage2();
				initMusic3();
				return;
			}
			if (stageIndex == 3)
			{
				if (frameSprites[15] == null)
				{
					loadSpecialImages();
				}
				if (frameSprites[19] == null)
				{
					loadCountdownImages();
				}
				state = 3;
				prepareStage3();
				initMusic4();
				return;
			}
			if (stageIndex == 4)
			{
				if (frameSprites[15] == null)
				{
					loadSpecialImages();
				}
				if (frameSprites[19] == null)
				{
					loadCountdownImages();
				}
				// Stage 4 also needs the end image, because finishing it leads to state 5, which
				// paints endSprite unchecked.
				if (endSprite == null)
				{
					loadEndImage();
				}
				state = 4;
				prepareStage4();
				initMusic5();
			}
		}
	}

	/**
	 * Returns 0 to 3. The remainder of a signed int lies between −3 and 3 and Math.abs folds it.
	 * For example −7 % 4 is −3, giving 3.
	 */
	private int getRandomColor()
	{

		return Math.abs(rngColor.nextInt() % 4);
	}

	/**
	 * Returns 0 to 4, folding the signed remainder in the same way as getRandomColor.
	 */
	private int getRandomPattern()
	{

		return Math.abs(rngPattern.nextInt() % 5);
	}

	/**
	 * Returns a column from 0 to board.length − 1, so board must be set before the call.
	 */
	private int getRandomColumn()
	{

		return Math.abs(rngColumn.nextInt() % board.length);
	}

	private int getRandomRow()
	{

		// The + 1 binds before Math.abs, so the result runs from 0 to board[0].length inclusive.
		// With 8 rows that is 0..8, which is why callers clamp 8 down to 7.
		return Math.abs(rngRow.nextInt() % board[0].length + 1);
	}

	/**
	 * Maps a draw of 0 to 4 onto 10 + 50 × draw, that is 10, 60, 110, 160 or 210. A draw of 2
	 * gives 110. The result goes into animInterval rather than being returned.
	 */
	private void pickInterval()
	{

		animInterval = getRandomPattern();
		if (animInterval == 0)
		{

			animInterval = 10;
		} else
		{
			if (animInterval == 1)
			{
				animInterval = 60;
			} else
			{
				if (animInterval == 2)
				{
					animInterval = 110;
				} else
				{
					if (animInterval == 3)
					{
						animInterval = 160;
					} else
					{
						if (animInterval == 4)
						{
							animInterval = 210;
						}
					}
				}
			}
		}
	}

	/**
	 * Picks a stage 1A or 1B layout from state, normalises the board and colours the tiles at
	 * random. It then rerolls runs already in place and drops the cursor on a cell to clear. Every
	 * prepare method keeps this order, so the cursor is placed only on the final board.
	 */
	private void prepareStage1()
	{

		if (state == 0)
		{
			generateLevelStage1A();
		}
		if (state == 1)
		{
			generateLevelStage1B();
		}

		// Any board value other than 0 and 1 becomes 1, so a layout may use other codes and they
		// all start as cells to clear.
		for (int i = 0; i < board.length; i++)
		{
			for (int j = 0; j < board[0].length; j++)
			{
				if (board[i][j] != 0 & board[i][j] != 1)
				{
					board[i][j] = 1;
				}

			}
		}

		for (int i = 0; i < tiles.length; i++)
		{
			for (int j = 0; j < tiles[0].length; j++)
			{
				if (tiles[i][j] != 0)
				{
					// Non-empty tiles get a random value from 4 to 7 (colour 0..3 plus
					// colorBase).
					tiles[i][j] = (byte) (getRandomColor() + colorBase);
					// animGrid is only cleared while animateTiles is set.
					if (animateTiles)
					{
						animGrid[i][j] = 0;
					}
				}

			}
		}

		// Random colouring can form runs. rescanBoard rerolls them so play starts without a free
		// match.
		rescanBoard();

		// Runs last because it looks for a cell whose board value is 1.
		placeCursorRandomly();

	}

	/**
	 * Builds a stage 2 board like prepareStage1 does, plus a blocks layer. Tiles use
	 * getRandomPattern, which gives five colours, 4 to 8.
	 */
	private void prepareStage2()
	{

		generateLevelStage2();

		for (int i = 0; i < board.length; i++)
		{
			for (int j = 0; j < board[0].length; j++)
			{
				if (board[i][j] != 0 & board[i][j] != 1)
				{
					board[i][j] = 1;
				}

			}
		}

		// Every blocks value other than 2 becomes 3, so any other code in a layout starts as an
		// intact blocker.
		for (int i = 0; i < blocks.length; i++)
		{
			for (int j = 0; j < blocks[0].length; j++)
			{
				if (blocks[i][j] != 2)
				{

					blocks[i][j] = 3;

				}

			}
		}

		for (int i = 0; i < tiles.length; i++)
		{
			for (int j = 0; j < tiles[0].length; j++)
			{
				// Tiles equal to 0 or 4 keep their value; every other tile is redrawn to 4..8
				// (pattern 0..4 plus colorBase).
				if (tiles[i][j] != 0 & tiles[i][j] != 4)
				{
					tiles[i][j] = (byte) (getRandomPattern() + colorBase);
					if (animateTiles)
					{
						animGrid[i][j] = 0;
					}
				}

			}
		}

		// rescanBoard reads state to choose between colours and patterns, so callers set state to
		// the stage or to 23 before preparing.
		rescanBoard();

		placeCursorRandomly();

	}

	/**
	 * Builds a stage 3 board: no blocks layer, but every overlay and explosion cell is reset to 2,
	 * so countdowns from an earlier board never carry over.
	 */
	private void prepareStage3()
	{

		generateLevelStage3();

		for (int i = 0; i < board.length; i++)
		{
			for (int j = 0; j < board[0].length; j++)
			{
				if (board[i][j] != 0 & board[i][j] != 1)
				{
					board[i][j] = 1;
				}

			}

		}

		// The board starts free of overlays. Countdown overlays are placed later, by cascade
		// refills.
		for (int i = 0; i < overlayGrid.length; i++)
		{
			for (int j = 0; j < overlayGrid[0].length; j++)
			{
				overlayGrid[i][j] = 2;
				explosionGrid[i][j] = 2;
			}

		}

		for (int i = 0; i < tiles.length; i++)
		{
			for (int j = 0; j < tiles[0].length; j++)
			{
				if (tiles[i][j] != 0 & tiles[i][j] != 4)
				{
					tiles[i][j] = (byte) (getRandomPattern() + colorBase);
					if (animateTiles)
					{
						animGrid[i][j] = 0;
					}
				}

			}

		}

		rescanBoard();

		placeCursorRandomly();

	}

	/**
	 * Builds a stage 4 board, which combines stage 2's blocks with stage 3's overlays.
	 */
	private void prepareStage4()
	{

		generateLevelStage4();

		for (int i = 0; i < board.length; i++)
		{
			for (int j = 0; j < board[0].length; j++)
			{
				if (board[i][j] != 0 & board[i][j] != 1)
				{
					board[i][j] = 1;
				}

			}
		}

		for (int i = 0; i < blocks.length; i++)
		{
			for (int j = 0; j < blocks[0].length; j++)
			{
				if (blocks[i][j] != 2)
				{

					blocks[i][j] = 3;

				}

			}
		}

		for (int i = 0; i < overlayGrid.length; i++)
		{
			for (int j = 0; j < overlayGrid[0].length; j++)
			{
				overlayGrid[i][j] = 2;
				explosionGrid[i][j] = 2;
			}
		}

		for (int i = 0; i < tiles.length; i++)
		{
			for (int j = 0; j < tiles[0].length; j++)
			{
				if (tiles[i][j] != 0 & tiles[i][j] != 4)
				{
					tiles[i][j] = (byte) (getRandomPattern() + colorBase);
					if (animateTiles)
					{
						animGrid[i][j] = 0;
					}
				}

			}
		}

		rescanBoard();

		placeCursorRandomly();

	}

	/**
	 * Each test draws a new number from rngPattern, so the chain does not branch on one value.
	 * Layout 0 is taken when the first draw is 0, layout 1 when the first is not 0 and the second
	 * is 1, and so on. If all five miss, the method calls itself to try again. The arrays are
	 * taken by reference, so later writes to board and tiles land in the LevelData arrays
	 * themselves.
	 */
	private void generateLevelStage1A()
	{

		if (getRandomPattern() == 0)
		{
			board = LevelData.level1Board0;
			tiles = LevelData.level1Tiles0;
		} else
		{
			if (getRandomPattern() == 1)
			{
				board = LevelData.level1Board1;
				tiles = LevelData.level1Tiles1;
			} else
			{
				if (getRandomPattern() == 2)
				{
					board = LevelData.level1Board2;
					tiles = LevelData.level1Tiles2;
				} else
				{
					if (getRandomPattern() == 3)
					{
						board = LevelData.level1Board3;
						tiles = LevelData.level1Tiles3;
					} else
					{
						if (getRandomPattern() == 4)
						{
							board = LevelData.level1Board4;
							tiles = LevelData.level1Tiles4;
						} else
						{
							getRandomPattern();
							generateLevelStage1A();
						}
					}
				}
			}
		}

	}

	/**
	 * Same draw chain as generateLevelStage1A, over the level2 layouts used for stage 1.
	 */
	private void generateLevelStage1B()
	{

		if (getRandomPattern() == 0)
		{
			board = LevelData.level2Board0;
			tiles = LevelData.level2Tiles0;
		} else
		{
			if (getRandomPattern() == 1)
			{
				board = LevelData.level2Board1;
				tiles = LevelData.level2Tiles1;
			} else
			{
				if (getRandomPattern() == 2)
				{
					board = LevelData.level2Board2;
					tiles = LevelData.level2Tiles2;
				} else
				{
					if (getRandomPattern() == 3)
					{
						board = LevelData.level2Board3;
						tiles = LevelData.level2Tiles3;
					} else
					{
						if (getRandomPattern() == 4)
						{
							board = LevelData.level2Board4;
							tiles = LevelData.level2Tiles4;
						} else
						{
							getRandomPattern();
							generateLevelStage1B();
						}
					}
				}
			}
		}

	}

	/**
	 * Same draw chain over the level3 layouts, also choosing the matching blocks grid.
	 */
	private void generateLevelStage2()
	{

		if (getRandomPattern() == 0)
		{
			board = LevelData.level3Board0;
			tiles = LevelData.level3Tiles0;
			blocks = LevelData.level3Blocks0;
		} else
		{
			if (getRandomPattern() == 1)
			{
				board = LevelData.level3Board1;
				tiles = LevelData.level3Tiles1;
				blocks = LevelData.level3Blocks1;
			} else
			{
				if (getRandomPattern() == 2)
				{
					board = LevelData.level3Board2;
					tiles = LevelData.level3Tiles2;
					blocks = LevelData.level3Blocks2;
				} else
				{
					if (getRandomPattern() == 3)
					{
						board = LevelData.level3Board3;
						tiles = LevelData.level3Tiles3;
						blocks = LevelData.level3Blocks3;
					} else
					{
						if (getRandomPattern() == 4)
						{
							board = LevelData.level3Board4;
							tiles = LevelData.level3Tiles4;
							blocks = LevelData.level3Blocks4;
						} else
						{
							getRandomPattern();
							generateLevelStage2();
						}
					}
				}
			}
		}

	}

	/**
	 * Same draw chain over the level4 layouts used for stage 3, which have no blocks grid.
	 */
	private void generateLevelStage3()
	{

		if (getRandomPattern() == 0)
		{
			board = LevelData.level4Board0;
			tiles = LevelData.level4Tiles0;
		} else
		{
			if (getRandomPattern() == 1)
			{
				board = LevelData.level4Board1;
				tiles = LevelData.level4Tiles1;
			} else
			{
				if (getRandomPattern() == 2)
				{
					board = LevelData.level4Board2;
					tiles = LevelData.level4Tiles2;
				} else
				{
					if (getRandomPattern() == 3)
					{
						board = LevelData.level4Board3;
						tiles = LevelData.level4Tiles3;
					} else
					{
						if (getRandomPattern() == 4)
						{
							board = LevelData.level4Board4;
							tiles = LevelData.level4Tiles4;
						} else
						{
							getRandomPattern();
							generateLevelStage3();
						}
					}
				}
			}
		}

	}

	/**
	 * Same draw chain over the level5 layouts, with their blocks grids.
	 */
	private void generateLevelStage4()
	{

		if (getRandomPattern() == 0)
		{
			board = LevelData.level5Board0;
			tiles = LevelData.level5Tiles0;
			blocks = LevelData.level5Blocks0;
		} else
		{
			if (getRandomPattern() == 1)
			{
				board = LevelData.level5Board1;
				tiles = LevelData.level5Tiles1;
				blocks = LevelData.level5Blocks1;
			} else
			{
				if (getRandomPattern() == 2)
				{
					board = LevelData.level5Board2;
					tiles = LevelData.level5Tiles2;
					blocks = LevelData.level5Blocks2;
				} else
				{
					if (getRandomPattern() == 3)
					{
						board = LevelData.level5Board3;
						tiles = LevelData.level5Tiles3;
						blocks = LevelData.level5Blocks3;
					} else
					{
						if (getRandomPattern() == 4)
						{
							board = LevelData.level5Board4;
							tiles = LevelData.level5Tiles4;
							blocks = LevelData.level5Blocks4;
						} else
						{
							getRandomPattern();
							generateLevelStage4();
						}
					}
				}
			}
		}

	}

	/**
	 * Draws a random cell and keeps redrawing while its board value is not 1. The nested loops
	 * only count attempts, at most 64 redraws on an 8 by 8 board, after which the last draw stands
	 * whatever its value.
	 */
	private void placeCursorRandomly()
	{

		cursorCol = getRandomColumn();
		cursorRow = getRandomRow();
		// getRandomRow can return board[0].length itself, so clamp it to the last row.
		if (cursorRow >= board[0].length)
		{

			cursorRow = board[0].length - 1;
		}

		// The loop counters are never used as coordinates; they only bound the number of retries.
		for (int i = 0; i < board.length; i++)
		{
			for (int j = 0; j < board[0].length; j++)
			{
				if (board[cursorCol][cursorRow] != 1)
				{

					cursorCol = getRandomColumn();
					cursorRow = getRandomRow();
					if (cursorRow >= board[0].length)
					{

						cursorRow = board[0].length - 1;
					}
				}

			}
		}

	}

	/**
	 * Frame loop on the calling thread: input, then the game rules, then drawing and flushing,
	 * then the sleep. A key handled at the top of an iteration already affects that iteration's
	 * update and drawing.
	 */
	public final void run()
	{
		while (!finished)
		{

			handleInput();
			updateState();
			renderScreen(graphics);

			try
			{
				// An interrupted sleep is ignored and the loop carries on.
				Thread.sleep(frameDelay);
			} catch (InterruptedException ie)
			{
			}
		}
	}

    // Handles the pending key: cursor movement, selection, menu navigation and volume changes.
    private void handleInput() {
        // One key is handled per frame, and pendingKey is set back to 0 afterwards so that it is
        // handled only once.
        if (this.canvas.pendingKey != 0) {
            // Each direction accepts the mapped key, its keypad digit or a raw code.
            if (this.canvas.pendingKey == this.canvas.upKey || this.canvas.pendingKey == Canvas.KEY_NUM2 || this.canvas.pendingKey == -1) {
                // A direction or fire press during a banner that has run more than 5 frames ends
                // it at once. Zeroing elapsedTicks here also makes the movement test below fail,
                // so the dismissing press does not move the cursor.
                if (this.introTicks > 5) {
                    this.elapsedTicks = 0;
                    this.readyBanner = false;
                    this.stageIntro = false;
                    this.introTicks = 0;
                    this.goTicks = 0;
                    this.bannerStep = 0;
                }
                // Movement needs no swap or match chain running, no fade (23), shuffle or shuffle
                // notice, not the menu (6), and more than 5 frames of play.
                if (!this.swapping & this.matchState != 1 & this.state != 23 & !this.shuffling & !this.shuffleNotice & state != 6
                        & this.elapsedTicks > 5) {
                    this.cursorRow -= 1;
                    if (this.cursorRow < 0) {
                        this.cursorRow = this.board[0].length - 1;
                    }

                    // Landed on an empty cell: move to an occupied one in the same column
                    if (this.board[this.cursorCol][this.cursorRow] == 0) {
                        // Searches from the bottom row upward, so the cursor lands on the lowest
                        // non-empty cell of the column. If the whole column is empty it stays on
                        // the empty cell.
                        for (int i2 = this.board[0].length - 1; i2 >= 0; i2--) {
                            if (this.board[this.cursorCol][i2] != 0) {
                                this.cursorRow = i2;
                                break;
                            }
                        }
                    }
                }

                // Runs after the cursor move in the same press, so with a cell already picked
                // (cursorFrame != 0) the moved-to cell becomes the second pick. swapping then
                // blocks further moves until fire clears it. swapDirection encodes the direction:
                // up 1, left 2, down 3, right 4.
                if (!this.swapping & cursorFrame != 0 & matchState != 1 & state != 23 & !shuffling & !shuffleNotice
                        & state != 6) {
                    secondTile[0] = tiles[cursorCol][cursorRow];
                    // secondCol[0] receives the column and secondRow[0] the row.
                    secondCol[0] = cursorCol;
                    secondRow[0] = cursorRow;
                    // Overlays exist only in stages 3 and 4, so only those states record one for
                    // the second cell.
                    if (state == 3 || state == 4) {
                        secondOverlay[0] = overlayGrid[cursorCol][cursorRow];
                    }
                    swapping = true;
                    swapUp = true;
                    swapDirection = 1;
                    if (state == 3 || state == 4) {
                        // In stages 3 and 4 every move counts all overlays down one step,
                        // including those under the two picked cells.
                        decrementOverlayCounters();
                    }
                }

                // In the menu the same key moves the highlight up, wrapping from entry 0 to entry
                // 4. updateState then moves the highlight sprites to match.
                if (this.state == 6) {
                    this.menuIndex -= 1;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 4;
                    }
                }
            } else if (this.canvas.pendingKey == this.canvas.leftKey || this.canvas.pendingKey == Canvas.KEY_NUM4 || this.canvas.pendingKey == -3) {
                if (this.introTicks > 5) {
                    this.elapsedTicks = 0;
                    this.readyBanner = false;
                    this.stageIntro = false;
                    this.introTicks = 0;
                    this.goTicks = 0;
                    this.bannerStep = 0;
                }
                // Left and right are not blocked by state 6, but they are blocked in states 8 and
                // 9, where they change the image and the volume instead.
                if (!this.swapping & this.matchState != 1 & this.state != 23 & !this.shuffling & !this.shuffleNotice
                        & state != 9 & state != 8
                        & this.elapsedTicks > 5) {
                    this.cursorCol -= 1;
                    if (this.cursorCol < 0) {
                        this.cursorCol = (this.board.length - 1);
                    }

                    if (this.board[this.cursorCol][this.cursorRow] == 0) {
                        // Searches from the rightmost column leftward along the row for a
                        // non-empty cell.
                        for (int i1 = this.board.length - 1; i1 >= 0; i1--) {
                            if (this.board[i1][this.cursorRow] != 0) {
                                this.cursorCol = i1;
                                break;
                            }
                        }
                    }
                }
                if (!this.swapping & cursorFrame != 0 & matchState != 1 & state != 23 & !shuffling & !shuffleNotice
                        & state != 9 & state != 8) {
                    secondTile[0] = tiles[cursorCol][cursorRow];
                    secondCol[0] = cursorCol;
                    secondRow[0] = cursorRow;
                    if (state == 3 || state == 4) {
                        secondOverlay[0] = overlayGrid[cursorCol][cursorRow];
                    }
                    swapping = true;
                    swapLeft = true;
                    swapDirection = 2;
                    if (state == 3 || state == 4) {
                        decrementOverlayCounters();
                    }
                }

                if (this.state == 9) {
                    // Volume steps are clamped to 0..5 rather than wrapped. The volume is
                    // volumeLevel * 20, so step 3 gives 60 and the range is 0 to 100.
                    this.volumeLevel -= 1;
                    if (this.volumeLevel < 0) {
                        this.volumeLevel = 0;
                    }
                    // The new level is stored first, and updateVolumes then pushes the stored
                    // value to every player that exists.
                    MusicSettingCanvas.setVolume(this.volumeLevel * 20);
                    this.updateVolumes();
                } else if (this.state == 8) {
                    // Images cycle 0 to 5 with wrap. updateState positions the newly chosen one on
                    // the next update.
                    this.accountIndex -= 1;
                    if (this.accountIndex < 0) {
                        this.accountIndex = 5;
                    }
                }
            } else if (this.canvas.pendingKey == this.canvas.downKey || this.canvas.pendingKey == Canvas.KEY_NUM8 || this.canvas.pendingKey == -2) {
                if (this.introTicks > 5) {
                    this.elapsedTicks = 0;
                    this.readyBanner = false;
                    this.stageIntro = false;
                    this.introTicks = 0;
                    this.goTicks = 0;
                    this.bannerStep = 0;
                }

                // Down and right test elapsedTicks first, but & evaluates every operand anyway, so
                // the order of the tests changes nothing.
                if (this.elapsedTicks > 5 & !this.swapping & this.matchState != 1 & this.state != 23 & !this.shuffling & !this.shuffleNotice
                        & state != 6) {
                    this.cursorRow += 1;
                    if (this.cursorRow > this.board[0].length - 1) {
                        this.cursorRow = 0;
                    }

                    if (this.board[this.cursorCol][this.cursorRow] == 0) {
                        // Searches from the top row downward, the reverse of the up key, so the
                        // cursor lands on the highest non-empty cell.
                        for (int i = 0; i < this.board[0].length; i++) {
                            if (this.board[this.cursorCol][i] != 0) {
                                this.cursorRow = i;
                                break;
                            }
                        }
                    }
                }
                if (!this.swapping & cursorFrame != 0 & matchState != 1 & state != 23 & !shuffling & !shuffleNotice
                        & state != 6) {
                    secondTile[0] = tiles[cursorCol][cursorRow];
                    secondCol[0] = cursorCol;
                    secondRow[0] = cursorRow;
                    if (state == 3 || state == 4) {
                        secondOverlay[0] = overlayGrid[cursorCol][cursorRow];
                    }
                    swapping = true;
                    swapDown = true;
                    swapDirection = 3;
                    if (state == 3 || state == 4) {
                        decrementOverlayCounters();
                    }
                }
                // In the menu the highlight moves down, wrapping from entry 4 to entry 0.
                if (this.state == 6) {
                    this.menuIndex += 1;
                    if (this.menuIndex > 4) {
                        this.menuIndex = 0;
                    }
                }
            } else if (this.canvas.pendingKey == this.canvas.rightKey || this.canvas.pendingKey == Canvas.KEY_NUM6 || this.canvas.pendingKey == -4) {
                if (this.introTicks > 5) {
                    this.elapsedTicks = 0;
                    this.readyBanner = false;
                    this.stageIntro = false;
                    this.introTicks = 0;
                    this.goTicks = 0;
                    this.bannerStep = 0;
                }
                if (this.elapsedTicks > 5 & !this.swapping & this.matchState != 1 & this.state != 23 & !this.shuffling & !this.shuffleNotice
                        & state != 9 & state != 8) {
                    this.cursorCol += 1;
                    if (this.cursorCol > this.board.length - 1) {
                        this.cursorCol = 0;
                    }

                    if (this.board[this.cursorCol][this.cursorRow] == 0) {
                        // Searches from column 0 rightward along the row.
                        for (int i = 0; i < this.board.length; i++) {
                            if (this.board[i][this.cursorRow] != 0) {
                                this.cursorCol = i;
                                break;
                            }
                        }
                    }
                }
                if (!this.swapping & cursorFrame != 0 & matchState != 1 & state != 23 & !shuffling & !shuffleNotice
                        & state != 9 & state != 8) {
                    secondTile[0] = tiles[cursorCol][cursorRow];
                    secondCol[0] = cursorCol;
                    secondRow[0] = cursorRow;
                    if (state == 3 || state == 4) {
                        secondOverlay[0] = overlayGrid[cursorCol][cursorRow];
                    }
                    swapping = true;
                    swapRight = true;
                    swapDirection = 4;
                    if (state == 3 || state == 4) {
                        decrementOverlayCounters();
                    }
                }
                if (this.state == 9) {
                    this.volumeLevel += 1;
                    if (this.volumeLevel > 5) {
                        this.volumeLevel = 5;
                    }
                    MusicSettingCanvas.setVolume(this.volumeLevel * 20);
                    this.updateVolumes();
                } else {
                    if (this.state == 8) {
                        this.accountIndex += 1;
                        if (this.accountIndex > 5) {
                            this.accountIndex = 0;
                        }
                    }
                }
            } else if (this.canvas.pendingKey == this.canvas.fireKey || this.canvas.pendingKey == Canvas.KEY_NUM5 || this.canvas.pendingKey == -5) {
                // The burst sprites 9 to 13 load on the first fire press, before any swap can make
                // a match that draws them.
                if (this.frameSprites[10] == null) {
                    this.loadEffectImages();
                }
                if (this.introTicks > 5) {
                    this.elapsedTicks = 0;
                    this.readyBanner = false;
                    this.stageIntro = false;
                    this.introTicks = 0;
                    this.goTicks = 0;
                    this.bannerStep = 0;
                }
                // Picking needs the same quiet conditions as movement, and is refused in the menu
                // and on the volume screen.
                if (this.elapsedTicks > 5 & !this.swapping & this.matchState != 1 & this.state != 23 & !this.shuffling & !this.shuffleNotice
                        & state != 6 & state != 9) {

                    // Toggle the selection of the cell under the cursor
                    if (cursorFrame != 1) {
                        // The first pick records the tile value, the position and, in stages 3 and
                        // 4, the overlay under the cursor. The second pick comes from the next
                        // direction press.
                        cursorFrame = 1;
                        if (state == 3 || state == 4) {
                            firstOverlay[0] = overlayGrid[cursorCol][cursorRow];
                        }
                        firstTile[0] = tiles[cursorCol][cursorRow];
                        firstCol[0] = cursorCol;
                        firstRow[0] = cursorRow;
                    } else {
                        // Pressing fire again on a picked cell cancels the pick.
                        swapping = false;
                        cursorFrame = 0;
                    }

                    // Every accepted fire clears the slide counters and direction flags, so the
                    // next swap starts from zero steps.
                    firstStepX = 0;
                    firstStepY = 0;
                    secondStepX = 0;
                    secondStepY = 0;
                    swapUp = false;
                    swapDown = false;
                    swapRight = false;
                    swapLeft = false;
                }
                // menuTicks is zeroed whenever state 6 or 9 is entered. Fire therefore acts only
                // after menuTicks exceeds 5 again, which keeps the press that opened the screen
                // from also selecting an entry.
                if (this.menuTicks > 5 & this.state == 6) {
                    this.selectMenuItem();
                } else if (this.menuTicks > 5 & this.state == 9) {
                    // Fire on the volume screen returns to the menu, with the menu counters
                    // restarted.
                    this.menuTicks = 0;
                    this.menuAnimFrame = 0;
                    this.state = 6;
                }
            } else if (this.canvas.pendingKey == -7 || this.canvas.pendingKey == -22) {
                // In play, this key starts a shuffle only with shuffles left and comboCount at 0.
                // Outside play, it acts as "back" for each screen.
                if (this.shufflesLeft > 0 & this.elapsedTicks > 5 & state != 23 & !shuffling & !shuffleNotice
                        & state != 6 & state != 8 & comboCount == 0 & state != 9) {
                    // The notice banner plays first. renderScreen turns it into shuffling, which
                    // does the actual reshuffle.
                    shuffleNotice = true;
                } else if (this.state == 8) {
                    // Back from the image screen returns to the menu.
                    this.menuTicks = 0;
                    this.menuAnimFrame = 0;
                    this.state = 6;
                    // Dropping the account and title sprites before System.gc() lets their image
                    // memory be reclaimed once the account screen closes.
                    for (int i = 0; i < 6; i++) {
                        if (this.accountSprites[i] != null) {
                            this.accountSprites[i] = null;
                        }
                    }
                    if (this.titleAccountSprite != null) {
                        this.titleAccountSprite = null;
                    }
                    System.gc();
                } else if (this.state == 5) {
                    // On the end screen this key ends the game loop.
                    this.releaseResources();
                } else if (this.state == 6) {
                    // Leave the menu and return to the state it was opened from
                    this.cursorFrame = 0;
                    this.screenTicks = 0;
                    this.animTicks = 0;
                    // prevState is set only when the menu opens, which happens only from states 0
                    // to 4, so this always returns to a play state.
                    this.state = this.prevState;
                } else if (this.state == 9) {
                    this.menuTicks = 0;
                    this.menuAnimFrame = 0;
                    this.state = 6;
                }
            } else if ((this.canvas.pendingKey == -6 || this.canvas.pendingKey == -21) && (this.state == 0 || this.state == 1 || this.state == 2 || this.state == 3 || this.state == 4) && !this.proceedPending) {
                // Open the menu, remembering the current state
                if (this.cartoon == null) {
                    // Menu images are loaded only once, when cartoon is still null.
                    this.loadMenuImages();
                }
                // prevState remembers the stage, so back, resume and restart all return to it.
                this.prevState = this.state;
                this.menuTicks = 0;
                this.menuAnimFrame = 0;
                this.state = 6;

            }
            // Cleared after every key, handled or not, so an unmapped key is simply dropped.
            this.canvas.pendingKey = 0;
        }
    }

    /**
     * Pushes the stored volume to every player that exists. Players created later read the stored
     * volume themselves in their init methods.
     */
    private void updateVolumes() {
        if (this.stageMusic1 != null) {
            this.stageMusic1.setVolume(MusicSettingCanvas.getVolume());
        }
        if (this.stageMusic2 != null) {
            this.stageMusic2.setVolume(MusicSettingCanvas.getVolume());
        }
        if (this.stageMusic3 != null) {
            this.stageMusic3.setVolume(MusicSettingCanvas.getVolume());
        }
        if (this.stageMusic4 != null) {
            this.stageMusic4.setVolume(MusicSettingCanvas.getVolume());
        }
        if (this.stageMusic5 != null) {
            this.stageMusic5.setVolume(MusicSettingCanvas.getVolume());
        }
        if (this.passMusic != null) {
            this.passMusic.setVolume(MusicSettingCanvas.getVolume());
        }
        if (this.failMusic != null) {
            this.failMusic.setVolume(MusicSettingCanvas.getVolume());
        }
    }

    /**
     * Every entry 0 to 4 leads to state 7, and only entry 1 also clears readyBanner. Sprite 14
     * restarts at frame 0 and the offsets are zeroed so the next screen starts fresh.
     */
    private void selectMenuItem() {
        // animInterval 1 makes state 7 step the selection sprite every frame, so it reaches frame
        // 4 on the fourth state 7 frame. State 7 does not call pickInterval, so the value holds
        // for the whole animation, and sprite 14 needs at least five frames.
        this.animInterval = 1;
        this.menuAnimFrame = 0;
        this.menuTicks = 0;
        // Restarting sprite 14 at frame 0 is what lets state 7 detect the end of the animation by
        // its reaching frame 4.
        this.frameSprites[14].setFrame(0);
        if (this.menuIndex == 0) {
            this.state = 7;
        } else if (this.menuIndex == 1) {
            this.readyBanner = false;
            this.state = 7;
        } else if (this.menuIndex == 2) {
            this.state = 7;
        } else if (this.menuIndex == 3) {
            this.state = 7;
        } else if (this.menuIndex == 4) {
            this.state = 7;
        }
    }

	 /**
	  * States 0 to 4 differ only in which stage tune is stopped. A cleared board wins over a
	  * timeout, and each outcome flag is raised only when fired is false and comboCount and
	  * effectFrame are both 0.
	  */
	 private void updateState() {
	    	// Both operands of & are always evaluated, so comboNumSprite and comboSprite must be
	    	// non-null whenever this runs, even while comboCount is below 2.
	    	if((comboCount>=2)&(comboNumSprite.getX()==(134+comboSprite.getWidth()))) comboSprite.setPosition(140,265);
	    	
			// Runs every frame, so while the board stays cleared proceedPending and elapsedTicks
			// are rewritten on each one.
			if(state == 0){
				// the stage is cleared when every cell is empty (0) or done (2)
				boolean cleared = true;
				
				// The inner bound uses board[0].length for every column, so board must be
				// rectangular. An empty board skips both loops and counts as cleared.
				for(int col=0;col<board.length;col++){
					for(int row=0;row<board[0].length;row++){
						if((board[col][row]!=2)&(board[col][row]!=0))cleared = false;
					
					}
					
				}
				
				if(cleared){				
					// Keeps the menu key from opening the menu while the clear is being processed.
					proceedPending = true;
					
					// Zeroed on every cleared frame, and renderScreen only raises it to 1, so the
					// elapsedTicks > 5 tests in handleInput block moves and picks for the whole
					// clear.
					elapsedTicks = 0;
					
					// The music swap happens only when clearTicks is exactly 1. Any other value leaves
					// the current players untouched, while proceedPending and elapsedTicks are still set on every
					// call.
					if(clearTicks==1){
						
						// Worked order: on the first cleared frame passPending is raised here and
						// renderScreen raises clearTicks to 1. On the next frame this block runs
						// once, and the save happens before renderScreen increments roundIndex, so
						// the record holds the round just cleared.
						saveRecords();
						
						if(stageMusic1 != null){
							stageMusic1.close();
							stageMusic1 = null;
						}
						
						// The old player is dropped before the pass tune is created.
						System.gc();
						
						initPassMusic();
						
					}
					
					// The banner waits for any burst or effect to finish. clearTicks starts
					// counting only once passPending is set, so the music swap waits too.
					if((!fired)&(comboCount == 0)&(effectFrame==0))passPending = true;
					
					
				}else{
				
						// Time can run out only while cells remain, so a board cleared on the last
						// segment still counts as a pass.
						if( timeBarLength == 0 ){
							
						
								// As with a clear, zeroing elapsedTicks every frame blocks input
								// while the failure is handled.
								elapsedTicks = 0;
												
								// The fail tune replaces the stage tune only when failTicks is
								// exactly 1.
								if(failTicks == 1){
									
									if(stageMusic1 != null){
										stageMusic1.close();
										stageMusic1 = null;
									}
								
									// The fail tune is created only on the frame when failTicks is
									// 1.
									initFailMusic();
									
									System.gc();
									
								}
								
								if((!fired)&(comboCount == 0)&(effectFrame==0))failPending = true;
								
						}
						
						}
				
			
			}else if(state == 1){
				
			
				// Same checks as state 0, with stageMusic2 as the stage tune.
				boolean cleared = true;
				
				for(int col=0;col<board.length;col++){
					for(int row=0;row<board[0].length;row++){
						if((board[col][row]!=2)&(board[col][row]!=0))cleared = false;
					
					}
					
				}
				
				if(cleared){				
					proceedPending = true;
					
					elapsedTicks = 0;
					
					if(clearTicks==1){
						
						saveRecords();
						
						if(stageMusic2 != null){
							stageMusic2.close();
							stageMusic2 = null;
						}
						
						initPassMusic();
						
					}
					
					if((!fired)&(comboCount == 0)&(effectFrame==0))passPending = true;
					
					
				}else{
				
						if( timeBarLength == 0 ){
							
						
								elapsedTicks = 0;
												
								if(failTicks == 1){
									
									if(stageMusic2 != null){
										stageMusic2.close();
										stageMusic2 = null;
									}
								
									initFailMusic();
									
								}
								
								if((!fired)&(comboCount == 0)&(effectFrame==0))failPending = true;
								
						}
						
						}
				
			
			}else if(state == 2){
			
				
				
				// Same checks for stage 2, with stageMusic3.
				boolean cleared = true;
				
				for(int col=0;col<board.length;col++){
					for(int row=0;row<board[0].length;row++){
						if((board[col][row]!=2)&(board[col][row]!=0))cleared = false;
					
					}
					
				}
				
				if(cleared){				
					proceedPending = true;
					
					elapsedTicks = 0;
					
					if(clearTicks==1){
						
						saveRecords();
						
						if(stageMusic3 != null){
							stageMusic3.close();
							stageMusic3 = null;
						}
						
						initPassMusic();
						
					}
					
					if((!fired)&(comboCount == 0)&(effectFrame==0))passPending = true;
					
					
				}else{
				
						if( timeBarLength == 0 ){
							
						
								elapsedTicks = 0;
												
								if(failTicks == 1){
									
									if(stageMusic3 != null){
										stageMusic3.close();
										stageMusic3 = null;
									}
								
									initFailMusic();
									
								}
								
								if((!fired)&(comboCount == 0)&(effectFrame==0))failPending = true;
								
						}
						
						}
				
			
			
			}else if(state == 3){
			
				
				
				// Same checks for stage 3, with stageMusic4.
				boolean cleared = true;
				
				for(int col=0;col<board.length;col++){
					for(int row=0;row<board[0].length;row++){
						if((board[col][row]!=2)&(board[col][row]!=0))cleared = false;
					
					}
					
				}
				
				if(cleared){				
					proceedPending = true;
					
					elapsedTicks = 0;
					
					if(clearTicks==1){
						
						saveRecords();
						
						if(stageMusic4 != null){
							stageMusic4.close();
							stageMusic4 = null;
						}
						
						initPassMusic();
						
					}
					
					if((!fired)&(comboCount == 0)&(effectFrame==0))passPending = true;
					
					
				}else{
				
						if( timeBarLength == 0 ){
							

								elapsedTicks = 0;
												
								if(failTicks == 1){
									
									if(stageMusic4 != null){
										stageMusic4.close();
										stageMusic4 = null;
									}
								
									initFailMusic();
									
								}
								
								if((!fired)&(comboCount == 0)&(effectFrame==0))failPending = true;
								
						}
						
						}
				
			
			
			}else if(state == 4){
		
				
				
				// Same checks for stage 4, with stageMusic5.
				boolean cleared = true;
				
				for(int col=0;col<board.length;col++){
					for(int row=0;row<board[0].length;row++){
						if((board[col][row]!=2)&(board[col][row]!=0))cleared = false;
					
					}
					
				}
				
				if(cleared){				
					proceedPending = true;
					
					elapsedTicks = 0;
					
					if(clearTicks==1){
						
						saveRecords();
						
						if(stageMusic5 != null){
							stageMusic5.close();
							stageMusic5 = null;
						}
						
						initPassMusic();
						
					}
					
					if((!fired)&(comboCount == 0)&(effectFrame==0))passPending = true;
					
					
				}else{
				
						if( timeBarLength == 0 ){
							
						
								elapsedTicks = 0;
												
								if(failTicks == 1){
									
									if(stageMusic5 != null){
										stageMusic5.close();
										stageMusic5 = null;
									}
								
									initFailMusic();
									
								}
								
								if((!fired)&(comboCount == 0)&(effectFrame==0))failPending = true;
								
						}
						
						}
				
			
		
			}
					
			// In states 6 and 7, each menuIndex from 0 to 4 places frameSprites[14] about 11 px
			// left of and above frameSprites[8], for example (62,103) against (51,92). Any other
			// menuIndex leaves both where they were.
			if((state == 6)|(state == 7)){
				
				
				if(menuIndex == 0){
				
					frameSprites[8].setPosition(62,103);
					frameSprites[14].setPosition(51,92);

				}else if(menuIndex == 1){
					
					frameSprites[8].setPosition(69,124);
					frameSprites[14].setPosition(58,114);
				
				}else if(menuIndex == 2){
					
					frameSprites[8].setPosition(77,143);
					frameSprites[14].setPosition(66,132);
				
				}else if(menuIndex == 3){
					
					frameSprites[8].setPosition(84,162);
					frameSprites[14].setPosition(73,151);
				
				}else if(menuIndex == 4){
					
					frameSprites[8].setPosition(90,180);
					frameSprites[14].setPosition(79,169);
				
				}
			}else if(state == 8){
				
				// The accountIndex values 0 to 5 match the six sprites in accountSprites. Any other
				// value moves nothing.
				if(accountIndex==0){
					
					accountSprites[accountIndex].setPosition(34,66);
				
				}else if(accountIndex==1){
					
					accountSprites[accountIndex].setPosition(35,57);
				
				
				}else if(accountIndex==2){
					
					accountSprites[accountIndex].setPosition(35,65);
				
				
				}else if(accountIndex==3){
					
					accountSprites[accountIndex].setPosition(35,61);
				
				
				}else if(accountIndex==4){
					
					accountSprites[accountIndex].setPosition(37,64);
				
				
				}else if(accountIndex==5){
					
					accountSprites[accountIndex].setPosition(36,73);
				
				
				}
			
			}
			
	}
	 
	 /**
	  * Only these counters restart. timeBarLength, the aux counters and the display flags keep
	  * their values.
	  */
	 private void resetCounters(){
		 introTicks = 0;
		 goTicks = 0;
		 elapsedTicks = 0;
		 screenTicks = 0;
		 animTicks = 0;
		 bannerStep = 0;
		 // Zeroing failTicks and clearTicks lets the next banner's music swap, which waits for
		 // exactly 1, happen again.
		 failTicks = 0;
		 clearTicks = 0;
	 }
	
	/**
	 * Creates the stage 0 tune player from a bundled MIDI resource at the stored volume, with
	 * looping set and one loop. The init methods only create and configure the player.
	 */
	private void initMusic1() {
	
		stageMusic1 = new MidiPlayer("/sounds/game1.mid",
                "audio/midi");
		
		stageMusic1.looping = true;
		
		stageMusic1.setVolume(MusicSettingCanvas.getVolume());
		
		stageMusic1.setLoops(1);
	
	} 
	/**
	 * Stage 1 tune, with the same settings as initMusic1.
	 */
	private void initMusic2() {
	
		stageMusic2 = new MidiPlayer("/sounds/game2.mid",
                "audio/midi");
		
		stageMusic2.looping = true;
		
		stageMusic2.setVolume(MusicSettingCanvas.getVolume());
		
		stageMusic2.setLoops(1);
	
	} 
	/**
	 * Stage 2 tune, with the same settings.
	 */
	private void initMusic3() {
		
		stageMusic3 = new MidiPlayer("/sounds/game3.mid",
                "audio/midi");
		
		stageMusic3.looping = true;
		
		stageMusic3.setVolume(MusicSettingCanvas.getVolume());
		
		stageMusic3.setLoops(1);
	
	} 
	/**
	 * Stage 3 tune, with the same settings.
	 */
	private void initMusic4() {
	
		stageMusic4 = new MidiPlayer("/sounds/game4.mid",
                "audio/midi");
		
		stageMusic4.looping = true;
		
		stageMusic4.setVolume(MusicSettingCanvas.getVolume());
		
		stageMusic4.setLoops(1);
	
	} 
	/**
	 * Stage 4 tune, with the same settings.
	 */
	private void initMusic5() {
		
		stageMusic5 = new MidiPlayer("/sounds/game5.mid",
                "audio/midi");
		
		stageMusic5.looping = true;
		
		stageMusic5.setVolume(MusicSettingCanvas.getVolume());
		
		stageMusic5.setLoops(1);
	
	} 
	/**
	 * Pass tune, also played on the end screen. Unlike the stage tunes, looping is left unset.
	 */
	private void initPassMusic() {
		
		passMusic = new MidiPlayer("/sounds/pass.mid",
                "audio/midi");
		
		passMusic.setVolume(MusicSettingCanvas.getVolume());
		
		passMusic.setLoops(1);
	
	} 
	/**
	 * Fail tune, with looping left unset like the pass tune.
	 */
	private void initFailMusic() {
		
		failMusic = new MidiPlayer("/sounds/fail.mid",
                "audio/midi");
		
		failMusic.setVolume(MusicSettingCanvas.getVolume());
		
		failMusic.setLoops(1);
	
	} 	
	/**
	 * Loads the menu screens' images on the first menu open and places them. It also reads the
	 * stored volume into volumeLevel, so the volume screen starts at the current setting.
	 */
	private void loadMenuImages(){
		try{
						
			cartoon = new Sprite(Image.createImage("/image/cartoon.png"));
			menuSprite = new Sprite(Image.createImage("/image/game_menu_3.png"));
		
			volumeSprite = new Sprite(Image.createImage("/image/volume.png"));
			volumeBarSprite = new Sprite(Image.createImage("/image/volume_bar.png"),6,10);						
			
			System.gc();
		
		}catch(IOException ioe){ System.err.println("Failed loading images3"); }
	
				cartoon.setPosition(120-(cartoon.getWidth()/2),160-(cartoon.getHeight()/2));
				
				// The menu image is placed at a fixed point.
				menuSprite.setPosition(94,87);
			
				// frameSprites[8] is centred using cartoon's size, not its own, so it lands on the
				// cartoon's top-left corner. frameSprites needs at least 25 slots, because index 24 is
				// filled elsewhere.
				frameSprites[8].setPosition(120-(cartoon.getWidth()/2),160-(cartoon.getHeight()/2));
				
				// volume is kept as 0..100, shown in steps of 20
				volumeLevel = (short)(MusicSettingCanvas.getVolume()/20);
				
				// Worked example: a stored volume of 60 gives level 3. Any result outside 0 to 5
				// becomes 5, including a negative one.
				if((volumeLevel>5)||(volumeLevel<0))volumeLevel=5;
				
				// The volume panel is centred. Its bar segments are placed relative to its
				// top-left corner.
				volumeSprite.setPosition(120-(volumeSprite.getWidth()/2),160-(volumeSprite.getHeight()/2));
				
	}
	/**
	 * Called on entering state 8. Leaving that state drops the references again, so the six images
	 * occupy memory only while they are shown.
	 */
	private void loadAccountImages(){
		// There are six sprites, one for each accountIndex value 0 to 5 used in state 8.
		accountSprites = new Sprite[6];
		try{
						
				titleAccountSprite = new Sprite(Image.createImage("/image/title_account.png"));					
				accountSprites[0] = new Sprite(Image.createImage("/image/account_1.png"));
				accountSprites[1] = new Sprite(Image.createImage("/image/account_2.png"));
				accountSprites[2] = new Sprite(Image.createImage("/image/account_3.png"));
				accountSprites[3] = new Sprite(Image.createImage("/image/account_4.png"));					
				accountSprites[4] = new Sprite(Image.createImage("/image/account_5.png"));
				accountSprites[5] = new Sprite(Image.createImage("/image/account_6.png"));
				
							
				System.gc();
		
		}catch(IOException ioe){ System.err.println("Failed loading images3"); }
	
	
				// The title image is centred on the screen.
				titleAccountSprite.setPosition(120-(titleAccountSprite.getWidth()/2),160-(titleAccountSprite.getHeight()/2));
				// This matches the state 8 position for accountIndex 0, so the first frame is
				// placed before updateState runs.
				accountSprites[0].setPosition(34,66);				
			
	}
	/**
	 * Loads the sprites for cell values 3, 15, 16, 17 and 24, which appear from stage 2 on: the
	 * blocker, the two line-clear tiles, the line-clear burst and tile 24.
	 */
	private void loadSpecialImages(){
		
		try{
			frameSprites[3] = new Sprite(Image.createImage("/image/frame_rock_fire.png"),27,27);
			frameSprites[15] = new Sprite(Image.createImage("/image/frame_flank.png"),27,27);
			frameSprites[16] = new Sprite(Image.createImage("/image/frame_up_down.png"),27,27);
			
			frameSprites[17] = new Sprite(Image.createImage("/image/blast.png"),50,50);
			
			// Value 24 uses the same image as value 2 in a Sprite of its own, so its position and
			// frame do not disturb sprite 2.
			frameSprites[24] = new Sprite(Image.createImage("/image/frame_0.png"),27,27);
			System.gc();
	
		}catch(IOException ioe){ System.err.println("Failed loading images3"); }
		
	}
	/**
	 * Loads the countdown overlay sprites for values 18 to 22 and the sprite for tile 23, which
	 * are needed from stage 3 on.
	 */
	private void loadCountdownImages(){
		
		try{
			frameSprites[18] = new Sprite(Image.createImage("/image/countdown1.png"));
			frameSprites[19] = new Sprite(Image.createImage("/image/countdown2.png"));
			frameSprites[20] = new Sprite(Image.createImage("/image/countdown3.png"));
			frameSprites[21] = new Sprite(Image.createImage("/image/countdown4.png"));
			frameSprites[22] = new Sprite(Image.createImage("/image/countdown5.png"));
			
			// Tile 23 is cut into 27 by 27 frames like the other tile sprites.
			frameSprites[23] = new Sprite(Image.createImage("/image/frame_block.png"),27,27);
	
			System.gc();	
			}catch(IOException ioe){ System.err.println("Failed loading images4"); }
		
	}
	/**
	 * Loads the end screen image and centres it.
	 */
	private void loadEndImage(){
		
		try{
			endSprite = new Sprite(Image.createImage("/image/end.png"));
			System.gc();	
			}catch(IOException ioe){ System.err.println("Failed loading images!"); }
			
			endSprite.setPosition(120-(endSprite.getWidth()/2),160-(endSprite.getHeight()/2));
		
	}
	/**
	 * Loads the burst sprites for values 9 to 13. Value 14 was loaded at startup.
	 */
	private void loadEffectImages(){

		
		try{

			frameSprites[9] = new Sprite(Image.createImage("/image/fume.png"),70,70);										
			frameSprites[10] = new Sprite(Image.createImage("/image/frame_blue_ban.png"),50,50);
			frameSprites[11] = new Sprite(Image.createImage("/image/frame_green_ban.png"),50,50);
			frameSprites[12] = new Sprite(Image.createImage("/image/frame_purple_ban.png"),50,50);
			frameSprites[13] = new Sprite(Image.createImage("/image/frame_ice_ban.png"),50,50);
		
			
			System.gc();	
			}catch(IOException ioe){ System.err.println("Failed loading images4"); }
			
					
	}

    /**
     * Draws the current screen and also advances play. The swap slide, bursts, drop, refill,
     * cascade checks, banners and fades all step here once per frame. Each play state draws back
     * to front: background, header, time bar, board, swap, effects, tiles, overlays in stages 3
     * and 4, cursor, foreground, combo and banners.
     */
    private void renderScreen(Graphics g) {
        if (state == 0) {
            backgroundSprite1.paint(g);
            // Header digits: the stage at x 50 and the round at x 66, each as a 9 by 9 digit
            // frame.
            digitSprite.setFrame(stageIndex);
            digitSprite.setPosition(50, 2);
            digitSprite.paint(g);
            digitSprite.setFrame(roundIndex);
            digitSprite.setPosition(66, 2);
            digitSprite.paint(g);
            if (shufflesLeft >= 0) {
                // shufflesLeft is used as a frame index and never drops below 0. The digit is
                // right-aligned to the background's right edge.
                shufflesLeftSprite.setFrame(shufflesLeft);
                shufflesLeftSprite.setPosition((backgroundSprite1.getX() + backgroundSprite1.getWidth()) - shufflesLeftSprite.getWidth(), 17);
                shufflesLeftSprite.paint(g);
            }
            // Segment i uses frame i, so timeBarSprite needs at least 189 frames, the value
            // timeBarLength is reset to each round. Sprite.setFrame throws for an index outside the
            // sprite's frames.
            for (int i1 = 0; i1 < timeBarLength; i1++) {
                timeBarSprite.setFrame(i1);
                timeBarSprite.setPosition(5 + (timeBarSprite.getWidth() * i1), 14);
                timeBarSprite.paint(g);
            }
            // The bar loses one segment each time hasTimedOut(segmentMillis) reports true, but only
            // while the opening banner is not showing. It stops at 0.
            if (timeBarLength != 0 & !readyBanner) {
                if (hasTimedOut(segmentMillis)) {
                    timeBarLength--;
                }
            }
            // The board layer is drawn first, so tiles drawn later cover it. Cell (i, j) goes to x
            // = 13 + 27i and y = 38 + 27j on an 8 by 8 board.
            for (int i = 0; i < board.length; i++) {
                for (int i1 = 0; i1 < board[0].length; i1++) {
                    frameSprites[board[i][i1]].setPosition(boardX + 120 - ((board.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    frameSprites[board[i][i1]].paint(g);
                    if (animateBoard) {
                        boardAnimTicks++;
                        // boardAnimTicks counts once per cell, not per frame. On an 8 by 8 board it
                        // grows by 64 each frame, so with boardAnimPeriod 300 the shared tile
                        // sprite advances about every fifth frame. Cells drawn later in the same
                        // pass already use the new frame.
                        if (boardAnimTicks % boardAnimPeriod == 0) {
                            frameSprites[1].nextFrame();
                        }
                    }
                }
            }
            if (swapping) {
                // The cells at (firstCol[0], firstRow[0]) and (secondCol[0], secondRow[0]) are set
                // to 2, the value the refill step treats as empty. They are then drawn as separate
                // sprites through moveActiveSprites and settleActiveTiles. This repeats every frame
                // while swapping is set, and only element 0 of each coordinate array is read.
                tiles[firstCol[0]][firstRow[0]] = 2;
                tiles[secondCol[0]][secondRow[0]] = 2;

                moveActiveSprites();
                // Each sprite is painted right after it is positioned, because firstTile and
                // secondTile can be the same value and so the same Sprite. Painting only after
                // both moves would draw that tile twice at the second position.
                frameSprites[firstTile[0]].paint(g);
                settleActiveTiles();
                frameSprites[secondTile[0]].paint(g);

            }
            // Effect cells draw only once burstFrame exceeds 1, so each cleared cell's effect
            // starts after its burst has begun.
            if (burstFrame > 1) {
                for (int i = 0; i < burstGrid.length; i++) {
                    for (int i1 = 0; i1 < burstGrid[0].length; i1++) {
                        if (effectGrid[i][i1] == 9 && !lineClear) {
                            // Effect cells hold 9. The frame is effectFrame, which is 0 to 4 here,
                            // so that sprite needs at least five frames or Sprite.setFrame throws.
                            // Cells are drawn effectOffsetX pixels left and effectOffsetY pixels
                            // down from the grid position.
                            frameSprites[effectGrid[i][i1]].setFrame(effectFrame);
                            frameSprites[effectGrid[i][i1]].setPosition((i * frameSprites[2].getWidth()) - effectOffsetX, (i1 * frameSprites[2].getHeight()) + effectOffsetY);
                            frameSprites[effectGrid[i][i1]].paint(g);
                        }
                    }
                }
                effectTicks++;
                // effectPeriod is a modulus and must stay positive. With effectPeriod 1, frames 1
                // and 2 raise burstFrame to 2, and from frame 3 effectFrame rises each frame. fired
                // stops when burstFrame passes 4 on frame 5, and effectFrame passes 4 on frame 7,
                // which resets everything and starts the shift. Both blocks increment effectTicks,
                // so while both run it advances twice per frame.
                if (effectTicks % effectPeriod == 0) {
                    effectFrame++;
                }
            }
            // resolveMatches, markMatches and updateCascade raise fired for each new match. The
            // burst then draws over every cell whose burstGrid value is not 2.
            if (fired) {
                for (int i = 0; i < burstGrid.length; i++) {
                    for (int i1 = 0; i1 < burstGrid[0].length; i1++) {
                        if (burstGrid[i][i1] != 2) {
                            // Cells not equal to 2 are drawn with frame burstFrame, 0 to 4 here.
                            // They are placed from the screen origin, one row lower than their
                            // index, not from the board origin.
                            frameSprites[burstGrid[i][i1]].setFrame(burstFrame);
                            frameSprites[burstGrid[i][i1]].setPosition(i * frameSprites[2].getWidth(), (i1 + 1) * frameSprites[2].getHeight());
                            frameSprites[burstGrid[i][i1]].paint(g);
                        }
                    }
                }
                effectTicks++;
                if (effectTicks % effectPeriod == 0) {
                    burstFrame++;
                }
            }
            // Once fired clears, updateState may raise a pending pass or fail flag.
            if (burstFrame > 4) {
                fired = false;
            }
            // The effect ends once effectFrame passes 4. burstFrame returns to 0, which also ends
            // the burstFrame > 1 block, refillDelay restarts the refill delay, and shiftPending
            // starts shiftTilesDown in this same frame.
            if (effectFrame > 4) {
                effectFrame = 0;
                burstFrame = 0;
                effectTicks = 0;
                refillDelay = 0;
                shiftPending = true;
            }

            // The drop and refill overlap: refillDelay keeps counting during drop passes, so the
            // refill lands 11 frames after the effect ends. An 8-row column with one empty cell at
            // the bottom and 7 pieces above needs 7 moving passes and one empty pass, so in that
            // case the drop is done first.
            if (shiftPending) {
                shiftTilesDown();
            }
            // refill emptied cells after a short delay
            if (refillPending) {
                refillDelay++;
                if (refillDelay > 10) {
                    for (int i = 0; i < tiles.length; i++) {
                        for (int i1 = 0; i1 < tiles[0].length; i1++) {
                            if (tiles[i][i1] == 2) {
                                // Stages 0 and 1 refill every empty cell with a plain colour from
                                // 4 to 7, so no special tiles appear there.
                                tiles[i][i1] = (byte) (getRandomColor() + colorBase);
                            }
                        }
                    }
                    if (cascading) {

                        // The banner is parked to the right of the background, past its edge by
                        // comboSprite's width, at y 258. From there it slides in by comboSlideX
                        // each frame.
                        comboNumSprite.setPosition((backgroundSprite1.getX() + comboSprite.getWidth()) + backgroundSprite1.getWidth(), 258);
                    }
                    // updateCascade looks for runs the new tiles made. If it finds any, the whole
                    // burst, drop and refill cycle repeats.
                    updateCascade();
                    // Lowered only after the refill, so refillDelay keeps counting until then.
                    refillPending = false;
                }
            }
            // Cells holding 2 draw with sprite 2 and cells holding 0 with sprite 0, so every cell
            // is painted each frame.
            for (int i = 0; i < tiles.length; i++) {
                for (int i1 = 0; i1 < tiles[0].length; i1++) {
                    frameSprites[tiles[i][i1]].setPosition(boardX + 120 - ((tiles.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    if (animateTiles) {
                        // One Sprite is shared by every cell holding this value, so the frame set
                        // here stays on it. When animateTiles is false, each cell is drawn with
                        // whatever frame was set last.
                        frameSprites[tiles[i][i1]].setFrame(animGrid[i][i1]);
                        frameSprites[tiles[i][i1]].paint(g);
                    } else {
                        frameSprites[tiles[i][i1]].paint(g);
                    }
                }
            }

            if (animateTiles) {
                // Each animGrid cell cycles 0, 1, 2, 0. A cell at 0 starts only on frames where
                // animTicks is a multiple of animInterval, so all idle cells start together.
                // The increment runs before the zero test and the clamp runs after it, so a cell
                // that wraps from 2 to 0 waits at least one frame before it starts again.
                for (int i = 0; i < animGrid.length; i++) {
                    for (int i1 = 0; i1 < animGrid[0].length; i1++) {
                        if (animGrid[i][i1] != 0) {
                            animGrid[i][i1]++;
                        }
                        if (animGrid[i][i1] == 0) {
                            // pickInterval runs once per idle cell per frame, so each idle cell
                            // tests against a freshly drawn interval.
                            pickInterval();
                            // animInterval is used as a modulus here; pickInterval
                            // has just set it to 10, 60, 110, 160 or 210.
                            if (animTicks % animInterval == 0) {
                                animGrid[i][i1]++;
                            }
                        }
                        if (animGrid[i][i1] > 2) {
                            animGrid[i][i1] = 0;
                        }
                    }
                }
                // animTicks advances once per frame, after every cell has been tested.
                animTicks++;
            }

            // On an 8-column board the cursor sits at x = 10 + 27 × column and y = 36 + 27 × row.
            // That is 3 pixels left of and 2 above its cell, so the 33 by 32 frame surrounds the
            // 27-pixel cell.
            cursorSprite.setFrame(cursorFrame);
            cursorSprite.setPosition(142 - ((board.length * cursorSprite.getWidth()) / 2) + (cursorCol * frameSprites[1].getWidth()), 36 + (cursorRow * frameSprites[1].getHeight()));
            cursorSprite.paint(g);

            // Painted after the board and cursor, so it covers them where it overlaps.
            backgroundSprite2.paint(g);

            // comboCount selects the banner frame, so only values 1 to 10 are shown in stages 0
            // and 1. Both sprites move by comboSlideX, −10 pixels, each frame before they are
            // aligned. For example, after five frames they are 50 pixels further left.
            if (comboCount != 0 & comboCount <= 10) {
                comboSprite.move(comboSlideX, 0);
                alignLeftSprite(comboSprite, true);
                comboSprite.paint(g);
                comboNumSprite.setFrame(comboCount);
                comboNumSprite.move(comboSlideX, 0);
                alignRightSprite(comboNumSprite, true);
                comboNumSprite.paint(g);
            }
            // Opening-banner timeline with blinkPeriod 1: introTicks passes 5 on frame 6 and
            // bannerStep reaches 6 on frame 11. goTicks then counts from 1 and passes 15 on frame
            // 26. The go sprite steps until goTicks 80 and then stays on frame 1. readyBanner
            // clears on frame 106, and only from then on do the time bar and elapsedTicks move.
            if (readyBanner) {
                introTicks++;
                drawBackgroundStrip(0, 0, g, blackPixels);
                if (introTicks > 5 & goTicks <= 15) {
                    // bannerStep advances one step every blinkPeriod frames. The bannerStep <= 5
                    // guard stops it at 6, the last index of frameSequence.
                    readySprite.setFrame(frameSequence[bannerStep]);
                    readySprite.paint(g);
                    if (introTicks % blinkPeriod == 0 & bannerStep <= 5) {
                        bannerStep++;
                    }
                }
            }
            // goTicks starts only once the ready ramp has finished.
            if (readyBanner & bannerStep > 5) {
                goTicks++;
            }
            // The go sprite shows after 15 frames of goTicks and steps each blink period until
            // goTicks 80.
            if (readyBanner & goTicks > 15) {
                goSprite.paint(g);
                if (goTicks % blinkPeriod == 0 & goTicks <= 80) {
                    goSprite.nextFrame();
                }
                if (goTicks > 80) {
                    goSprite.setFrame(1);
                }
            }
            // Ending the banner zeroes its counters so the next banner starts clean.
            if (readyBanner & goTicks > 95) {
                readyBanner = false;
                introTicks = 0;
                goTicks = 0;
                bannerStep = 0;
            }
            // In stage 0 elapsedTicks counts every frame once the ready banner is gone.
            if (!readyBanner) {
                elapsedTicks++;
            }
            // Clear banner: it appears after 5 frames, ramps through frameSequence, and is held on
            // frame 2 once bannerStep passes 5.
            if (passPending) {
                clearTicks++;
                drawBackgroundStrip(0, 0, g, blackPixels);
                if (clearTicks > 5) {
                    clearSprite.setFrame(frameSequence[bannerStep]);
                    clearSprite.paint(g);
                    if (clearTicks % blinkPeriod == 0 & bannerStep <= 5) {
                        bannerStep++;
                    }
                }
            }
            // Once the ramp ends, the clear banner holds frame 2 until the round changes.
            if (passPending & bannerStep > 5) {
                clearSprite.setFrame(2);
            }
            // The round ends on the 51st frame of the clear banner. resetCounters runs and the
            // fade in state 23 leads back into the same stage with a full time bar and 3 shuffles.
            if (passPending & clearTicks > 50) {
                passPending = false;
                clearTicks = 0;
                bannerStep = 0;
                if (roundIndex < 5) {
                    resetCounters();
                    // nextState 0 makes the fade end in stage 0, where prepareStage1 builds the
                    // next board and initMusic1 a new tune.
                    nextState = 0;
                    state = 23;
                    proceedPending = false;
                    roundIndex++;
                    // Each round starts with no combo, a full time bar and 3 shuffles.
                    comboCount = 0;
                    timeBarLength = 189;
                    shufflesLeft = 3;
                    stageIntro = false;
                    // The next round opens with the ready banner.
                    readyBanner = true;
                    if (passMusic != null) {
                        passMusic.close();
                        passMusic = null;
                    }
                    System.gc();
                }
                // When roundIndex was 4, the branch above has just raised it to 5, so this test
                // also passes in the same frame. The stage change then overrides the round change:
                // nextState, stageIndex and roundIndex are rewritten and resetCounters runs a
                // second time. Reordering these two ifs, or turning the second into an else,
                // changes when a stage ends.
                if (roundIndex > 4) {
                    resetCounters();
                    nextState = 1;
                    state = 23;
                    proceedPending = false;
                    // A new stage opens with the level-up banner instead, and stage 1's board is
                    // built when the fade ends.
                    stageIndex = 1;
                    roundIndex = 0;
                    comboCount = 0;
                    timeBarLength = 189;
                    shufflesLeft = 3;
                    readyBanner = false;
                    stageIntro = true;
                    // The stageMusic1 player is closed only when stage 0 is left. passMusic is
                    // closed after every round.
                    if (stageMusic1 != null) {
                        stageMusic1.close();
                        stageMusic1 = null;
                    }
                    if (passMusic != null) {
                        passMusic.close();
                        passMusic = null;
                    }
                    System.gc();
                }
            }
            // The failure banner uses the same ramp as the clear banner.
            if (failPending) {
                failTicks++;
                drawBackgroundStrip(0, 0, g, blackPixels);
                if (failTicks > 5) {
                    failSprite.setFrame(frameSequence[bannerStep]);
                    failSprite.paint(g);
                    if (failTicks % blinkPeriod == 0 & bannerStep <= 5) {
                        bannerStep++;
                    }
                }
            }

            if (failPending & bannerStep > 5) {
                failSprite.setFrame(2);
            }
            // A failure restarts the same round on the 51st frame of the failure banner. roundIndex
            // keeps its value, and the fade returns to this stage.
            if (failPending & failTicks > 50) {
                // Lowered first so the restart below runs only once.
                failPending = false;
                resetCounters();
                nextState = 0;
                state = 23;
                comboCount = 0;
                timeBarLength = 189;
                shufflesLeft = 3;
                stageIntro = false;
                readyBanner = true;
                if (failMusic != null) {
                    failMusic.close();
                    failMusic = null;
                }
                System.gc();
            }
            // Shuffle notice: the ramp finishes at tick 11 and the banner holds until tick 16,
            // which hands over to shuffling with bannerStep reset for the next banner.
            if (shuffleNotice) {
                shuffleNoticeTicks++;
                drawBackgroundStrip(0, 0, g, blackPixels);
                if (shuffleNoticeTicks > 5) {
                    resetSprite.setFrame(frameSequence[bannerStep]);
                    resetSprite.paint(g);
                    if (shuffleNoticeTicks % blinkPeriod == 0 & bannerStep <= 5) {
                        bannerStep++;
                    }
                }
                if (bannerStep > 5) {
                    resetSprite.setFrame(2);
                }
                if (shuffleNoticeTicks > 15) {
                    shuffleNotice = false;
                    shuffling = true;
                    shuffleNoticeTicks = 0;
                    bannerStep = 0;
                }
            }
            // Shuffling runs over eight frames, one fade step each.
            if (shuffling) {
                try {
                    // Each shuffle frame sleeps 100 ms on top of frameDelay, so the eight-frame
                    // fade lasts at least about a second.
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                }
                // The whitePixels strip is drawn 8 − fadeStep times, so fewer layers are drawn as
                // fadeStep grows.
                for (int i1 = 8 - fadeStep; i1 > 0; i1--) {
                    drawBackgroundStrip(0, 0, g, whitePixels);
                }
                // fadeStep becomes 1 on the first shuffle frame, so the new tiles first appear on
                // frame 2 under seven white layers. The eighth frame wraps it to 0 and ends the
                // shuffle.
                fadeStep = wrapIndex(fadeStep, 8);
                // the board is refilled with new tiles during the fade
                if (fadeStep == 1) {

                    for (int i = 0; i < tiles.length; i++) {
                        for (int i1 = 0; i1 < tiles[0].length; i1++) {
                            // Cells holding 0, 15, 16 or 23 survive the shuffle; every other cell
                            // is redrawn at random. state still holds the stage number here, so
                            // stages 0 and 1 use getRandomColor and stages 2 to 4 use
                            // getRandomPattern, matching their normal refill.
                            if (tiles[i][i1] != 0 & tiles[i][i1] != 15 & tiles[i][i1] != 16 & tiles[i][i1] != 23) {
                                if ((state != 0) & state != 1) {
                                    tiles[i][i1] = (byte) (getRandomPattern() + colorBase);
                                } else {
                                    tiles[i][i1] = (byte) (getRandomColor() + colorBase);
                                }
                            }
                        }
                    }
                    // Random redraws may form runs, so they are rerolled before play resumes.
                    rescanBoard();
                    // Decremented once per shuffle, never below 0.
                    if (shufflesLeft != 0) {
                        shufflesLeft--;
                    }
                }
                // When the fade wraps back to step 0, the stage screen is restored from stageIndex.
                // A value outside 0 to 4 leaves state unchanged, and shuffling still stops.
                if (fadeStep == 0) {
                    if (stageIndex == 0) {
                        state = 0;
                    } else if (stageIndex == 1) {
                        state = 1;

                    } else if (stageIndex == 2) {
                        state = 2;

                    } else if (stageIndex == 3) {
                        state = 3;

                    } else if (stageIndex == 4) {
                        state = 4;

                    }
                    // Cleared on the wrap frame so the shuffle runs only once per notice.
                    shuffling = false;
                }
            }

        } else if (state == 1) {
            // Stage 1 draws like stage 0 and adds the level-up banner and a second elapsedTicks
            // rule.
            backgroundSprite1.paint(g);
            digitSprite.setFrame(stageIndex);
            digitSprite.setPosition(50, 2);
            digitSprite.paint(g);
            digitSprite.setFrame(roundIndex);
            digitSprite.setPosition(66, 2);
            digitSprite.paint(g);
            if (shufflesLeft >= 0) {
                shufflesLeftSprite.setFrame(shufflesLeft);
                shufflesLeftSprite.setPosition((backgroundSprite1.getX() + backgroundSprite1.getWidth()) - shufflesLeftSprite.getWidth(), 17);
                shufflesLeftSprite.paint(g);
            }
            for (int i1 = 0; i1 < timeBarLength; i1++) {
                timeBarSprite.setFrame(i1);
                timeBarSprite.setPosition(5 + (timeBarSprite.getWidth() * i1), 14);
                timeBarSprite.paint(g);
            }
            // The time bar drains here even while the level-up banner shows, since only
            // readyBanner pauses it.
            if (timeBarLength != 0 & !readyBanner) {
                if (hasTimedOut(segmentMillis)) {
                    timeBarLength--;
                }
            }
            for (int i = 0; i < board.length; i++) {
                for (int i1 = 0; i1 < board[0].length; i1++) {
                    frameSprites[board[i][i1]].setPosition(boardX + 120 - ((board.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    frameSprites[board[i][i1]].paint(g);
                    if (animateBoard) {
                        boardAnimTicks++;
                        if (boardAnimTicks % boardAnimPeriod == 0) {
                            frameSprites[1].nextFrame();
                        }
                    }
                }
            }
            // Swap handling is identical to stage 0.
            if (swapping) {
                tiles[firstCol[0]][firstRow[0]] = 2;
                tiles[secondCol[0]][secondRow[0]] = 2;

                moveActiveSprites();
                frameSprites[firstTile[0]].paint(g);
                settleActiveTiles();
                frameSprites[secondTile[0]].paint(g);

            }
            if (burstFrame > 1) {
                for (int i = 0; i < burstGrid.length; i++) {
                    for (int i1 = 0; i1 < burstGrid[0].length; i1++) {
                        if (effectGrid[i][i1] == 9 && !lineClear) {
                            frameSprites[effectGrid[i][i1]].setFrame(effectFrame);
                            frameSprites[effectGrid[i][i1]].setPosition((i * frameSprites[2].getWidth()) - effectOffsetX, (i1 * frameSprites[2].getHeight()) + effectOffsetY);
                            frameSprites[effectGrid[i][i1]].paint(g);
                        }
                    }
                }
                effectTicks++;
                if (effectTicks % effectPeriod == 0) {
                    effectFrame++;
                }
            }

            if (fired) {
                for (int i = 0; i < burstGrid.length; i++) {
                    for (int i1 = 0; i1 < burstGrid[0].length; i1++) {
                        if (burstGrid[i][i1] != 2) {
                            frameSprites[burstGrid[i][i1]].setFrame(burstFrame);
                            frameSprites[burstGrid[i][i1]].setPosition(i * frameSprites[2].getWidth(), (i1 + 1) * frameSprites[2].getHeight());
                            frameSprites[burstGrid[i][i1]].paint(g);
                        }
                    }
                }
                effectTicks++;
                if (effectTicks % effectPeriod == 0) {
                    burstFrame++;
                }
            }
            if (burstFrame > 4) {
                fired = false;
            }
            if (effectFrame > 4) {
                effectFrame = 0;
                burstFrame = 0;
                effectTicks = 0;
                refillDelay = 0;
                shiftPending = true;
            }

            if (shiftPending) {
                shiftTilesDown();
            }
            if (refillPending) {
                refillDelay++;
                if (refillDelay > 10) {
                    for (int i = 0; i < tiles.length; i++) {
                        for (int i1 = 0; i1 < tiles[0].length; i1++) {
                            if (tiles[i][i1] == 2) {
                                tiles[i][i1] = (byte) (getRandomColor() + colorBase);
                            }
                        }
                    }
                    if (cascading) {

                        comboNumSprite.setPosition((backgroundSprite1.getX() + comboSprite.getWidth()) + backgroundSprite1.getWidth(), 258);
                    }
                    updateCascade();
                    refillPending = false;
                }
            }
            for (int i = 0; i < tiles.length; i++) {
                for (int i1 = 0; i1 < tiles[0].length; i1++) {
                    frameSprites[tiles[i][i1]].setPosition(boardX + 120 - ((tiles.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    if (animateTiles) {
                        frameSprites[tiles[i][i1]].setFrame(animGrid[i][i1]);
                        frameSprites[tiles[i][i1]].paint(g);
                    } else {
                        frameSprites[tiles[i][i1]].paint(g);
                    }
                }
            }

            if (animateTiles) {
                for (int i = 0; i < animGrid.length; i++) {
                    for (int i1 = 0; i1 < animGrid[0].length; i1++) {
                        if (animGrid[i][i1] != 0) {
                            animGrid[i][i1]++;
                        }
                        if (animGrid[i][i1] == 0) {
                            pickInterval();
                            if (animTicks % animInterval == 0) {
                                animGrid[i][i1]++;
                            }
                        }
                        if (animGrid[i][i1] > 2) {
                            animGrid[i][i1] = 0;
                        }
                    }
                }
                animTicks++;
            }

            cursorSprite.setFrame(cursorFrame);
            cursorSprite.setPosition(142 - ((board.length * cursorSprite.getWidth()) / 2) + (cursorCol * frameSprites[1].getWidth()), 36 + (cursorRow * frameSprites[1].getHeight()));
            cursorSprite.paint(g);

            backgroundSprite2.paint(g);

            if (comboCount != 0 & comboCount <= 10) {
                comboSprite.move(comboSlideX, 0);
                alignLeftSprite(comboSprite, true);
                comboSprite.paint(g);
                comboNumSprite.setFrame(comboCount);
                comboNumSprite.move(comboSlideX, 0);
                alignRightSprite(comboNumSprite, true);
                comboNumSprite.paint(g);

            }
            // The level-up banner ramps like the others but holds until introTicks passes 50.
            if (stageIntro) {
                introTicks++;
                drawBackgroundStrip(0, 0, g, blackPixels);
                if (introTicks > 5) {
                    levelUpSprite.setFrame(frameSequence[bannerStep]);
                    levelUpSprite.paint(g);
                    if (introTicks % blinkPeriod == 0 & bannerStep <= 5) {
                        bannerStep++;
                    }
                }
            }

            if (stageIntro & bannerStep > 5) {
                levelUpSprite.setFrame(2);
            }
            // When it ends readyBanner is already false, so play starts directly without the ready
            // banner.
            if (stageIntro & introTicks > 50) {
                stageIntro = false;
                introTicks = 0;
                bannerStep = 0;
            }
            // In round 0 of this stage both this test and the !readyBanner test below can hold, so
            // elapsedTicks may advance by 2 in one frame.
            if (!stageIntro & roundIndex == 0) {
                elapsedTicks++;
            }
            if (readyBanner) {
                introTicks++;
                drawBackgroundStrip(0, 0, g, blackPixels);
                if (introTicks > 5 & goTicks <= 15) {
                    readySprite.setFrame(frameSequence[bannerStep]);
                    readySprite.paint(g);
                    if (introTicks % blinkPeriod == 0 & bannerStep <= 5) {
                        bannerStep++;
                    }
                }
            }
            if (readyBanner & bannerStep > 5) {
                goTicks++;
            }
            if (readyBanner & goTicks > 15) {
                goSprite.paint(g);
                if (goTicks % blinkPeriod == 0 & goTicks <= 80) {
                    goSprite.nextFrame();
                }
                if (goTicks > 80) {
                    goSprite.setFrame(1);
                }
            }
            if (readyBanner & goTicks > 95) {
                readyBanner = false;
                introTicks = 0;
                goTicks = 0;
                bannerStep = 0;
            }
            // Later stages count elapsedTicks only with both banners gone.
            if (!readyBanner & !stageIntro) {
                elapsedTicks++;
            }
            if (passPending) {
                clearTicks++;
                drawBackgroundStrip(0, 0, g, blackPixels);
                if (clearTicks > 5) {
                    clearSprite.setFrame(frameSequence[bannerStep]);
                    clearSprite.paint(g);
                    if (clearTicks % blinkPeriod == 0 & bannerStep <= 5) {
                        bannerStep++;
                    }
                }
            }
            if (passPending & bannerStep > 5) {
                clearSprite.setFrame(2);
            }
            // After 50 frames of the clear banner the round or the stage changes.
            if (passPending & clearTicks > 50) {
                passPending = false;
                clearTicks = 0;
                bannerStep = 0;
                if (roundIndex < 5) {
                    resetCounters();
                    // Rounds of stage 1 fade back into state 1, where prepareStage1 picks a 1B
                    // layout because state is 1 by then.
                    nextState = 1;
                    state = 23;
                    proceedPending = false;
                    roundIndex++;
                    comboCount = 0;
                    timeBarLength = 189;
                    shufflesLeft = 3;
                    if (passMusic != null) {
                        passMusic.close();
                        passMusic = null;
                    }
                    stageIntro = false;
                    readyBanner = true;
                }
                // As in stage 0, the fifth clear pushes roundIndex to 5 in the branch above, so
                // this branch runs in the same frame. It moves on to stage 2: nextState and
                // stageIndex become 2 and the round count goes back to 0.
                if (roundIndex > 4) {
                    resetCounters();
                    // Stage 2 needs the special sprites before prepareStage2 and the fade, so they
                    // are loaded here if the batch is missing.
                    if (frameSprites[15] == null) {
                        loadSpecialImages();
                    }

                    nextState = 2;
                    state = 23;
                    proceedPending = false;
                    stageIndex = 2;
                    roundIndex = 0;
                    // The stage 2 board is built now, while state is 23. The fade only switches
                    // state and starts the tune.
                    prepareStage2();
                    comboCount = 0;
                    timeBarLength = 189;
                    shufflesLeft = 3;
                    // The stageMusic2 player is closed only when stage 1 is left.
                    if (stageMusic2 != null) {
                        stageMusic2.close();
                        stageMusic2 = null;
                    }
                    if (passMusic != null) {
                        passMusic.close();
                        passMusic = null;
                    }
                    System.gc();

                    // Stage 2 opens with the level-up banner.
                    readyBanner = false;
                    stageIntro = true;
                }
            }
            if (failPending) {
                failTicks++;
                drawBackgroundStrip(0, 0, g, blackPixels);
                if (failTicks > 5) {
                    failSprite.setFrame(frameSequence[bannerStep]);
                    failSprite.paint(g);
                    if (failTicks % blinkPeriod == 0 & bannerStep <= 5) {
                        bannerStep++;
                    }
                }
            }

            if (failPending & bannerStep > 5) {
                failSprite.setFrame(2);
            }
            // A stage 1 failure replays the round on a new 1B board, built when the fade ends.
            if (failPending & failTicks > 50) {
                failPending = false;
                resetCounters();
                nextState = 1;
                state = 23;
                comboCount = 0;
                timeBarLength = 189;
                shufflesLeft = 3;
                if (failMusic != null) {
                    failMusic.close();
                    failMusic = null;
                }
                stageIntro = false;
                readyBanner = true;
            }
            if (shuffleNotice) {
                shuffleNoticeTicks++;
                drawBackgroundStrip(0, 0, g, blackPixels);
                if (shuffleNoticeTicks > 5) {
                    resetSprite.setFrame(frameSequence[bannerStep]);
                    resetSprite.paint(g);
                    if (shuffleNoticeTicks % blinkPeriod == 0 & bannerStep <= 5) {
                        bannerStep++;
                    }
                }
                if (bannerStep > 5) {
                    resetSprite.setFrame(2);
                }
                if (shuffleNoticeTicks > 15) {
                    shuffleNotice = false;
                    shuffling = true;
                    shuffleNoticeTicks = 0;
                    bannerStep = 0;
                }
            }
            // The shuffle works as in stage 0.
            if (shuffling) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                }
                for (int i1 = 8 - fadeStep; i1 > 0; i1--) {
                    drawBackgroundStrip(0, 0, g, whitePixels);
                }
                fadeStep = wrapIndex(fadeStep, 8);
                if (fadeStep == 1) {

                    for (int i = 0; i < tiles.length; i++) {
                        for (int i1 = 0; i1 < tiles[0].length; i1++) {
                            if (tiles[i][i1] != 0 & tiles[i][i1] != 15 & tiles[i][i1] != 16 & tiles[i][i1] != 23) {
                                if ((state != 0) & state != 1) {
                                    tiles[i][i1] = (byte) (getRandomPattern() + colorBase);
                                } else {
                                    tiles[i][i1] = (byte) (getRandomColor() + colorBase);
                                }
                            }
                        }
                    }
                    rescanBoard();
                    if (shufflesLeft != 0) {
                        shufflesLeft--;
                    }
                }
                if (fadeStep == 0) {
                    if (stageIndex == 0) {
                        state = 0;
                    } else if (stageIndex == 1) {
                        state = 1;

                    } else if (stageIndex == 2) {
                        state = 2;

                    } else if (stageIndex == 3) {
                        state = 3;

                    } else if (stageIndex == 4) {
                        state = 4;

                    }
                    shuffling = false;
                }
            }

        } else if (state == 2) {
            // Stage 2 adds the blocks layer, blocker hits and special-tile refills.
            backgroundSprite1.paint(g);
            digitSprite.setFrame(stageIndex);
            digitSprite.setPosition(50, 2);
            digitSprite.paint(g);
            digitSprite.setFrame(roundIndex);
            digitSprite.setPosition(66, 2);
            digitSprite.paint(g);
            if (shufflesLeft >= 0) {
                shufflesLeftSprite.setFrame(shufflesLeft);
                shufflesLeftSprite.setPosition((backgroundSprite1.getX() + backgroundSprite1.getWidth()) - shufflesLeftSprite.getWidth(), 17);
                shufflesLeftSprite.paint(g);
            }
            for (int i1 = 0; i1 < timeBarLength; i1++) {
                timeBarSprite.setFrame(i1);
                timeBarSprite.setPosition(5 + (timeBarSprite.getWidth() * i1), 14);
                timeBarSprite.paint(g);
            }
            if (timeBarLength != 0 & !readyBanner) {
                if (hasTimedOut(segmentMillis)) {
                    timeBarLength--;
                }
            }
            for (int i = 0; i < board.length; i++) {
                for (int i1 = 0; i1 < board[0].length; i1++) {
                    frameSprites[board[i][i1]].setPosition(boardX + 120 - ((board.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    frameSprites[board[i][i1]].paint(g);

                    // Blocks are positioned without boardX, so on an 8-column board they sit at x
                    // = 12 + 27i, one pixel left of the board cells.
                    frameSprites[blocks[i][i1]].setPosition(120 - ((blocks.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    frameSprites[blocks[i][i1]].paint(g);


                    if (animateBoard) {
                        boardAnimTicks++;
                        if (boardAnimTicks % boardAnimPeriod == 0) {
                            frameSprites[1].nextFrame();
                            // In stages 2 and 4 the blocker sprite at index 3 steps together with
                            // tile 1, on the same boardAnimTicks count.
                            frameSprites[3].nextFrame();
                        }
                    }
                }
            }
            // The swap works as in stage 0. Stage 2 has no overlays to carry.
            if (swapping) {
                tiles[firstCol[0]][firstRow[0]] = 2;
                tiles[secondCol[0]][secondRow[0]] = 2;

                moveActiveSprites();
                frameSprites[firstTile[0]].paint(g);
                settleActiveTiles();
                frameSprites[secondTile[0]].paint(g);

            }
            // Blocker hits draw with the same effect frame and offsets as ordinary effect cells.
            if (burstFrame > 1) {
                for (int i = 0; i < burstGrid.length; i++) {
                    for (int i1 = 0; i1 < burstGrid[0].length; i1++) {
                        // Blocker effect cells at 9 use the same frame and offsets as the effect
                        // cells, but they are drawn even when lineClear is set.
                        if (blockEffectGrid[i][i1] == 9) {
                            frameSprites[blockEffectGrid[i][i1]].setFrame(effectFrame);
                            frameSprites[blockEffectGrid[i][i1]].setPosition((i * frameSprites[2].getWidth()) - effectOffsetX, (i1 * frameSprites[2].getHeight()) + effectOffsetY);
                            frameSprites[blockEffectGrid[i][i1]].paint(g);
                        }
                        if (effectGrid[i][i1] == 9 && !lineClear) {
                            frameSprites[effectGrid[i][i1]].setFrame(effectFrame);
                            frameSprites[effectGrid[i][i1]].setPosition((i * frameSprites[2].getWidth()) - effectOffsetX, (i1 * frameSprites[2].getHeight()) + effectOffsetY);
                            frameSprites[effectGrid[i][i1]].paint(g);
                        }
                    }
                }
                effectTicks++;
                if (effectTicks % effectPeriod == 0) {
                    effectFrame++;
                }
            }

            if (fired) {
                for (int i = 0; i < burstGrid.length; i++) {
                    for (int i1 = 0; i1 < burstGrid[0].length; i1++) {
                        if (burstGrid[i][i1] != 2) {
                            frameSprites[burstGrid[i][i1]].setFrame(burstFrame);
                            frameSprites[burstGrid[i][i1]].setPosition(i * frameSprites[2].getWidth(), (i1 + 1) * frameSprites[2].getHeight());
                            frameSprites[burstGrid[i][i1]].paint(g);
                        }
                    }
                }
                effectTicks++;
                if (effectTicks % effectPeriod == 0) {
                    burstFrame++;
                }
            }
            if (burstFrame > 4) {
                fired = false;
            }
            if (effectFrame > 4) {
                // In stages 2 to 4, the end of the effect also clears lineClear.
                lineClear = false;
                effectFrame = 0;
                burstFrame = 0;
                effectTicks = 0;
                refillDelay = 0;
                shiftPending = true;
            }

            if (shiftPending) {
                shiftTilesDown();
            }
            // Refill in stage 2 may place a special tile outside a cascade.
            if (refillPending) {
                refillDelay++;
                if (refillDelay > 10) {
                    for (int i = 0; i < tiles.length; i++) {
                        for (int i1 = 0; i1 < tiles[0].length; i1++) {
                            if (tiles[i][i1] == 2) {
                                if (!cascading) {
                                    // Special-tile refill in stages 2 to 4. The scan goes column
                                    // by column from the left, top to bottom, and only the cell
                                    // that brings refillCount to 1 gets tile 15 or 16. Every
                                    // later empty cell gets a random tile. refillCount is not
                                    // reset in this method.
                                    if (horizontal3Count >= 3) {
                                        refillCount++;
                                        if (refillCount == 1) {
                                            tiles[i][i1] = 15;
                                        }
                                        if (refillCount > 1) {
                                            tiles[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                    }
                                    // If horizontal3Count and vertical3Count are both 3 or more,
                                    // the same cell passes both branches. It becomes 15,
                                    // refillCount reaches 2, and this branch then replaces it with
                                    // a random tile.
                                    if (vertical3Count >= 3) {
                                        refillCount++;
                                        if (refillCount == 1) {
                                            tiles[i][i1] = 16;
                                        }
                                        if (refillCount > 1) {
                                            tiles[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                    }
                                    // Worked example: a horizontal run of exactly four has centres
                                    // at two positions, so horizontal3Count is 2 and
                                    // horizontal4Found is set, and this branch places 15. A run of
                                    // five gives a count of 3, so the first branch places 15
                                    // instead.
                                    if (horizontal3Count < 3 & horizontal4Found) {
                                        refillCount++;
                                        if (refillCount == 1) {
                                            tiles[i][i1] = 15;
                                        }
                                        if (refillCount > 1) {
                                            tiles[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                    }
                                    // Vertical runs lie along a column and produce 16, which
                                    // markMatches clears as a column. Horizontal runs produce 15,
                                    // cleared as a row.
                                    if (vertical3Count < 3 & vertical4Found) {
                                        refillCount++;
                                        if (refillCount == 1) {
                                            tiles[i][i1] = 16;
                                        }
                                        if (refillCount > 1) {
                                            tiles[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                    }
                                    // With no count at 3 and neither flag set, every empty cell
                                    // gets a plain random tile, and refillCount is left
                                    // unchanged.
                                    if (horizontal3Count < 3 & vertical3Count < 3 & !horizontal4Found & !vertical4Found) {
                                        tiles[i][i1] = (byte) (getRandomPattern() + colorBase);
                                    }
                                }
                                // During a cascade stage 2 makes no special tiles.
                                if (cascading) {
                                    tiles[i][i1] = (byte) (getRandomPattern() + colorBase);
                                }
                            }
                        }
                    }
                    if (cascading) {

                        comboNumSprite.setPosition((backgroundSprite1.getX() + comboSprite.getWidth()) + backgroundSprite1.getWidth(), 258);
                    }
                    updateCascade();
                    refillPending = false;
                }
            }
            // The tile layer is drawn after the refill, so new tiles appear in the same frame.
            for (int i = 0; i < tiles.length; i++) {
                for (int i1 = 0; i1 < tiles[0].length; i1++) {
                    frameSprites[tiles[i][i1]].setPosition(boardX + 120 - ((tiles.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    if (animateTiles) {
                        frameSprites[tiles[i][i1]].setFrame(animGrid[i][i1]);
                        frameSprites[tiles[i][i1]].paint(g);
                    } else {
                        frameSprites[tiles[i][i1]].paint(g);
                    }
                }
            }

            if (animateTiles) {
                for (int i = 0; i < animGrid.length; i++) {
                    for (int i1 = 0; i1 < animGrid[0].length; i1++) {
                        if (animGrid[i][i1] != 0) {
                            animGrid[i][i1]++;
                        }
                        if (animGrid[i][i1] == 0) {
                            pickInterval();
                            if (animTicks % animInterval == 0) {
                                animGrid[i][i1]++;
                            }
                        }
                        if (animGrid[i][i1] > 2) {
                            animGrid[i][i1] = 0;
                        }
                    }
                }
                animTicks++;
            }

            cursorSprite.setFrame(cursorFrame);
            cursorSprite.setPosition(142 - ((board.length * cursorSprite.getWidth()) / 2) + (cursorCol * frameSprites[1].getWidth()), 36 + (cursorRow * frameSprites[1].getHeight()));
            cursorSprite.paint(g);

            backgroundSprite2.paint(g);

            // Stages 2 to 4 show the banner for any non-zero comboCount. comboNumSprite therefore
            // needs a frame for every value comboCount can reach.
            if (comboCount != 0) {
                comboSprite.move(comboSlideX, 0);
                alignLeftSprite(comboSprite, true);
                comboSprite.paint(g);
                comboNumSprite.setFrame(comboCount);
                comboNumSprite.move(comboSlideX, 0);
                alignRightSprite(comboNumSprite, true);
                comboNumSprite.paint(g);

            }
            // The level-up banner works as in stage 1.
            if (stageIntro) {
                introTicks++;
                drawBackgroundStrip(0, 0, g, blackPixels);
                if (introTicks > 5) {
                    levelUpSprite.setFrame(frameSequence[bannerStep]);
                    levelUpSprite.paint(g);
                    if (introTicks % blinkPeriod == 0 & bannerStep <= 5) {
                        bannerStep++;
                    }
                }
            }

            if (stageIntro & bannerStep > 5) {
                levelUpSprite.setFrame(2);
            }
            // Ending the banner lets the second elapsedTicks rule below start counting.
            if (stageIntro & introTicks > 50) {
                stageIntro = false;
                introTicks = 0;
                bannerStep = 0;
            }
            // In round 1 of this stage both this test and the !readyBanner test below can hold, so
            // elapsedTicks may advance by 2 in one frame.
            if (!stageIntro & roundIndex == 1) {
                elapsedTicks++;
            }
            if (readyBanner) {
                introTicks++;
                drawBackgroundStrip(0, 0, g, blackPixels);
                if (introTicks > 5 & goTicks <= 15) {
                    readySprite.setFrame(frameSequence[bannerStep]);
                    readySprite.paint(g);
                    if (introTicks % blinkPeriod == 0 & bannerStep <= 5) {
                        bannerStep++;
                    }
                }
            }
            if (readyBanner & bannerStep > 5) {
                goTicks++;
            }
            if (readyBanner & goTicks > 15) {
                goSprite.paint(g);
                if (goTicks % blinkPeriod == 0 & goTicks <= 80) {
                    goSprite.nextFrame();
                }
                if (goTicks > 80) {
                    goSprite.setFrame(1);
                }
            }
            if (readyBanner & goTicks > 95) {
                readyBanner = false;
                introTicks = 0;
                goTicks = 0;
                bannerStep = 0;
            }
            if (!readyBanner & !stageIntro) {
                elapsedTicks++;
            }
            if (passPending) {
                clearTicks++;
                drawBackgroundStrip(0, 0, g, blackPixels);
                if (clearTicks > 5) {
                    clearSprite.setFrame(frameSequence[bannerStep]);
                    clearSprite.paint(g);
                    if (clearTicks % blinkPeriod == 0 & bannerStep <= 5) {
                        bannerStep++;
                    }
                }
            }
            if (passPending & bannerStep > 5) {
                clearSprite.setFrame(2);
            }
            // After 50 frames of the clear banner the round or the stage changes.
            if (passPending & clearTicks > 50) {
                passPending = false;
                clearTicks = 0;
                if (roundIndex < 5) {
                    resetCounters();
                    nextState = 2;
                    state = 23;
                    proceedPending = false;
                    roundIndex++;
                    // Unlike stages 0 and 1, stage 2 builds the next round's board right away,
                    // while state is 23, so rescanBoard draws replacement tiles with
                    // getRandomPattern.
                    prepareStage2();
                    comboCount = 0;
                    timeBarLength = 189;
                    shufflesLeft = 3;
                    if (passMusic != null) {
                        passMusic.close();
                        passMusic = null;
                    }
                    System.gc();
                    stageIntro = false;
                    readyBanner = true;
                }
                if (roundIndex > 4) {
                    resetCounters();
                    // Stage 3 needs the countdown batch. The special batch was loaded on entry to
                    // stage 2.
                    if (frameSprites[19] == null) {
                        loadCountdownImages();
                    }
                    nextState = 3;
                    state = 23;
                    proceedPending = false;
                    stageIndex = 3;
                    roundIndex = 0;
                    prepareStage3();
                    comboCount = 0;
                    timeBarLength = 189;
                    shufflesLeft = 3;
                    // The stageMusic3 player is closed only when stage 2 is left.
                    if (stageMusic3 != null) {
                        stageMusic3.close();
                        stageMusic3 = null;
                    }
                    if (passMusic != null) {
                        passMusic.close();
                        passMusic = null;
                    }
                    System.gc();

                    readyBanner = false;
                    stageIntro = true;
                }
            }
            if (failPending) {
                failTicks++;
                drawBackgroundStrip(0, 0, g, blackPixels);
                if (failTicks > 5) {
                    failSprite.setFrame(frameSequence[bannerStep]);
                    failSprite.paint(g);
                    if (failTicks % blinkPeriod == 0 & bannerStep <= 5) {
                        bannerStep++;
                    }
                }
            }

            if (failPending & bannerStep > 5) {
                failSprite.setFrame(2);
            }
            // A stage 2 failure builds a new board at once and fades back into state 2.
            if (failPending & failTicks > 50) {
                failPending = false;
                resetCounters();
                nextState = 2;
                state = 23;
                prepareStage2();
                comboCount = 0;
                timeBarLength = 189;
                shufflesLeft = 3;
                if (failMusic != null) {
                    failMusic.close();
                    failMusic = null;
                }
                stageIntro = false;
                readyBanner = true;
            }
            if (shuffleNotice) {
                shuffleNoticeTicks++;
                drawBackgroundStrip(0, 0, g, blackPixels);
                if (shuffleNoticeTicks > 5) {
                    resetSprite.setFrame(frameSequence[bannerStep]);
                    resetSprite.paint(g);
                    if (shuffleNoticeTicks % blinkPeriod == 0 & bannerStep <= 5) {
                        bannerStep++;
                    }
                }
                if (bannerStep > 5) {
                    resetSprite.setFrame(2);
                }
                if (shuffleNoticeTicks > 15) {
                    shuffleNotice = false;
                    shuffling = true;
                    shuffleNoticeTicks = 0;
                    bannerStep = 0;
                }
            }
            if (shuffling) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                }
                for (int i1 = 8 - fadeStep; i1 > 0; i1--) {
                    drawBackgroundStrip(0, 0, g, whitePixels);
                }
                fadeStep = wrapIndex(fadeStep, 8);
                if (fadeStep == 1) {

                    for (int i = 0; i < tiles.length; i++) {
                        for (int i1 = 0; i1 < tiles[0].length; i1++) {
                            if (tiles[i][i1] != 0 & tiles[i][i1] != 15 & tiles[i][i1] != 16 & tiles[i][i1] != 23) {
                                if ((state != 0) & state != 1) {
                                    tiles[i][i1] = (byte) (getRandomPattern() + colorBase);
                                } else {
                                    tiles[i][i1] = (byte) (getRandomColor() + colorBase);
                                }
                            }
                        }
                    }
                    rescanBoard();
                    if (shufflesLeft != 0) {
                        shufflesLeft--;
                    }
                }
                if (fadeStep == 0) {
                    if (stageIndex == 0) {
                        state = 0;
                    } else if (stageIndex == 1) {
                        state = 1;

                    } else if (stageIndex == 2) {
                        state = 2;

                    } else if (stageIndex == 3) {
                        state = 3;

                    } else if (stageIndex == 4) {
                        state = 4;

                    }
                    shuffling = false;
                }
            }

        } else if (state == 3) {
            // Stage 3 has no blocks layer but adds the countdown overlays and the explosions they
            // trigger.
            backgroundSprite1.paint(g);
            digitSprite.setFrame(stageIndex);
            digitSprite.setPosition(50, 2);
            digitSprite.paint(g);
            digitSprite.setFrame(roundIndex);
            digitSprite.setPosition(66, 2);
            digitSprite.paint(g);
            if (shufflesLeft >= 0) {
                shufflesLeftSprite.setFrame(shufflesLeft);
                shufflesLeftSprite.setPosition((backgroundSprite1.getX() + backgroundSprite1.getWidth()) - shufflesLeftSprite.getWidth(), 17);
                shufflesLeftSprite.paint(g);
            }
            for (int i1 = 0; i1 < timeBarLength; i1++) {
                timeBarSprite.setFrame(i1);
                timeBarSprite.setPosition(5 + (timeBarSprite.getWidth() * i1), 14);
                timeBarSprite.paint(g);
            }
            if (timeBarLength != 0 & !readyBanner) {
                if (hasTimedOut(segmentMillis)) {
                    timeBarLength--;
                }
            }
            for (int i = 0; i < board.length; i++) {
                for (int i1 = 0; i1 < board[0].length; i1++) {
                    frameSprites[board[i][i1]].setPosition(boardX + 120 - ((board.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    frameSprites[board[i][i1]].paint(g);
                    if (animateBoard) {
                        boardAnimTicks++;
                        if (boardAnimTicks % boardAnimPeriod == 0) {
                            frameSprites[1].nextFrame();
                        }
                    }
                }
            }
            if (swapping) {
                tiles[firstCol[0]][firstRow[0]] = 2;
                tiles[secondCol[0]][secondRow[0]] = 2;
                // The pair's overlay cells are cleared like their tiles and drawn on their own
                // sprites during the slide. settleActiveTiles writes them back when the slide
                // lands.
                overlayGrid[firstCol[0]][firstRow[0]] = 2;
                overlayGrid[secondCol[0]][secondRow[0]] = 2;
                moveActiveSprites();
                frameSprites[firstTile[0]].paint(g);
                // Each overlay sprite is painted right after its tile, so both share the tile's
                // position before the next positioning call.
                frameSprites[firstOverlay[0]].paint(g);
                settleActiveTiles();
                frameSprites[secondTile[0]].paint(g);
                frameSprites[secondOverlay[0]].paint(g);
            }
            if (burstFrame > 1) {
                for (int i = 0; i < burstGrid.length; i++) {
                    for (int i1 = 0; i1 < burstGrid[0].length; i1++) {
                        if (effectGrid[i][i1] == 9 && !lineClear) {
                            frameSprites[effectGrid[i][i1]].setFrame(effectFrame);
                            frameSprites[effectGrid[i][i1]].setPosition((i * frameSprites[2].getWidth()) - effectOffsetX, (i1 * frameSprites[2].getHeight()) + effectOffsetY);
                            frameSprites[effectGrid[i][i1]].paint(g);
                        }
                    }
                }
                effectTicks++;
                if (effectTicks % effectPeriod == 0) {
                    effectFrame++;
                }
            }
            // explosionFrame is also the sprite frame, so sprite 9 is drawn with frames 0 to 3.
            if (exploding) {
                for (int i = 0; i < explosionGrid.length; i++) {
                    for (int i1 = 0; i1 < explosionGrid[0].length; i1++) {
                        if (explosionGrid[i][i1] == 9) {
                            frameSprites[explosionGrid[i][i1]].setFrame(explosionFrame);
                            frameSprites[explosionGrid[i][i1]].setPosition((i * frameSprites[2].getWidth()) - effectOffsetX, (i1 * frameSprites[2].getHeight()) + effectOffsetY);
                            frameSprites[explosionGrid[i][i1]].paint(g);
                        }
                    }
                }
                explosionFrame++;
            }
            // The explosion lasts four frames. Afterwards every 9 in explosionGrid becomes 2 so it
            // is no longer drawn.
            if (explosionFrame >= 4) {
                exploding = false;
                for (int i = 0; i < explosionGrid.length; i++) {
                    for (int i1 = 0; i1 < explosionGrid[0].length; i1++) {
                        if (explosionGrid[i][i1] == 9) {
                            explosionGrid[i][i1] = 2;
                        }
                    }
                }
            }
            // A tile set to 24 by clearExplodedTiles becomes 23 whenever this runs with no swap in
            // progress, which can be later in the very frame that set it. 23 is skipped by every
            // run scan and kept by the shuffle.
            if (!swapping) {
                for (int i = 0; i < tiles.length; i++) {
                    for (int i1 = 0; i1 < tiles[0].length; i1++) {
                        if (tiles[i][i1] == 24) {
                            tiles[i][i1] = 23;
                        }
                    }
                }
            }
            // Bursts work as in stage 0, and also clear overlays.
            if (fired) {
                for (int i = 0; i < burstGrid.length; i++) {
                    for (int i1 = 0; i1 < burstGrid[0].length; i1++) {
                        if (burstGrid[i][i1] != 2) {
                            frameSprites[burstGrid[i][i1]].setFrame(burstFrame);
                            frameSprites[burstGrid[i][i1]].setPosition(i * frameSprites[2].getWidth(), (i1 + 1) * frameSprites[2].getHeight());
                            frameSprites[burstGrid[i][i1]].paint(g);
                            // Each burst cell drawn here also clears its overlay to 2. The overlay
                            // layer is drawn later in this frame, so the effect is not hidden
                            // under it.
                            overlayGrid[i][i1] = 2;
                        }
                    }
                }
                effectTicks++;
                if (effectTicks % effectPeriod == 0) {
                    burstFrame++;
                }
            }
            if (burstFrame > 4) {
                fired = false;
            }
            if (effectFrame > 4) {
                lineClear = false;
                effectFrame = 0;
                burstFrame = 0;
                effectTicks = 0;
                refillDelay = 0;
                shiftPending = true;
            }

            if (shiftPending) {
                shiftTilesDown();
            }
            // Refill in stage 3 follows stage 2's special-tile rules outside a cascade.
            if (refillPending) {
                refillDelay++;
                if (refillDelay > 10) {
                    for (int i = 0; i < tiles.length; i++) {
                        for (int i1 = 0; i1 < tiles[0].length; i1++) {
                            if (tiles[i][i1] == 2) {
                                if (!cascading) {
                                    if (horizontal3Count >= 3) {
                                        refillCount++;
                                        if (refillCount == 1) {
                                            tiles[i][i1] = 15;
                                        }
                                        if (refillCount > 1) {
                                            tiles[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                    }
                                    if (vertical3Count >= 3) {
                                        refillCount++;
                                        if (refillCount == 1) {
                                            tiles[i][i1] = 16;
                                        }
                                        if (refillCount > 1) {
                                            tiles[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                    }
                                    if (horizontal3Count < 3 & horizontal4Found) {
                                        refillCount++;
                                        if (refillCount == 1) {
                                            tiles[i][i1] = 15;
                                        }
                                        if (refillCount > 1) {
                                            tiles[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                    }
                                    if (vertical3Count < 3 & vertical4Found) {
                                        refillCount++;
                                        if (refillCount == 1) {
                                            tiles[i][i1] = 16;
                                        }
                                        if (refillCount > 1) {
                                            tiles[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                    }
                                    if (horizontal3Count < 3 & vertical3Count < 3 & !horizontal4Found & !vertical4Found) {
                                        tiles[i][i1] = (byte) (getRandomPattern() + colorBase);
                                    }
                                }
                                if (cascading) {
                                    // While cascading with comboCount of 2 or more, the first
                                    // refilled cell also gets overlay value 22 if its overlay was
                                    // 2. All later cells keep overlay 2. With comboCount below 2
                                    // only the board tile is replaced.
                                    if (comboCount > 1) {
                                        // refillCount was zeroed by the resolveMatches that began
                                        // the chain, so only one countdown is placed per cascade
                                        // chain.
                                        refillCount++;
                                        if (refillCount == 1) {
                                            if (overlayGrid[i][i1] == 2) {
                                                overlayGrid[i][i1] = 22;
                                            }
                                            tiles[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                        if (refillCount > 1) {
                                            if (overlayGrid[i][i1] == 2) {
                                                overlayGrid[i][i1] = 2;
                                            }
                                            tiles[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                    } else if (comboCount < 2) {
                                        tiles[i][i1] = (byte) (getRandomPattern() + colorBase);
                                    }
                                }
                            }
                        }
                    }
                    // Reparks the combo number before updateCascade raises comboCount.
                    if (cascading) {

                        comboNumSprite.setPosition((backgroundSprite1.getX() + comboSprite.getWidth()) + backgroundSprite1.getWidth(), 258);
                    }
                    updateCascade();
                    refillPending = false;
                }
            }
            // The tile layer is drawn before the overlays that cover it.
            for (int i = 0; i < tiles.length; i++) {
                for (int i1 = 0; i1 < tiles[0].length; i1++) {
                    frameSprites[tiles[i][i1]].setPosition(boardX + 120 - ((tiles.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    if (animateTiles) {
                        frameSprites[tiles[i][i1]].setFrame(animGrid[i][i1]);
                        frameSprites[tiles[i][i1]].paint(g);
                    } else {
                        frameSprites[tiles[i][i1]].paint(g);
                    }
                }
            }
            if (animateTiles) {
                for (int i = 0; i < animGrid.length; i++) {
                    for (int i1 = 0; i1 < animGrid[0].length; i1++) {
                        if (animGrid[i][i1] != 0) {
                            animGrid[i][i1]++;
                        }
                        if (animGrid[i][i1] == 0) {
                            pickInterval();
                            if (animTicks % animInterval == 0) {
                                animGrid[i][i1]++;
                            }
                        }
                        if (animGrid[i][i1] > 2) {
                            animGrid[i][i1] = 0;
                        }
                    }
                }
                animTicks++;
            }
            // The overlay layer is drawn after tiles and its animation, so overlay tiles cover
            // the tiles beneath. It is drawn before the cursor, so the cursor stays on top.
            for (int i = 0; i < overlayGrid.length; i++) {
                for (int i1 = 0; i1 < overlayGrid[0].length; i1++) {
                    frameSprites[overlayGrid[i][i1]].setPosition(boardX + 120 - ((overlayGrid.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    frameSprites[overlayGrid[i][i1]].paint(g);
                }
            }

            cursorSprite.setFrame(cursorFrame);
            cursorSprite.setPosition(142 - ((board.length * cursorSprite.getWidth()) / 2) + (cursorCol * frameSprites[1].getWidth()), 36 + (cursorRow * frameSprites[1].getHeight()));
            cursorSprite.paint(g);

            backgroundSprite2.paint(g);

            // The combo display works as in stage 2.
            if (comboCount != 0) {
                comboSprite.move(comboSlideX, 0);
                alignLeftSprite(comboSprite, true);
                comboSprite.paint(g);
                comboNumSprite.setFrame(comboCount);
                comboNumSprite.move(comboSlideX, 0);
                alignRightSprite(comboNumSprite, true);
                comboNumSprite.paint(g);

            }
            // The level-up banner works as in stage 1.
            if (stageIntro) {
                introTicks++;
                drawBackgroundStrip(0, 0, g, blackPixels);
                if (introTicks > 5) {
                    levelUpSprite.setFrame(frameSequence[bannerStep]);
                    levelUpSprite.paint(g);
                    if (introTicks % blinkPeriod == 0 & bannerStep <= 5) {
                        bannerStep++;
                    }
                }
            }

            if (stageIntro & bannerStep > 5) {
                levelUpSprite.setFrame(2);
            }
            if (stageIntro & introTicks > 50) {
                stageIntro = false;
                introTicks = 0;
                bannerStep = 0;
            }
            // In stage 3 the extra elapsedTicks step applies in round 1, as in stage 2.
            if (!stageIntro & roundIndex == 1) {
                elapsedTicks++;
            }
            if (readyBanner) {
                introTicks++;
                drawBackgroundStrip(0, 0, g, blackPixels);
                if (introTicks > 5 & goTicks <= 15) {
                    readySprite.setFrame(frameSequence[bannerStep]);
                    readySprite.paint(g);
                    if (introTicks % blinkPeriod == 0 & bannerStep <= 5) {
                        bannerStep++;
                    }
                }
            }
            if (readyBanner & bannerStep > 5) {
                goTicks++;
            }
            if (readyBanner & goTicks > 15) {
                goSprite.paint(g);
                if (goTicks % blinkPeriod == 0 & goTicks <= 80) {
                    goSprite.nextFrame();
                }
                if (goTicks > 80) {
                    goSprite.setFrame(1);
                }
            }
            if (readyBanner & goTicks > 95) {
                readyBanner = false;
                introTicks = 0;
                goTicks = 0;
                bannerStep = 0;
            }
            if (!readyBanner & !stageIntro) {
                elapsedTicks++;
            }
            if (passPending) {
                clearTicks++;
                drawBackgroundStrip(0, 0, g, blackPixels);
                if (clearTicks > 5) {
                    clearSprite.setFrame(frameSequence[bannerStep]);
                    clearSprite.paint(g);
                    if (clearTicks % blinkPeriod == 0 & bannerStep <= 5) {
                        bannerStep++;
                    }
                }
            }
            if (passPending & bannerStep > 5) {
                clearSprite.setFrame(2);
            }
            // After 50 frames of the clear banner the round or the stage changes.
            if (passPending & clearTicks > 50) {
                passPending = false;
                clearTicks = 0;
                bannerStep = 0;
                if (roundIndex < 5) {
                    resetCounters();
                    nextState = 3;
                    state = 23;
                    proceedPending = false;
                    roundIndex++;
                    // The next round's board is built immediately, which also resets overlays and
                    // explosions to 2.
                    prepareStage3();
                    comboCount = 0;
                    timeBarLength = 189;
                    shufflesLeft = 3;
                    if (passMusic != null) {
                        passMusic.close();
                        passMusic = null;
                    }
                    System.gc();
                    stageIntro = false;
                    readyBanner = true;
                }
                if (roundIndex > 4) {
                    resetCounters();
                    nextState = 4;
                    state = 23;
                    proceedPending = false;
                    stageIndex = 4;
                    roundIndex = 0;
                    // Stage 4 is prepared here. Its special and countdown sprites were loaded when
                    // stages 2 and 3 began.
                    prepareStage4();
                    comboCount = 0;
                    timeBarLength = 189;
                    shufflesLeft = 3;
                    // The stageMusic4 player is closed only when stage 3 is left.
                    if (stageMusic4 != null) {
                        stageMusic4.close();
                        stageMusic4 = null;
                    }
                    if (passMusic != null) {
                        passMusic.close();
                        passMusic = null;
                    }
                    System.gc();

                    readyBanner = false;
                    stageIntro = true;
                }
            }
            if (failPending) {
                failTicks++;
                drawBackgroundStrip(0, 0, g, blackPixels);
                if (failTicks > 5) {
                    failSprite.setFrame(frameSequence[bannerStep]);
                    failSprite.paint(g);
                    if (failTicks % blinkPeriod == 0 & bannerStep <= 5) {
                        bannerStep++;
                    }
                }
            }

            if (failPending & bannerStep > 5) {
                failSprite.setFrame(2);
            }
            // A stage 3 failure builds a new board and fades back into state 3.
            if (failPending & failTicks > 50) {
                failPending = false;
                resetCounters();
                state = 23;
                prepareStage3();
                nextState = 3;
                comboCount = 0;
                timeBarLength = 189;
                shufflesLeft = 3;
                if (failMusic != null) {
                    failMusic.close();
                    failMusic = null;
                }
                stageIntro = false;
                readyBanner = true;
            }
            if (shuffleNotice) {
                shuffleNoticeTicks++;
                drawBackgroundStrip(0, 0, g, blackPixels);
                if (shuffleNoticeTicks > 5) {
                    resetSprite.setFrame(frameSequence[bannerStep]);
                    resetSprite.paint(g);
                    if (shuffleNoticeTicks % blinkPeriod == 0 & bannerStep <= 5) {
                        bannerStep++;
                    }
                }
                if (bannerStep > 5) {
                    resetSprite.setFrame(2);
                }
                if (shuffleNoticeTicks > 15) {
                    shuffleNotice = false;
                    shuffling = true;
                    shuffleNoticeTicks = 0;
                    bannerStep = 0;
                }
            }
            // The shuffle works as in stage 0. Overlays are not touched by it.
            if (shuffling) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                }
                for (int i1 = 8 - fadeStep; i1 > 0; i1--) {
                    drawBackgroundStrip(0, 0, g, whitePixels);
                }
                fadeStep = wrapIndex(fadeStep, 8);
                if (fadeStep == 1) {

                    for (int i = 0; i < tiles.length; i++) {
                        for (int i1 = 0; i1 < tiles[0].length; i1++) {
                            if (tiles[i][i1] != 0 & tiles[i][i1] != 15 & tiles[i][i1] != 16 & tiles[i][i1] != 23) {
                                if ((state != 0) & state != 1) {
                                    tiles[i][i1] = (byte) (getRandomPattern() + colorBase);
                                } else {
                                    tiles[i][i1] = (byte) (getRandomColor() + colorBase);
                                }
                            }
                        }
                    }
                    rescanBoard();
                    if (shufflesLeft != 0) {
                        shufflesLeft--;
                    }
                }
                if (fadeStep == 0) {
                    if (stageIndex == 0) {
                        state = 0;
                    } else if (stageIndex == 1) {
                        state = 1;

                    } else if (stageIndex == 2) {
                        state = 2;

                    } else if (stageIndex == 3) {
                        state = 3;

                    } else if (stageIndex == 4) {
                        state = 4;

                    }
                    shuffling = false;
                }
            }

        } else if (state == 4) {
            // Stage 4 combines stage 2's blocks with stage 3's overlays and explosions.
            backgroundSprite1.paint(g);
            digitSprite.setFrame(stageIndex);
            digitSprite.setPosition(50, 2);
            digitSprite.paint(g);
            digitSprite.setFrame(roundIndex);
            digitSprite.setPosition(66, 2);
            digitSprite.paint(g);
            if (shufflesLeft >= 0) {
                shufflesLeftSprite.setFrame(shufflesLeft);
                shufflesLeftSprite.setPosition((backgroundSprite1.getX() + backgroundSprite1.getWidth()) - shufflesLeftSprite.getWidth(), 17);
                shufflesLeftSprite.paint(g);
            }
            for (int i1 = 0; i1 < timeBarLength; i1++) {
                timeBarSprite.setFrame(i1);
                timeBarSprite.setPosition(5 + (timeBarSprite.getWidth() * i1), 14);
                timeBarSprite.paint(g);
            }
            if (timeBarLength != 0 & !readyBanner) {
                if (hasTimedOut(segmentMillis)) {
                    timeBarLength--;
                }
            }
            for (int i = 0; i < board.length; i++) {
                for (int i1 = 0; i1 < board[0].length; i1++) {
                    frameSprites[board[i][i1]].setPosition(boardX + 120 - ((board.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    frameSprites[board[i][i1]].paint(g);

                    // Blocks sit one pixel left of the board cells, as in stage 2.
                    frameSprites[blocks[i][i1]].setPosition(120 - ((blocks.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    frameSprites[blocks[i][i1]].paint(g);


                    if (animateBoard) {
                        boardAnimTicks++;
                        if (boardAnimTicks % boardAnimPeriod == 0) {
                            frameSprites[1].nextFrame();
                            // The blocker sprite steps together with sprite 1, as in stage 2.
                            frameSprites[3].nextFrame();
                        }
                    }
                }
            }
            // The swap carries overlays as in stage 3.
            if (swapping) {
                tiles[firstCol[0]][firstRow[0]] = 2;
                tiles[secondCol[0]][secondRow[0]] = 2;
                overlayGrid[firstCol[0]][firstRow[0]] = 2;
                overlayGrid[secondCol[0]][secondRow[0]] = 2;
                moveActiveSprites();
                frameSprites[firstTile[0]].paint(g);
                frameSprites[firstOverlay[0]].paint(g);
                settleActiveTiles();
                frameSprites[secondTile[0]].paint(g);
                frameSprites[secondOverlay[0]].paint(g);
            }
            // Blocker hits and ordinary effect cells draw as in stage 2.
            if (burstFrame > 1) {
                for (int i = 0; i < burstGrid.length; i++) {
                    for (int i1 = 0; i1 < burstGrid[0].length; i1++) {
                        if (blockEffectGrid[i][i1] == 9) {
                            frameSprites[blockEffectGrid[i][i1]].setFrame(effectFrame);
                            frameSprites[blockEffectGrid[i][i1]].setPosition((i * frameSprites[2].getWidth()) - effectOffsetX, (i1 * frameSprites[2].getHeight()) + effectOffsetY);
                            frameSprites[blockEffectGrid[i][i1]].paint(g);
                        }
                        if (effectGrid[i][i1] == 9 && !lineClear) {
                            frameSprites[effectGrid[i][i1]].setFrame(effectFrame);
                            frameSprites[effectGrid[i][i1]].setPosition((i * frameSprites[2].getWidth()) - effectOffsetX, (i1 * frameSprites[2].getHeight()) + effectOffsetY);
                            frameSprites[effectGrid[i][i1]].paint(g);
                        }
                    }
                }
                effectTicks++;
                if (effectTicks % effectPeriod == 0) {
                    effectFrame++;
                }
            }
            // Explosions work as in stage 3.
            if (exploding) {
                for (int i = 0; i < explosionGrid.length; i++) {
                    for (int i1 = 0; i1 < explosionGrid[0].length; i1++) {
                        if (explosionGrid[i][i1] == 9) {
                            frameSprites[explosionGrid[i][i1]].setFrame(explosionFrame);
                            frameSprites[explosionGrid[i][i1]].setPosition((i * frameSprites[2].getWidth()) - effectOffsetX, (i1 * frameSprites[2].getHeight()) + effectOffsetY);
                            frameSprites[explosionGrid[i][i1]].paint(g);
                        }
                    }
                }
                explosionFrame++;
            }
            if (explosionFrame >= 4) {
                exploding = false;
                for (int i = 0; i < explosionGrid.length; i++) {
                    for (int i1 = 0; i1 < explosionGrid[0].length; i1++) {
                        if (explosionGrid[i][i1] == 9) {
                            explosionGrid[i][i1] = 2;
                        }
                    }
                }
            }
            // Tile 24 becomes 23, as in stage 3.
            if (!swapping) {
                for (int i = 0; i < tiles.length; i++) {
                    for (int i1 = 0; i1 < tiles[0].length; i1++) {
                        if (tiles[i][i1] == 24) {
                            tiles[i][i1] = 23;
                        }
                    }
                }
            }
            if (fired) {
                for (int i = 0; i < burstGrid.length; i++) {
                    for (int i1 = 0; i1 < burstGrid[0].length; i1++) {
                        // In this stage hit blockers are also drawn during the burst phase,
                        // positioned like burst cells.
                        if (blockEffectGrid[i][i1] == 9) {
                            frameSprites[blockEffectGrid[i][i1]].setFrame(burstFrame);
                            frameSprites[blockEffectGrid[i][i1]].setPosition(i * frameSprites[2].getWidth(), (i1 + 1) * frameSprites[2].getHeight());
                            frameSprites[blockEffectGrid[i][i1]].paint(g);
                        }
                        if (burstGrid[i][i1] != 2) {
                            frameSprites[burstGrid[i][i1]].setFrame(burstFrame);
                            frameSprites[burstGrid[i][i1]].setPosition(i * frameSprites[2].getWidth(), (i1 + 1) * frameSprites[2].getHeight());
                            frameSprites[burstGrid[i][i1]].paint(g);
                            // Bursts clear overlays, as in stage 3.
                            overlayGrid[i][i1] = 2;
                        }
                    }
                }
                effectTicks++;
                if (effectTicks % effectPeriod == 0) {
                    burstFrame++;
                }
            }
            if (burstFrame > 4) {
                fired = false;
            }
            if (effectFrame > 4) {
                lineClear = false;
                effectFrame = 0;
                burstFrame = 0;
                effectTicks = 0;
                refillDelay = 0;
                shiftPending = true;
            }

            if (shiftPending) {
                shiftTilesDown();
            }
            // The refill follows stage 3's rules.
            if (refillPending) {
                refillDelay++;
                if (refillDelay > 10) {
                    for (int i = 0; i < tiles.length; i++) {
                        for (int i1 = 0; i1 < tiles[0].length; i1++) {
                            if (tiles[i][i1] == 2) {
                                if (!cascading) {
                                    if (horizontal3Count >= 3) {
                                        refillCount++;
                                        if (refillCount == 1) {
                                            tiles[i][i1] = 15;
                                        }
                                        if (refillCount > 1) {
                                            tiles[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                    }
                                    if (vertical3Count >= 3) {
                                        refillCount++;
                                        if (refillCount == 1) {
                                            tiles[i][i1] = 16;
                                        }
                                        if (refillCount > 1) {
                                            tiles[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                    }
                                    if (horizontal3Count < 3 & horizontal4Found) {
                                        refillCount++;
                                        if (refillCount == 1) {
                                            tiles[i][i1] = 15;
                                        }
                                        if (refillCount > 1) {
                                            tiles[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                    }
                                    if (vertical3Count < 3 & vertical4Found) {
                                        refillCount++;
                                        if (refillCount == 1) {
                                            tiles[i][i1] = 16;
                                        }
                                        if (refillCount > 1) {
                                            tiles[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                    }
                                    if (horizontal3Count < 3 & vertical3Count < 3 & !horizontal4Found & !vertical4Found) {
                                        tiles[i][i1] = (byte) (getRandomPattern() + colorBase);
                                    }
                                }
                                // During a cascade the first refilled cell may receive a countdown
                                // overlay, as in stage 3.
                                if (cascading) {
                                    if (comboCount > 1) {
                                        refillCount++;
                                        if (refillCount == 1) {
                                            if (overlayGrid[i][i1] == 2) {
                                                overlayGrid[i][i1] = 22;
                                            }
                                            tiles[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                        if (refillCount > 1) {
                                            if (overlayGrid[i][i1] == 2) {
                                                overlayGrid[i][i1] = 2;
                                            }
                                            tiles[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                    } else if (comboCount < 2) {
                                        tiles[i][i1] = (byte) (getRandomPattern() + colorBase);
                                    }
                                }
                            }
                        }
                    }
                    if (cascading) {

                        comboNumSprite.setPosition((backgroundSprite1.getX() + comboSprite.getWidth()) + backgroundSprite1.getWidth(), 258);
                    }
                    updateCascade();
                    refillPending = false;
                }
            }
            for (int i = 0; i < tiles.length; i++) {
                for (int i1 = 0; i1 < tiles[0].length; i1++) {
                    frameSprites[tiles[i][i1]].setPosition(boardX + 120 - ((tiles.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    if (animateTiles) {
                        frameSprites[tiles[i][i1]].setFrame(animGrid[i][i1]);
                        frameSprites[tiles[i][i1]].paint(g);
                    } else {
                        frameSprites[tiles[i][i1]].paint(g);
                    }
                }
            }
            if (animateTiles) {
                for (int i = 0; i < animGrid.length; i++) {
                    for (int i1 = 0; i1 < animGrid[0].length; i1++) {
                        if (animGrid[i][i1] != 0) {
                            animGrid[i][i1]++;
                        }
                        if (animGrid[i][i1] == 0) {
                            pickInterval();
                            if (animTicks % animInterval == 0) {
                                animGrid[i][i1]++;
                            }
                        }
                        if (animGrid[i][i1] > 2) {
                            animGrid[i][i1] = 0;
                        }
                    }
                }
                animTicks++;
            }
            // Overlays are drawn over tiles, as in stage 3.
            for (int i = 0; i < overlayGrid.length; i++) {
                for (int i1 = 0; i1 < overlayGrid[0].length; i1++) {
                    frameSprites[overlayGrid[i][i1]].setPosition(boardX + 120 - ((overlayGrid.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    frameSprites[overlayGrid[i][i1]].paint(g);
                }
            }

            cursorSprite.setFrame(cursorFrame);
            cursorSprite.setPosition(142 - ((board.length * cursorSprite.getWidth()) / 2) + (cursorCol * frameSprites[1].getWidth()), 36 + (cursorRow * frameSprites[1].getHeight()));
            cursorSprite.paint(g);

            backgroundSprite2.paint(g);

            if (comboCount != 0) {
                comboSprite.move(comboSlideX, 0);
                alignLeftSprite(comboSprite, true);
                comboSprite.paint(g);
                comboNumSprite.setFrame(comboCount);
                comboNumSprite.move(comboSlideX, 0);
                alignRightSprite(comboNumSprite, true);
                comboNumSprite.paint(g);

            }
            if (stageIntro) {
                introTicks++;
                drawBackgroundStrip(0, 0, g, blackPixels);
                if (introTicks > 5) {
                    levelUpSprite.setFrame(frameSequence[bannerStep]);
                    levelUpSprite.paint(g);
                    if (introTicks % blinkPeriod == 0 & bannerStep <= 5) {
                        bannerStep++;
                    }
                }
            }

            if (stageIntro & bannerStep > 5) {
                levelUpSprite.setFrame(2);
            }
            if (stageIntro & introTicks > 50) {
                stageIntro = false;
                introTicks = 0;
                bannerStep = 0;
            }

            // Here the extra elapsedTicks step applies in round 0, as in stage 1.
            if (!stageIntro & roundIndex == 0) {
                elapsedTicks++;

            }
            if (readyBanner) {
                introTicks++;
                drawBackgroundStrip(0, 0, g, blackPixels);
                if (introTicks > 5 & goTicks <= 15) {
                    readySprite.setFrame(frameSequence[bannerStep]);
                    readySprite.paint(g);
                    if (introTicks % blinkPeriod == 0 & bannerStep <= 5) {
                        bannerStep++;
                    }
                }
            }
            if (readyBanner & bannerStep > 5) {
                goTicks++;
            }
            if (readyBanner & goTicks > 15) {
                goSprite.paint(g);
                if (goTicks % blinkPeriod == 0 & goTicks <= 80) {
                    goSprite.nextFrame();
                }
                if (goTicks > 80) {
                    goSprite.setFrame(1);
                }
            }
            if (readyBanner & goTicks > 95) {
                readyBanner = false;
                introTicks = 0;
                goTicks = 0;
                bannerStep = 0;
            }
            if (!readyBanner & !stageIntro) {
                elapsedTicks++;
            }
            if (passPending) {
                clearTicks++;
                drawBackgroundStrip(0, 0, g, blackPixels);
                if (clearTicks > 5) {
                    clearSprite.setFrame(frameSequence[bannerStep]);
                    clearSprite.paint(g);
                    if (clearTicks % blinkPeriod == 0 & bannerStep <= 5) {
                        bannerStep++;
                    }
                }
            }
            if (passPending & bannerStep > 5) {
                clearSprite.setFrame(2);
            }
            // After 50 frames of the clear banner the round changes, or after the fifth round the
            // game ends.
            if (passPending & clearTicks > 50) {
                passPending = false;
                clearTicks = 0;
                bannerStep = 0;
                if (roundIndex < 5) {
                    resetCounters();
                    nextState = 4;
                    state = 23;
                    proceedPending = false;
                    roundIndex++;
                    prepareStage4();
                    comboCount = 0;
                    timeBarLength = 189;
                    shufflesLeft = 3;
                    if (passMusic != null) {
                        passMusic.close();
                        passMusic = null;
                    }
                    System.gc();
                    stageIntro = false;
                    readyBanner = true;
                }
                // After the fifth round of stage 4, nextState 5 sends the fade to the end screen
                // and stageIndex returns to 0 for a new game. endSprite is loaded only if still
                // null, because state 5 paints it without a check.
                if (roundIndex > 4) {
                    resetCounters();
                    if (endSprite == null) {
                        loadEndImage();
                    }
                    nextState = 5;
                    state = 23;
                    proceedPending = false;
                    // The record saved earlier in this clear still holds stage 4, round 4, so a
                    // later resume replays that round.
                    stageIndex = 0;
                    roundIndex = 0;
                    comboCount = 0;
                    timeBarLength = 189;
                    shufflesLeft = 3;
                    if (passMusic != null) {
                        passMusic.close();
                        passMusic = null;
                    }
                    // The stageMusic5 player is closed only when stage 4 is left.
                    if (stageMusic5 != null) {
                        stageMusic5.close();
                        stageMusic5 = null;
                    }
                    System.gc();

                }
            }
            if (failPending) {
                failTicks++;
                drawBackgroundStrip(0, 0, g, blackPixels);
                if (failTicks > 5) {
                    failSprite.setFrame(frameSequence[bannerStep]);
                    failSprite.paint(g);
                    if (failTicks % blinkPeriod == 0 & bannerStep <= 5) {
                        bannerStep++;
                    }
                }
            }

            if (failPending & bannerStep > 5) {
                failSprite.setFrame(2);
            }
            // A stage 4 failure builds a new board and fades back into state 4.
            if (failPending & failTicks > 50) {
                failPending = false;
                resetCounters();
                state = 23;
                prepareStage4();
                nextState = 4;
                comboCount = 0;
                timeBarLength = 189;
                shufflesLeft = 3;
                if (failMusic != null) {
                    failMusic.close();
                    failMusic = null;
                }
                stageIntro = false;
                readyBanner = true;
            }
            if (shuffleNotice) {
                shuffleNoticeTicks++;
                drawBackgroundStrip(0, 0, g, blackPixels);
                if (shuffleNoticeTicks > 5) {
                    resetSprite.setFrame(frameSequence[bannerStep]);
                    resetSprite.paint(g);
                    if (shuffleNoticeTicks % blinkPeriod == 0 & bannerStep <= 5) {
                        bannerStep++;
                    }
                }
                if (bannerStep > 5) {
                    resetSprite.setFrame(2);
                }
                if (shuffleNoticeTicks > 15) {
                    shuffleNotice = false;
                    shuffling = true;
                    shuffleNoticeTicks = 0;
                    bannerStep = 0;
                }
            }
            // The shuffle works as in stage 0.
            if (shuffling) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                }
                for (int i1 = 8 - fadeStep; i1 > 0; i1--) {
                    drawBackgroundStrip(0, 0, g, whitePixels);
                }
                fadeStep = wrapIndex(fadeStep, 8);
                if (fadeStep == 1) {

                    for (int i = 0; i < tiles.length; i++) {
                        for (int i1 = 0; i1 < tiles[0].length; i1++) {
                            if (tiles[i][i1] != 0 & tiles[i][i1] != 15 & tiles[i][i1] != 16 & tiles[i][i1] != 23) {
                                if ((state != 0) & state != 1) {
                                    tiles[i][i1] = (byte) (getRandomPattern() + colorBase);
                                } else {
                                    tiles[i][i1] = (byte) (getRandomColor() + colorBase);
                                }
                            }
                        }
                    }
                    rescanBoard();
                    if (shufflesLeft != 0) {
                        shufflesLeft--;
                    }
                }
                if (fadeStep == 0) {
                    if (stageIndex == 0) {
                        state = 0;
                    } else if (stageIndex == 1) {
                        state = 1;

                    } else if (stageIndex == 2) {
                        state = 2;

                    } else if (stageIndex == 3) {
                        state = 3;

                    } else if (stageIndex == 4) {
                        state = 4;

                    }
                    shuffling = false;
                }
            }

        } else if (state == 5) {
            // endSprite is loaded before nextState 5 is set, so it is never null here.
            endSprite.paint(g);

        } else if (state == 6) {

            // Menu screen: the background and menu image, then the highlight sprite 8 at the entry
            // position updateState set.
            cartoon.paint(g);
            menuSprite.paint(g);

            // Same 0, 1, 2, 0 cycle as animGrid, driven by menuAnimFrame and menuTicks and started
            // only when menuTicks is a multiple of animInterval.
            frameSprites[8].setFrame(menuAnimFrame);
            // Sprite 8 also draws colour 8 in play. Play states reposition and reframe every tile
            // sprite each frame, so the menu's changes do not carry back.
            frameSprites[8].paint(g);

            if (menuAnimFrame != 0) {
                menuAnimFrame++;
            }
            if (menuAnimFrame == 0) {
                pickInterval();
                if (menuTicks % animInterval == 0) {
                    menuAnimFrame++;
                }
            }
            if (menuAnimFrame > 2) {
                menuAnimFrame = 0;
            }
            // Fire in the menu waits until menuTicks exceeds 5.
            menuTicks++;

        } else if (state == 7) {

            // The selection animation plays over the menu, and the choice takes effect when it
            // ends.
            cartoon.paint(g);
            menuSprite.paint(g);

            // Sprite 14 is also burst value 14. Bursts set its frame and position before each
            // paint, so the menu's use of it does not carry over.
            frameSprites[14].paint(g);
            // The selection sprite steps every animInterval frames and stops at frame 4.
            // Reaching it takes about 4 × animInterval frames.
            if (menuTicks % animInterval == 0 & frameSprites[14].getFrame() != 4) {
                frameSprites[14].nextFrame();
            }
            menuTicks++;
            // menu choice is applied once the selection animation ends
            if (frameSprites[14].getFrame() == 4) {
                // Resume: return to the stage unchanged. cursorFrame 0 drops any half-made pick.
                if (menuIndex == 0) {
                    cursorFrame = 0;
                    screenTicks = 0;
                    animTicks = 0;

                    state = prevState;
                } else if (menuIndex == 1) {

                    // Restart: the current stage is prepared again with a full time bar and 3
                    // shuffles. Every banner counter is reset so the opening banner plays again.
                    comboCount = 0;
                    timeBarLength = 189;
                    shufflesLeft = 3;
                    state = prevState;
                    // Restarting stage 0 or 1 uses prevState, so prepareStage1 picks 1A or 1B
                    // correctly.
                    if (state == 0 || state == 1) {
                        prepareStage1();
                    } else if (state == 2) {
                        prepareStage2();
                    } else if (state == 3) {
                        prepareStage3();
                    } else if (state == 4) {
                        prepareStage4();
                    }


                    introTicks = 0;
                    goTicks = 0;
                    elapsedTicks = 0;
                    bannerStep = 0;
                    cursorFrame = 0;
                    screenTicks = 0;
                    animTicks = 0;

                    stageIntro = false;
                    readyBanner = true;
                } else if (menuIndex == 2) {
                    // Volume screen. volumeLevel was read when the menu images were loaded and
                    // follows every change made since.
                    state = 9;
                } else if (menuIndex == 3) {
                    // The images are loaded on entry and released on leaving state 8, so
                    // titleAccountSprite is null again each time.
                    if (titleAccountSprite == null) {
                        loadAccountImages();
                    }
                    accountIndex = 0;
                    state = 8;

                } else if (menuIndex == 4) {
                    // Quit: run stops after this frame.
                    releaseResources();
                }
            }

        } else if (state == 9) {
            // menuTicks keeps counting here, so fire can return to the menu once it exceeds 5.
            menuTicks++;

            cartoon.paint(g);
            menuSprite.paint(g);
            // The black strip darkens the menu behind the volume panel.
            drawBackgroundStrip(0, 0, g, blackPixels);
            frameSprites[8].paint(g);

            volumeSprite.paint(g);
            // The volume bar draws volumeLevel + 1 segments, because the comparison includes
            // volumeLevel, each 9 pixels apart. For example, volumeLevel 2 draws at volumeSprite x
            // + 24, + 33 and + 42.
            for (int i1 = 0; i1 <= volumeLevel; i1++) {
                volumeBarSprite.setFrame(i1);
                volumeBarSprite.setPosition(volumeSprite.getX() + 24 + (9 * i1), volumeSprite.getY() + 5);
                volumeBarSprite.paint(g);
            }

        } else if (state == 8) {
            // Shows the title image and the currently chosen one of the six images.
            screenTicks++;
            titleAccountSprite.paint(g);
            accountSprites[accountIndex].paint(g);

        } else if (state == 23) {
            // fade, then switch to the screen stored in nextState
            try {
                // Each fade frame sleeps 100 ms more, so the eight-frame fade lasts at least about
                // a second.
                Thread.sleep(100);
            } catch (InterruptedException ie) {
            }
            // Here drawBackgroundStrip is called fadeStep times, so more layers are drawn at each
            // step, the reverse of the shuffle fade.
            for (int i = 0; i < fadeStep; i++) {
                drawBackgroundStrip(0, 0, g, blackPixels);
            }
            // The target screen is entered only when fadeStep wraps back to 0, which leaves
            // fadeStep at 0 for the next fade.
            fadeStep = wrapIndex(fadeStep, 8);
            if (fadeStep == 0) {
                // Stages 0 and 1 get their board here. Stages 2 to 4 were prepared before the fade
                // began.
                state = nextState;
                if (state == 0 || state == 1) {
                    prepareStage1();
                }
                if (state == 0) {
                    initMusic1();
                } else if (state == 1) {
                    initMusic2();
                } else if (state == 2) {
                    initMusic3();
                } else if (state == 3) {
                    initMusic4();
                } else if (state == 4) {
                    initMusic5();
                } else if (state == 5) {
                    // The end screen reuses the pass tune.
                    initPassMusic();
                }

            }

        }
        // Every state ends with one flushGraphics call.
        canvas.flushGraphics();
    }

	/**
	 * Drops the core sprites and releases every player, then sets finished so run stops after the
	 * current frame. endSprite is not among the sprites dropped, so state 5 can still paint it in
	 * the frame that calls this.
	 */
	private void releaseResources() {
		 if (backgroundSprite1 != null) {
			 backgroundSprite1 = null;
		 }
		 if (backgroundSprite2 != null) {
			 backgroundSprite2 = null;
		 }
		 if (cursorSprite != null) {
			 cursorSprite = null;
		 }
		 if (timeBarSprite != null) {
			 timeBarSprite = null;
		 }
		 if (digitSprite != null) {
			 digitSprite = null;
		 }
		// Each player is released before its field is cleared.
		if (stageMusic1 != null) {
			stageMusic1.release();
			stageMusic1 = null;
		}
		if (stageMusic2 != null) {
			stageMusic2.release();
			stageMusic2 = null;
		}
		if (stageMusic3 != null) {
			stageMusic3.release();
			stageMusic3 = null;
		}
		if (stageMusic4 != null) {
			stageMusic4.release();
			stageMusic4 = null;
		}
		if (stageMusic5 != null) {
			stageMusic5.release();
			stageMusic5 = null;
		}
		if (passMusic != null) {
			passMusic.release();
			passMusic = null;
		}
		if (failMusic != null) {
			failMusic.release();
			failMusic = null;
		}


		 // Collects once every reference above is gone.
		 finished = true;
		 System.gc();
	}

	// Replaces runs already present on the board with fresh random tiles until none remain.
	private void rescanBoard()
	{
		// Each check restarts the whole scan by recursion whenever it rerolls a run. The outer
		// loops then resume with a clean board, so the method returns with no run of three or four
		// in either direction.
		matchVertical4();
		matchVertical3();
		matchHorizontal4();
		matchHorizontal3();
	}

	/**
	 * Rerolls all three cells of a vertical run and restarts the scan. New values that happen to
	 * match again are caught by that restart.
	 */
	private void matchVertical3()
	{
		for (int i = 0; i < tiles.length; i++)
		{
			for (int j = 0; j < tiles[0].length; j++)
			{
				// & binds tighter than &&, so the neighbour reads happen only after the bounds test
				// passes; turning the outer && into & would index outside the column. The run is
				// centred on j (rows j-1 to j+1), and values 0 and 23 never count.
				if ((tiles[i][j] != 0) & (tiles[i][j] != 23) && (j > 0) & (j < tiles[0].length - 1) && (tiles[i][j] == tiles[i][j - 1]) & (tiles[i][j] == tiles[i][j + 1]))
				{
					// States 0 and 1 refill from getRandomColor, all other states from
					// getRandomPattern.
					if ((state != 0) & (state != 1))
					{
						// Stages 2 to 4 draw five colours, 4 to 8. States 0 and 1 draw four, 4 to
						// 7.
						tiles[i][j] = (byte)(getRandomPattern() + colorBase);
						tiles[i][j - 1] = (byte)(getRandomPattern() + colorBase);
						tiles[i][j + 1] = (byte)(getRandomPattern() + colorBase);
						rescanBoard();
					}
					else
					{
						tiles[i][j] = (byte)(getRandomColor() + colorBase);
						tiles[i][j - 1] = (byte)(getRandomColor() + colorBase);
						tiles[i][j + 1] = (byte)(getRandomColor() + colorBase);
						rescanBoard();
					}
				}
			}
		}
	}

	/**
	 * Same as matchVertical3 for four in a column. A run of four also contains runs of three, so
	 * either method would reroll it.
	 */
	private void matchVertical4()
	{
		for (int i = 0; i < tiles.length; i++)
		{
			for (int j = 0; j < tiles[0].length; j++)
			{
				// The run covers rows j-1 to j+2, hence j < length - 2.
				if ((tiles[i][j] != 0) & (tiles[i][j] != 23) && (j > 0) & (j < tiles[0].length - 2) && (tiles[i][j] == tiles[i][j - 1]) & (tiles[i][j] == tiles[i][j + 1]) & (tiles[i][j] == tiles[i][j + 2]))
				{
					if ((state != 0) & (state != 1))
					{
						tiles[i][j] = (byte)(getRandomPattern() + colorBase);
						tiles[i][j - 1] = (byte)(getRandomPattern() + colorBase);
						tiles[i][j + 1] = (byte)(getRandomPattern() + colorBase);
						tiles[i][j + 2] = (byte)(getRandomPattern() + colorBase);
						rescanBoard();
					}
					else
					{
						tiles[i][j] = (byte)(getRandomColor() + colorBase);
						tiles[i][j - 1] = (byte)(getRandomColor() + colorBase);
						tiles[i][j + 1] = (byte)(getRandomColor() + colorBase);
						tiles[i][j + 2] = (byte)(getRandomColor() + colorBase);
						rescanBoard();
					}
				}
			}
		}
	}

	/**
	 * Horizontal runs span columns i − 1 to i + 1 within row j. Unlike the find methods, these
	 * tests do not skip 2, 15 or 16.
	 */
	private void matchHorizontal3()
	{
		for (int i = 0; i < tiles.length; i++)
		{
			for (int j = 0; j < tiles[0].length; j++)
			{
				// As in the vertical test, && guards the neighbour reads behind the bounds test.
				if ((tiles[i][j] != 0) & (tiles[i][j] != 23) && (i > 0) & (i < tiles.length - 1) && (tiles[i][j] == tiles[i - 1][j]) & (tiles[i][j] == tiles[i + 1][j]))
				{
					if ((state != 0) & (state != 1))
					{
						tiles[i][j] = (byte)(getRandomPattern() + colorBase);
						tiles[i - 1][j] = (byte)(getRandomPattern() + colorBase);
						tiles[i + 1][j] = (byte)(getRandomPattern() + colorBase);
						rescanBoard();
					}
					else
					{
						tiles[i][j] = (byte)(getRandomColor() + colorBase);
						tiles[i - 1][j] = (byte)(getRandomColor() + colorBase);
						tiles[i + 1][j] = (byte)(getRandomColor() + colorBase);
						rescanBoard();
					}
				}
			}
		}
	}

	/**
	 * Same as matchHorizontal3 for four in a row, covering columns i − 1 to i + 2.
	 */
	private void matchHorizontal4()
	{
		for (int i = 0; i < tiles.length; i++)
		{
			for (int j = 0; j < tiles[0].length; j++)
			{
				// The run covers columns i-1 to i+2, hence i < length - 2.
				if ((tiles[i][j] != 0) & (tiles[i][j] != 23) && (i > 0) & (i < tiles.length - 2) && (tiles[i][j] == tiles[i - 1][j]) & (tiles[i][j] == tiles[i + 1][j]) & (tiles[i][j] == tiles[i + 2][j]))
				{
					if ((state != 0) & (state != 1))
					{
						tiles[i][j] = (byte)(getRandomPattern() + colorBase);
						tiles[i - 1][j] = (byte)(getRandomPattern() + colorBase);
						tiles[i + 1][j] = (byte)(getRandomPattern() + colorBase);
						tiles[i + 2][j] = (byte)(getRandomPattern() + colorBase);
						rescanBoard();
					}
					else
					{
						tiles[i][j] = (byte)(getRandomColor() + colorBase);
						tiles[i - 1][j] = (byte)(getRandomColor() + colorBase);
						tiles[i + 1][j] = (byte)(getRandomColor() + colorBase);
						tiles[i + 2][j] = (byte)(getRandomColor() + colorBase);
						rescanBoard();
					}
				}
			}
		}
	}

	// Clears the column or row hit by the special tiles (15 and 16) at the two selected cells.
	private void markMatches()
	{
		// Resets the scratch grids and refill counters first, as resolveMatches does. With the
		// counters at 0 and the flags false, the refill that follows a line clear draws only plain
		// tiles.
		burstFrame = 0;
		for (int i = 0; i < tiles.length; i++)
		{
			for (int j = 0; j < tiles[0].length; j++)
			{
				clearGrid[i][j] = 2;
				burstGrid[i][j] = 2;
				effectGrid[i][j] = 2;
				blockEffectGrid[i][j] = 2;
			}
		}
		refillCount = 0;
		vertical3Count = 0;
		horizontal3Count = 0;
		vertical4Found = false;
		horizontal4Found = false;

		for (int i = 0; i < tiles.length; i++)
		{
			for (int j = 0; j < tiles[0].length; j++)
			{
				// A 15 at the first selected cell marks its whole row. Any 16 in that row also
				// marks its own whole column, since j runs over every row. For example, a 15 at
				// (2,3) and a 16 at (5,3) on an 8x8 board clear row 3 and column 5, which is 15
				// cells.
				if (tiles[firstCol[0]][firstRow[0]] == 15)
				{
					if (tiles[i][firstRow[0]] != 16)
					{
						clearGrid[i][firstRow[0]] = 1;
					}
					if (tiles[i][firstRow[0]] == 16)
					{
						clearGrid[i][j] = 1;
					}
				}

				// A 16 marks its whole column, and any 15 in that column extends the clear to that
				// 15's row.
				if (tiles[firstCol[0]][firstRow[0]] == 16)
				{
					if (tiles[firstCol[0]][j] != 15)
					{
						clearGrid[firstCol[0]][j] = 1;
					}
					if (tiles[firstCol[0]][j] == 15)
					{
						clearGrid[i][j] = 1;
					}
				}

				if (tiles[secondCol[0]][secondRow[0]] == 15)
				{
					if (tiles[i][secondRow[0]] != 16)
					{
						clearGrid[i][secondRow[0]] = 1;
					}
					if (tiles[i][secondRow[0]] == 16)
					{
						clearGrid[i][j] = 1;
					}
				}

				if (tiles[secondCol[0]][secondRow[0]] == 16)
				{
					if (tiles[secondCol[0]][j] != 15)
					{
						clearGrid[secondCol[0]][j] = 1;
					}
					if (tiles[secondCol[0]][j] == 15)
					{
						clearGrid[i][j] = 1;
					}
				}
			}
		}

		// Cells without a piece are never cleared, whatever line passes through them.
		for (int i = 0; i < tiles.length; i++)
		{
			for (int j = 0; j < tiles[0].length; j++)
			{
				if (tiles[i][j] == 0)
				{
					clearGrid[i][j] = 2;
				}
			}
		}
		// Each marked cell gets the line-clear burst and becomes empty.
		for (int i = 0; i < clearGrid.length; i++)
		{
			for (int j = 0; j < clearGrid[0].length; j++)
			{
				if (clearGrid[i][j] == 1)
				{
					// Line clears write effect value 17, where ordinary matches write 10 to 14 in
					// burstGrid and 9 in blockEffectGrid.
					burstGrid[i][j] = 17;
					// The cleared tile becomes 2, the value shiftTilesDown and the refill look
					// for. The specials lie on their own lines, so they are cleared too.
					tiles[i][j] = 2;
					overlayGrid[i][j] = 2;
					// In stage 3 the board cell beneath is marked done. Stages 0 and 1 leave the
					// board as it is here.
					if ((state == 3) & (board[i][j] == 1))
					{
						board[i][j] = 2;
					}
					// In stages 2 and 4 a blocker absorbs the hit and the board cell beneath stays
					// as it is.
					if ((state == 2) || (state == 4))
					{
						if ((blocks[i][j] != 3) & (board[i][j] == 1))
						{
							board[i][j] = 2;
						}
						if (blocks[i][j] == 3)
						{
							blockEffectGrid[i][j] = 17;
							blocks[i][j] = 24;
						}
					}
					// fired starts the burst, and matchState 1 locks input until the chain ends.
					lineClear = true;
					fired = true;
					matchState = 1;
				}
			}
		}
	}

	/**
	 * Called when a swap lands without a special tile. It marks every run, turns matched pieces
	 * into empty cells with a burst, marks board cells done, and if nothing matched starts the
	 * slide back.
	 */
	private void resolveMatches()
	{
		burstFrame = 0;
		for (int i = 0; i < tiles.length; i++)
		{
			for (int j = 0; j < tiles[0].length; j++)
			{
				clearGrid[i][j] = 2;
				burstGrid[i][j] = 2;
				effectGrid[i][j] = 2;
				blockEffectGrid[i][j] = 2;
			}
		}
		// Zeroing refillCount here lets the following refill place one special tile.
		refillCount = 0;
		vertical3Count = 0;
		horizontal3Count = 0;
		vertical4Found = false;
		horizontal4Found = false;
		// Four-runs are found first and set vertical4Found or horizontal4Found. The three-run scans
		// count every matching centre, so a run of four adds 2 to vertical3Count and a run in rows
		// 0 to 4 adds 3 (centres 1, 2, 3).
		findVertical4();
		findVertical3();
		findHorizontal4();
		findHorizontal3();
		// Marked cells are processed once all four scans have finished, so cells shared by two
		// runs are handled once.
		for (int i = 0; i < clearGrid.length; i++)
		{
			for (int j = 0; j < clearGrid[0].length; j++)
			{
				if (clearGrid[i][j] == 1)
				{
					// Colours 4 to 8 map to burstGrid 10 to 14 (value + 6) and become 2. A marked
					// cell with any other value keeps it.
					if (tiles[i][j] == 4)
					{
						burstGrid[i][j] = 10;
						tiles[i][j] = 2;
					}
					if (tiles[i][j] == 5)
					{
						burstGrid[i][j] = 11;
						tiles[i][j] = 2;
					}
					if (tiles[i][j] == 6)
					{
						burstGrid[i][j] = 12;
						tiles[i][j] = 2;
					}
					if (tiles[i][j] == 7)
					{
						burstGrid[i][j] = 13;
						tiles[i][j] = 2;
					}
					if (tiles[i][j] == 8)
					{
						burstGrid[i][j] = 14;
						tiles[i][j] = 2;
					}
					// States 0, 1 and 3 have no blocks layer, so a matched cell clears its board
					// cell directly.
					if (((state == 0) || (state == 1) || (state == 3)) && (board[i][j] == 1))
					{
						effectGrid[i][j] = 9;
						board[i][j] = 2;
					}
					// In stages 2 and 4 a blocker on the cell takes the hit instead of the board
					// cell beneath.
					if ((state == 2) || (state == 4))
					{
						if ((blocks[i][j] != 3) & (board[i][j] == 1))
						{
							effectGrid[i][j] = 9;
							board[i][j] = 2;
						}
						if (blocks[i][j] == 3)
						{
							blockEffectGrid[i][j] = 9;
							blocks[i][j] = 24;
						}
					}
					// A match also removes any overlay on the matched cell, so that overlay can no
					// longer reach 24.
					if ((state == 3) || (state == 4))
					{
						overlayGrid[i][j] = 2;
					}
					fired = true;
					matchState = 1;
				}
			}
		}
		// If the scan marked nothing, the swap is undone: swapping is raised again with the same
		// direction flag, so the next frames slide the pieces back.
		if (!fired)
		{
			swapping = true;
			swapBack = true;
			// Each swapDirection value from 1 to 4 raises exactly one flag, and any other value
			// raises none.
			if (swapDirection == 1)
			{
				swapUp = true;
				return;
			}
			if (swapDirection == 2)
			{
				swapLeft = true;
				return;
			}
			if (swapDirection == 3)
			{
				swapDown = true;
				return;
			}
			if (swapDirection == 4)
			{
				swapRight = true;
			}
		}
	}

	/**
	 * Called after each refill to look for runs the new pieces made. A run continues the chain:
	 * pieces burst as in resolveMatches, cascading is set and comboCount rises. No run ends the
	 * chain, resets the combo display and unlocks input.
	 */
	private void updateCascade()
	{
		// Unlike resolveMatches, the run counters and the vertical4Found and horizontal4Found flags
		// are not reset here.
		burstFrame = 0;
		for (int i = 0; i < tiles.length; i++)
		{
			for (int j = 0; j < tiles[0].length; j++)
			{
				clearGrid[i][j] = 2;
				burstGrid[i][j] = 2;
				effectGrid[i][j] = 2;
				blockEffectGrid[i][j] = 2;
			}
		}
		// The same four scans as resolveMatches, in the same order, but without counting.
		markRunOf4Vertical();
		markRunOf3Vertical();
		markRunOf4Horizontal();
		markRunOf3Horizontal();
		for (int i = 0; i < clearGrid.length; i++)
		{
			for (int j = 0; j < clearGrid[0].length; j++)
			{
				if (clearGrid[i][j] == 1)
				{
					// Set on the first marked cell, so cascading also tells the next refill that a
					// chain is running.
					cascading = true;
					if (tiles[i][j] == 4)
					{
						burstGrid[i][j] = 10;
						tiles[i][j] = 2;
					}
					if (tiles[i][j] == 5)
					{
						burstGrid[i][j] = 11;
						tiles[i][j] = 2;
					}
					if (tiles[i][j] == 6)
					{
						burstGrid[i][j] = 12;
						tiles[i][j] = 2;
					}
					if (tiles[i][j] == 7)
					{
						burstGrid[i][j] = 13;
						tiles[i][j] = 2;
					}
					if (tiles[i][j] == 8)
					{
						burstGrid[i][j] = 14;
						tiles[i][j] = 2;
					}
					if (((state == 0) || (state == 1) || (state == 3)) && (board[i][j] == 1))
					{
						effectGrid[i][j] = 9;
						board[i][j] = 2;
					}
					if ((state == 2) || (state == 4))
					{
						if ((blocks[i][j] != 3) & (board[i][j] == 1))
						{
							effectGrid[i][j] = 9;
							board[i][j] = 2;
						}
						if (blocks[i][j] == 3)
						{
							blockEffectGrid[i][j] = 9;
							blocks[i][j] = 24;
						}
					}
					if ((state == 3) || (state == 4))
					{
						overlayGrid[i][j] = 2;
					}
					fired = true;
					matchState = 1;
				}
			}
		}
		// fired is false on entry, because the preceding burst ended before effectFrame passed 4.
		// fired true after the scans therefore means this scan found a run.
		if (!fired)
		{
			cascading = false;
			comboCount = 0;
			// Parks both combo sprites past the background's right edge, ready for the next chain.
			comboSprite.setPosition(backgroundSprite1.getX() + backgroundSprite1.getWidth(), 265);
			comboNumSprite.setPosition(backgroundSprite1.getX() + comboSprite.getWidth() + backgroundSprite1.getWidth(), 258);
			matchState = 0;
		}
		if (cascading)
		{
			comboCount++;
			// Worked example: the first cascade after a swap makes comboCount 1 and the next makes
			// it 2, and the value stops at 10.
			if (comboCount > 9)
			{
				comboCount = 10;
			}
		}
	}

	/**
	 * Marks every vertical run of three and counts each matching centre. Empty cells (2) and the
	 * specials 15 and 16 never form runs, so specials are cleared only by markMatches.
	 */
	private void findVertical3()
	{
		for (int i = 0; i < tiles.length; i++)
		{
			for (int j = 0; j < tiles[0].length; j++)
			{
				if (tiles[i][j] != 0 && tiles[i][j] != 2 && tiles[i][j] != 15 && tiles[i][j] != 16 && tiles[i][j] != 23 && (j > 0) & (j < tiles[0].length - 1) && (tiles[i][j] == tiles[i][j - 1]) & (tiles[i][j] == tiles[i][j + 1]))
				{
					clearGrid[i][j] = 1;
					clearGrid[i][j - 1] = 1;
					clearGrid[i][j + 1] = 1;
					vertical3Count++;
				}
			}
		}
	}

	/**
	 * Marks four in a column and sets vertical4Found, without counting.
	 */
	private void findVertical4()
	{
		for (int i = 0; i < tiles.length; i++)
		{
			for (int j = 0; j < tiles[0].length; j++)
			{
				if (tiles[i][j] != 0 && tiles[i][j] != 2 && tiles[i][j] != 15 && tiles[i][j] != 16 && tiles[i][j] != 23 && (j > 0) & (j < tiles[0].length - 2) && (tiles[i][j] == tiles[i][j - 1]) & (tiles[i][j] == tiles[i][j + 1]) & (tiles[i][j] == tiles[i][j + 2]))
				{
					clearGrid[i][j] = 1;
					clearGrid[i][j - 1] = 1;
					clearGrid[i][j + 1] = 1;
					clearGrid[i][j + 2] = 1;
					vertical4Found = true;
				}
			}
		}
	}

	/**
	 * Horizontal counterpart of findVertical3: runs across columns i − 1 to i + 1 within row j.
	 */
	private void findHorizontal3()
	{
		for (int i = 0; i < tiles.length; i++)
		{
			for (int j = 0; j < tiles[0].length; j++)
			{
				if (tiles[i][j] != 0 && tiles[i][j] != 2 && tiles[i][j] != 15 && tiles[i][j] != 16 && tiles[i][j] != 23 && (i > 0) & (i < tiles.length - 1) && (tiles[i][j] == tiles[i - 1][j]) & (tiles[i][j] == tiles[i + 1][j]))
				{
					clearGrid[i][j] = 1;
					clearGrid[i - 1][j] = 1;
					clearGrid[i + 1][j] = 1;
					horizontal3Count++;
				}
			}
		}
	}

	/**
	 * Marks four in a row across columns i − 1 to i + 2 and sets horizontal4Found.
	 */
	private void findHorizontal4()
	{
		for (int i = 0; i < tiles.length; i++)
		{
			for (int j = 0; j < tiles[0].length; j++)
			{
				if (tiles[i][j] != 0 && tiles[i][j] != 2 && tiles[i][j] != 15 && tiles[i][j] != 16 && tiles[i][j] != 23 && (i > 0) & (i < tiles.length - 2) && (tiles[i][j] == tiles[i - 1][j]) & (tiles[i][j] == tiles[i + 1][j]) & (tiles[i][j] == tiles[i + 2][j]))
				{
					clearGrid[i][j] = 1;
					clearGrid[i - 1][j] = 1;
					clearGrid[i + 1][j] = 1;
					clearGrid[i + 2][j] = 1;
					horizontal4Found = true;
				}
			}
		}
	}

    /**
     * Same marking as findVertical3 but without counting, so updateCascade leaves horizontal3Count
     * and the other refill counters as resolveMatches set them.
     */
    private void markRunOf3Vertical() {
        // Reading tiles[0] means the board must have at least one column.
        final int cols = tiles.length, rows = tiles[0].length;

        // Columns are the outer loop, as in every scan here, so c indexes the first array
        // dimension.
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                if (tiles[c][r] != 0  && tiles[c][r] != 2  &&
                    tiles[c][r] != 15 && tiles[c][r] != 16 &&
                    tiles[c][r] != 23) {
                    if (r > 0 & r < rows - 1 &&
                        (tiles[c][r] == tiles[c][r - 1]) & (tiles[c][r] == tiles[c][r + 1])) {
                        clearGrid[c][r] = 1;
                        clearGrid[c][r - 1] = 1;
                        clearGrid[c][r + 1] = 1;
                    }
                }
            }
        }
    }

    /**
     * Marks four in a column, as findVertical4 does, without touching vertical4Found.
     */
    private void markRunOf4Vertical() {
        final int cols = tiles.length, rows = tiles[0].length;

        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                if (tiles[c][r] != 0          && tiles[c][r] != 2 &&
                    tiles[c][r] != 15         && tiles[c][r] != 16 &&
                    tiles[c][r] != 23) {
                    // The window spans r-1..r+2, so r must stay below rows-2.
                    if (r > 0 & r < rows - 2 &&
                        ((tiles[c][r] == tiles[c][r - 1]) &
                         (tiles[c][r] == tiles[c][r + 1]) &
                         (tiles[c][r] == tiles[c][r + 2]))) {
                        clearGrid[c][r]   = 1;
                        clearGrid[c][r - 1] = 1;
                        clearGrid[c][r + 1] = 1;
                        clearGrid[c][r + 2] = 1;
                    }
                }
            }
        }
    }

    /**
     * Marks three in a row across columns c − 1 to c + 1, without counting.
     */
    private void markRunOf3Horizontal() {
        final int cols = tiles.length, rows = tiles[0].length;

        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                if (tiles[c][r] != 0  && tiles[c][r] != 2  &&
                    tiles[c][r] != 15 && tiles[c][r] != 16 &&
                    tiles[c][r] != 23) {
                    if (c > 0 & c < cols - 1 &&
                        (tiles[c][r] == tiles[c - 1][r]) & (tiles[c][r] == tiles[c + 1][r])) {
                        clearGrid[c][r]   = 1;
                        clearGrid[c - 1][r] = 1;
                        clearGrid[c + 1][r] = 1;
                    }
                }
            }
        }
    }

    /**
     * Marks four in a row across columns c − 1 to c + 2.
     */
    private void markRunOf4Horizontal() {
        final int cols = tiles.length, rows = tiles[0].length;

        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                if (tiles[c][r] != 0          && tiles[c][r] != 2 &&
                    tiles[c][r] != 15         && tiles[c][r] != 16 &&
                    tiles[c][r] != 23) {
                    if (c > 0 & c < cols - 2 &&
                        ((tiles[c][r] == tiles[c - 1][r]) &
                         (tiles[c][r] == tiles[c + 1][r]) &
                         (tiles[c][r] == tiles[c + 2][r]))) {
                        clearGrid[c][r]   = 1;
                        clearGrid[c - 1][r] = 1;
                        clearGrid[c + 1][r] = 1;
                        clearGrid[c + 2][r] = 1;
                    }
                }
            }
        }
    }


    /**
     * Moves the first tile one slideStep per call toward the second tile's cell. swapUp moves it
     * up, swapDown down, swapRight right and swapLeft left. Only the first flag set, in that
     * order, is used.
     */
    private void moveActiveSprites() {
        // All four positions are recomputed from the pick coordinates on every call, so only the
        // step counters carry state between frames.
        final int boardCenterX =  boardX + 120
                - (tiles.length * frameSprites[1].getWidth() >> 1);
        final int colPixelX = boardCenterX
                + firstCol[0] * frameSprites[1].getWidth();
        final int colPixelY = boardY
                + firstRow[0] * frameSprites[1].getHeight();
        final int rowPixelX = boardCenterX
                + secondCol[0] * frameSprites[1].getWidth();
        final int rowPixelY = boardY
                + secondRow[0] * frameSprites[1].getHeight();

        // Uses the step count from before this call's update, so the sprite trails the counter by
        // one step and stays on its own cell on the first call.
        final int draggedX = colPixelX + firstStepX * slideStep;
        final int draggedY = colPixelY + firstStepY * slideStep;


        // Worked example going up: successive calls give offsets 0, −7, −14, −21, then −28 on the
        // fifth call, which passes −27 and snaps to the target row.
        if (swapUp) {
            if (colPixelY > rowPixelY) {
                --firstStepY;
                frameSprites[firstTile[0]].setPosition(colPixelX, draggedY);
                if (state == 3 || state == 4){
                  frameSprites[firstOverlay[0]].setPosition(colPixelX,draggedY);
                }

                }
                // Snaps to the exact target once the step passes it, so positions never overshoot
                // when the distance is not a multiple of slideStep.
                if (draggedY <= rowPixelY) {
                frameSprites[firstTile[0]].setPosition(colPixelX, rowPixelY);
                  if (state == 3 || state == 4) {
                frameSprites[firstOverlay[0]].setPosition(colPixelX, rowPixelY);
                    }
                }
        }
        else if (swapDown) {
            // Down mirrors up: offsets grow by 7 until the fifth call reaches +28 and snaps to the
            // target.
            if (colPixelY < rowPixelY) {
                ++firstStepY;
                frameSprites[firstTile[0]].setPosition(colPixelX, draggedY);
                if (state == 3 || state == 4) {
                frameSprites[firstOverlay[0]].setPosition(colPixelX, draggedY);
                }
                }
                if (draggedY >= rowPixelY) {
                frameSprites[firstTile[0]].setPosition(colPixelX, rowPixelY);
                if (state == 3 || state == 4) {
                frameSprites[firstOverlay[0]].setPosition(colPixelX, rowPixelY);
                }
                }
        }

        else if (swapRight) {
            // Right and left move along x in the same way, with a 27-pixel column pitch.
            if (colPixelX < rowPixelX) {
               ++firstStepX;
               frameSprites[firstTile[0]].setPosition(draggedX,colPixelY);
                if (state == 3 || state == 4) {
               frameSprites[firstOverlay[0]].setPosition(draggedX,colPixelY);
                }
                }
                if (draggedX >= rowPixelX) {
               frameSprites[firstTile[0]].setPosition(rowPixelX, colPixelY);
               if (state == 3 || state == 4) {
               frameSprites[firstOverlay[0]].setPosition(rowPixelX, colPixelY);
               }
            }
        } else if (swapLeft) {
            // Left mirrors right, stepping x down by 7 each call.
            if (colPixelX > rowPixelX) {
                --firstStepX;
                frameSprites[firstTile[0]].setPosition(draggedX, colPixelY);
                if(state == 3 || state == 4) {
                frameSprites[firstOverlay[0]].setPosition(draggedX, colPixelY);
                }
                }
                if (draggedX <= rowPixelX) {
                frameSprites[firstTile[0]].setPosition(rowPixelX, colPixelY);
                if (state == 3 || state == 4) {
                frameSprites[firstOverlay[0]].setPosition(rowPixelX, colPixelY);
                }
                }
        }
    }

    /**
     * Moves the second tile of a swap one slideStep per call, opposite to the first tile,
     * toward the first tile's cell. On arrival it commits, then resolves or undoes the swap.
     */
    private void settleActiveTiles() {
        final int boardCenterX = boardX + 120
                - (tiles.length * frameSprites[1].getWidth() >> 1);
        // The target is the first cell's position, and orig is the second cell's.
        final int swapTargetX  = boardCenterX + firstCol[0] * frameSprites[1].getWidth();
        final int swapTargetY  = boardY + firstRow[0]      * frameSprites[1].getHeight();
        final int origX        = boardCenterX + secondCol[0] * frameSprites[1].getWidth();
        final int origY        = boardY + secondRow[0] * frameSprites[1].getHeight();
        final int newX         = origX + secondStepX * slideStep;
        final int newY         = origY + secondStepY * slideStep;

        // For swapUp the second cell lies above the first, so the second tile moves down: +7 per
        // call, landing on the fifth call when 28 covers the 27-pixel gap.
        if (swapUp) {
            if (origY < swapTargetY) {
                ++secondStepY;
                frameSprites[secondTile[0]].setPosition(origX, newY);
                                        if (state == 3  || state == 4) {
                frameSprites[secondOverlay[0]].setPosition(origX, newY);
                }
            }
            if (newY >= swapTargetY) {
                frameSprites[secondTile[0]].setPosition(origX, swapTargetY);
                                        if (state == 3  || state == 4) {
                frameSprites[secondOverlay[0]].setPosition(origX, swapTargetY);
                }
                // resetMoveState clears swapping and the pick before the grid writes below. The
                // !swapping block at the end relies on that to run in this same call.
                resetMoveState();
                // This commits the swap: the first active cell takes secondTile and the second
                // takes firstTile.
                tiles[firstCol[0]][firstRow[0]] = (byte) secondTile[0];
                tiles[secondCol[0]][secondRow[0]] = (byte) firstTile[0];
                                        if (state == 3  || state == 4) {
                // The overlays of the two cells are exchanged along with the tiles.
                overlayGrid[firstCol[0]][firstRow[0]] = (byte) secondOverlay[0];
                overlayGrid[secondCol[0]][secondRow[0]] = (byte) firstOverlay[0];
                }
            }
        }

        else if (swapDown) {
            // For swapDown the second cell lies below the first, so its tile moves up by 7 per
            // call.
            if (origY > swapTargetY) {
                --secondStepY;
                frameSprites[secondTile[0]].setPosition(origX, newY);
                if (state == 3 || state == 4) {
                frameSprites[secondOverlay[0]].setPosition(origX, newY);
                }
            }
            if (newY <= swapTargetY) {
                frameSprites[secondTile[0]].setPosition(origX, swapTargetY);
                if (state == 3 || state == 4) {
                frameSprites[secondOverlay[0]].setPosition(origX, swapTargetY);
                }
                resetMoveState();
                tiles[firstCol[0]][firstRow[0]] = (byte) secondTile[0];
                tiles[secondCol[0]][secondRow[0]] = (byte) firstTile[0];
                if (state == 3 || state == 4) {
                overlayGrid[firstCol[0]][firstRow[0]] = (byte) secondOverlay[0];
                overlayGrid[secondCol[0]][secondRow[0]] = (byte) firstOverlay[0];
                }
            }
        }

        else if (swapRight) {
            // For swapRight the second cell lies to the right, so its tile moves left by 7 per
            // call.
            if (origX > swapTargetX) {
                --secondStepX;
                frameSprites[secondTile[0]].setPosition(newX, origY);
                if (state == 3 || state == 4) {
                frameSprites[secondOverlay[0]].setPosition(newX, origY);
                }
            }
            if (newX <= swapTargetX) {
                frameSprites[secondTile[0]].setPosition(swapTargetX, origY);
                if (state == 3 || state == 4) {
                frameSprites[secondOverlay[0]].setPosition(swapTargetX, origY);
                }
                resetMoveState();
                tiles[firstCol[0]][firstRow[0]] = (byte) secondTile[0];
                tiles[secondCol[0]][secondRow[0]] = (byte) firstTile[0];
                if (state == 3 || state == 4) {
                overlayGrid[firstCol[0]][firstRow[0]] = (byte) secondOverlay[0];
                overlayGrid[secondCol[0]][secondRow[0]] = (byte) firstOverlay[0];
                }
                }
        }


        else if (swapLeft) {
            // For swapLeft the second cell lies to the left, so its tile moves right by 7 per
            // call.
            if (origX < swapTargetX) {
                ++secondStepX;
                frameSprites[secondTile[0]].setPosition(newX, origY);
                if (state == 3 || state == 4) {
                frameSprites[secondOverlay[0]].setPosition(newX, origY);
                }
            }
            if (newX >= swapTargetX) {
                frameSprites[secondTile[0]].setPosition(swapTargetX, origY);
                if (state == 3 || state == 4) {
                frameSprites[secondOverlay[0]].setPosition(swapTargetX, origY);
                }

                resetMoveState();

                tiles[firstCol[0]][firstRow[0]] = (byte) secondTile[0];
                tiles[secondCol[0]][secondRow[0]] = (byte) firstTile[0];
                if (state == 3 || state == 4) {
                overlayGrid[firstCol[0]][firstRow[0]] = (byte) secondOverlay[0];
                overlayGrid[secondCol[0]][secondRow[0]] = (byte) firstOverlay[0];
                }
            }
        }

        // resetMoveState always clears swapping, so this block always runs on the call where
        // the tiles land.
        if (!swapping) {
            // A special tile at either landed cell triggers its line clear instead of ordinary
            // matching, even if the swap also formed a run.
            if (!swapBack) {
                if (tiles[firstCol[0]][firstRow[0]] == 15  ||
                    tiles[firstCol[0]][firstRow[0]] == 16 ||
                    tiles[secondCol[0]][secondRow[0]]  == 15 ||
                    tiles[secondCol[0]][secondRow[0]]  == 16) {
                    markMatches();
                } else {
                    resolveMatches();
                }
                // In stages 3 and 4 any overlay that has reached 24 explodes once the swap is
                // committed.
                if (state == 3 || state == 4) {
                clearExplodedTiles();
                }
            } else {
                // Swap is undone: tiles and overlay cells go back
                swapBack = false;
                // Values pass through a byte cast, so only the low 8 bits of each tile value are
                // stored.
                tiles[firstCol[0]][firstRow[0]] = (byte) firstTile[0];
                tiles[secondCol[0]][secondRow[0]] = (byte) secondTile[0];
                if (state == 3 || state == 4) {
                // After the exchange the holders are swapped, so writing secondOverlay to the
                // first cell puts back that cell's original overlay.
                firstOverlay[0] = overlayGrid[firstCol[0]][firstRow[0]];
                secondOverlay[0] = overlayGrid[secondCol[0]][secondRow[0]];
                overlayGrid[firstCol[0]][firstRow[0]] = (byte) secondOverlay[0];
                overlayGrid[secondCol[0]][secondRow[0]] = (byte) firstOverlay[0];
                // swapBack is already false at this point, so overlays that reached 24 do explode
                // on the undo.
                clearExplodedTiles();
                }
            }
        }
    }

    /**
     * Counts every live overlay down one step: 22 to 21 and so on, 19 to 18, then 18 jumps to 24
     * for clearExplodedTiles. Values 0 and 2 are left alone. Worked example: an overlay placed at
     * 22 reaches 18 after four moves and 24 on the fifth.
     */
    private void decrementOverlayCounters() {
        for (int col = 0; col < overlayGrid.length; ++col) {
            for (int row = 0; row < overlayGrid[0].length; ++row) {
                if (overlayGrid[col][row] != 2 &
                    overlayGrid[col][row] != 0) {

                    // Values other than 18 decrease by one. The picked cells also update their
                    // holders, so the sliding overlay sprite draws the new value.
                    if (overlayGrid[col][row] != 18) {
                        // The two active cells also mirror the new value into
                        // firstOverlay/secondOverlay, so their sprite frames keep matching the
                        // grid.
                        if (firstCol[0] == col & firstRow[0] == row) {
                            firstOverlay[0] = (byte) (overlayGrid[col][row] - 1);
                        } else if (secondCol[0] == col & secondRow[0] == row) {
                            secondOverlay[0] = (byte) (overlayGrid[col][row] - 1);
                        }
                        overlayGrid[col][row] = (byte) (overlayGrid[col][row] - 1);
                    }
                    else if (overlayGrid[col][row] == 18) {
                        if (firstCol[0] == col & firstRow[0] == row) {
                            firstOverlay[0] = 24;
                        } else if (secondCol[0] == col & secondRow[0] == row) {
                            secondOverlay[0] = 24;
                        }
                        // 24 is the value clearExplodedTiles looks for.
                        overlayGrid[col][row] = 24;
                    }
                }
            }
        }
    }

    /**
     * Explodes every overlay at 24: it marks explosionGrid with 9, clears the overlay to 2 and
     * turns the tile into 24. While swapBack is set, only explosionFrame is reset.
     */
    private void clearExplodedTiles() {
        for (int col = 0; col < overlayGrid.length; ++col) {
            for (int row = 0; row < overlayGrid[0].length; ++row) {
                if (overlayGrid[col][row] != 2 &
                    overlayGrid[col][row] != 0) {
                    // A 24 in the overlay marks a tile due to clear. It resets explosionFrame even
                    // while swapBack holds the clear back.
                    if (overlayGrid[col][row] == 24) {
                        explosionFrame = 0;
                        // The separate != tests need the column to differ from both active columns
                        // and the row from both active rows, so this block skips whole lines,
                        // not just the two active cells. The block below clears every 24 cell
                        // anyway whenever swapBack is false.
                        if (!swapBack & firstCol[0] != col & firstRow[0] != row &
                            secondCol[0] != col & secondRow[0] != row) {
                            exploding = true;
                            explosionGrid[col][row] = 9;
                            overlayGrid[col][row] =2;
                            tiles[col][row] = 24;
                        }

                        // A picked cell's holder also drops to 2, so the overlay sprite of that
                        // pick stops drawing the 24 value.
                        if (!swapBack &
                            firstCol[0] == col & firstRow[0] == row) {
                            firstOverlay[0] = 2;
                        } else if (!swapBack &
                                     secondCol[0] == col & secondRow[0] == row) {
                            secondOverlay[0] = 2;
                        }

                        // A cleared cell sets 9 in explosionGrid, 2 in the overlay and 24 in tiles.
                        // Active cells also drop their overlay frame to 2.
                        if (!swapBack) {
                            exploding       = true;
                            explosionGrid[col][row] = 9;
                            overlayGrid[col][row] = 2;
                            tiles[col][row] = 24;
                        }
                    }
                }
            }
        }
    }


    /**
     * Ends a slide by zeroing the step counters, lowering every direction flag and swapping, and
     * dropping the pick. swapBack and swapDirection are kept, because resolveMatches and the undo
     * read them afterwards.
     */
    private void resetMoveState() {
        firstStepX = firstStepY = secondStepX = secondStepY = 0;
        swapUp = swapDown = false;
        swapRight     = swapLeft = false;
        swapping = false;
        cursorFrame = 0;
    }

    /**
     * One drop pass down every column: a piece above an empty cell (2) moves into it, taking its
     * overlay along in stages 3 and 4. A column reading A, B, empty becomes A, empty, B after one
     * pass and empty, A, B after the next. Cells holding 0 neither move nor receive a piece, so a
     * gap in the layout stops the drop.
     */
    private void shiftTilesDown() {
        refillPending               = true;
        shiftPending = false;

        for (int col = 0; col < tiles.length; ++col) {
            // The scan runs forward through the same array, so a tile moved to row+1 is checked
            // again and can slide several cells in one pass.
            for (int row = 0; row < tiles[0].length - 1; ++row) {
                // A 0 above or below is excluded, so pieces never pass through cells outside the
                // layout.
                if (tiles[col][row] != 0 & tiles[col][row] != 2 &
                    tiles[col][row + 1] == 2) {
                    tiles[col][row + 1] = tiles[col][row];
                    tiles[col][row]     = 2;
                    if (state == 3 || state == 4) {
                    overlayGrid[col][row + 1] = overlayGrid[col][row];
                    overlayGrid[col][row]   = 2;
                }
                    // shiftPending stays false only when nothing moved in this pass.
                    shiftPending = true;
                }
            }
        }
    }

    /**
     * Stops the sliding combo label: once it has moved left of x 130 it is placed at 134. It
     * always positions comboSprite, whichever sprite is passed.
     */
    private void alignLeftSprite(Sprite sprite, boolean isActive) {
        final int limitX = 130;
        if (isActive && sprite.getX() < limitX) {
            comboSprite.setPosition(134,265);
        }
    }

    /**
     * Same stop for the combo number, measured past the label: the limit is 130 plus comboSprite's
     * width and the resting x is 134 plus that width.
     */
    private void alignRightSprite(Sprite sprite, boolean isActive) {
        final int limitX = 130 + comboSprite.getWidth();
        if (isActive && sprite.getX() < limitX) {
            comboNumSprite.setPosition(134 + comboSprite.getWidth(),258);
        }
    }

    /**
     * Two-call timer on lastTickTime. The first call after a reset stores the time and returns
     * false. A later call returns true once more than duration milliseconds have passed, and
     * resets so the next call starts a new period. For example, with 3200 a call at time t stores
     * t, calls up to t + 3200 return false, and the first call after that returns true.
     */
    private boolean hasTimedOut(long duration) {
        if (lastTickTime == 0L) {
            lastTickTime = System.currentTimeMillis();
        } else {
            endTime = System.currentTimeMillis();
            if (endTime - lastTickTime > duration) {
                lastTickTime  = 0;
                endTime  = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns v+1, wrapping to 0 at mod. For example, with mod 4, 3 gives 0.
     */
    private static short wrapIndex(int v, int mod) {
        return (short) (v + 1 >= mod ? 0 : v + 1);
    }

    /**
     * Writes stageIndex, roundIndex and stageResult as decimal text in records 1, 2 and 3 of a
     * recreated store named "RMS". Deleting the store first makes the adds start again from record
     * 1, which is where loadRecords reads them.
     */
    private void saveRecords() {

        if (saveEnabled) {
            // Every save marks the round as passed, so startLevel advances from it.
            stageResult = 1;
            RecordStore writeRMS = null;
            // A missing store makes the delete throw, which is ignored.
            try { RecordStore.deleteRecordStore("RMS"); } catch (Exception e) {}
            try {
                writeRMS = RecordStore.openRecordStore("RMS", true);
            } catch (Exception e) {
                System.err.println("Failed creating writeRMS record store!");
            }
            // Each value is stored as its decimal digits, so stage 2 becomes the bytes of "2".
            byte[] rmsRecordA = Integer.toString(stageIndex).getBytes();
            byte[] rmsRecordB = Integer.toString(roundIndex).getBytes();
            byte[] rmsRecordC = Integer.toString(stageResult).getBytes();
            try {
                writeRMS.addRecord(rmsRecordA,0,rmsRecordA.length);
                writeRMS.addRecord(rmsRecordB,0,rmsRecordB.length);
                writeRMS.addRecord(rmsRecordC,0,rmsRecordC.length);
                // The records are then set again with the same bytes by explicit ids.
                writeRMS.setRecord(1,rmsRecordA,0,rmsRecordA.length);
                writeRMS.setRecord(2,rmsRecordB,0,rmsRecordB.length);
                writeRMS.setRecord(3,rmsRecordC,0,rmsRecordC.length);
            } catch (Exception e) {
                System.err.println("Failed writing RMSrecord!");
            }
            // Closing is attempted even if the writes failed.
            try { writeRMS.closeRecordStore(); } catch (Exception e) {
                System.err.println("Failed closing record store!");
            }
        }
    }

    /**
     * Reads the three records back into the indexes and result. All three are fetched before any
     * is parsed, so a missing record changes nothing, while a value that fails to parse stops at
     * that field and keeps later fields as they were.
     */
    private void loadRecords() {
        RecordStore readRMS = null;
        try {
            // Opened without creating, so a missing store leaves readRMS null.
            readRMS = RecordStore.openRecordStore("RMS", false);
        } catch (Exception e){}
        // If there is no store, stageIndex and roundIndex become 0 and stageResult is left
        // unchanged.
        if (readRMS != null) {
            try {
                byte[] rmsRecordA = readRMS.getRecord(1);
                String rmsStringA = new String(rmsRecordA);
                byte[] rmsRecordB = readRMS.getRecord(2);
                String rmsStringB = new String(rmsRecordB);
                byte[] rmsRecordC = readRMS.getRecord(3);
                String rmsStringC = new String(rmsRecordC);
                // Parsed in record order: the stage, then the round, then the result.
                stageIndex = Integer.parseInt(rmsStringA);
                roundIndex = Integer.parseInt(rmsStringB);
                stageResult = Integer.parseInt(rmsStringC);

            } catch(Exception e) {
                System.err.println("Failed reading record!");
            }
            try {
                readRMS.closeRecordStore();
            } catch (Exception e) {
                System.err.println("Failed closing record store!");
            }
        } else {
            stageIndex = 0;
            roundIndex   = 0;
        }
    }

    /**
     * Covers a 240 by 320 area from (startX, startY) with the buffer. Each call draws one column 1
     * pixel wide and 320 high, with a scanlength of 1 so that each row takes the next buffer
     * entry, and alpha blending on. Layers stack, so every extra call darkens or lightens further.
     */
    private static void drawBackgroundStrip(int startX, int startY, Graphics gr, int[] stripBuffer) {
        for (int dx = 0; dx < 240; dx++) {
                    // Column dx starts at startX + dx and takes its whole height from the buffer.
                    gr.drawRGB(stripBuffer, 0, 1, startX + dx, startY, 1, 320, true);
                }
    }

    /**
     * Fills the whole array with color. It is skipped if element 0 already equals color, so the
     * array is taken to be uniform. An empty array throws.
     */
    private static void fillIfDifferent(int[] pixels, int color) {
        if (pixels[0] != color) {

            for (int i = pixels.length - 1; i >= 0; --i) {
                pixels[i] = color;
            }
        }
    }

}
