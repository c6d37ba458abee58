import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Holds the whole game state and draws it. Grid cell values double as indices into frameSprites,
 * and the banner, fade and board timers are all advanced from renderScreen.
 */
public final class GameScreen
{

	private long frameDelay;
	private boolean finished;
	public MusicSettingCanvas canvas;
	public Graphics graphics;
	private boolean animating = false;
	private boolean animateOn = true;
	private boolean cascading = false;
	private boolean active = true;
	private boolean stageIntro = false;
	private boolean isAnimating = false;
	private boolean failPending = false;
	private boolean fired = false;
	private boolean boardStable = false;
	private boolean boardReady = false;
	private boolean shiftPending = false;
	private boolean isReady = false;
	private boolean isGo = false;
	private boolean isOverlayShown = false;
	private boolean isCombo = false;
	private boolean isBonus = false;
	private int matchState = 0;
	private boolean flagR = false;
	private boolean flagS = false;
	private int bCount = 0;
	private int cCount = 0;
	private int clearedCount = 0;
	private boolean blocked = false;
	private boolean shuffling = false;
	private boolean proceedPending = false;
	private boolean isShaking = false;
	private boolean shuffleNotice = false;
	/**
	 * timerInterval, chainDelay and blinkPeriod are used as divisors in modulo tests and must stay
	 * above 0.
	 */
	private int timerInterval = 300;
	private int chainDelay = 1;
	private int cellSize = 7;
	private int blinkPeriod = 1;
	private int minOffset = -10;
	private int boardX = 1;
	private int boardY = 38;
	/**
	 * Added to every random tile draw, so refilled tiles start at value 4, the first colour
	 * resolveMatches maps (4 to 8).
	 */
	private int colorBase = 4;
	private int cellSize2 = 12;
	private int rowCount = 10;
	private int targetScore = 3200;
	public MidiPlayer fxMidi;
	public MidiPlayer boxSound;
	public MidiPlayer fxUp;
	public MidiPlayer fxDown;
	public MidiPlayer gameSound;
	public MidiPlayer effectPanel;
	public MidiPlayer failMusic;
	private Sprite endGame;
	private Sprite cartoon;
	private Sprite hintSprite;
	private Sprite mapSprite;
	private Sprite volBg;
	private Sprite gaugeSprite;
	private Sprite[] handBlock;
	private short console = 0;
	private short cursorY = 0;
	private int offsetX2 = 0;
	private int offsetY = 0;
	private short lastIndex;
	private int typeLevel;
	private boolean soundEnabled = false;
	private Sprite resetSprite;
	private Sprite digitSprite;
	private Sprite timeBarSprite;
	private Sprite backgroundSprite1;
	private Sprite frameSprite;
	private Sprite bannerSprite;
	private Sprite levelNumberSprite;
	private Sprite comboSprite;
	private Sprite clearSprite;
	private Sprite rankSprite;
	private Sprite completeSprite;
	private Sprite failSprite;
	private Sprite levelUpSprite;
	/**
	 * All grids are indexed [column][row]. Each value is an index into frameSprites, and 2 marks
	 * an empty or cleared cell.
	 */
	private byte[][] board;
	private byte[][] effectGrid;
	private byte[][] board2;
	private byte[][] invalidBoard;
	private byte[][] bombGrid;
	private byte[][] animGrid;
	private byte[][] clearGrid;
	private byte[][] iceGrid;
	private byte[][] overlayGrid;
	private byte[][] shakeGrid;
	/**
	 * Every value stored in any grid must index a loaded sprite. Values 15 and above belong to
	 * later stages and are loaded when those stages begin.
	 */
	private Sprite[] frameSprites;
	private Sprite cursorSprite;
	private short cursorFrame = 0;
	private int animFrame = 0;
	private int screenTicks = 0;
	private int chainCount2 = 0;
	private int pendingClears = 0;
	private int animTicks = 0;
	/**
	 * Used as a modulus by the idle tile animation and the menu screens. It must be set to a
	 * positive value before they render.
	 */
	private int snakeTimerThreshold;
	private int idleTicks = 0;
	private int delayCounter = 0;
	private int clearTicks = 0;
	private int holdTicks = 0;
	private int blinkCount = 0;
	private int elapsedTicks = 0;
	private int tileAnimTicks = 0;
	private int comboTicks = 0;
	private int bonus = 0;
	/**
	 * Time-bar length in segments. It is 189 at the start of every round and shrinks only while
	 * the opening banner is not showing.
	 */
	private int baseY = 189;
	/**
	 * Current stage, 0 to 4. It is shown as the first digit and used to restore the stage screen
	 * after a shuffle.
	 */
	private int offsetX;
	/**
	 * Round within the current stage, 0 to 4. The fifth clear moves to the next stage and resets
	 * it to 0.
	 */
	private int highScore;
	private int comboTimer = 0;
	/**
	 * Shuffles left. It is 3 at each round start, and each shuffle takes one, stopping at 0.
	 */
	private int lives = 3;
	private int hintCounter = 0;
	/**
	 * Step counter shared by the round, clear, failure, stage-intro and shuffle banners. Each
	 * banner resets it to 0 when it ends, so two banners running together would advance it twice
	 * per frame.
	 */
	private int combo = 0;
	/**
	 * Seven entries. Every banner indexes this with combo, and combo only grows while it is 5 or
	 * less, so its highest value is 6, the last valid index. A longer ramp needs a longer table.
	 */
	private int[] frameSequence = {0, 1, 2, 3, 2, 3, 2};
	private int shakeFrame = 0;
	private int actionType;
	private int cursorCol;
	private int cursorRow;
	private int[] dropTypeA;
	private int[] dropTypeB;
	private int[] colCounts;
	private int[] colA;
	private int[] dropTypeC;
	private int[] dropTypeD;
	private int[] chainRows;
	private int[] chainCols;
	private int offsetAX;
	private int offsetAY;
	private int accumX;
	private int accumY;
	private long lastTickTime = 0L;
	private long endTime = 0L;
	private Random rngPattern;
	private Random rngDirection;
	private Random rngCell;
	private Random rngCol;
	// current screen
	private short state = 0;
	/**
	 * Screen that state 23 switches to when its fade ends.
	 */
	private short lastType = 0;
	/**
	 * Screen that the menu returns to on resume or restart.
	 */
	private short prevType;
	public int[] paletteA = new int[320];
	public int[] paletteB = new int[320];

	public GameScreen(MusicSettingCanvas c, Graphics g, int typelevel) {
		super();
		this.canvas = c;
		this.graphics = g;
		this.typeLevel = typelevel;

		c.setFullScreenMode(true);
		// A 33 ms sleep per frame gives about 30 frames per second (1000 / 33 ≈ 30.3), minus the
		// time spent on work.
		frameDelay = 33;

		finished = false;
		// Images must be loaded first, because load() positions sprites using their sizes.
		loadImages();
		load();

	}

	private void loadImages()
	{
		rngPattern = new Random();
		rngDirection = new Random();
		rngCell = new Random();
		rngCol = new Random();
		// 25 slots, not all filled here. Slots 15 and 19 stay null until the later stage loaders
		// run, and startLevel tests them to decide what to load.
		frameSprites = new Sprite[25];
		animGrid = new byte[8][8];
		clearGrid = new byte[8][8];
		iceGrid = new byte[8][8];
		effectGrid = new byte[8][8];
		bombGrid = new byte[8][8];
		overlayGrid = new byte[8][8];
		shakeGrid = new byte[8][8];
		// The match and delete arrays start with one element each.
		dropTypeA = new int[1];
		colCounts = new int[1];
		colA = new int[1];
		dropTypeC = new int[1];
		chainRows = new int[1];
		chainCols = new int[1];
		dropTypeB = new int[1];
		dropTypeD = new int[1];
		try
		{
			backgroundSprite1 = new Sprite(Image.createImage("/image/background_1.png"));
			frameSprite = new Sprite(Image.createImage("/image/background_2.png"));
			frameSprites[0] = new Sprite(Image.createImage("/image/frame_black.png"), 27, 27);
			frameSprites[1] = new Sprite(Image.createImage("/image/frame_fire.png"), 27, 27);
			frameSprites[2] = new Sprite(Image.createImage("/image/frame_0.png"), 27, 27);
			frameSprites[4] = new Sprite(Image.createImage("/image/frame_blue.png"), 27, 27);
			frameSprites[5] = new Sprite(Image.createImage("/image/frame_green.png"), 27, 27);
			frameSprites[6] = new Sprite(Image.createImage("/image/frame_purple.png"), 27, 27);
			frameSprites[7] = new Sprite(Image.createImage("/image/frame_ice.png"), 27, 27);
			frameSprites[8] = new Sprite(Image.createImage("/image/frame_water.png"), 27, 27);
			frameSprites[14] = new Sprite(Image.createImage("/image/frame_water_ban.png"), 50, 50);
			cursorSprite = new Sprite(Image.createImage("/image/frame_choice.png"), 33, 32);
			timeBarSprite = new Sprite(Image.createImage("/image/time_bar.png"), 1, 15);
			digitSprite = new Sprite(Image.createImage("/image/12345.png"), 9, 9);
			comboSprite = new Sprite(Image.createImage("/image/combo.png"));
			levelNumberSprite = new Sprite(Image.createImage("/image/number.png"), 15, 20);
			clearSprite = new Sprite(Image.createImage("/image/clear.png"), 122, 40);
			rankSprite = new Sprite(Image.createImage("/image/ready.png"), 131, 38);
			completeSprite = new Sprite(Image.createImage("/image/go.png"), 76, 36);
			failSprite = new Sprite(Image.createImage("/image/gameover.png"), 130, 62);
			levelUpSprite = new Sprite(Image.createImage("/image/levelup.png"), 143, 33);
			resetSprite = new Sprite(Image.createImage("/image/reset.png"), 124, 42);
			bannerSprite = new Sprite(Image.createImage("/image/combo_num.png"), 34, 35);
			// Requests a collection once all images are decoded, before play starts.
			System.gc();
		}
		catch (IOException ioex)
		{
			// Only a message is printed. Every sprite after the one that failed stays null.
			System.err.println("Failed loading images!");
		}
	}

	private void load()
	{
		// semi-transparent black and white line buffers
		fillIfDifferent(paletteA, 0x77000000);
		fillIfDifferent(paletteB, 0x77FFFFFF);
		soundEnabled = MusicSettingCanvas.storeExists();
		// x = 120 - width / 2 centres a sprite horizontally on x = 120; the same rule places the
		// banners below.
		backgroundSprite1.setPosition(120 - backgroundSprite1.getWidth() / 2, 160 - backgroundSprite1.getHeight() / 2);
		frameSprite.setPosition(backgroundSprite1.getX() + 10, 173);
		timeBarSprite.setPosition(5, 14);
		// The combo label sits just past the right edge of the background, with its number placed
		// directly after it.
		comboSprite.setPosition(backgroundSprite1.getX() + backgroundSprite1.getWidth(), 265);
		bannerSprite.setFrame(comboTimer);
		bannerSprite.setPosition(backgroundSprite1.getX() + comboSprite.getWidth() + backgroundSprite1.getWidth(), 258);
		int[] fireSequence = {0, 1, 2, 1, 0};
		// Ping-pong sequence, so the fire frame animates 0→2 and back without a jump.
		frameSprites[1].setFrameSequence(fireSequence);
		rankSprite.setPosition(120 - rankSprite.getWidth() / 2, 128);
		completeSprite.setPosition(120 - completeSprite.getWidth() / 2, 128);
		clearSprite.setPosition(120 - clearSprite.getWidth() / 2, 128);
		levelUpSprite.setPosition(120 - levelUpSprite.getWidth() / 2, 128);
		failSprite.setPosition(120 - failSprite.getWidth() / 2, 112);
		resetSprite.setPosition(120 - resetSprite.getWidth() / 2, 128);
		startLevel();
	}

	private void startLevel()
	{
		// Only typeLevel 1 and 2 start anything; any other value leaves the board unset.
		if (typeLevel == 1)
		{
			offsetX = 0;
			highScore = 0;
			state = 0;
			// state must already hold the wanted set here, because prepareStage1 chooses
			// between the stage 1A and 1B layouts from it.
			prepareStage1();
			initMusic1();
			return;
		}
		if (typeLevel == 2)
		{
			loadRecords();
			// advance one round, or one stage after the fifth round
			if (actionType == 0)
			{
				offsetX = 0;
				highScore = 0;
			} else if (actionType == 1)
			{
				// Rounds run 0..4 within each of stages 0..4. After stage 4 round 4 the indices
				// stay at 4/4, so the last round repeats.
				if (highScore != 4)
				{
					highScore++;
				} else if (offsetX != 4 & highScore == 4)
				{
					offsetX++;
					highScore = 0;
				} else if (offsetX == 4 & highScore == 4)
				{
					offsetX = 4;
					highScore = 4;
				}
			}
			if (offsetX == 0)
			{
				state = 0;
				prepareStage1();
				initMusic1();
				return;
			}
			if (offsetX == 1)
			{
				state = 1;
				prepareStage1();
				initMusic2();
				return;
			}
			if (offsetX == 2)
			{
				// A null slot 15 means the stage 2 sprites are not loaded yet. Later stages also
				// need every earlier stage's set, so each check is repeated here.
				if (frameSprites[15] == null)
				{
					loadGameImages1();
				}
				state = 2;
				prepareStage2();
				initMusic3();
				return;
			}
			if (offsetX == 3)
			{
				if (frameSprites[15] == null)
				{
					loadGameImages1();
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
			if (offsetX == 4)
			{
				if (frameSprites[15] == null)
				{
					loadGameImages1();
				}
				if (frameSprites[19] == null)
				{
					loadCountdownImages();
				}
				if (endGame == null)
				{
					loadEndImage();
				}
				state = 4;
				prepareStage4();
				initMusic5();
			}
		}
	}

	private int getRandomDirection()
	{

		// Java's % keeps the sign of nextInt(), so the remainder is -3..3; Math.abs folds it to
		// 0..3.
		return Math.abs(rngDirection.nextInt() % 4);
	}

	private int getRandomPattern()
	{

		return Math.abs(rngPattern.nextInt() % 5);
	}

	private int getRandomCellRow()
	{

		// Gives 0..board.length-1, so board must be assigned before this is called.
		return Math.abs(rngCell.nextInt() % board.length);
	}

	private int getRandomCellCol()
	{

		// The + 1 binds before Math.abs, so the result runs from 0 to board[0].length inclusive.
		// With 8 columns that is 0..8, which is why callers clamp 8 down to 7.
		return Math.abs(rngCol.nextInt() % board[0].length + 1);
	}

	private void setRandomSnakeTimer()
	{

		// Maps draws 0..4 to 10, 60, 110, 160, 210, which is 10 + 50 × draw.
		snakeTimerThreshold = getRandomPattern();
		if (snakeTimerThreshold == 0)
		{

			snakeTimerThreshold = 10;
		} else
		{
			if (snakeTimerThreshold == 1)
			{
				snakeTimerThreshold = 60;
			} else
			{
				if (snakeTimerThreshold == 2)
				{
					snakeTimerThreshold = 110;
				} else
				{
					if (snakeTimerThreshold == 3)
					{
						snakeTimerThreshold = 160;
					} else
					{
						if (snakeTimerThreshold == 4)
						{
							snakeTimerThreshold = 210;
						}
					}
				}
			}
		}
	}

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

		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				if (board2[i][j] != 0)
				{
					// Non-empty tiles get a random value from 4 to 7 (direction 0..3 plus
					// colorBase).
					board2[i][j] = (byte) (getRandomDirection() + colorBase);
					// animGrid is only cleared while animateOn is set.
					if (animateOn)
					{
						animGrid[i][j] = 0;
					}
				}

			}
		}

		rescanBoard();

		placeHintSpritesRandomly();

	}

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

		for (int i = 0; i < invalidBoard.length; i++)
		{
			for (int j = 0; j < invalidBoard[0].length; j++)
			{
				// Cells marked 2 are kept; every other cell becomes 3.
				if (invalidBoard[i][j] != 2)
				{

					invalidBoard[i][j] = 3;

				}

			}
		}

		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				// Tiles equal to 0 or 4 keep their value; every other tile is redrawn to 4..8
				// (pattern 0..4 plus colorBase).
				if (board2[i][j] != 0 & board2[i][j] != 4)
				{
					board2[i][j] = (byte) (getRandomPattern() + colorBase);
					if (animateOn)
					{
						animGrid[i][j] = 0;
					}
				}

			}
		}

		rescanBoard();

		placeHintSpritesRandomly();

	}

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

		for (int i = 0; i < overlayGrid.length; i++)
		{
			for (int j = 0; j < overlayGrid[0].length; j++)
			{
				// Stages 3 and 4 start with every cell of both layers at 2.
				overlayGrid[i][j] = 2;
				shakeGrid[i][j] = 2;
			}

		}

		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				if (board2[i][j] != 0 & board2[i][j] != 4)
				{
					board2[i][j] = (byte) (getRandomPattern() + colorBase);
					if (animateOn)
					{
						animGrid[i][j] = 0;
					}
				}

			}

		}

		rescanBoard();

		placeHintSpritesRandomly();

	}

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

		for (int i = 0; i < invalidBoard.length; i++)
		{
			for (int j = 0; j < invalidBoard[0].length; j++)
			{
				if (invalidBoard[i][j] != 2)
				{

					invalidBoard[i][j] = 3;

				}

			}
		}

		for (int i = 0; i < overlayGrid.length; i++)
		{
			for (int j = 0; j < overlayGrid[0].length; j++)
			{
				overlayGrid[i][j] = 2;
				shakeGrid[i][j] = 2;
			}
		}

		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				if (board2[i][j] != 0 & board2[i][j] != 4)
				{
					board2[i][j] = (byte) (getRandomPattern() + colorBase);
					if (animateOn)
					{
						animGrid[i][j] = 0;
					}
				}

			}
		}

		rescanBoard();

		placeHintSpritesRandomly();

	}

	private void generateLevelStage1A()
	{

		// Each test draws a fresh value, so a layout is taken only when its own draw matches.
		// About a third of calls ((4/5)^5 ≈ 0.33) match none and recurse for another try.
		if (getRandomPattern() == 0)
		{
			board = LevelData.level1Board0;
			board2 = LevelData.level1Tiles0;
		} else
		{
			if (getRandomPattern() == 1)
			{
				board = LevelData.level1Board1;
				board2 = LevelData.level1Tiles1;
			} else
			{
				if (getRandomPattern() == 2)
				{
					board = LevelData.level1Board2;
					board2 = LevelData.level1Tiles2;
				} else
				{
					if (getRandomPattern() == 3)
					{
						board = LevelData.level1Board3;
						board2 = LevelData.level1Tiles3;
					} else
					{
						if (getRandomPattern() == 4)
						{
							board = LevelData.level1Board4;
							board2 = LevelData.level1Tiles4;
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

	private void generateLevelStage1B()
	{

		if (getRandomPattern() == 0)
		{
			board = LevelData.level2Board0;
			board2 = LevelData.level2Tiles0;
		} else
		{
			if (getRandomPattern() == 1)
			{
				board = LevelData.level2Board1;
				board2 = LevelData.level2Tiles1;
			} else
			{
				if (getRandomPattern() == 2)
				{
					board = LevelData.level2Board2;
					board2 = LevelData.level2Tiles2;
				} else
				{
					if (getRandomPattern() == 3)
					{
						board = LevelData.level2Board3;
						board2 = LevelData.level2Tiles3;
					} else
					{
						if (getRandomPattern() == 4)
						{
							board = LevelData.level2Board4;
							board2 = LevelData.level2Tiles4;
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

	private void generateLevelStage2()
	{

		if (getRandomPattern() == 0)
		{
			board = LevelData.level3Board0;
			board2 = LevelData.level3Tiles0;
			invalidBoard = LevelData.level3Blocks0;
		} else
		{
			if (getRandomPattern() == 1)
			{
				board = LevelData.level3Board1;
				board2 = LevelData.level3Tiles1;
				invalidBoard = LevelData.level3Blocks1;
			} else
			{
				if (getRandomPattern() == 2)
				{
					board = LevelData.level3Board2;
					board2 = LevelData.level3Tiles2;
					invalidBoard = LevelData.level3Blocks2;
				} else
				{
					if (getRandomPattern() == 3)
					{
						board = LevelData.level3Board3;
						board2 = LevelData.level3Tiles3;
						invalidBoard = LevelData.level3Blocks3;
					} else
					{
						if (getRandomPattern() == 4)
						{
							board = LevelData.level3Board4;
							board2 = LevelData.level3Tiles4;
							invalidBoard = LevelData.level3Blocks4;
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

	private void generateLevelStage3()
	{

		if (getRandomPattern() == 0)
		{
			board = LevelData.level4Board0;
			board2 = LevelData.level4Tiles0;
		} else
		{
			if (getRandomPattern() == 1)
			{
				board = LevelData.level4Board1;
				board2 = LevelData.level4Tiles1;
			} else
			{
				if (getRandomPattern() == 2)
				{
					board = LevelData.level4Board2;
					board2 = LevelData.level4Tiles2;
				} else
				{
					if (getRandomPattern() == 3)
					{
						board = LevelData.level4Board3;
						board2 = LevelData.level4Tiles3;
					} else
					{
						if (getRandomPattern() == 4)
						{
							board = LevelData.level4Board4;
							board2 = LevelData.level4Tiles4;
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

	private void generateLevelStage4()
	{

		if (getRandomPattern() == 0)
		{
			board = LevelData.level5Board0;
			board2 = LevelData.level5Tiles0;
			invalidBoard = LevelData.level5Blocks0;
		} else
		{
			if (getRandomPattern() == 1)
			{
				board = LevelData.level5Board1;
				board2 = LevelData.level5Tiles1;
				invalidBoard = LevelData.level5Blocks1;
			} else
			{
				if (getRandomPattern() == 2)
				{
					board = LevelData.level5Board2;
					board2 = LevelData.level5Tiles2;
					invalidBoard = LevelData.level5Blocks2;
				} else
				{
					if (getRandomPattern() == 3)
					{
						board = LevelData.level5Board3;
						board2 = LevelData.level5Tiles3;
						invalidBoard = LevelData.level5Blocks3;
					} else
					{
						if (getRandomPattern() == 4)
						{
							board = LevelData.level5Board4;
							board2 = LevelData.level5Tiles4;
							invalidBoard = LevelData.level5Blocks4;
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

	private void placeHintSpritesRandomly()
	{

		cursorCol = getRandomCellRow();
		cursorRow = getRandomCellCol();
		// getRandomCellCol can return board[0].length itself, so clamp it to the last column.
		if (cursorRow >= board[0].length)
		{

			cursorRow = board[0].length - 1;
		}

		// Redraws at most once per board cell (64 times on 8×8). The last draw is kept whether or
		// not it lands on a cell equal to 1.
		for (int i = 0; i < board.length; i++)
		{
			for (int j = 0; j < board[0].length; j++)
			{
				if (board[cursorCol][cursorRow] != 1)
				{

					cursorCol = getRandomCellRow();
					cursorRow = getRandomCellCol();
					if (cursorRow >= board[0].length)
					{

						cursorRow = board[0].length - 1;
					}
				}

			}
		}

	}

	public final void run()
	{
		while (!finished)
		{

			// Input is read before the state update, so a key press affects the frame drawn in the
			// same pass.
			handleInput();
			updateState();
			renderScreen(graphics);

			try
			{
				// The sleep is fixed rather than adjusted for work time, so a slow frame lengthens
				// the whole cycle. An interrupt only cuts one sleep short, and the loop runs on
				// until finished is set.
				Thread.sleep(frameDelay);
			} catch (InterruptedException ie)
			{
			}
		}
	}

    // Handles the pending key: cursor movement, selection, menu navigation and volume changes.
    private void handleInput() {
        // pendingKey is cleared at the end of this method, so each key press is handled exactly
        // once.
        if (this.canvas.pendingKey != 0) {
            // Each direction accepts the mapped key, its keypad digit or a raw code.
            if (this.canvas.pendingKey == this.canvas.upKey || this.canvas.pendingKey == Canvas.KEY_NUM2 || this.canvas.pendingKey == -1) {
                // After a hold longer than 5 ticks, the first press only resets idle state. It
                // zeroes elapsedTicks, which then fails the "elapsedTicks > 5" check below, so the
                // cursor does not move on this press.
                if (this.holdTicks > 5) {
                    this.elapsedTicks = 0;
                    this.active = false;
                    this.stageIntro = false;
                    this.holdTicks = 0;
                    this.blinkCount = 0;
                    this.combo = 0;
                }
                // Non-short-circuit & is used, but every operand is a side-effect-free read, so
                // the result matches &&. Up and down are excluded in state 6 because they drive
                // the menu cursor there.
                if (!this.boardStable & this.matchState != 1 & this.state != 23 & !this.shuffling & !this.shuffleNotice & state != 6
                        & this.elapsedTicks > 5) {
                    this.cursorRow -= 1;
                    if (this.cursorRow < 0) {
                        // board[0].length is the row count, so moving up from row 0 wraps to the
                        // last row.
                        this.cursorRow = this.board[0].length - 1;
                    }

                    // Landed on an empty cell: move to an occupied one in the same column
                    if (this.board[this.cursorCol][this.cursorRow] == 0) {
                        // Scans from the last row toward row 0 and takes the first occupied cell.
                        // If the whole column is empty, the cursor stays on the empty cell.
                        for (int i2 = this.board[0].length - 1; i2 >= 0; i2--) {
                            if (this.board[this.cursorCol][i2] != 0) {
                                this.cursorRow = i2;
                                break;
                            }
                        }
                    }
                }

                // Runs after the cursor move in the same press, so with a cell already picked
                // (cursorFrame != 0) the moved-to cell becomes the second pick. boardStable then
                // blocks further moves until fire clears it. comboTicks encodes the direction: up
                // 1, left 2, down 3, right 4.
                if (!this.boardStable & cursorFrame != 0 & matchState != 1 & state != 23 & !shuffling & !shuffleNotice
                        & state != 6) {
                    dropTypeC[0] = board2[cursorCol][cursorRow];
                    // chainRows[0] receives the column and chainCols[0] the row.
                    chainRows[0] = cursorCol;
                    chainCols[0] = cursorRow;
                    // The overlay grid is read only in states 3 and 4.
                    if (state == 3 || state == 4) {
                        dropTypeD[0] = overlayGrid[cursorCol][cursorRow];
                    }
                    boardStable = true;
                    isGo = true;
                    comboTicks = 1;
                    if (state == 3 || state == 4) {
                        decrementOverlayCounters();
                    }
                }

                if (this.state == 6) {
                    this.cursorY -= 1;
                    if (this.cursorY < 0) {
                        // The menu has five entries, 0 to 4, and the cursor wraps at both ends.
                        this.cursorY = 4;
                    }
                }
            } else if (this.canvas.pendingKey == this.canvas.leftKey || this.canvas.pendingKey == Canvas.KEY_NUM4 || this.canvas.pendingKey == -3) {
                if (this.holdTicks > 5) {
                    this.elapsedTicks = 0;
                    this.active = false;
                    this.stageIntro = false;
                    this.holdTicks = 0;
                    this.blinkCount = 0;
                    this.combo = 0;
                }
                // Left and right are excluded in states 9 and 8 because those states use them to
                // change volume and account.
                if (!this.boardStable & this.matchState != 1 & this.state != 23 & !this.shuffling & !this.shuffleNotice
                        & state != 9 & state != 8
                        & this.elapsedTicks > 5) {
                    this.cursorCol -= 1;
                    if (this.cursorCol < 0) {
                        this.cursorCol = (this.board.length - 1);
                    }

                    if (this.board[this.cursorCol][this.cursorRow] == 0) {
                        for (int i1 = this.board.length - 1; i1 >= 0; i1--) {
                            if (this.board[i1][this.cursorRow] != 0) {
                                this.cursorCol = i1;
                                break;
                            }
                        }
                    }
                }
                if (!this.boardStable & cursorFrame != 0 & matchState != 1 & state != 23 & !shuffling & !shuffleNotice
                        & state != 9 & state != 8) {
                    dropTypeC[0] = board2[cursorCol][cursorRow];
                    chainRows[0] = cursorCol;
                    chainCols[0] = cursorRow;
                    if (state == 3 || state == 4) {
                        dropTypeD[0] = overlayGrid[cursorCol][cursorRow];
                    }
                    boardStable = true;
                    isBonus = true;
                    comboTicks = 2;
                    if (state == 3 || state == 4) {
                        decrementOverlayCounters();
                    }
                }

                if (this.state == 9) {
                    // Volume steps are clamped to 0..5 rather than wrapped. The volume is
                    // lastIndex * 20, so step 3 gives 60 and the range is 0 to 100.
                    this.lastIndex -= 1;
                    if (this.lastIndex < 0) {
                        this.lastIndex = 0;
                    }
                    MusicSettingCanvas.setVolume(this.lastIndex * 20);
                    // Pushes the new volume to every player that exists.
                    this.notifyViews();
                } else if (this.state == 8) {
                    this.console -= 1;
                    if (this.console < 0) {
                        // Six accounts, 0 to 5, with wraparound, matching the six handBlock
                        // released on exit.
                        this.console = 5;
                    }
                }
            } else if (this.canvas.pendingKey == this.canvas.downKey || this.canvas.pendingKey == Canvas.KEY_NUM8 || this.canvas.pendingKey == -2) {
                if (this.holdTicks > 5) {
                    this.elapsedTicks = 0;
                    this.active = false;
                    this.stageIntro = false;
                    this.holdTicks = 0;
                    this.blinkCount = 0;
                    this.combo = 0;
                }

                if (this.elapsedTicks > 5 & !this.boardStable & this.matchState != 1 & this.state != 23 & !this.shuffling & !this.shuffleNotice
                        & state != 6) {
                    this.cursorRow += 1;
                    if (this.cursorRow > this.board[0].length - 1) {
                        this.cursorRow = 0;
                    }

                    if (this.board[this.cursorCol][this.cursorRow] == 0) {
                        for (int i = 0; i < this.board[0].length; i++) {
                            if (this.board[this.cursorCol][i] != 0) {
                                this.cursorRow = i;
                                break;
                            }
                        }
                    }
                }
                if (!this.boardStable & cursorFrame != 0 & matchState != 1 & state != 23 & !shuffling & !shuffleNotice
                        & state != 6) {
                    dropTypeC[0] = board2[cursorCol][cursorRow];
                    chainRows[0] = cursorCol;
                    chainCols[0] = cursorRow;
                    if (state == 3 || state == 4) {
                        dropTypeD[0] = overlayGrid[cursorCol][cursorRow];
                    }
                    boardStable = true;
                    isOverlayShown = true;
                    comboTicks = 3;
                    if (state == 3 || state == 4) {
                        decrementOverlayCounters();
                    }
                }
                if (this.state == 6) {
                    this.cursorY += 1;
                    if (this.cursorY > 4) {
                        this.cursorY = 0;
                    }
                }
            } else if (this.canvas.pendingKey == this.canvas.rightKey || this.canvas.pendingKey == Canvas.KEY_NUM6 || this.canvas.pendingKey == -4) {
                if (this.holdTicks > 5) {
                    this.elapsedTicks = 0;
                    this.active = false;
                    this.stageIntro = false;
                    this.holdTicks = 0;
                    this.blinkCount = 0;
                    this.combo = 0;
                }
                if (this.elapsedTicks > 5 & !this.boardStable & this.matchState != 1 & this.state != 23 & !this.shuffling & !this.shuffleNotice
                        & state != 9 & state != 8) {
                    this.cursorCol += 1;
                    if (this.cursorCol > this.board.length - 1) {
                        this.cursorCol = 0;
                    }

                    if (this.board[this.cursorCol][this.cursorRow] == 0) {
                        for (int i = 0; i < this.board.length; i++) {
                            if (this.board[i][this.cursorRow] != 0) {
                                this.cursorCol = i;
                                break;
                            }
                        }
                    }
                }
                if (!this.boardStable & cursorFrame != 0 & matchState != 1 & state != 23 & !shuffling & !shuffleNotice
                        & state != 9 & state != 8) {
                    dropTypeC[0] = board2[cursorCol][cursorRow];
                    chainRows[0] = cursorCol;
                    chainCols[0] = cursorRow;
                    if (state == 3 || state == 4) {
                        dropTypeD[0] = overlayGrid[cursorCol][cursorRow];
                    }
                    boardStable = true;
                    isCombo = true;
                    comboTicks = 4;
                    if (state == 3 || state == 4) {
                        decrementOverlayCounters();
                    }
                }
                if (this.state == 9) {
                    this.lastIndex += 1;
                    if (this.lastIndex > 5) {
                        this.lastIndex = 5;
                    }
                    MusicSettingCanvas.setVolume(this.lastIndex * 20);
                    this.notifyViews();
                } else {
                    if (this.state == 8) {
                        this.console += 1;
                        if (this.console > 5) {
                            this.console = 0;
                        }
                    }
                }
            } else if (this.canvas.pendingKey == this.canvas.fireKey || this.canvas.pendingKey == Canvas.KEY_NUM5 || this.canvas.pendingKey == -5) {
                // Images are loaded lazily on the first fire press, using slot 10 as the marker.
                if (this.frameSprites[10] == null) {
                    this.loadGameImages2();
                }
                if (this.holdTicks > 5) {
                    this.elapsedTicks = 0;
                    this.active = false;
                    this.stageIntro = false;
                    this.holdTicks = 0;
                    this.blinkCount = 0;
                    this.combo = 0;
                }
                if (this.elapsedTicks > 5 & !this.boardStable & this.matchState != 1 & this.state != 23 & !this.shuffling & !this.shuffleNotice
                        & state != 6 & state != 9) {

                    // Toggle the selection of the cell under the cursor
                    if (cursorFrame != 1) {
                        cursorFrame = 1;
                        if (state == 3 || state == 4) {
                            dropTypeB[0] = overlayGrid[cursorCol][cursorRow];
                        }
                        dropTypeA[0] = board2[cursorCol][cursorRow];
                        colCounts[0] = cursorCol;
                        colA[0] = cursorRow;
                    } else {
                        boardStable = false;
                        cursorFrame = 0;
                    }

                    // Drag offsets and direction flags are cleared on both pick and cancel, so a
                    // stale direction from an earlier pick cannot carry over.
                    offsetAX = 0;
                    offsetAY = 0;
                    accumX = 0;
                    accumY = 0;
                    isGo = false;
                    isOverlayShown = false;
                    isCombo = false;
                    isBonus = false;
                }
                // offsetY is zeroed whenever state 6 or 9 is entered. Fire therefore acts only
                // after offsetY exceeds 5 again, which keeps the press that opened the screen from
                // also selecting an entry.
                if (this.offsetY > 5 & this.state == 6) {
                    this.selectMenuItem();
                } else if (this.offsetY > 5 & this.state == 9) {
                    this.offsetY = 0;
                    this.offsetX2 = 0;
                    this.state = 6;
                }
            } else if (this.canvas.pendingKey == -7 || this.canvas.pendingKey == -22) {
                // In play, this key starts a shake only with lives left and comboTimer at 0.
                // Outside play, it acts as "back" for each screen.
                if (this.lives > 0 & this.elapsedTicks > 5 & state != 23 & !shuffling & !shuffleNotice
                        & state != 6 & state != 8 & comboTimer == 0 & state != 9) {
                    shuffleNotice = true;
                } else if (this.state == 8) {
                    this.offsetY = 0;
                    this.offsetX2 = 0;
                    this.state = 6;
                    // Dropping the account and map sprites before System.gc() lets their image
                    // memory be reclaimed once the account screen closes.
                    for (int i = 0; i < 6; i++) {
                        if (this.handBlock[i] != null) {
                            this.handBlock[i] = null;
                        }
                    }
                    if (this.mapSprite != null) {
                        this.mapSprite = null;
                    }
                    System.gc();
                } else if (this.state == 5) {
                    this.releaseResources();
                } else if (this.state == 6) {
                    // Leave the menu and return to the state it was opened from
                    this.cursorFrame = 0;
                    this.screenTicks = 0;
                    this.animTicks = 0;
                    // prevType is set only when the menu opens, which happens only from states 0
                    // to 4, so this always returns to a play state.
                    this.state = this.prevType;
                } else if (this.state == 9) {
                    this.offsetY = 0;
                    this.offsetX2 = 0;
                    this.state = 6;
                }
            } else if ((this.canvas.pendingKey == -6 || this.canvas.pendingKey == -21) && (this.state == 0 || this.state == 1 || this.state == 2 || this.state == 3 || this.state == 4) && !this.proceedPending) {
                // Open the menu, remembering the current state
                if (this.cartoon == null) {
                    // Menu images are loaded only once, when cartoon is still null.
                    this.loadMenuImages();
                }
                this.prevType = this.state;
                this.offsetY = 0;
                this.offsetX2 = 0;
                this.state = 6;

            }
            this.canvas.pendingKey = 0;
        }
    }

    /**
     * Copies the current global volume to each player. Players that are null are skipped.
     */
    private void notifyViews() {
        if (this.fxMidi != null) {
            this.fxMidi.setVolume(MusicSettingCanvas.getVolume());
        }
        if (this.boxSound != null) {
            this.boxSound.setVolume(MusicSettingCanvas.getVolume());
        }
        if (this.fxUp != null) {
            this.fxUp.setVolume(MusicSettingCanvas.getVolume());
        }
        if (this.fxDown != null) {
            this.fxDown.setVolume(MusicSettingCanvas.getVolume());
        }
        if (this.gameSound != null) {
            this.gameSound.setVolume(MusicSettingCanvas.getVolume());
        }
        if (this.effectPanel != null) {
            this.effectPanel.setVolume(MusicSettingCanvas.getVolume());
        }
        if (this.failMusic != null) {
            this.failMusic.setVolume(MusicSettingCanvas.getVolume());
        }
    }

    /**
     * Every entry 0 to 4 leads to state 7, and only entry 1 also clears active. Sprite 14 restarts
     * at frame 0 and the offsets are zeroed so the next screen starts fresh.
     */
    private void selectMenuItem() {
        this.snakeTimerThreshold = 1;
        this.offsetX2 = 0;
        this.offsetY = 0;
        this.frameSprites[14].setFrame(0);
        if (this.cursorY == 0) {
            this.state = 7;
        } else if (this.cursorY == 1) {
            this.active = false;
            this.state = 7;
        } else if (this.cursorY == 2) {
            this.state = 7;
        } else if (this.cursorY == 3) {
            this.state = 7;
        } else if (this.cursorY == 4) {
            this.state = 7;
        }
    }

	 /**
	  * States 0 to 4 differ only in which stage tune is stopped. A cleared board wins over a
	  * timeout, and each outcome flag is raised only when fired is false and comboTimer and
	  * hintCounter are both 0.
	  */
	 private void updateState() {
	    	// Both operands of & are always evaluated, so bannerSprite and comboSprite must be non-null
	    	// whenever this runs, even while comboTimer is below 2.
	    	if((comboTimer>=2)&(bannerSprite.getX()==(134+comboSprite.getWidth()))) comboSprite.setPosition(140,265);
	    	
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
					proceedPending = true;
					
					elapsedTicks = 0;
					
					// The music swap happens only when clearTicks is exactly 1. Any other value leaves
					// the current players untouched, while proceedPending and elapsedTicks are still set on every
					// call.
					if(clearTicks==1){
						
						// The stage player is closed and nulled before the pass tune is built.
						// Nulling it means a repeat call cannot close it twice.
						saveRecords();
						
						if(fxMidi != null){
							fxMidi.close();
							fxMidi = null;
						}
						
						// A collection is requested after the stage player is dropped and before
						// the pass tune is allocated.
						System.gc();
						
						initPassMusic();
						
					}
					
					if((!fired)&(comboTimer == 0)&(hintCounter==0))isAnimating = true;
					
					
				}else{
				
						// A timeout is checked only while some cell is neither 0 nor 2. A board
						// cleared on the last tick therefore counts as a pass.
						if( baseY == 0 ){
							
						
								elapsedTicks = 0;
												
								// The fail tune replaces the stage tune only when delayCounter is
								// exactly 1.
								if(delayCounter == 1){
									
									if(fxMidi != null){
										fxMidi.close();
										fxMidi = null;
									}
								
									initFailMusic();
									
									System.gc();
									
								}
								
								if((!fired)&(comboTimer == 0)&(hintCounter==0))failPending = true;
								
						}
						
						}
				
			
			}else if(state == 1){
				
			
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
						
						if(boxSound != null){
							boxSound.close();
							boxSound = null;
						}
						
						initPassMusic();
						
					}
					
					if((!fired)&(comboTimer == 0)&(hintCounter==0))isAnimating = true;
					
					
				}else{
				
						if( baseY == 0 ){
							
						
								elapsedTicks = 0;
												
								if(delayCounter == 1){
									
									if(boxSound != null){
										boxSound.close();
										boxSound = null;
									}
								
									initFailMusic();
									
								}
								
								if((!fired)&(comboTimer == 0)&(hintCounter==0))failPending = true;
								
						}
						
						}
				
			
			}else if(state == 2){
			
				
				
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
						
						if(fxUp != null){
							fxUp.close();
							fxUp = null;
						}
						
						initPassMusic();
						
					}
					
					if((!fired)&(comboTimer == 0)&(hintCounter==0))isAnimating = true;
					
					
				}else{
				
						if( baseY == 0 ){
							
						
								elapsedTicks = 0;
												
								if(delayCounter == 1){
									
									if(fxUp != null){
										fxUp.close();
										fxUp = null;
									}
								
									initFailMusic();
									
								}
								
								if((!fired)&(comboTimer == 0)&(hintCounter==0))failPending = true;
								
						}
						
						}
				
			
			
			}else if(state == 3){
			
				
				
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
						
						if(fxDown != null){
							fxDown.close();
							fxDown = null;
						}
						
						initPassMusic();
						
					}
					
					if((!fired)&(comboTimer == 0)&(hintCounter==0))isAnimating = true;
					
					
				}else{
				
						if( baseY == 0 ){
							

								elapsedTicks = 0;
												
								if(delayCounter == 1){
									
									if(fxDown != null){
										fxDown.close();
										fxDown = null;
									}
								
									initFailMusic();
									
								}
								
								if((!fired)&(comboTimer == 0)&(hintCounter==0))failPending = true;
								
						}
						
						}
				
			
			
			}else if(state == 4){
		
				
				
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
						
						if(gameSound != null){
							gameSound.close();
							gameSound = null;
						}
						
						initPassMusic();
						
					}
					
					if((!fired)&(comboTimer == 0)&(hintCounter==0))isAnimating = true;
					
					
				}else{
				
						if( baseY == 0 ){
							
						
								elapsedTicks = 0;
												
								if(delayCounter == 1){
									
									if(gameSound != null){
										gameSound.close();
										gameSound = null;
									}
								
									initFailMusic();
									
								}
								
								if((!fired)&(comboTimer == 0)&(hintCounter==0))failPending = true;
								
						}
						
						}
				
			
		
			}
					
			// In states 6 and 7, each cursorY from 0 to 4 places frameSprites[14] about 11 px left of
			// and above frameSprites[8], for example (62,103) against (51,92). Any other cursorY leaves
			// both where they were.
			if((state == 6)|(state == 7)){
				
				
				if(cursorY == 0){
				
					frameSprites[8].setPosition(62,103);
					frameSprites[14].setPosition(51,92);

				}else if(cursorY == 1){
					
					frameSprites[8].setPosition(69,124);
					frameSprites[14].setPosition(58,114);
				
				}else if(cursorY == 2){
					
					frameSprites[8].setPosition(77,143);
					frameSprites[14].setPosition(66,132);
				
				}else if(cursorY == 3){
					
					frameSprites[8].setPosition(84,162);
					frameSprites[14].setPosition(73,151);
				
				}else if(cursorY == 4){
					
					frameSprites[8].setPosition(90,180);
					frameSprites[14].setPosition(79,169);
				
				}
			}else if(state == 8){
				
				// The console values 0 to 5 match the six sprites in handBlock. Any other value
				// moves nothing.
				if(console==0){
					
					handBlock[console].setPosition(34,66);
				
				}else if(console==1){
					
					handBlock[console].setPosition(35,57);
				
				
				}else if(console==2){
					
					handBlock[console].setPosition(35,65);
				
				
				}else if(console==3){
					
					handBlock[console].setPosition(35,61);
				
				
				}else if(console==4){
					
					handBlock[console].setPosition(37,64);
				
				
				}else if(console==5){
					
					handBlock[console].setPosition(36,73);
				
				
				}
			
			}
			
	}
	 
	 /**
	  * Only these counters restart. baseY, the aux counters and the display flags keep their
	  * values.
	  */
	 private void resetCounters(){
		 holdTicks = 0;
		 blinkCount = 0;
		 elapsedTicks = 0;
		 screenTicks = 0;
		 animTicks = 0;
		 combo = 0;
		 delayCounter = 0;
		 clearTicks = 0;
	 }
	
	private void initMusic1() {
	
		fxMidi = new MidiPlayer("/sounds/game1.mid",
                "audio/midi");
		
		// Stage tunes set looping as well as setLoops(1). The pass and fail tunes set only
		// setLoops(1).
		fxMidi.looping = true;
		
		fxMidi.setVolume(MusicSettingCanvas.getVolume());
		
		fxMidi.setLoops(1);
	
	} 
	private void initMusic2() {
	
		boxSound = new MidiPlayer("/sounds/game2.mid",
                "audio/midi");
		
		boxSound.looping = true;
		
		boxSound.setVolume(MusicSettingCanvas.getVolume());
		
		boxSound.setLoops(1);
	
	} 
	private void initMusic3() {
		
		fxUp = new MidiPlayer("/sounds/game3.mid",
                "audio/midi");
		
		fxUp.looping = true;
		
		fxUp.setVolume(MusicSettingCanvas.getVolume());
		
		fxUp.setLoops(1);
	
	} 
	private void initMusic4() {
	
		fxDown = new MidiPlayer("/sounds/game4.mid",
                "audio/midi");
		
		fxDown.looping = true;
		
		fxDown.setVolume(MusicSettingCanvas.getVolume());
		
		fxDown.setLoops(1);
	
	} 
	private void initMusic5() {
		
		gameSound = new MidiPlayer("/sounds/game5.mid",
                "audio/midi");
		
		gameSound.looping = true;
		
		gameSound.setVolume(MusicSettingCanvas.getVolume());
		
		gameSound.setLoops(1);
	
	} 
	private void initPassMusic() {
		
		effectPanel = new MidiPlayer("/sounds/pass.mid",
                "audio/midi");
		
		effectPanel.setVolume(MusicSettingCanvas.getVolume());
		
		effectPanel.setLoops(1);
	
	} 
	private void initFailMusic() {
		
		failMusic = new MidiPlayer("/sounds/fail.mid",
                "audio/midi");
		
		failMusic.setVolume(MusicSettingCanvas.getVolume());
		
		failMusic.setLoops(1);
	
	} 	
	private void loadMenuImages(){
		try{
						
			cartoon = new Sprite(Image.createImage("/image/cartoon.png"));
			hintSprite = new Sprite(Image.createImage("/image/game_menu_3.png"));
		
			volBg = new Sprite(Image.createImage("/image/volume.png"));
			// The slider strip is cut into 6x10 frames.
			gaugeSprite = new Sprite(Image.createImage("/image/volume_bar.png"),6,10);						
			
			System.gc();
		
		}catch(IOException ioe){ System.err.println("Failed loading images3"); }
	
				// The positioning below sits outside the try block, so it needs every sprite
				// loaded above to exist. Centring on (120,160) means a 200 px wide image gets x =
				// 20.
				cartoon.setPosition(120-(cartoon.getWidth()/2),160-(cartoon.getHeight()/2));
				
				hintSprite.setPosition(94,87);
			
				// frameSprites[8] is centred using cartoon's size, not its own, so it lands on the
				// cartoon's top-left corner. frameSprites needs at least 25 slots, because index 24 is
				// filled elsewhere.
				frameSprites[8].setPosition(120-(cartoon.getWidth()/2),160-(cartoon.getHeight()/2));
				
				// volume is kept as 0..100, shown in steps of 20
				lastIndex = (short)(MusicSettingCanvas.getVolume()/20);
				
				// A volume of 75 gives level 3 and 100 gives 5. Any result outside 0..5 is forced
				// to 5, the full bar.
				if((lastIndex>5)||(lastIndex<0))lastIndex=5;
				
				volBg.setPosition(120-(volBg.getWidth()/2),160-(volBg.getHeight()/2));
				
	}
	private void loadAccountImages(){
		// There are six sprites, one for each console value 0 to 5 used in state 8.
		handBlock = new Sprite[6];
		try{
						
				mapSprite = new Sprite(Image.createImage("/image/title_account.png"));					
				handBlock[0] = new Sprite(Image.createImage("/image/account_1.png"));
				handBlock[1] = new Sprite(Image.createImage("/image/account_2.png"));
				handBlock[2] = new Sprite(Image.createImage("/image/account_3.png"));
				handBlock[3] = new Sprite(Image.createImage("/image/account_4.png"));					
				handBlock[4] = new Sprite(Image.createImage("/image/account_5.png"));
				handBlock[5] = new Sprite(Image.createImage("/image/account_6.png"));
				
							
				System.gc();
		
		}catch(IOException ioe){ System.err.println("Failed loading images3"); }
	
	
				mapSprite.setPosition(120-(mapSprite.getWidth()/2),160-(mapSprite.getHeight()/2));
				// This matches the state 8 position for console 0, so the first frame is placed
				// before updateState runs.
				handBlock[0].setPosition(34,66);				
			
	}
	private void loadGameImages1(){
		
		try{
			// Board pieces use 27x27 frames. Blast and ban effects use 50x50 frames, and fume uses
			// 70x70.
			frameSprites[3] = new Sprite(Image.createImage("/image/frame_rock_fire.png"),27,27);
			frameSprites[15] = new Sprite(Image.createImage("/image/frame_flank.png"),27,27);
			frameSprites[16] = new Sprite(Image.createImage("/image/frame_up_down.png"),27,27);
			
			frameSprites[17] = new Sprite(Image.createImage("/image/blast.png"),50,50);
			
			frameSprites[24] = new Sprite(Image.createImage("/image/frame_0.png"),27,27);
			System.gc();
	
		}catch(IOException ioe){ System.err.println("Failed loading images3"); }
		
	}
	private void loadCountdownImages(){
		
		try{
			frameSprites[18] = new Sprite(Image.createImage("/image/countdown1.png"));
			frameSprites[19] = new Sprite(Image.createImage("/image/countdown2.png"));
			frameSprites[20] = new Sprite(Image.createImage("/image/countdown3.png"));
			frameSprites[21] = new Sprite(Image.createImage("/image/countdown4.png"));
			frameSprites[22] = new Sprite(Image.createImage("/image/countdown5.png"));
			
			frameSprites[23] = new Sprite(Image.createImage("/image/frame_block.png"),27,27);
	
			System.gc();	
			}catch(IOException ioe){ System.err.println("Failed loading images4"); }
		
	}
	private void loadEndImage(){
		
		try{
			endGame = new Sprite(Image.createImage("/image/end.png"));
			System.gc();	
			}catch(IOException ioe){ System.err.println("Failed loading images!"); }
			
			endGame.setPosition(120-(endGame.getWidth()/2),160-(endGame.getHeight()/2));
		
	}
	private void loadGameImages2(){

		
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
     * Draws one frame of the current screen and advances its timers. Every counter here counts
     * paint calls, so timings are in frames. Screens 0 to 4 are the stages, 5 is the end, 6 to 9
     * and 8 are the menu-side screens, and 23 is the fade between them. The GameCanvas buffer is
     * flushed once at the end, so canvas must be a GameCanvas.
     */
    private void renderScreen(Graphics g) {
        if (state == 0) {
            backgroundSprite1.paint(g);
            // Stage number at x 50 and round number at x 66. Both must be valid digitSprite
            // frames.
            digitSprite.setFrame(offsetX);
            digitSprite.setPosition(50, 2);
            digitSprite.paint(g);
            digitSprite.setFrame(highScore);
            digitSprite.setPosition(66, 2);
            digitSprite.paint(g);
            if (lives >= 0) {
                // lives is used as a frame index and never drops below 0. The digit is
                // right-aligned to the background's right edge.
                levelNumberSprite.setFrame(lives);
                levelNumberSprite.setPosition((backgroundSprite1.getX() + backgroundSprite1.getWidth()) - levelNumberSprite.getWidth(), 17);
                levelNumberSprite.paint(g);
            }
            // Segment i uses frame i, so timeBarSprite needs at least 189 frames, the value baseY
            // is reset to each round. Sprite.setFrame throws for an index outside the sprite's
            // frames.
            for (int i1 = 0; i1 < baseY; i1++) {
                timeBarSprite.setFrame(i1);
                timeBarSprite.setPosition(5 + (timeBarSprite.getWidth() * i1), 14);
                timeBarSprite.paint(g);
            }
            // The bar loses one segment each time hasTimedOut(targetScore) reports true, but only
            // while the opening banner is not showing. It stops at 0.
            if (baseY != 0 & !active) {
                if (hasTimedOut(targetScore)) {
                    baseY--;
                }
            }
            for (int i = 0; i < board.length; i++) {
                for (int i1 = 0; i1 < board[0].length; i1++) {
                    // Grids are indexed [column][row]. With 8 columns of 24-pixel tiles, x starts
                    // at 1 + 120 − 96 = 25, which centres the board on x 121. One Sprite serves
                    // every cell of a value, so its position must be set before each paint.
                    frameSprites[board[i][i1]].setPosition(boardX + 120 - ((board.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    frameSprites[board[i][i1]].paint(g);
                    if (animating) {
                        tileAnimTicks++;
                        // tileAnimTicks counts once per cell, not per frame. On an 8 by 8 board it
                        // grows by 64 each frame, so with timerInterval 300 the shared tile sprite
                        // advances about every fifth frame. Cells drawn later in the same pass
                        // already use the new frame.
                        if (tileAnimTicks % timerInterval == 0) {
                            frameSprites[1].nextFrame();
                        }
                    }
                }
            }
            if (boardStable) {
                // The cells at (colCounts[0], colA[0]) and (chainRows[0], chainCols[0]) are set to
                // 2, the value the refill step treats as empty. They are then drawn as separate
                // sprites through moveActiveSprites and settleActiveTiles. This repeats every
                // frame while boardStable is set, and only element 0 of each coordinate array is
                // read.
                board2[colCounts[0]][colA[0]] = 2;
                board2[chainRows[0]][chainCols[0]] = 2;

                moveActiveSprites();
                frameSprites[dropTypeA[0]].paint(g);
                settleActiveTiles();
                frameSprites[dropTypeC[0]].paint(g);

            }
            if (chainCount2 > 1) {
                for (int i = 0; i < iceGrid.length; i++) {
                    for (int i1 = 0; i1 < iceGrid[0].length; i1++) {
                        if (effectGrid[i][i1] == 9 && !blocked) {
                            // Effect cells hold 9. The frame is hintCounter, which is 0 to 4 here,
                            // so that sprite needs at least five frames or Sprite.setFrame throws.
                            // Cells are drawn cellSize2 pixels left and rowCount pixels down from
                            // the grid position.
                            frameSprites[effectGrid[i][i1]].setFrame(hintCounter);
                            frameSprites[effectGrid[i][i1]].setPosition((i * frameSprites[2].getWidth()) - cellSize2, (i1 * frameSprites[2].getHeight()) + rowCount);
                            frameSprites[effectGrid[i][i1]].paint(g);
                        }
                    }
                }
                pendingClears++;
                // chainDelay is a modulus and must stay positive. With chainDelay 1, frames 1 and
                // 2 raise chainCount2 to 2, and from frame 3 hintCounter rises each frame. fired
                // stops when chainCount2 passes 4 on frame 5, and hintCounter passes 4 on frame 7,
                // which resets everything and starts the shift. Both blocks increment
                // pendingClears, so while both run it advances twice per frame.
                if (pendingClears % chainDelay == 0) {
                    hintCounter++;
                }
            }
            if (fired) {
                for (int i = 0; i < iceGrid.length; i++) {
                    for (int i1 = 0; i1 < iceGrid[0].length; i1++) {
                        if (iceGrid[i][i1] != 2) {
                            // Cells not equal to 2 are drawn with frame chainCount2, 0 to 4 here.
                            // They are placed from the screen origin, one row lower than their
                            // index, not from the board origin.
                            frameSprites[iceGrid[i][i1]].setFrame(chainCount2);
                            frameSprites[iceGrid[i][i1]].setPosition(i * frameSprites[2].getWidth(), (i1 + 1) * frameSprites[2].getHeight());
                            frameSprites[iceGrid[i][i1]].paint(g);
                        }
                    }
                }
                pendingClears++;
                if (pendingClears % chainDelay == 0) {
                    chainCount2++;
                }
            }
            if (chainCount2 > 4) {
                fired = false;
            }
            // The effect ends once hintCounter passes 4. chainCount2 returns to 0, which also ends
            // the chainCount2 > 1 block, bonus restarts the refill delay, and shiftPending starts
            // shiftTilesRight in this same frame.
            if (hintCounter > 4) {
                hintCounter = 0;
                chainCount2 = 0;
                pendingClears = 0;
                bonus = 0;
                shiftPending = true;
            }

            if (shiftPending) {
                shiftTilesRight();
            }
            // refill emptied cells after a short delay
            if (isReady) {
                bonus++;
                if (bonus > 10) {
                    for (int i = 0; i < board2.length; i++) {
                        for (int i1 = 0; i1 < board2[0].length; i1++) {
                            if (board2[i][i1] == 2) {
                                board2[i][i1] = (byte) (getRandomDirection() + colorBase);
                            }
                        }
                    }
                    if (cascading) {

                        // The banner is parked to the right of the background, past its edge by
                        // comboSprite's width, at y 258. From there it slides in by minOffset each
                        // frame.
                        bannerSprite.setPosition((backgroundSprite1.getX() + comboSprite.getWidth()) + backgroundSprite1.getWidth(), 258);
                    }
                    updateCascade();
                    isReady = false;
                }
            }
            for (int i = 0; i < board2.length; i++) {
                for (int i1 = 0; i1 < board2[0].length; i1++) {
                    frameSprites[board2[i][i1]].setPosition(boardX + 120 - ((board2.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    if (animateOn) {
                        // One Sprite is shared by every cell holding this value, so the frame set
                        // here stays on it. When animateOn is false, each cell is drawn with
                        // whatever frame was set last.
                        frameSprites[board2[i][i1]].setFrame(animGrid[i][i1]);
                        frameSprites[board2[i][i1]].paint(g);
                    } else {
                        frameSprites[board2[i][i1]].paint(g);
                    }
                }
            }

            if (animateOn) {
                // Each animGrid cell cycles 0, 1, 2, 0. A cell at 0 starts only on frames where
                // animTicks is a multiple of snakeTimerThreshold, so all idle cells start together.
                // The increment runs before the zero test and the clamp runs after it, so a cell
                // that wraps from 2 to 0 waits at least one frame before it starts again.
                for (int i = 0; i < animGrid.length; i++) {
                    for (int i1 = 0; i1 < animGrid[0].length; i1++) {
                        if (animGrid[i][i1] != 0) {
                            animGrid[i][i1]++;
                        }
                        if (animGrid[i][i1] == 0) {
                            setRandomSnakeTimer();
                            // snakeTimerThreshold is used as a modulus here; setRandomSnakeTimer
                            // has just set it to 10, 60, 110, 160 or 210.
                            if (animTicks % snakeTimerThreshold == 0) {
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
            // The cursor is centred with its own width but steps by the tile width. The 142 and 36
            // fix its origin independently of boardX and boardY.
            cursorSprite.setPosition(142 - ((board.length * cursorSprite.getWidth()) / 2) + (cursorCol * frameSprites[1].getWidth()), 36 + (cursorRow * frameSprites[1].getHeight()));
            cursorSprite.paint(g);

            frameSprite.paint(g);

            // comboTimer selects the banner frame, so only values 1 to 10 are shown in stages 0
            // and 1. Both sprites move by minOffset, −10 pixels, each frame before they are
            // aligned. For example, after five frames they are 50 pixels further left.
            if (comboTimer != 0 & comboTimer <= 10) {
                comboSprite.move(minOffset, 0);
                alignLeftSprite(comboSprite, true);
                comboSprite.paint(g);
                bannerSprite.setFrame(comboTimer);
                bannerSprite.move(minOffset, 0);
                alignRightSprite(bannerSprite, true);
                bannerSprite.paint(g);
            }
            // Opening-banner timeline with blinkPeriod 1: holdTicks passes 5 on frame 6 and combo
            // reaches 6 on frame 11. blinkCount then counts from 1 and passes 15 on frame 26. The
            // complete sprite steps until blinkCount 80 and then stays on frame 1. active clears
            // on frame 106, and only from then on do the time bar and elapsedTicks move.
            if (active) {
                holdTicks++;
                drawBackgroundStrip(0, 0, g, paletteA);
                if (holdTicks > 5 & blinkCount <= 15) {
                    // combo advances one step every blinkPeriod frames. The combo <= 5 guard stops
                    // it at 6, the last index of frameSequence.
                    rankSprite.setFrame(frameSequence[combo]);
                    rankSprite.paint(g);
                    if (holdTicks % blinkPeriod == 0 & combo <= 5) {
                        combo++;
                    }
                }
            }
            if (active & combo > 5) {
                blinkCount++;
            }
            if (active & blinkCount > 15) {
                completeSprite.paint(g);
                if (blinkCount % blinkPeriod == 0 & blinkCount <= 80) {
                    completeSprite.nextFrame();
                }
                if (blinkCount > 80) {
                    completeSprite.setFrame(1);
                }
            }
            if (active & blinkCount > 95) {
                active = false;
                holdTicks = 0;
                blinkCount = 0;
                combo = 0;
            }
            if (!active) {
                elapsedTicks++;
            }
            // Clear banner: it appears after 5 frames, ramps through frameSequence, and is held on
            // frame 2 once combo passes 5.
            if (isAnimating) {
                clearTicks++;
                drawBackgroundStrip(0, 0, g, paletteA);
                if (clearTicks > 5) {
                    clearSprite.setFrame(frameSequence[combo]);
                    clearSprite.paint(g);
                    if (clearTicks % blinkPeriod == 0 & combo <= 5) {
                        combo++;
                    }
                }
            }
            if (isAnimating & combo > 5) {
                clearSprite.setFrame(2);
            }
            // The round ends on the 51st frame of the clear banner. resetCounters runs and the
            // fade in state 23 leads back into the same stage with a full time bar and 3 lives.
            if (isAnimating & clearTicks > 50) {
                isAnimating = false;
                clearTicks = 0;
                combo = 0;
                if (highScore < 5) {
                    resetCounters();
                    lastType = 0;
                    state = 23;
                    proceedPending = false;
                    highScore++;
                    comboTimer = 0;
                    baseY = 189;
                    lives = 3;
                    stageIntro = false;
                    active = true;
                    // Closed players are set to null so the != null guards skip them later and
                    // they are not closed twice. System.gc only requests a collection.
                    if (effectPanel != null) {
                        effectPanel.close();
                        effectPanel = null;
                    }
                    System.gc();
                }
                // When highScore was 4, the branch above has just raised it to 5, so this test
                // also passes in the same frame. The stage change then overrides the round change:
                // lastType, offsetX and highScore are rewritten and resetCounters runs a second
                // time. Reordering these two ifs, or turning the second into an else, changes when
                // a stage ends.
                if (highScore > 4) {
                    resetCounters();
                    lastType = 1;
                    state = 23;
                    proceedPending = false;
                    offsetX = 1;
                    highScore = 0;
                    comboTimer = 0;
                    baseY = 189;
                    lives = 3;
                    active = false;
                    stageIntro = true;
                    // The fxMidi player is closed only when stage 0 is left. effectPanel is closed
                    // after every round.
                    if (fxMidi != null) {
                        fxMidi.close();
                        fxMidi = null;
                    }
                    if (effectPanel != null) {
                        effectPanel.close();
                        effectPanel = null;
                    }
                    System.gc();
                }
            }
            if (failPending) {
                delayCounter++;
                drawBackgroundStrip(0, 0, g, paletteA);
                if (delayCounter > 5) {
                    failSprite.setFrame(frameSequence[combo]);
                    failSprite.paint(g);
                    if (delayCounter % blinkPeriod == 0 & combo <= 5) {
                        combo++;
                    }
                }
            }

            if (failPending & combo > 5) {
                failSprite.setFrame(2);
            }
            // A failure restarts the same round on the 51st frame of the failure banner. highScore
            // keeps its value, and the fade returns to this stage.
            if (failPending & delayCounter > 50) {
                failPending = false;
                resetCounters();
                lastType = 0;
                state = 23;
                comboTimer = 0;
                baseY = 189;
                lives = 3;
                stageIntro = false;
                active = true;
                if (failMusic != null) {
                    failMusic.close();
                    failMusic = null;
                }
                System.gc();
            }
            // The shuffle notice appears after 5 frames and hands over to the shuffle fade on its
            // 16th frame.
            if (shuffleNotice) {
                idleTicks++;
                drawBackgroundStrip(0, 0, g, paletteA);
                if (idleTicks > 5) {
                    resetSprite.setFrame(frameSequence[combo]);
                    resetSprite.paint(g);
                    if (idleTicks % blinkPeriod == 0 & combo <= 5) {
                        combo++;
                    }
                }
                if (combo > 5) {
                    resetSprite.setFrame(2);
                }
                if (idleTicks > 15) {
                    shuffleNotice = false;
                    shuffling = true;
                    idleTicks = 0;
                    combo = 0;
                }
            }
            if (shuffling) {
                // Each fade step sleeps 100 ms inside the paint. An interrupt is swallowed and the
                // step still runs.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                }
                // The paletteB strip is drawn 8 − animFrame times, so fewer layers are drawn as
                // animFrame grows.
                for (int i1 = 8 - animFrame; i1 > 0; i1--) {
                    drawBackgroundStrip(0, 0, g, paletteB);
                }
                animFrame = wrapIndex(animFrame, 8);
                // the board is refilled with new tiles during the fade
                if (animFrame == 1) {

                    for (int i = 0; i < board2.length; i++) {
                        for (int i1 = 0; i1 < board2[0].length; i1++) {
                            // Cells holding 0, 15, 16 or 23 survive the shuffle; every other cell
                            // is redrawn at random. state still holds the stage number here, so
                            // stages 0 and 1 use getRandomDirection and stages 2 to 4 use
                            // getRandomPattern, matching their normal refill.
                            if (board2[i][i1] != 0 & board2[i][i1] != 15 & board2[i][i1] != 16 & board2[i][i1] != 23) {
                                if ((state != 0) & state != 1) {
                                    board2[i][i1] = (byte) (getRandomPattern() + colorBase);
                                } else {
                                    board2[i][i1] = (byte) (getRandomDirection() + colorBase);
                                }
                            }
                        }
                    }
                    rescanBoard();
                    if (lives != 0) {
                        // Each shuffle costs one life, never going below 0. The digit at the top
                        // right therefore shows 3 down to 0.
                        lives--;
                    }
                }
                // When the fade wraps back to step 0, the stage screen is restored from offsetX. A
                // value outside 0 to 4 leaves state unchanged, and shuffling still stops.
                if (animFrame == 0) {
                    if (offsetX == 0) {
                        state = 0;
                    } else if (offsetX == 1) {
                        state = 1;

                    } else if (offsetX == 2) {
                        state = 2;

                    } else if (offsetX == 3) {
                        state = 3;

                    } else if (offsetX == 4) {
                        state = 4;

                    }
                    shuffling = false;
                }
            }

        } else if (state == 1) {
            backgroundSprite1.paint(g);
            digitSprite.setFrame(offsetX);
            digitSprite.setPosition(50, 2);
            digitSprite.paint(g);
            digitSprite.setFrame(highScore);
            digitSprite.setPosition(66, 2);
            digitSprite.paint(g);
            if (lives >= 0) {
                levelNumberSprite.setFrame(lives);
                levelNumberSprite.setPosition((backgroundSprite1.getX() + backgroundSprite1.getWidth()) - levelNumberSprite.getWidth(), 17);
                levelNumberSprite.paint(g);
            }
            for (int i1 = 0; i1 < baseY; i1++) {
                timeBarSprite.setFrame(i1);
                timeBarSprite.setPosition(5 + (timeBarSprite.getWidth() * i1), 14);
                timeBarSprite.paint(g);
            }
            if (baseY != 0 & !active) {
                if (hasTimedOut(targetScore)) {
                    baseY--;
                }
            }
            for (int i = 0; i < board.length; i++) {
                for (int i1 = 0; i1 < board[0].length; i1++) {
                    frameSprites[board[i][i1]].setPosition(boardX + 120 - ((board.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    frameSprites[board[i][i1]].paint(g);
                    if (animating) {
                        tileAnimTicks++;
                        if (tileAnimTicks % timerInterval == 0) {
                            frameSprites[1].nextFrame();
                        }
                    }
                }
            }
            if (boardStable) {
                board2[colCounts[0]][colA[0]] = 2;
                board2[chainRows[0]][chainCols[0]] = 2;

                moveActiveSprites();
                frameSprites[dropTypeA[0]].paint(g);
                settleActiveTiles();
                frameSprites[dropTypeC[0]].paint(g);

            }
            if (chainCount2 > 1) {
                for (int i = 0; i < iceGrid.length; i++) {
                    for (int i1 = 0; i1 < iceGrid[0].length; i1++) {
                        if (effectGrid[i][i1] == 9 && !blocked) {
                            frameSprites[effectGrid[i][i1]].setFrame(hintCounter);
                            frameSprites[effectGrid[i][i1]].setPosition((i * frameSprites[2].getWidth()) - cellSize2, (i1 * frameSprites[2].getHeight()) + rowCount);
                            frameSprites[effectGrid[i][i1]].paint(g);
                        }
                    }
                }
                pendingClears++;
                if (pendingClears % chainDelay == 0) {
                    hintCounter++;
                }
            }

            if (fired) {
                for (int i = 0; i < iceGrid.length; i++) {
                    for (int i1 = 0; i1 < iceGrid[0].length; i1++) {
                        if (iceGrid[i][i1] != 2) {
                            frameSprites[iceGrid[i][i1]].setFrame(chainCount2);
                            frameSprites[iceGrid[i][i1]].setPosition(i * frameSprites[2].getWidth(), (i1 + 1) * frameSprites[2].getHeight());
                            frameSprites[iceGrid[i][i1]].paint(g);
                        }
                    }
                }
                pendingClears++;
                if (pendingClears % chainDelay == 0) {
                    chainCount2++;
                }
            }
            if (chainCount2 > 4) {
                fired = false;
            }
            if (hintCounter > 4) {
                hintCounter = 0;
                chainCount2 = 0;
                pendingClears = 0;
                bonus = 0;
                shiftPending = true;
            }

            if (shiftPending) {
                shiftTilesRight();
            }
            if (isReady) {
                bonus++;
                if (bonus > 10) {
                    for (int i = 0; i < board2.length; i++) {
                        for (int i1 = 0; i1 < board2[0].length; i1++) {
                            if (board2[i][i1] == 2) {
                                board2[i][i1] = (byte) (getRandomDirection() + colorBase);
                            }
                        }
                    }
                    if (cascading) {

                        bannerSprite.setPosition((backgroundSprite1.getX() + comboSprite.getWidth()) + backgroundSprite1.getWidth(), 258);
                    }
                    updateCascade();
                    isReady = false;
                }
            }
            for (int i = 0; i < board2.length; i++) {
                for (int i1 = 0; i1 < board2[0].length; i1++) {
                    frameSprites[board2[i][i1]].setPosition(boardX + 120 - ((board2.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    if (animateOn) {
                        frameSprites[board2[i][i1]].setFrame(animGrid[i][i1]);
                        frameSprites[board2[i][i1]].paint(g);
                    } else {
                        frameSprites[board2[i][i1]].paint(g);
                    }
                }
            }

            if (animateOn) {
                for (int i = 0; i < animGrid.length; i++) {
                    for (int i1 = 0; i1 < animGrid[0].length; i1++) {
                        if (animGrid[i][i1] != 0) {
                            animGrid[i][i1]++;
                        }
                        if (animGrid[i][i1] == 0) {
                            setRandomSnakeTimer();
                            if (animTicks % snakeTimerThreshold == 0) {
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

            frameSprite.paint(g);

            if (comboTimer != 0 & comboTimer <= 10) {
                comboSprite.move(minOffset, 0);
                alignLeftSprite(comboSprite, true);
                comboSprite.paint(g);
                bannerSprite.setFrame(comboTimer);
                bannerSprite.move(minOffset, 0);
                alignRightSprite(bannerSprite, true);
                bannerSprite.paint(g);

            }
            if (stageIntro) {
                holdTicks++;
                drawBackgroundStrip(0, 0, g, paletteA);
                if (holdTicks > 5) {
                    levelUpSprite.setFrame(frameSequence[combo]);
                    levelUpSprite.paint(g);
                    if (holdTicks % blinkPeriod == 0 & combo <= 5) {
                        combo++;
                    }
                }
            }

            if (stageIntro & combo > 5) {
                levelUpSprite.setFrame(2);
            }
            if (stageIntro & holdTicks > 50) {
                stageIntro = false;
                holdTicks = 0;
                combo = 0;
            }
            // In round 0 of this stage both this test and the !active test below can hold, so
            // elapsedTicks may advance by 2 in one frame.
            if (!stageIntro & highScore == 0) {
                elapsedTicks++;
            }
            if (active) {
                holdTicks++;
                drawBackgroundStrip(0, 0, g, paletteA);
                if (holdTicks > 5 & blinkCount <= 15) {
                    rankSprite.setFrame(frameSequence[combo]);
                    rankSprite.paint(g);
                    if (holdTicks % blinkPeriod == 0 & combo <= 5) {
                        combo++;
                    }
                }
            }
            if (active & combo > 5) {
                blinkCount++;
            }
            if (active & blinkCount > 15) {
                completeSprite.paint(g);
                if (blinkCount % blinkPeriod == 0 & blinkCount <= 80) {
                    completeSprite.nextFrame();
                }
                if (blinkCount > 80) {
                    completeSprite.setFrame(1);
                }
            }
            if (active & blinkCount > 95) {
                active = false;
                holdTicks = 0;
                blinkCount = 0;
                combo = 0;
            }
            if (!active & !stageIntro) {
                elapsedTicks++;
            }
            if (isAnimating) {
                clearTicks++;
                drawBackgroundStrip(0, 0, g, paletteA);
                if (clearTicks > 5) {
                    clearSprite.setFrame(frameSequence[combo]);
                    clearSprite.paint(g);
                    if (clearTicks % blinkPeriod == 0 & combo <= 5) {
                        combo++;
                    }
                }
            }
            if (isAnimating & combo > 5) {
                clearSprite.setFrame(2);
            }
            if (isAnimating & clearTicks > 50) {
                isAnimating = false;
                clearTicks = 0;
                combo = 0;
                if (highScore < 5) {
                    resetCounters();
                    lastType = 1;
                    state = 23;
                    proceedPending = false;
                    highScore++;
                    comboTimer = 0;
                    baseY = 189;
                    lives = 3;
                    if (effectPanel != null) {
                        effectPanel.close();
                        effectPanel = null;
                    }
                    stageIntro = false;
                    active = true;
                }
                // As in stage 0, the fifth clear pushes highScore to 5 in the branch above, so
                // this branch runs in the same frame. It moves on to stage 2: lastType and offsetX
                // become 2 and the round count goes back to 0.
                if (highScore > 4) {
                    resetCounters();
                    // Stage 2 tiles are loaded only if frameSprites[15] is still null. Cell values
                    // 15 and 16 index these sprites, so they must be loaded before stage 2 draws.
                    if (frameSprites[15] == null) {
                        loadGameImages1();
                    }

                    lastType = 2;
                    state = 23;
                    proceedPending = false;
                    offsetX = 2;
                    highScore = 0;
                    // prepareStage2 runs before the fade because state 23 does not prepare stages
                    // above 1.
                    prepareStage2();
                    comboTimer = 0;
                    baseY = 189;
                    lives = 3;
                    // The boxSound player is closed only when stage 1 is left.
                    if (boxSound != null) {
                        boxSound.close();
                        boxSound = null;
                    }
                    if (effectPanel != null) {
                        effectPanel.close();
                        effectPanel = null;
                    }
                    System.gc();

                    active = false;
                    stageIntro = true;
                }
            }
            if (failPending) {
                delayCounter++;
                drawBackgroundStrip(0, 0, g, paletteA);
                if (delayCounter > 5) {
                    failSprite.setFrame(frameSequence[combo]);
                    failSprite.paint(g);
                    if (delayCounter % blinkPeriod == 0 & combo <= 5) {
                        combo++;
                    }
                }
            }

            if (failPending & combo > 5) {
                failSprite.setFrame(2);
            }
            if (failPending & delayCounter > 50) {
                failPending = false;
                resetCounters();
                lastType = 1;
                state = 23;
                comboTimer = 0;
                baseY = 189;
                lives = 3;
                if (failMusic != null) {
                    failMusic.close();
                    failMusic = null;
                }
                stageIntro = false;
                active = true;
            }
            if (shuffleNotice) {
                idleTicks++;
                drawBackgroundStrip(0, 0, g, paletteA);
                if (idleTicks > 5) {
                    resetSprite.setFrame(frameSequence[combo]);
                    resetSprite.paint(g);
                    if (idleTicks % blinkPeriod == 0 & combo <= 5) {
                        combo++;
                    }
                }
                if (combo > 5) {
                    resetSprite.setFrame(2);
                }
                if (idleTicks > 15) {
                    shuffleNotice = false;
                    shuffling = true;
                    idleTicks = 0;
                    combo = 0;
                }
            }
            if (shuffling) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                }
                for (int i1 = 8 - animFrame; i1 > 0; i1--) {
                    drawBackgroundStrip(0, 0, g, paletteB);
                }
                animFrame = wrapIndex(animFrame, 8);
                if (animFrame == 1) {

                    for (int i = 0; i < board2.length; i++) {
                        for (int i1 = 0; i1 < board2[0].length; i1++) {
                            if (board2[i][i1] != 0 & board2[i][i1] != 15 & board2[i][i1] != 16 & board2[i][i1] != 23) {
                                if ((state != 0) & state != 1) {
                                    board2[i][i1] = (byte) (getRandomPattern() + colorBase);
                                } else {
                                    board2[i][i1] = (byte) (getRandomDirection() + colorBase);
                                }
                            }
                        }
                    }
                    rescanBoard();
                    if (lives != 0) {
                        lives--;
                    }
                }
                if (animFrame == 0) {
                    if (offsetX == 0) {
                        state = 0;
                    } else if (offsetX == 1) {
                        state = 1;

                    } else if (offsetX == 2) {
                        state = 2;

                    } else if (offsetX == 3) {
                        state = 3;

                    } else if (offsetX == 4) {
                        state = 4;

                    }
                    shuffling = false;
                }
            }

        } else if (state == 2) {
            backgroundSprite1.paint(g);
            digitSprite.setFrame(offsetX);
            digitSprite.setPosition(50, 2);
            digitSprite.paint(g);
            digitSprite.setFrame(highScore);
            digitSprite.setPosition(66, 2);
            digitSprite.paint(g);
            if (lives >= 0) {
                levelNumberSprite.setFrame(lives);
                levelNumberSprite.setPosition((backgroundSprite1.getX() + backgroundSprite1.getWidth()) - levelNumberSprite.getWidth(), 17);
                levelNumberSprite.paint(g);
            }
            for (int i1 = 0; i1 < baseY; i1++) {
                timeBarSprite.setFrame(i1);
                timeBarSprite.setPosition(5 + (timeBarSprite.getWidth() * i1), 14);
                timeBarSprite.paint(g);
            }
            if (baseY != 0 & !active) {
                if (hasTimedOut(targetScore)) {
                    baseY--;
                }
            }
            for (int i = 0; i < board.length; i++) {
                for (int i1 = 0; i1 < board[0].length; i1++) {
                    frameSprites[board[i][i1]].setPosition(boardX + 120 - ((board.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    frameSprites[board[i][i1]].paint(g);

                    // The blocker layer is drawn over each cell right after it, with the same
                    // steps. Its x leaves out boardX, so it sits boardX pixels to the left of the
                    // board cells.
                    frameSprites[invalidBoard[i][i1]].setPosition(120 - ((invalidBoard.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    frameSprites[invalidBoard[i][i1]].paint(g);


                    if (animating) {
                        tileAnimTicks++;
                        if (tileAnimTicks % timerInterval == 0) {
                            frameSprites[1].nextFrame();
                            // In stages 2 and 4 the blocker sprite at index 3 steps together with
                            // tile 1, on the same tileAnimTicks count.
                            frameSprites[3].nextFrame();
                        }
                    }
                }
            }
            if (boardStable) {
                board2[colCounts[0]][colA[0]] = 2;
                board2[chainRows[0]][chainCols[0]] = 2;

                moveActiveSprites();
                frameSprites[dropTypeA[0]].paint(g);
                settleActiveTiles();
                frameSprites[dropTypeC[0]].paint(g);

            }
            if (chainCount2 > 1) {
                for (int i = 0; i < iceGrid.length; i++) {
                    for (int i1 = 0; i1 < iceGrid[0].length; i1++) {
                        // Bomb cells at 9 use the same frame and offsets as the effect cells, but
                        // they are drawn even when blocked is set.
                        if (bombGrid[i][i1] == 9) {
                            frameSprites[bombGrid[i][i1]].setFrame(hintCounter);
                            frameSprites[bombGrid[i][i1]].setPosition((i * frameSprites[2].getWidth()) - cellSize2, (i1 * frameSprites[2].getHeight()) + rowCount);
                            frameSprites[bombGrid[i][i1]].paint(g);
                        }
                        if (effectGrid[i][i1] == 9 && !blocked) {
                            frameSprites[effectGrid[i][i1]].setFrame(hintCounter);
                            frameSprites[effectGrid[i][i1]].setPosition((i * frameSprites[2].getWidth()) - cellSize2, (i1 * frameSprites[2].getHeight()) + rowCount);
                            frameSprites[effectGrid[i][i1]].paint(g);
                        }
                    }
                }
                pendingClears++;
                if (pendingClears % chainDelay == 0) {
                    hintCounter++;
                }
            }

            if (fired) {
                for (int i = 0; i < iceGrid.length; i++) {
                    for (int i1 = 0; i1 < iceGrid[0].length; i1++) {
                        if (iceGrid[i][i1] != 2) {
                            frameSprites[iceGrid[i][i1]].setFrame(chainCount2);
                            frameSprites[iceGrid[i][i1]].setPosition(i * frameSprites[2].getWidth(), (i1 + 1) * frameSprites[2].getHeight());
                            frameSprites[iceGrid[i][i1]].paint(g);
                        }
                    }
                }
                pendingClears++;
                if (pendingClears % chainDelay == 0) {
                    chainCount2++;
                }
            }
            if (chainCount2 > 4) {
                fired = false;
            }
            if (hintCounter > 4) {
                // In stages 2 to 4, the end of the effect also clears blocked.
                blocked = false;
                hintCounter = 0;
                chainCount2 = 0;
                pendingClears = 0;
                bonus = 0;
                shiftPending = true;
            }

            if (shiftPending) {
                shiftTilesRight();
            }
            if (isReady) {
                bonus++;
                if (bonus > 10) {
                    for (int i = 0; i < board2.length; i++) {
                        for (int i1 = 0; i1 < board2[0].length; i1++) {
                            if (board2[i][i1] == 2) {
                                if (!cascading) {
                                    // Special-tile refill in stages 2 to 4. The scan goes column
                                    // by column from the left, top to bottom, and only the cell
                                    // that brings clearedCount to 1 gets tile 15 or 16. Every
                                    // later empty cell gets a random tile. clearedCount is not
                                    // reset in this method.
                                    if (cCount >= 3) {
                                        clearedCount++;
                                        if (clearedCount == 1) {
                                            board2[i][i1] = 15;
                                        }
                                        if (clearedCount > 1) {
                                            board2[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                    }
                                    // If cCount and bCount are both 3 or more, the same cell
                                    // passes both branches. It becomes 15, clearedCount reaches 2,
                                    // and this branch then replaces it with a random tile.
                                    if (bCount >= 3) {
                                        clearedCount++;
                                        if (clearedCount == 1) {
                                            board2[i][i1] = 16;
                                        }
                                        if (clearedCount > 1) {
                                            board2[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                    }
                                    if (cCount < 3 & flagS) {
                                        clearedCount++;
                                        if (clearedCount == 1) {
                                            board2[i][i1] = 15;
                                        }
                                        if (clearedCount > 1) {
                                            board2[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                    }
                                    if (bCount < 3 & flagR) {
                                        clearedCount++;
                                        if (clearedCount == 1) {
                                            board2[i][i1] = 16;
                                        }
                                        if (clearedCount > 1) {
                                            board2[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                    }
                                    // With no count at 3 and neither flag set, every empty cell
                                    // gets a plain random tile, and clearedCount is left
                                    // unchanged.
                                    if (cCount < 3 & bCount < 3 & !flagS & !flagR) {
                                        board2[i][i1] = (byte) (getRandomPattern() + colorBase);
                                    }
                                }
                                if (cascading) {
                                    board2[i][i1] = (byte) (getRandomPattern() + colorBase);
                                }
                            }
                        }
                    }
                    if (cascading) {

                        bannerSprite.setPosition((backgroundSprite1.getX() + comboSprite.getWidth()) + backgroundSprite1.getWidth(), 258);
                    }
                    updateCascade();
                    isReady = false;
                }
            }
            for (int i = 0; i < board2.length; i++) {
                for (int i1 = 0; i1 < board2[0].length; i1++) {
                    frameSprites[board2[i][i1]].setPosition(boardX + 120 - ((board2.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    if (animateOn) {
                        frameSprites[board2[i][i1]].setFrame(animGrid[i][i1]);
                        frameSprites[board2[i][i1]].paint(g);
                    } else {
                        frameSprites[board2[i][i1]].paint(g);
                    }
                }
            }

            if (animateOn) {
                for (int i = 0; i < animGrid.length; i++) {
                    for (int i1 = 0; i1 < animGrid[0].length; i1++) {
                        if (animGrid[i][i1] != 0) {
                            animGrid[i][i1]++;
                        }
                        if (animGrid[i][i1] == 0) {
                            setRandomSnakeTimer();
                            if (animTicks % snakeTimerThreshold == 0) {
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

            frameSprite.paint(g);

            // Stages 2 to 4 show the banner for any non-zero comboTimer. bannerSprite therefore
            // needs a frame for every value comboTimer can reach.
            if (comboTimer != 0) {
                comboSprite.move(minOffset, 0);
                alignLeftSprite(comboSprite, true);
                comboSprite.paint(g);
                bannerSprite.setFrame(comboTimer);
                bannerSprite.move(minOffset, 0);
                alignRightSprite(bannerSprite, true);
                bannerSprite.paint(g);

            }
            if (stageIntro) {
                holdTicks++;
                drawBackgroundStrip(0, 0, g, paletteA);
                if (holdTicks > 5) {
                    levelUpSprite.setFrame(frameSequence[combo]);
                    levelUpSprite.paint(g);
                    if (holdTicks % blinkPeriod == 0 & combo <= 5) {
                        combo++;
                    }
                }
            }

            if (stageIntro & combo > 5) {
                levelUpSprite.setFrame(2);
            }
            if (stageIntro & holdTicks > 50) {
                stageIntro = false;
                holdTicks = 0;
                combo = 0;
            }
            // In round 1 of this stage both this test and the !active test below can hold, so
            // elapsedTicks may advance by 2 in one frame.
            if (!stageIntro & highScore == 1) {
                elapsedTicks++;
            }
            if (active) {
                holdTicks++;
                drawBackgroundStrip(0, 0, g, paletteA);
                if (holdTicks > 5 & blinkCount <= 15) {
                    rankSprite.setFrame(frameSequence[combo]);
                    rankSprite.paint(g);
                    if (holdTicks % blinkPeriod == 0 & combo <= 5) {
                        combo++;
                    }
                }
            }
            if (active & combo > 5) {
                blinkCount++;
            }
            if (active & blinkCount > 15) {
                completeSprite.paint(g);
                if (blinkCount % blinkPeriod == 0 & blinkCount <= 80) {
                    completeSprite.nextFrame();
                }
                if (blinkCount > 80) {
                    completeSprite.setFrame(1);
                }
            }
            if (active & blinkCount > 95) {
                active = false;
                holdTicks = 0;
                blinkCount = 0;
                combo = 0;
            }
            if (!active & !stageIntro) {
                elapsedTicks++;
            }
            if (isAnimating) {
                clearTicks++;
                drawBackgroundStrip(0, 0, g, paletteA);
                if (clearTicks > 5) {
                    clearSprite.setFrame(frameSequence[combo]);
                    clearSprite.paint(g);
                    if (clearTicks % blinkPeriod == 0 & combo <= 5) {
                        combo++;
                    }
                }
            }
            if (isAnimating & combo > 5) {
                clearSprite.setFrame(2);
            }
            if (isAnimating & clearTicks > 50) {
                isAnimating = false;
                clearTicks = 0;
                if (highScore < 5) {
                    resetCounters();
                    lastType = 2;
                    state = 23;
                    proceedPending = false;
                    highScore++;
                    prepareStage2();
                    comboTimer = 0;
                    baseY = 189;
                    lives = 3;
                    if (effectPanel != null) {
                        effectPanel.close();
                        effectPanel = null;
                    }
                    System.gc();
                    stageIntro = false;
                    active = true;
                }
                // The fifth clear of stage 2 reaches this branch in the same frame as the
                // increment above. It moves to stage 3, loading stage 3 tiles only if
                // frameSprites[19] is still null, so a second play-through reuses them.
                if (highScore > 4) {
                    resetCounters();
                    if (frameSprites[19] == null) {
                        loadCountdownImages();
                    }
                    lastType = 3;
                    state = 23;
                    proceedPending = false;
                    offsetX = 3;
                    highScore = 0;
                    prepareStage3();
                    comboTimer = 0;
                    baseY = 189;
                    lives = 3;
                    // The fxUp player is closed only when stage 2 is left.
                    if (fxUp != null) {
                        fxUp.close();
                        fxUp = null;
                    }
                    if (effectPanel != null) {
                        effectPanel.close();
                        effectPanel = null;
                    }
                    System.gc();

                    active = false;
                    stageIntro = true;
                }
            }
            if (failPending) {
                delayCounter++;
                drawBackgroundStrip(0, 0, g, paletteA);
                if (delayCounter > 5) {
                    failSprite.setFrame(frameSequence[combo]);
                    failSprite.paint(g);
                    if (delayCounter % blinkPeriod == 0 & combo <= 5) {
                        combo++;
                    }
                }
            }

            if (failPending & combo > 5) {
                failSprite.setFrame(2);
            }
            if (failPending & delayCounter > 50) {
                failPending = false;
                resetCounters();
                lastType = 2;
                state = 23;
                // Stages above 1 must be prepared before the fade, because state 23 prepares only
                // stages 0 and 1.
                prepareStage2();
                comboTimer = 0;
                baseY = 189;
                lives = 3;
                if (failMusic != null) {
                    failMusic.close();
                    failMusic = null;
                }
                stageIntro = false;
                active = true;
            }
            if (shuffleNotice) {
                idleTicks++;
                drawBackgroundStrip(0, 0, g, paletteA);
                if (idleTicks > 5) {
                    resetSprite.setFrame(frameSequence[combo]);
                    resetSprite.paint(g);
                    if (idleTicks % blinkPeriod == 0 & combo <= 5) {
                        combo++;
                    }
                }
                if (combo > 5) {
                    resetSprite.setFrame(2);
                }
                if (idleTicks > 15) {
                    shuffleNotice = false;
                    shuffling = true;
                    idleTicks = 0;
                    combo = 0;
                }
            }
            if (shuffling) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                }
                for (int i1 = 8 - animFrame; i1 > 0; i1--) {
                    drawBackgroundStrip(0, 0, g, paletteB);
                }
                animFrame = wrapIndex(animFrame, 8);
                if (animFrame == 1) {

                    for (int i = 0; i < board2.length; i++) {
                        for (int i1 = 0; i1 < board2[0].length; i1++) {
                            if (board2[i][i1] != 0 & board2[i][i1] != 15 & board2[i][i1] != 16 & board2[i][i1] != 23) {
                                if ((state != 0) & state != 1) {
                                    board2[i][i1] = (byte) (getRandomPattern() + colorBase);
                                } else {
                                    board2[i][i1] = (byte) (getRandomDirection() + colorBase);
                                }
                            }
                        }
                    }
                    rescanBoard();
                    if (lives != 0) {
                        lives--;
                    }
                }
                if (animFrame == 0) {
                    if (offsetX == 0) {
                        state = 0;
                    } else if (offsetX == 1) {
                        state = 1;

                    } else if (offsetX == 2) {
                        state = 2;

                    } else if (offsetX == 3) {
                        state = 3;

                    } else if (offsetX == 4) {
                        state = 4;

                    }
                    shuffling = false;
                }
            }

        } else if (state == 3) {
            backgroundSprite1.paint(g);
            digitSprite.setFrame(offsetX);
            digitSprite.setPosition(50, 2);
            digitSprite.paint(g);
            digitSprite.setFrame(highScore);
            digitSprite.setPosition(66, 2);
            digitSprite.paint(g);
            if (lives >= 0) {
                levelNumberSprite.setFrame(lives);
                levelNumberSprite.setPosition((backgroundSprite1.getX() + backgroundSprite1.getWidth()) - levelNumberSprite.getWidth(), 17);
                levelNumberSprite.paint(g);
            }
            for (int i1 = 0; i1 < baseY; i1++) {
                timeBarSprite.setFrame(i1);
                timeBarSprite.setPosition(5 + (timeBarSprite.getWidth() * i1), 14);
                timeBarSprite.paint(g);
            }
            if (baseY != 0 & !active) {
                if (hasTimedOut(targetScore)) {
                    baseY--;
                }
            }
            for (int i = 0; i < board.length; i++) {
                for (int i1 = 0; i1 < board[0].length; i1++) {
                    frameSprites[board[i][i1]].setPosition(boardX + 120 - ((board.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    frameSprites[board[i][i1]].paint(g);
                    if (animating) {
                        tileAnimTicks++;
                        if (tileAnimTicks % timerInterval == 0) {
                            frameSprites[1].nextFrame();
                        }
                    }
                }
            }
            if (boardStable) {
                board2[colCounts[0]][colA[0]] = 2;
                board2[chainRows[0]][chainCols[0]] = 2;
                // Stages 3 and 4 also clear the overlay at both moving cells, so no overlay tile
                // is drawn over the sprites in motion.
                overlayGrid[colCounts[0]][colA[0]] = 2;
                overlayGrid[chainRows[0]][chainCols[0]] = 2;
                moveActiveSprites();
                frameSprites[dropTypeA[0]].paint(g);
                frameSprites[dropTypeB[0]].paint(g);
                settleActiveTiles();
                frameSprites[dropTypeC[0]].paint(g);
                frameSprites[dropTypeD[0]].paint(g);
            }
            if (chainCount2 > 1) {
                for (int i = 0; i < iceGrid.length; i++) {
                    for (int i1 = 0; i1 < iceGrid[0].length; i1++) {
                        if (effectGrid[i][i1] == 9 && !blocked) {
                            frameSprites[effectGrid[i][i1]].setFrame(hintCounter);
                            frameSprites[effectGrid[i][i1]].setPosition((i * frameSprites[2].getWidth()) - cellSize2, (i1 * frameSprites[2].getHeight()) + rowCount);
                            frameSprites[effectGrid[i][i1]].paint(g);
                        }
                    }
                }
                pendingClears++;
                if (pendingClears % chainDelay == 0) {
                    hintCounter++;
                }
            }
            if (isShaking) {
                for (int i = 0; i < shakeGrid.length; i++) {
                    for (int i1 = 0; i1 < shakeGrid[0].length; i1++) {
                        if (shakeGrid[i][i1] == 9) {
                            frameSprites[shakeGrid[i][i1]].setFrame(shakeFrame);
                            frameSprites[shakeGrid[i][i1]].setPosition((i * frameSprites[2].getWidth()) - cellSize2, (i1 * frameSprites[2].getHeight()) + rowCount);
                            frameSprites[shakeGrid[i][i1]].paint(g);
                        }
                    }
                }
                shakeFrame++;
            }
            // The shake lasts four frames. Afterwards every 9 in shakeGrid becomes 2 so it is no
            // longer drawn.
            if (shakeFrame >= 4) {
                isShaking = false;
                for (int i = 0; i < shakeGrid.length; i++) {
                    for (int i1 = 0; i1 < shakeGrid[0].length; i1++) {
                        if (shakeGrid[i][i1] == 9) {
                            shakeGrid[i][i1] = 2;
                        }
                    }
                }
            }
            if (!boardStable) {
                for (int i = 0; i < board2.length; i++) {
                    for (int i1 = 0; i1 < board2[0].length; i1++) {
                        // Outside a move, any 24 is turned back into 23. 23 is one of the values
                        // the shuffle leaves in place.
                        if (board2[i][i1] == 24) {
                            board2[i][i1] = 23;
                        }
                    }
                }
            }
            if (fired) {
                for (int i = 0; i < iceGrid.length; i++) {
                    for (int i1 = 0; i1 < iceGrid[0].length; i1++) {
                        if (iceGrid[i][i1] != 2) {
                            frameSprites[iceGrid[i][i1]].setFrame(chainCount2);
                            frameSprites[iceGrid[i][i1]].setPosition(i * frameSprites[2].getWidth(), (i1 + 1) * frameSprites[2].getHeight());
                            frameSprites[iceGrid[i][i1]].paint(g);
                            // Each ice cell drawn here also clears its overlay to 2. The overlay
                            // layer is drawn later in this frame, so the effect is not hidden
                            // under it.
                            overlayGrid[i][i1] = 2;
                        }
                    }
                }
                pendingClears++;
                if (pendingClears % chainDelay == 0) {
                    chainCount2++;
                }
            }
            if (chainCount2 > 4) {
                fired = false;
            }
            if (hintCounter > 4) {
                blocked = false;
                hintCounter = 0;
                chainCount2 = 0;
                pendingClears = 0;
                bonus = 0;
                shiftPending = true;
            }

            if (shiftPending) {
                shiftTilesRight();
            }
            if (isReady) {
                bonus++;
                if (bonus > 10) {
                    for (int i = 0; i < board2.length; i++) {
                        for (int i1 = 0; i1 < board2[0].length; i1++) {
                            if (board2[i][i1] == 2) {
                                if (!cascading) {
                                    if (cCount >= 3) {
                                        clearedCount++;
                                        if (clearedCount == 1) {
                                            board2[i][i1] = 15;
                                        }
                                        if (clearedCount > 1) {
                                            board2[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                    }
                                    if (bCount >= 3) {
                                        clearedCount++;
                                        if (clearedCount == 1) {
                                            board2[i][i1] = 16;
                                        }
                                        if (clearedCount > 1) {
                                            board2[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                    }
                                    if (cCount < 3 & flagS) {
                                        clearedCount++;
                                        if (clearedCount == 1) {
                                            board2[i][i1] = 15;
                                        }
                                        if (clearedCount > 1) {
                                            board2[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                    }
                                    if (bCount < 3 & flagR) {
                                        clearedCount++;
                                        if (clearedCount == 1) {
                                            board2[i][i1] = 16;
                                        }
                                        if (clearedCount > 1) {
                                            board2[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                    }
                                    if (cCount < 3 & bCount < 3 & !flagS & !flagR) {
                                        board2[i][i1] = (byte) (getRandomPattern() + colorBase);
                                    }
                                }
                                if (cascading) {
                                    // While cascading with comboTimer of 2 or more, the first
                                    // refilled cell also gets overlay value 22 if its overlay was
                                    // 2. All later cells keep overlay 2. With comboTimer below 2
                                    // only the board tile is replaced.
                                    if (comboTimer > 1) {
                                        clearedCount++;
                                        if (clearedCount == 1) {
                                            if (overlayGrid[i][i1] == 2) {
                                                overlayGrid[i][i1] = 22;
                                            }
                                            board2[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                        if (clearedCount > 1) {
                                            if (overlayGrid[i][i1] == 2) {
                                                overlayGrid[i][i1] = 2;
                                            }
                                            board2[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                    } else if (comboTimer < 2) {
                                        board2[i][i1] = (byte) (getRandomPattern() + colorBase);
                                    }
                                }
                            }
                        }
                    }
                    if (cascading) {

                        bannerSprite.setPosition((backgroundSprite1.getX() + comboSprite.getWidth()) + backgroundSprite1.getWidth(), 258);
                    }
                    updateCascade();
                    isReady = false;
                }
            }
            for (int i = 0; i < board2.length; i++) {
                for (int i1 = 0; i1 < board2[0].length; i1++) {
                    frameSprites[board2[i][i1]].setPosition(boardX + 120 - ((board2.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    if (animateOn) {
                        frameSprites[board2[i][i1]].setFrame(animGrid[i][i1]);
                        frameSprites[board2[i][i1]].paint(g);
                    } else {
                        frameSprites[board2[i][i1]].paint(g);
                    }
                }
            }
            if (animateOn) {
                for (int i = 0; i < animGrid.length; i++) {
                    for (int i1 = 0; i1 < animGrid[0].length; i1++) {
                        if (animGrid[i][i1] != 0) {
                            animGrid[i][i1]++;
                        }
                        if (animGrid[i][i1] == 0) {
                            setRandomSnakeTimer();
                            if (animTicks % snakeTimerThreshold == 0) {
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
            // The overlay layer is drawn after board2 and its animation, so overlay tiles cover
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

            frameSprite.paint(g);

            if (comboTimer != 0) {
                comboSprite.move(minOffset, 0);
                alignLeftSprite(comboSprite, true);
                comboSprite.paint(g);
                bannerSprite.setFrame(comboTimer);
                bannerSprite.move(minOffset, 0);
                alignRightSprite(bannerSprite, true);
                bannerSprite.paint(g);

            }
            if (stageIntro) {
                holdTicks++;
                drawBackgroundStrip(0, 0, g, paletteA);
                if (holdTicks > 5) {
                    levelUpSprite.setFrame(frameSequence[combo]);
                    levelUpSprite.paint(g);
                    if (holdTicks % blinkPeriod == 0 & combo <= 5) {
                        combo++;
                    }
                }
            }

            if (stageIntro & combo > 5) {
                levelUpSprite.setFrame(2);
            }
            if (stageIntro & holdTicks > 50) {
                stageIntro = false;
                holdTicks = 0;
                combo = 0;
            }
            if (!stageIntro & highScore == 1) {
                elapsedTicks++;
            }
            if (active) {
                holdTicks++;
                drawBackgroundStrip(0, 0, g, paletteA);
                if (holdTicks > 5 & blinkCount <= 15) {
                    rankSprite.setFrame(frameSequence[combo]);
                    rankSprite.paint(g);
                    if (holdTicks % blinkPeriod == 0 & combo <= 5) {
                        combo++;
                    }
                }
            }
            if (active & combo > 5) {
                blinkCount++;
            }
            if (active & blinkCount > 15) {
                completeSprite.paint(g);
                if (blinkCount % blinkPeriod == 0 & blinkCount <= 80) {
                    completeSprite.nextFrame();
                }
                if (blinkCount > 80) {
                    completeSprite.setFrame(1);
                }
            }
            if (active & blinkCount > 95) {
                active = false;
                holdTicks = 0;
                blinkCount = 0;
                combo = 0;
            }
            if (!active & !stageIntro) {
                elapsedTicks++;
            }
            if (isAnimating) {
                clearTicks++;
                drawBackgroundStrip(0, 0, g, paletteA);
                if (clearTicks > 5) {
                    clearSprite.setFrame(frameSequence[combo]);
                    clearSprite.paint(g);
                    if (clearTicks % blinkPeriod == 0 & combo <= 5) {
                        combo++;
                    }
                }
            }
            if (isAnimating & combo > 5) {
                clearSprite.setFrame(2);
            }
            if (isAnimating & clearTicks > 50) {
                isAnimating = false;
                clearTicks = 0;
                combo = 0;
                if (highScore < 5) {
                    resetCounters();
                    lastType = 3;
                    state = 23;
                    proceedPending = false;
                    highScore++;
                    prepareStage3();
                    comboTimer = 0;
                    baseY = 189;
                    lives = 3;
                    if (effectPanel != null) {
                        effectPanel.close();
                        effectPanel = null;
                    }
                    System.gc();
                    stageIntro = false;
                    active = true;
                }
                // The fifth clear of stage 3 reaches this branch in the same frame as the
                // increment above. It moves to stage 4, and prepareStage4 runs before the fade
                // because state 23 does not prepare stages above 1.
                if (highScore > 4) {
                    resetCounters();
                    lastType = 4;
                    state = 23;
                    proceedPending = false;
                    offsetX = 4;
                    highScore = 0;
                    prepareStage4();
                    comboTimer = 0;
                    baseY = 189;
                    lives = 3;
                    // The fxDown player is closed only when stage 3 is left.
                    if (fxDown != null) {
                        fxDown.close();
                        fxDown = null;
                    }
                    if (effectPanel != null) {
                        effectPanel.close();
                        effectPanel = null;
                    }
                    System.gc();

                    active = false;
                    stageIntro = true;
                }
            }
            if (failPending) {
                delayCounter++;
                drawBackgroundStrip(0, 0, g, paletteA);
                if (delayCounter > 5) {
                    failSprite.setFrame(frameSequence[combo]);
                    failSprite.paint(g);
                    if (delayCounter % blinkPeriod == 0 & combo <= 5) {
                        combo++;
                    }
                }
            }

            if (failPending & combo > 5) {
                failSprite.setFrame(2);
            }
            if (failPending & delayCounter > 50) {
                failPending = false;
                resetCounters();
                state = 23;
                prepareStage3();
                lastType = 3;
                comboTimer = 0;
                baseY = 189;
                lives = 3;
                if (failMusic != null) {
                    failMusic.close();
                    failMusic = null;
                }
                stageIntro = false;
                active = true;
            }
            if (shuffleNotice) {
                idleTicks++;
                drawBackgroundStrip(0, 0, g, paletteA);
                if (idleTicks > 5) {
                    resetSprite.setFrame(frameSequence[combo]);
                    resetSprite.paint(g);
                    if (idleTicks % blinkPeriod == 0 & combo <= 5) {
                        combo++;
                    }
                }
                if (combo > 5) {
                    resetSprite.setFrame(2);
                }
                if (idleTicks > 15) {
                    shuffleNotice = false;
                    shuffling = true;
                    idleTicks = 0;
                    combo = 0;
                }
            }
            if (shuffling) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                }
                for (int i1 = 8 - animFrame; i1 > 0; i1--) {
                    drawBackgroundStrip(0, 0, g, paletteB);
                }
                animFrame = wrapIndex(animFrame, 8);
                if (animFrame == 1) {

                    for (int i = 0; i < board2.length; i++) {
                        for (int i1 = 0; i1 < board2[0].length; i1++) {
                            if (board2[i][i1] != 0 & board2[i][i1] != 15 & board2[i][i1] != 16 & board2[i][i1] != 23) {
                                if ((state != 0) & state != 1) {
                                    board2[i][i1] = (byte) (getRandomPattern() + colorBase);
                                } else {
                                    board2[i][i1] = (byte) (getRandomDirection() + colorBase);
                                }
                            }
                        }
                    }
                    rescanBoard();
                    if (lives != 0) {
                        lives--;
                    }
                }
                if (animFrame == 0) {
                    if (offsetX == 0) {
                        state = 0;
                    } else if (offsetX == 1) {
                        state = 1;

                    } else if (offsetX == 2) {
                        state = 2;

                    } else if (offsetX == 3) {
                        state = 3;

                    } else if (offsetX == 4) {
                        state = 4;

                    }
                    shuffling = false;
                }
            }

        } else if (state == 4) {
            backgroundSprite1.paint(g);
            digitSprite.setFrame(offsetX);
            digitSprite.setPosition(50, 2);
            digitSprite.paint(g);
            digitSprite.setFrame(highScore);
            digitSprite.setPosition(66, 2);
            digitSprite.paint(g);
            if (lives >= 0) {
                levelNumberSprite.setFrame(lives);
                levelNumberSprite.setPosition((backgroundSprite1.getX() + backgroundSprite1.getWidth()) - levelNumberSprite.getWidth(), 17);
                levelNumberSprite.paint(g);
            }
            for (int i1 = 0; i1 < baseY; i1++) {
                timeBarSprite.setFrame(i1);
                timeBarSprite.setPosition(5 + (timeBarSprite.getWidth() * i1), 14);
                timeBarSprite.paint(g);
            }
            if (baseY != 0 & !active) {
                if (hasTimedOut(targetScore)) {
                    baseY--;
                }
            }
            for (int i = 0; i < board.length; i++) {
                for (int i1 = 0; i1 < board[0].length; i1++) {
                    frameSprites[board[i][i1]].setPosition(boardX + 120 - ((board.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    frameSprites[board[i][i1]].paint(g);

                    frameSprites[invalidBoard[i][i1]].setPosition(120 - ((invalidBoard.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    frameSprites[invalidBoard[i][i1]].paint(g);


                    if (animating) {
                        tileAnimTicks++;
                        if (tileAnimTicks % timerInterval == 0) {
                            frameSprites[1].nextFrame();
                            frameSprites[3].nextFrame();
                        }
                    }
                }
            }
            if (boardStable) {
                board2[colCounts[0]][colA[0]] = 2;
                board2[chainRows[0]][chainCols[0]] = 2;
                overlayGrid[colCounts[0]][colA[0]] = 2;
                overlayGrid[chainRows[0]][chainCols[0]] = 2;
                moveActiveSprites();
                frameSprites[dropTypeA[0]].paint(g);
                frameSprites[dropTypeB[0]].paint(g);
                settleActiveTiles();
                frameSprites[dropTypeC[0]].paint(g);
                frameSprites[dropTypeD[0]].paint(g);
            }
            if (chainCount2 > 1) {
                for (int i = 0; i < iceGrid.length; i++) {
                    for (int i1 = 0; i1 < iceGrid[0].length; i1++) {
                        if (bombGrid[i][i1] == 9) {
                            frameSprites[bombGrid[i][i1]].setFrame(hintCounter);
                            frameSprites[bombGrid[i][i1]].setPosition((i * frameSprites[2].getWidth()) - cellSize2, (i1 * frameSprites[2].getHeight()) + rowCount);
                            frameSprites[bombGrid[i][i1]].paint(g);
                        }
                        if (effectGrid[i][i1] == 9 && !blocked) {
                            frameSprites[effectGrid[i][i1]].setFrame(hintCounter);
                            frameSprites[effectGrid[i][i1]].setPosition((i * frameSprites[2].getWidth()) - cellSize2, (i1 * frameSprites[2].getHeight()) + rowCount);
                            frameSprites[effectGrid[i][i1]].paint(g);
                        }
                    }
                }
                pendingClears++;
                if (pendingClears % chainDelay == 0) {
                    hintCounter++;
                }
            }
            if (isShaking) {
                for (int i = 0; i < shakeGrid.length; i++) {
                    for (int i1 = 0; i1 < shakeGrid[0].length; i1++) {
                        if (shakeGrid[i][i1] == 9) {
                            frameSprites[shakeGrid[i][i1]].setFrame(shakeFrame);
                            frameSprites[shakeGrid[i][i1]].setPosition((i * frameSprites[2].getWidth()) - cellSize2, (i1 * frameSprites[2].getHeight()) + rowCount);
                            frameSprites[shakeGrid[i][i1]].paint(g);
                        }
                    }
                }
                shakeFrame++;
            }
            if (shakeFrame >= 4) {
                isShaking = false;
                for (int i = 0; i < shakeGrid.length; i++) {
                    for (int i1 = 0; i1 < shakeGrid[0].length; i1++) {
                        if (shakeGrid[i][i1] == 9) {
                            shakeGrid[i][i1] = 2;
                        }
                    }
                }
            }
            if (!boardStable) {
                for (int i = 0; i < board2.length; i++) {
                    for (int i1 = 0; i1 < board2[0].length; i1++) {
                        if (board2[i][i1] == 24) {
                            board2[i][i1] = 23;
                        }
                    }
                }
            }
            if (fired) {
                for (int i = 0; i < iceGrid.length; i++) {
                    for (int i1 = 0; i1 < iceGrid[0].length; i1++) {
                        if (bombGrid[i][i1] == 9) {
                            frameSprites[bombGrid[i][i1]].setFrame(chainCount2);
                            frameSprites[bombGrid[i][i1]].setPosition(i * frameSprites[2].getWidth(), (i1 + 1) * frameSprites[2].getHeight());
                            frameSprites[bombGrid[i][i1]].paint(g);
                        }
                        if (iceGrid[i][i1] != 2) {
                            frameSprites[iceGrid[i][i1]].setFrame(chainCount2);
                            frameSprites[iceGrid[i][i1]].setPosition(i * frameSprites[2].getWidth(), (i1 + 1) * frameSprites[2].getHeight());
                            frameSprites[iceGrid[i][i1]].paint(g);
                            overlayGrid[i][i1] = 2;
                        }
                    }
                }
                pendingClears++;
                if (pendingClears % chainDelay == 0) {
                    chainCount2++;
                }
            }
            if (chainCount2 > 4) {
                fired = false;
            }
            if (hintCounter > 4) {
                blocked = false;
                hintCounter = 0;
                chainCount2 = 0;
                pendingClears = 0;
                bonus = 0;
                shiftPending = true;
            }

            if (shiftPending) {
                shiftTilesRight();
            }
            if (isReady) {
                bonus++;
                if (bonus > 10) {
                    for (int i = 0; i < board2.length; i++) {
                        for (int i1 = 0; i1 < board2[0].length; i1++) {
                            if (board2[i][i1] == 2) {
                                if (!cascading) {
                                    if (cCount >= 3) {
                                        clearedCount++;
                                        if (clearedCount == 1) {
                                            board2[i][i1] = 15;
                                        }
                                        if (clearedCount > 1) {
                                            board2[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                    }
                                    if (bCount >= 3) {
                                        clearedCount++;
                                        if (clearedCount == 1) {
                                            board2[i][i1] = 16;
                                        }
                                        if (clearedCount > 1) {
                                            board2[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                    }
                                    if (cCount < 3 & flagS) {
                                        clearedCount++;
                                        if (clearedCount == 1) {
                                            board2[i][i1] = 15;
                                        }
                                        if (clearedCount > 1) {
                                            board2[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                    }
                                    if (bCount < 3 & flagR) {
                                        clearedCount++;
                                        if (clearedCount == 1) {
                                            board2[i][i1] = 16;
                                        }
                                        if (clearedCount > 1) {
                                            board2[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                    }
                                    if (cCount < 3 & bCount < 3 & !flagS & !flagR) {
                                        board2[i][i1] = (byte) (getRandomPattern() + colorBase);
                                    }
                                }
                                if (cascading) {
                                    if (comboTimer > 1) {
                                        clearedCount++;
                                        if (clearedCount == 1) {
                                            if (overlayGrid[i][i1] == 2) {
                                                overlayGrid[i][i1] = 22;
                                            }
                                            board2[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                        if (clearedCount > 1) {
                                            if (overlayGrid[i][i1] == 2) {
                                                overlayGrid[i][i1] = 2;
                                            }
                                            board2[i][i1] = (byte) (getRandomPattern() + colorBase);
                                        }
                                    } else if (comboTimer < 2) {
                                        board2[i][i1] = (byte) (getRandomPattern() + colorBase);
                                    }
                                }
                            }
                        }
                    }
                    if (cascading) {

                        bannerSprite.setPosition((backgroundSprite1.getX() + comboSprite.getWidth()) + backgroundSprite1.getWidth(), 258);
                    }
                    updateCascade();
                    isReady = false;
                }
            }
            for (int i = 0; i < board2.length; i++) {
                for (int i1 = 0; i1 < board2[0].length; i1++) {
                    frameSprites[board2[i][i1]].setPosition(boardX + 120 - ((board2.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    if (animateOn) {
                        frameSprites[board2[i][i1]].setFrame(animGrid[i][i1]);
                        frameSprites[board2[i][i1]].paint(g);
                    } else {
                        frameSprites[board2[i][i1]].paint(g);
                    }
                }
            }
            if (animateOn) {
                for (int i = 0; i < animGrid.length; i++) {
                    for (int i1 = 0; i1 < animGrid[0].length; i1++) {
                        if (animGrid[i][i1] != 0) {
                            animGrid[i][i1]++;
                        }
                        if (animGrid[i][i1] == 0) {
                            setRandomSnakeTimer();
                            if (animTicks % snakeTimerThreshold == 0) {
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
            for (int i = 0; i < overlayGrid.length; i++) {
                for (int i1 = 0; i1 < overlayGrid[0].length; i1++) {
                    frameSprites[overlayGrid[i][i1]].setPosition(boardX + 120 - ((overlayGrid.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    frameSprites[overlayGrid[i][i1]].paint(g);
                }
            }

            cursorSprite.setFrame(cursorFrame);
            cursorSprite.setPosition(142 - ((board.length * cursorSprite.getWidth()) / 2) + (cursorCol * frameSprites[1].getWidth()), 36 + (cursorRow * frameSprites[1].getHeight()));
            cursorSprite.paint(g);

            frameSprite.paint(g);

            if (comboTimer != 0) {
                comboSprite.move(minOffset, 0);
                alignLeftSprite(comboSprite, true);
                comboSprite.paint(g);
                bannerSprite.setFrame(comboTimer);
                bannerSprite.move(minOffset, 0);
                alignRightSprite(bannerSprite, true);
                bannerSprite.paint(g);

            }
            if (stageIntro) {
                holdTicks++;
                drawBackgroundStrip(0, 0, g, paletteA);
                if (holdTicks > 5) {
                    levelUpSprite.setFrame(frameSequence[combo]);
                    levelUpSprite.paint(g);
                    if (holdTicks % blinkPeriod == 0 & combo <= 5) {
                        combo++;
                    }
                }
            }

            if (stageIntro & combo > 5) {
                levelUpSprite.setFrame(2);
            }
            if (stageIntro & holdTicks > 50) {
                stageIntro = false;
                holdTicks = 0;
                combo = 0;
            }

            if (!stageIntro & highScore == 0) {
                elapsedTicks++;

            }
            if (active) {
                holdTicks++;
                drawBackgroundStrip(0, 0, g, paletteA);
                if (holdTicks > 5 & blinkCount <= 15) {
                    rankSprite.setFrame(frameSequence[combo]);
                    rankSprite.paint(g);
                    if (holdTicks % blinkPeriod == 0 & combo <= 5) {
                        combo++;
                    }
                }
            }
            if (active & combo > 5) {
                blinkCount++;
            }
            if (active & blinkCount > 15) {
                completeSprite.paint(g);
                if (blinkCount % blinkPeriod == 0 & blinkCount <= 80) {
                    completeSprite.nextFrame();
                }
                if (blinkCount > 80) {
                    completeSprite.setFrame(1);
                }
            }
            if (active & blinkCount > 95) {
                active = false;
                holdTicks = 0;
                blinkCount = 0;
                combo = 0;
            }
            if (!active & !stageIntro) {
                elapsedTicks++;
            }
            if (isAnimating) {
                clearTicks++;
                drawBackgroundStrip(0, 0, g, paletteA);
                if (clearTicks > 5) {
                    clearSprite.setFrame(frameSequence[combo]);
                    clearSprite.paint(g);
                    if (clearTicks % blinkPeriod == 0 & combo <= 5) {
                        combo++;
                    }
                }
            }
            if (isAnimating & combo > 5) {
                clearSprite.setFrame(2);
            }
            if (isAnimating & clearTicks > 50) {
                isAnimating = false;
                clearTicks = 0;
                combo = 0;
                if (highScore < 5) {
                    resetCounters();
                    lastType = 4;
                    state = 23;
                    proceedPending = false;
                    highScore++;
                    prepareStage4();
                    comboTimer = 0;
                    baseY = 189;
                    lives = 3;
                    if (effectPanel != null) {
                        effectPanel.close();
                        effectPanel = null;
                    }
                    System.gc();
                    stageIntro = false;
                    active = true;
                }
                // After the fifth round of stage 4, lastType 5 sends the fade to the end screen
                // and offsetX returns to 0 for a new game. endGame is loaded only if still null,
                // because state 5 paints it without a check.
                if (highScore > 4) {
                    resetCounters();
                    if (endGame == null) {
                        loadEndImage();
                    }
                    lastType = 5;
                    state = 23;
                    proceedPending = false;
                    offsetX = 0;
                    highScore = 0;
                    comboTimer = 0;
                    baseY = 189;
                    lives = 3;
                    if (effectPanel != null) {
                        effectPanel.close();
                        effectPanel = null;
                    }
                    // The gameSound player is closed only when stage 4 is left.
                    if (gameSound != null) {
                        gameSound.close();
                        gameSound = null;
                    }
                    System.gc();

                }
            }
            if (failPending) {
                delayCounter++;
                drawBackgroundStrip(0, 0, g, paletteA);
                if (delayCounter > 5) {
                    failSprite.setFrame(frameSequence[combo]);
                    failSprite.paint(g);
                    if (delayCounter % blinkPeriod == 0 & combo <= 5) {
                        combo++;
                    }
                }
            }

            if (failPending & combo > 5) {
                failSprite.setFrame(2);
            }
            if (failPending & delayCounter > 50) {
                failPending = false;
                resetCounters();
                state = 23;
                prepareStage4();
                lastType = 4;
                comboTimer = 0;
                baseY = 189;
                lives = 3;
                if (failMusic != null) {
                    failMusic.close();
                    failMusic = null;
                }
                stageIntro = false;
                active = true;
            }
            if (shuffleNotice) {
                idleTicks++;
                drawBackgroundStrip(0, 0, g, paletteA);
                if (idleTicks > 5) {
                    resetSprite.setFrame(frameSequence[combo]);
                    resetSprite.paint(g);
                    if (idleTicks % blinkPeriod == 0 & combo <= 5) {
                        combo++;
                    }
                }
                if (combo > 5) {
                    resetSprite.setFrame(2);
                }
                if (idleTicks > 15) {
                    shuffleNotice = false;
                    shuffling = true;
                    idleTicks = 0;
                    combo = 0;
                }
            }
            if (shuffling) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                }
                for (int i1 = 8 - animFrame; i1 > 0; i1--) {
                    drawBackgroundStrip(0, 0, g, paletteB);
                }
                animFrame = wrapIndex(animFrame, 8);
                if (animFrame == 1) {

                    for (int i = 0; i < board2.length; i++) {
                        for (int i1 = 0; i1 < board2[0].length; i1++) {
                            if (board2[i][i1] != 0 & board2[i][i1] != 15 & board2[i][i1] != 16 & board2[i][i1] != 23) {
                                if ((state != 0) & state != 1) {
                                    board2[i][i1] = (byte) (getRandomPattern() + colorBase);
                                } else {
                                    board2[i][i1] = (byte) (getRandomDirection() + colorBase);
                                }
                            }
                        }
                    }
                    rescanBoard();
                    if (lives != 0) {
                        lives--;
                    }
                }
                if (animFrame == 0) {
                    if (offsetX == 0) {
                        state = 0;
                    } else if (offsetX == 1) {
                        state = 1;

                    } else if (offsetX == 2) {
                        state = 2;

                    } else if (offsetX == 3) {
                        state = 3;

                    } else if (offsetX == 4) {
                        state = 4;

                    }
                    shuffling = false;
                }
            }

        } else if (state == 5) {
            // endGame is loaded before lastType 5 is set, so it is never null here.
            endGame.paint(g);

        } else if (state == 6) {

            cartoon.paint(g);
            hintSprite.paint(g);

            // Same 0, 1, 2, 0 cycle as animGrid, driven by offsetX2 and offsetY and started only
            // when offsetY is a multiple of snakeTimerThreshold.
            frameSprites[8].setFrame(offsetX2);
            frameSprites[8].paint(g);

            if (offsetX2 != 0) {
                offsetX2++;
            }
            if (offsetX2 == 0) {
                setRandomSnakeTimer();
                if (offsetY % snakeTimerThreshold == 0) {
                    offsetX2++;
                }
            }
            if (offsetX2 > 2) {
                offsetX2 = 0;
            }
            offsetY++;

        } else if (state == 7) {

            cartoon.paint(g);
            hintSprite.paint(g);

            frameSprites[14].paint(g);
            // The selection sprite steps every snakeTimerThreshold frames and stops at frame 4.
            // Reaching it takes about 4 × snakeTimerThreshold frames.
            if (offsetY % snakeTimerThreshold == 0 & frameSprites[14].getFrame() != 4) {
                frameSprites[14].nextFrame();
            }
            offsetY++;
            // menu choice is applied once the selection animation ends
            if (frameSprites[14].getFrame() == 4) {
                // Resume: the menu returns to the stored screen with the board untouched, and only
                // the cursor and tick counters are reset.
                if (cursorY == 0) {
                    cursorFrame = 0;
                    screenTicks = 0;
                    animTicks = 0;

                    state = prevType;
                } else if (cursorY == 1) {

                    // Restart: the current stage is prepared again with a full time bar and 3
                    // lives. Every banner counter is reset so the opening banner plays again.
                    comboTimer = 0;
                    baseY = 189;
                    lives = 3;
                    state = prevType;
                    if (state == 0 || state == 1) {
                        prepareStage1();
                    } else if (state == 2) {
                        prepareStage2();
                    } else if (state == 3) {
                        prepareStage3();
                    } else if (state == 4) {
                        prepareStage4();
                    }


                    holdTicks = 0;
                    blinkCount = 0;
                    elapsedTicks = 0;
                    combo = 0;
                    cursorFrame = 0;
                    screenTicks = 0;
                    animTicks = 0;

                    stageIntro = false;
                    active = true;
                } else if (cursorY == 2) {
                    state = 9;
                } else if (cursorY == 3) {
                    // Account images are loaded only once. The account screens always start at the
                    // first entry.
                    if (mapSprite == null) {
                        loadAccountImages();
                    }
                    console = 0;
                    state = 8;

                } else if (cursorY == 4) {
                    releaseResources();
                }
            }

        } else if (state == 9) {
            offsetY++;

            cartoon.paint(g);
            hintSprite.paint(g);
            drawBackgroundStrip(0, 0, g, paletteA);
            frameSprites[8].paint(g);

            volBg.paint(g);
            // The gauge draws lastIndex + 1 segments, because the comparison includes lastIndex,
            // each 9 pixels apart. For example, lastIndex 2 draws at volBg x + 24, + 33 and
            // + 42.
            for (int i1 = 0; i1 <= lastIndex; i1++) {
                gaugeSprite.setFrame(i1);
                gaugeSprite.setPosition(volBg.getX() + 24 + (9 * i1), volBg.getY() + 5);
                gaugeSprite.paint(g);
            }

        } else if (state == 8) {
            screenTicks++;
            mapSprite.paint(g);
            // console must stay within handBlock, which is loaded before state 8 is
            // entered from the menu.
            handBlock[console].paint(g);

        } else if (state == 23) {
            // fade, then switch to the screen stored in lastType
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
            }
            // Here drawBackgroundStrip is called animFrame times, so more layers are drawn at each
            // step, the reverse of the shuffle fade.
            for (int i = 0; i < animFrame; i++) {
                drawBackgroundStrip(0, 0, g, paletteA);
            }
            // The target screen is entered only when animFrame wraps back to 0, which leaves
            // animFrame at 0 for the next fade.
            animFrame = wrapIndex(animFrame, 8);
            if (animFrame == 0) {
                state = lastType;
                // State 23 prepares only stages 0 and 1 itself. Stages 2 to 4 are prepared by
                // prepareStage2, prepareStage3 or prepareStage4 before state 23 is entered, so any
                // new path into those stages must call the matching method first.
                if (state == 0 || state == 1) {
                    prepareStage1();
                }
                // Music for the target screen starts only after the fade has finished and the
                // stage is prepared; state 5 gets initPassMusic.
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
                    initPassMusic();
                }

            }

        }
        canvas.flushGraphics();
    }

	/**
	 * Sprites are only dropped, but each player is released before its field is nulled, so a
	 * second call finds every field null and only sets finished again. System.gc asks the VM to
	 * reclaim the freed media.
	 */
	private void releaseResources() {
		 if (backgroundSprite1 != null) {
			 backgroundSprite1 = null;
		 }
		 if (frameSprite != null) {
			 frameSprite = null;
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
		if (fxMidi != null) {
			fxMidi.release();
			fxMidi = null;
		}
		if (boxSound != null) {
			boxSound.release();
			boxSound = null;
		}
		if (fxUp != null) {
			fxUp.release();
			fxUp = null;
		}
		if (fxDown != null) {
			fxDown.release();
			fxDown = null;
		}
		if (gameSound != null) {
			gameSound.release();
			gameSound = null;
		}
		if (effectPanel != null) {
			effectPanel.release();
			effectPanel = null;
		}
		if (failMusic != null) {
			failMusic.release();
			failMusic = null;
		}


		 finished = true;
		 System.gc();
	}

	// Replaces runs already present on the board with fresh random tiles until none remain.
	private void rescanBoard()
	{
		// Runs of four are replaced before runs of three so all four cells of a longer run get
		// redrawn. Each replacement restarts a full scan recursively, so the recursion depth
		// depends on the random draws.
		matchHorizontal4();
		matchHorizontal3();
		matchVertical4();
		matchVertical3();
	}

	private void matchHorizontal3()
	{
		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				// & binds tighter than &&, so the neighbour reads happen only after the bounds
				// test passes; turning the outer && into & would index outside the row. The run is
				// centred on j (columns j-1 to j+1), and values 0 and 23 never count.
				if ((board2[i][j] != 0) & (board2[i][j] != 23) && (j > 0) & (j < board2[0].length - 1) && (board2[i][j] == board2[i][j - 1]) & (board2[i][j] == board2[i][j + 1]))
				{
					// States 0 and 1 refill from getRandomDirection, all other states from
					// getRandomPattern.
					if ((state != 0) & (state != 1))
					{
						board2[i][j] = (byte)(getRandomPattern() + colorBase);
						board2[i][j - 1] = (byte)(getRandomPattern() + colorBase);
						board2[i][j + 1] = (byte)(getRandomPattern() + colorBase);
						rescanBoard();
					}
					else
					{
						board2[i][j] = (byte)(getRandomDirection() + colorBase);
						board2[i][j - 1] = (byte)(getRandomDirection() + colorBase);
						board2[i][j + 1] = (byte)(getRandomDirection() + colorBase);
						rescanBoard();
					}
				}
			}
		}
	}

	private void matchHorizontal4()
	{
		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				// The run covers columns j-1 to j+2, hence j < length - 2.
				if ((board2[i][j] != 0) & (board2[i][j] != 23) && (j > 0) & (j < board2[0].length - 2) && (board2[i][j] == board2[i][j - 1]) & (board2[i][j] == board2[i][j + 1]) & (board2[i][j] == board2[i][j + 2]))
				{
					if ((state != 0) & (state != 1))
					{
						board2[i][j] = (byte)(getRandomPattern() + colorBase);
						board2[i][j - 1] = (byte)(getRandomPattern() + colorBase);
						board2[i][j + 1] = (byte)(getRandomPattern() + colorBase);
						board2[i][j + 2] = (byte)(getRandomPattern() + colorBase);
						rescanBoard();
					}
					else
					{
						board2[i][j] = (byte)(getRandomDirection() + colorBase);
						board2[i][j - 1] = (byte)(getRandomDirection() + colorBase);
						board2[i][j + 1] = (byte)(getRandomDirection() + colorBase);
						board2[i][j + 2] = (byte)(getRandomDirection() + colorBase);
						rescanBoard();
					}
				}
			}
		}
	}

	private void matchVertical3()
	{
		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				if ((board2[i][j] != 0) & (board2[i][j] != 23) && (i > 0) & (i < board2.length - 1) && (board2[i][j] == board2[i - 1][j]) & (board2[i][j] == board2[i + 1][j]))
				{
					if ((state != 0) & (state != 1))
					{
						board2[i][j] = (byte)(getRandomPattern() + colorBase);
						board2[i - 1][j] = (byte)(getRandomPattern() + colorBase);
						board2[i + 1][j] = (byte)(getRandomPattern() + colorBase);
						rescanBoard();
					}
					else
					{
						board2[i][j] = (byte)(getRandomDirection() + colorBase);
						board2[i - 1][j] = (byte)(getRandomDirection() + colorBase);
						board2[i + 1][j] = (byte)(getRandomDirection() + colorBase);
						rescanBoard();
					}
				}
			}
		}
	}

	private void matchVertical4()
	{
		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				// The run covers rows i-1 to i+2, hence i < length - 2.
				if ((board2[i][j] != 0) & (board2[i][j] != 23) && (i > 0) & (i < board2.length - 2) && (board2[i][j] == board2[i - 1][j]) & (board2[i][j] == board2[i + 1][j]) & (board2[i][j] == board2[i + 2][j]))
				{
					if ((state != 0) & (state != 1))
					{
						board2[i][j] = (byte)(getRandomPattern() + colorBase);
						board2[i - 1][j] = (byte)(getRandomPattern() + colorBase);
						board2[i + 1][j] = (byte)(getRandomPattern() + colorBase);
						board2[i + 2][j] = (byte)(getRandomPattern() + colorBase);
						rescanBoard();
					}
					else
					{
						board2[i][j] = (byte)(getRandomDirection() + colorBase);
						board2[i - 1][j] = (byte)(getRandomDirection() + colorBase);
						board2[i + 1][j] = (byte)(getRandomDirection() + colorBase);
						board2[i + 2][j] = (byte)(getRandomDirection() + colorBase);
						rescanBoard();
					}
				}
			}
		}
	}

	// Clears the column or row hit by the special tiles (15 and 16) at the two selected cells.
	private void markMatches()
	{
		chainCount2 = 0;
		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				clearGrid[i][j] = 2;
				iceGrid[i][j] = 2;
				effectGrid[i][j] = 2;
				bombGrid[i][j] = 2;
			}
		}
		clearedCount = 0;
		bCount = 0;
		cCount = 0;
		flagR = false;
		flagS = false;

		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				// A 15 at the first selected cell marks its whole column. Any 16 in that column
				// also marks its own whole row, since j runs over every column. For example, a 15
				// at (2,3) and a 16 at (5,3) on an 8x8 board clear column 3 and row 5, which is 15
				// cells.
				if (board2[colCounts[0]][colA[0]] == 15)
				{
					if (board2[i][colA[0]] != 16)
					{
						clearGrid[i][colA[0]] = 1;
					}
					if (board2[i][colA[0]] == 16)
					{
						clearGrid[i][j] = 1;
					}
				}

				// A 16 marks its whole row, and any 15 in that row extends the clear to that 15's
				// column.
				if (board2[colCounts[0]][colA[0]] == 16)
				{
					if (board2[colCounts[0]][j] != 15)
					{
						clearGrid[colCounts[0]][j] = 1;
					}
					if (board2[colCounts[0]][j] == 15)
					{
						clearGrid[i][j] = 1;
					}
				}

				// The same two rules apply to the second selected cell.
				if (board2[chainRows[0]][chainCols[0]] == 15)
				{
					if (board2[i][chainCols[0]] != 16)
					{
						clearGrid[i][chainCols[0]] = 1;
					}
					if (board2[i][chainCols[0]] == 16)
					{
						clearGrid[i][j] = 1;
					}
				}

				if (board2[chainRows[0]][chainCols[0]] == 16)
				{
					if (board2[chainRows[0]][j] != 15)
					{
						clearGrid[chainRows[0]][j] = 1;
					}
					if (board2[chainRows[0]][j] == 15)
					{
						clearGrid[i][j] = 1;
					}
				}
			}
		}

		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				// Cells holding 0 are unmarked afterwards, so a line clear never touches them.
				if (board2[i][j] == 0)
				{
					clearGrid[i][j] = 2;
				}
			}
		}
		for (int i = 0; i < clearGrid.length; i++)
		{
			for (int j = 0; j < clearGrid[0].length; j++)
			{
				if (clearGrid[i][j] == 1)
				{
					// Line clears write effect value 17, where ordinary matches write 10 to 14 in
					// iceGrid and 9 in bombGrid.
					iceGrid[i][j] = 17;
					board2[i][j] = 2;
					overlayGrid[i][j] = 2;
					if ((state == 3) & (board[i][j] == 1))
					{
						board[i][j] = 2;
					}
					if ((state == 2) || (state == 4))
					{
						// In states 2 and 4 a blocker of 3 shields the board layer, and the
						// blocker becomes 24 instead.
						if ((invalidBoard[i][j] != 3) & (board[i][j] == 1))
						{
							board[i][j] = 2;
						}
						if (invalidBoard[i][j] == 3)
						{
							bombGrid[i][j] = 17;
							invalidBoard[i][j] = 24;
						}
					}
					blocked = true;
					fired = true;
					matchState = 1;
				}
			}
		}
	}

	private void resolveMatches()
	{
		chainCount2 = 0;
		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				clearGrid[i][j] = 2;
				iceGrid[i][j] = 2;
				effectGrid[i][j] = 2;
				bombGrid[i][j] = 2;
			}
		}
		clearedCount = 0;
		bCount = 0;
		cCount = 0;
		flagR = false;
		flagS = false;
		// Four-runs are found first and set flagR or flagS. The three-run scans count every
		// matching centre, so a run of four adds 2 to bCount and a run in columns 0 to 4 adds 3
		// (centres 1, 2, 3).
		findHorizontal4();
		findHorizontal3();
		findVertical4();
		findVertical3();
		for (int i = 0; i < clearGrid.length; i++)
		{
			for (int j = 0; j < clearGrid[0].length; j++)
			{
				if (clearGrid[i][j] == 1)
				{
					// Colours 4 to 8 map to iceGrid 10 to 14 (value + 6) and become 2. A marked
					// cell with any other value keeps it.
					if (board2[i][j] == 4)
					{
						iceGrid[i][j] = 10;
						board2[i][j] = 2;
					}
					if (board2[i][j] == 5)
					{
						iceGrid[i][j] = 11;
						board2[i][j] = 2;
					}
					if (board2[i][j] == 6)
					{
						iceGrid[i][j] = 12;
						board2[i][j] = 2;
					}
					if (board2[i][j] == 7)
					{
						iceGrid[i][j] = 13;
						board2[i][j] = 2;
					}
					if (board2[i][j] == 8)
					{
						iceGrid[i][j] = 14;
						board2[i][j] = 2;
					}
					// In states 0, 1 and 3, a board-layer 1 under a match becomes 2 with effect 9.
					if (((state == 0) || (state == 1) || (state == 3)) && (board[i][j] == 1))
					{
						effectGrid[i][j] = 9;
						board[i][j] = 2;
					}
					if ((state == 2) || (state == 4))
					{
						if ((invalidBoard[i][j] != 3) & (board[i][j] == 1))
						{
							effectGrid[i][j] = 9;
							board[i][j] = 2;
						}
						if (invalidBoard[i][j] == 3)
						{
							bombGrid[i][j] = 9;
							invalidBoard[i][j] = 24;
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
		// These methods only ever set fired and never clear it, so it must be false on entry for
		// this settle branch to run.
		if (!fired)
		{
			boardStable = true;
			boardReady = true;
			// Each comboTicks value from 1 to 4 raises exactly one flag, and any other value
			// raises none.
			if (comboTicks == 1)
			{
				isGo = true;
				return;
			}
			if (comboTicks == 2)
			{
				isBonus = true;
				return;
			}
			if (comboTicks == 3)
			{
				isOverlayShown = true;
				return;
			}
			if (comboTicks == 4)
			{
				isCombo = true;
			}
		}
	}

	private void updateCascade()
	{
		// Unlike resolveMatches, the run counters and the flagR and flagS flags are not reset
		// here.
		chainCount2 = 0;
		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				clearGrid[i][j] = 2;
				iceGrid[i][j] = 2;
				effectGrid[i][j] = 2;
				bombGrid[i][j] = 2;
			}
		}
		markRunOf4Horizontal();
		markRunOf3Horizontal();
		markRunOf4Vertical();
		markRunOf3Vertical();
		for (int i = 0; i < clearGrid.length; i++)
		{
			for (int j = 0; j < clearGrid[0].length; j++)
			{
				if (clearGrid[i][j] == 1)
				{
					cascading = true;
					if (board2[i][j] == 4)
					{
						iceGrid[i][j] = 10;
						board2[i][j] = 2;
					}
					if (board2[i][j] == 5)
					{
						iceGrid[i][j] = 11;
						board2[i][j] = 2;
					}
					if (board2[i][j] == 6)
					{
						iceGrid[i][j] = 12;
						board2[i][j] = 2;
					}
					if (board2[i][j] == 7)
					{
						iceGrid[i][j] = 13;
						board2[i][j] = 2;
					}
					if (board2[i][j] == 8)
					{
						iceGrid[i][j] = 14;
						board2[i][j] = 2;
					}
					if (((state == 0) || (state == 1) || (state == 3)) && (board[i][j] == 1))
					{
						effectGrid[i][j] = 9;
						board[i][j] = 2;
					}
					if ((state == 2) || (state == 4))
					{
						if ((invalidBoard[i][j] != 3) & (board[i][j] == 1))
						{
							effectGrid[i][j] = 9;
							board[i][j] = 2;
						}
						if (invalidBoard[i][j] == 3)
						{
							bombGrid[i][j] = 9;
							invalidBoard[i][j] = 24;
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
		if (!fired)
		{
			// With no match left the cascade ends. The combo sprite goes just right of
			// backgroundSprite1 at y 265, and the banner goes right of the combo sprite at y 258.
			cascading = false;
			comboTimer = 0;
			comboSprite.setPosition(backgroundSprite1.getX() + backgroundSprite1.getWidth(), 265);
			bannerSprite.setPosition(backgroundSprite1.getX() + comboSprite.getWidth() + backgroundSprite1.getWidth(), 258);
			matchState = 0;
		}
		if (cascading)
		{
			// Counts cascade passes, held at 10 once it passes 9.
			comboTimer++;
			if (comboTimer > 9)
			{
				comboTimer = 10;
			}
		}
	}

	private void findHorizontal3()
	{
		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				// 2 is what cleared cells become, so emptied cells never re-match. Special tiles
				// 15 and 16 and value 23 are never matched either.
				if (board2[i][j] != 0 && board2[i][j] != 2 && board2[i][j] != 15 && board2[i][j] != 16 && board2[i][j] != 23 && (j > 0) & (j < board2[0].length - 1) && (board2[i][j] == board2[i][j - 1]) & (board2[i][j] == board2[i][j + 1]))
				{
					clearGrid[i][j] = 1;
					clearGrid[i][j - 1] = 1;
					clearGrid[i][j + 1] = 1;
					bCount++;
				}
			}
		}
	}

	private void findHorizontal4()
	{
		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				if (board2[i][j] != 0 && board2[i][j] != 2 && board2[i][j] != 15 && board2[i][j] != 16 && board2[i][j] != 23 && (j > 0) & (j < board2[0].length - 2) && (board2[i][j] == board2[i][j - 1]) & (board2[i][j] == board2[i][j + 1]) & (board2[i][j] == board2[i][j + 2]))
				{
					clearGrid[i][j] = 1;
					clearGrid[i][j - 1] = 1;
					clearGrid[i][j + 1] = 1;
					clearGrid[i][j + 2] = 1;
					flagR = true;
				}
			}
		}
	}

	private void findVertical3()
	{
		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				if (board2[i][j] != 0 && board2[i][j] != 2 && board2[i][j] != 15 && board2[i][j] != 16 && board2[i][j] != 23 && (i > 0) & (i < board2.length - 1) && (board2[i][j] == board2[i - 1][j]) & (board2[i][j] == board2[i + 1][j]))
				{
					clearGrid[i][j] = 1;
					clearGrid[i - 1][j] = 1;
					clearGrid[i + 1][j] = 1;
					cCount++;
				}
			}
		}
	}

	private void findVertical4()
	{
		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				if (board2[i][j] != 0 && board2[i][j] != 2 && board2[i][j] != 15 && board2[i][j] != 16 && board2[i][j] != 23 && (i > 0) & (i < board2.length - 2) && (board2[i][j] == board2[i - 1][j]) & (board2[i][j] == board2[i + 1][j]) & (board2[i][j] == board2[i + 2][j]))
				{
					clearGrid[i][j] = 1;
					clearGrid[i - 1][j] = 1;
					clearGrid[i + 1][j] = 1;
					clearGrid[i + 2][j] = 1;
					flagS = true;
				}
			}
		}
	}

    private void markRunOf3Horizontal() {
        // Reading board2[0] means the board must have at least one row.
        final int rows = board2.length, cols = board2[0].length;

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Cells holding 0, 2, 15, 16 or 23 never start a run. clearGrid is only set here,
                // never cleared, and overlapping windows cover runs longer than three.
                if (board2[r][c] != 0  && board2[r][c] != 2  &&
                    board2[r][c] != 15 && board2[r][c] != 16 &&
                    board2[r][c] != 23) {
                    // The & binds tighter than &&, so both bounds are tested before any neighbour
                    // is read.
                    if (c > 0 & c < cols - 1 &&
                        (board2[r][c] == board2[r][c - 1]) & (board2[r][c] == board2[r][c + 1])) {
                        clearGrid[r][c] = 1;
                        clearGrid[r][c - 1] = 1;
                        clearGrid[r][c + 1] = 1;
                    }
                }
            }
        }
    }

    private void markRunOf4Horizontal() {
        final int rows = board2.length, cols = board2[0].length;

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (board2[r][c] != 0          && board2[r][c] != 2 &&
                    board2[r][c] != 15         && board2[r][c] != 16 &&
                    board2[r][c] != 23) {
                    // The window spans c-1..c+2, so c must stay below cols-2.
                    if (c > 0 & c < cols - 2 &&
                        ((board2[r][c] == board2[r][c - 1]) &
                         (board2[r][c] == board2[r][c + 1]) &
                         (board2[r][c] == board2[r][c + 2]))) {
                        clearGrid[r][c]   = 1;
                        clearGrid[r][c - 1] = 1;
                        clearGrid[r][c + 1] = 1;
                        clearGrid[r][c + 2] = 1;
                    }
                }
            }
        }
    }

    private void markRunOf3Vertical() {
        final int rows = board2.length, cols = board2[0].length;

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (board2[r][c] != 0  && board2[r][c] != 2  &&
                    board2[r][c] != 15 && board2[r][c] != 16 &&
                    board2[r][c] != 23) {
                    if (r > 0 & r < rows - 1 &&
                        (board2[r][c] == board2[r - 1][c]) & (board2[r][c] == board2[r + 1][c])) {
                        clearGrid[r][c]   = 1;
                        clearGrid[r - 1][c] = 1;
                        clearGrid[r + 1][c] = 1;
                    }
                }
            }
        }
    }

    private void markRunOf4Vertical() {
        final int rows = board2.length, cols = board2[0].length;

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (board2[r][c] != 0          && board2[r][c] != 2 &&
                    board2[r][c] != 15         && board2[r][c] != 16 &&
                    board2[r][c] != 23) {
                    if (r > 0 & r < rows - 2 &&
                        ((board2[r][c] == board2[r - 1][c]) &
                         (board2[r][c] == board2[r + 1][c]) &
                         (board2[r][c] == board2[r + 2][c]))) {
                        clearGrid[r][c]   = 1;
                        clearGrid[r - 1][c] = 1;
                        clearGrid[r + 1][c] = 1;
                        clearGrid[r + 2][c] = 1;
                    }
                }
            }
        }
    }


    /**
     * Moves the first tile one cellSize step per call toward the second tile's cell. isGo moves it
     * up, isOverlayShown down, isCombo right and isBonus left. Only the first flag set, in that
     * order, is used.
     */
    private void moveActiveSprites() {
        // The shift binds after the multiply, so this is half the board width. For example, 8
        // columns of 30 px with boardX 1 give 1 + 120 - 120 = 1.
        final int boardCenterX =  boardX + 120
                - (board2.length * frameSprites[1].getWidth() >> 1);
        final int colPixelX = boardCenterX
                + colCounts[0] * frameSprites[1].getWidth();
        final int colPixelY = boardY
                + colA[0] * frameSprites[1].getHeight();
        final int rowPixelX = boardCenterX
                + chainRows[0] * frameSprites[1].getWidth();
        final int rowPixelY = boardY
                + chainCols[0] * frameSprites[1].getHeight();

        // This uses the offset from before this call's increment, so the sprite trails the counter
        // by one step.
        final int draggedX = colPixelX + offsetAX * cellSize;
        final int draggedY = colPixelY + offsetAY * cellSize;


        if (isGo) {
            if (colPixelY > rowPixelY) {
                --offsetAY;
                frameSprites[dropTypeA[0]].setPosition(colPixelX, draggedY);
                // The overlay sprite only exists in states 3 and 4. In other states only the tile
                // sprite moves.
                if (state == 3 || state == 4){
                  frameSprites[dropTypeB[0]].setPosition(colPixelX,draggedY);
                }

                }
                // Snaps to the exact target once the step passes it, so positions never overshoot
                // when the distance is not a multiple of cellSize.
                if (draggedY <= rowPixelY) {
                frameSprites[dropTypeA[0]].setPosition(colPixelX, rowPixelY);
                  if (state == 3 || state == 4) {
                frameSprites[dropTypeB[0]].setPosition(colPixelX, rowPixelY);
                    }
                }
        }
        else if (isOverlayShown) {
            if (colPixelY < rowPixelY) {
                ++offsetAY;
                frameSprites[dropTypeA[0]].setPosition(colPixelX, draggedY);
                if (state == 3 || state == 4) {
                frameSprites[dropTypeB[0]].setPosition(colPixelX, draggedY);
                }
                }
                if (draggedY >= rowPixelY) {
                frameSprites[dropTypeA[0]].setPosition(colPixelX, rowPixelY);
                if (state == 3 || state == 4) {
                frameSprites[dropTypeB[0]].setPosition(colPixelX, rowPixelY);
                }
                }
        }

        else if (isCombo) {
            if (colPixelX < rowPixelX) {
               ++offsetAX;
               frameSprites[dropTypeA[0]].setPosition(draggedX,colPixelY);
                if (state == 3 || state == 4) {
               frameSprites[dropTypeB[0]].setPosition(draggedX,colPixelY);
                }
                }
                if (draggedX >= rowPixelX) {
               frameSprites[dropTypeA[0]].setPosition(rowPixelX, colPixelY);
               if (state == 3 || state == 4) {
               frameSprites[dropTypeB[0]].setPosition(rowPixelX, colPixelY);
               }
            }
        } else if (isBonus) {
            if (colPixelX > rowPixelX) {
                --offsetAX;
                frameSprites[dropTypeA[0]].setPosition(draggedX, colPixelY);
                if(state == 3 || state == 4) {
                frameSprites[dropTypeB[0]].setPosition(draggedX, colPixelY);
                }
                }
                if (draggedX <= rowPixelX) {
                frameSprites[dropTypeA[0]].setPosition(rowPixelX, colPixelY);
                if (state == 3 || state == 4) {
                frameSprites[dropTypeB[0]].setPosition(rowPixelX, colPixelY);
                }
                }
        }
    }

    /**
     * Moves the second tile of a swap one cellSize step per call, opposite to the first tile,
     * toward the first tile's cell. On arrival it commits, then resolves or undoes the swap.
     */
    private void settleActiveTiles() {
        final int boardCenterX = boardX + 120
                - (board2.length * frameSprites[1].getWidth() >> 1);
        final int swapTargetX  = boardCenterX + colCounts[0] * frameSprites[1].getWidth();
        final int swapTargetY  = boardY + colA[0]      * frameSprites[1].getHeight();
        final int origX        = boardCenterX + chainRows[0] * frameSprites[1].getWidth();
        final int origY        = boardY + chainCols[0] * frameSprites[1].getHeight();
        final int newX         = origX + accumX * cellSize;
        final int newY         = origY + accumY * cellSize;

        if (isGo) {
            if (origY < swapTargetY) {
                ++accumY;
                frameSprites[dropTypeC[0]].setPosition(origX, newY);
                                        if (state == 3  || state == 4) {
                frameSprites[dropTypeD[0]].setPosition(origX, newY);
                }
            }
            if (newY >= swapTargetY) {
                frameSprites[dropTypeC[0]].setPosition(origX, swapTargetY);
                                        if (state == 3  || state == 4) {
                frameSprites[dropTypeD[0]].setPosition(origX, swapTargetY);
                }
                // The board is only written after the tile snaps to the target. resetMoveState
                // runs first so the next frame does not step again.
                resetMoveState();
                // This commits the swap: the first active cell takes dropTypeC and the second
                // takes dropTypeA.
                board2[colCounts[0]][colA[0]] = (byte) dropTypeC[0];
                board2[chainRows[0]][chainCols[0]] = (byte) dropTypeA[0];
                                        if (state == 3  || state == 4) {
                overlayGrid[colCounts[0]][colA[0]] = (byte) dropTypeD[0];
                overlayGrid[chainRows[0]][chainCols[0]] = (byte) dropTypeB[0];
                }
            }
        }

        else if (isOverlayShown) {
            if (origY > swapTargetY) {
                --accumY;
                frameSprites[dropTypeC[0]].setPosition(origX, newY);
                if (state == 3 || state == 4) {
                frameSprites[dropTypeD[0]].setPosition(origX, newY);
                }
            }
            if (newY <= swapTargetY) {
                frameSprites[dropTypeC[0]].setPosition(origX, swapTargetY);
                if (state == 3 || state == 4) {
                frameSprites[dropTypeD[0]].setPosition(origX, swapTargetY);
                }
                resetMoveState();
                board2[colCounts[0]][colA[0]] = (byte) dropTypeC[0];
                board2[chainRows[0]][chainCols[0]] = (byte) dropTypeA[0];
                if (state == 3 || state == 4) {
                overlayGrid[colCounts[0]][colA[0]] = (byte) dropTypeD[0];
                overlayGrid[chainRows[0]][chainCols[0]] = (byte) dropTypeB[0];
                }
            }
        }

        else if (isCombo) {
            if (origX > swapTargetX) {
                --accumX;
                frameSprites[dropTypeC[0]].setPosition(newX, origY);
                if (state == 3 || state == 4) {
                frameSprites[dropTypeD[0]].setPosition(newX, origY);
                }
            }
            if (newX <= swapTargetX) {
                frameSprites[dropTypeC[0]].setPosition(swapTargetX, origY);
                if (state == 3 || state == 4) {
                frameSprites[dropTypeD[0]].setPosition(swapTargetX, origY);
                }
                resetMoveState();
                board2[colCounts[0]][colA[0]] = (byte) dropTypeC[0];
                board2[chainRows[0]][chainCols[0]] = (byte) dropTypeA[0];
                if (state == 3 || state == 4) {
                overlayGrid[colCounts[0]][colA[0]] = (byte) dropTypeD[0];
                overlayGrid[chainRows[0]][chainCols[0]] = (byte) dropTypeB[0];
                }
                }
        }


        else if (isBonus) {
            if (origX < swapTargetX) {
                ++accumX;
                frameSprites[dropTypeC[0]].setPosition(newX, origY);
                if (state == 3 || state == 4) {
                frameSprites[dropTypeD[0]].setPosition(newX, origY);
                }
            }
            if (newX >= swapTargetX) {
                frameSprites[dropTypeC[0]].setPosition(swapTargetX, origY);
                if (state == 3 || state == 4) {
                frameSprites[dropTypeD[0]].setPosition(swapTargetX, origY);
                }

                resetMoveState();

                board2[colCounts[0]][colA[0]] = (byte) dropTypeC[0];
                board2[chainRows[0]][chainCols[0]] = (byte) dropTypeA[0];
                if (state == 3 || state == 4) {
                overlayGrid[colCounts[0]][colA[0]] = (byte) dropTypeD[0];
                overlayGrid[chainRows[0]][chainCols[0]] = (byte) dropTypeB[0];
                }
            }
        }

        // resetMoveState always clears boardStable, so this block always runs on the call where
        // the tiles land.
        if (!boardStable) {
            if (!boardReady) {
                // If either swapped cell holds 15 or 16, the swap goes to markMatches instead of
                // resolveMatches.
                if (board2[colCounts[0]][colA[0]] == 15  ||
                    board2[colCounts[0]][colA[0]] == 16 ||
                    board2[chainRows[0]][chainCols[0]]  == 15 ||
                    board2[chainRows[0]][chainCols[0]]  == 16) {
                    markMatches();
                } else {
                    resolveMatches();
                }
                if (state == 3 || state == 4) {
                clearExplodedTiles();
                }
            } else {
                // Swap is undone: tiles and overlay cells go back
                boardReady = false;
                // Values pass through a byte cast, so only the low 8 bits of each drop type are
                // stored.
                board2[colCounts[0]][colA[0]] = (byte) dropTypeA[0];
                board2[chainRows[0]][chainCols[0]] = (byte) dropTypeC[0];
                if (state == 3 || state == 4) {
                dropTypeB[0] = overlayGrid[colCounts[0]][colA[0]];
                dropTypeD[0] = overlayGrid[chainRows[0]][chainCols[0]];
                overlayGrid[colCounts[0]][colA[0]] = (byte) dropTypeD[0];
                overlayGrid[chainRows[0]][chainCols[0]] = (byte) dropTypeB[0];
                clearExplodedTiles();
                }
            }
        }
    }

    private void decrementOverlayCounters() {
        for (int col = 0; col < overlayGrid.length; ++col) {
            for (int row = 0; row < overlayGrid[0].length; ++row) {
                if (overlayGrid[col][row] != 2 &
                    overlayGrid[col][row] != 0) {

                    // Each pass counts an overlay value down by one, except that 18 jumps to 24.
                    // For example, 20 becomes 19, then 18, then 24. Cells holding 0 or 2 are never
                    // touched.
                    if (overlayGrid[col][row] != 18) {
                        // The two active cells also mirror the new value into dropTypeB/dropTypeD,
                        // so their sprite frames keep matching the grid.
                        if (colCounts[0] == col & colA[0] == row) {
                            dropTypeB[0] = (byte) (overlayGrid[col][row] - 1);
                        } else if (chainRows[0] == col & chainCols[0] == row) {
                            dropTypeD[0] = (byte) (overlayGrid[col][row] - 1);
                        }
                        overlayGrid[col][row] = (byte) (overlayGrid[col][row] - 1);
                    }
                    else if (overlayGrid[col][row] == 18) {
                        if (colCounts[0] == col & colA[0] == row) {
                            dropTypeB[0] = 24;
                        } else if (chainRows[0] == col & chainCols[0] == row) {
                            dropTypeD[0] = 24;
                        }
                        overlayGrid[col][row] = 24;
                    }
                }
            }
        }
    }

    private void clearExplodedTiles() {
        for (int col = 0; col < overlayGrid.length; ++col) {
            for (int row = 0; row < overlayGrid[0].length; ++row) {
                if (overlayGrid[col][row] != 2 &
                    overlayGrid[col][row] != 0) {
                    // A 24 in the overlay marks a tile due to clear. It resets shakeFrame even
                    // while boardReady holds the clear back.
                    if (overlayGrid[col][row] == 24) {
                        shakeFrame = 0;
                        // The separate != tests need the column to differ from both active columns
                        // and the row from both active rows, so this block skips whole lines,
                        // not just the two active cells. The block below clears every 24 cell
                        // anyway whenever boardReady is false.
                        if (!boardReady & colCounts[0] != col & colA[0] != row &
                            chainRows[0] != col & chainCols[0] != row) {
                            isShaking = true;
                            shakeGrid[col][row] = 9;
                            overlayGrid[col][row] =2;
                            board2[col][row] = 24;
                        }

                        if (!boardReady &
                            colCounts[0] == col & colA[0] == row) {
                            dropTypeB[0] = 2;
                        } else if (!boardReady &
                                     chainRows[0] == col & chainCols[0] == row) {
                            dropTypeD[0] = 2;
                        }

                        // A cleared cell sets 9 in shakeGrid, 2 in the overlay and 24 in board2.
                        // Active cells also drop their overlay frame to 2.
                        if (!boardReady) {
                            isShaking       = true;
                            shakeGrid[col][row] = 9;
                            overlayGrid[col][row] = 2;
                            board2[col][row] = 24;
                        }
                    }
                }
            }
        }
    }


    /**
     * Clears every step counter and direction flag so the next swap starts from its cell origin.
     */
    private void resetMoveState() {
        offsetAX = offsetAY = accumX = accumY = 0;
        isGo = isOverlayShown = false;
        isCombo     = isBonus = false;
        boardStable = false;
        cursorFrame = 0;
    }

    /**
     * Moves each tile one cell toward the higher second index into an empty (2) cell. Cells
     * holding 0 are neither moved nor filled.
     */
    private void shiftTilesRight() {
        isReady               = true;
        shiftPending = false;

        for (int col = 0; col < board2.length; ++col) {
            // The scan runs forward through the same array, so a tile moved to row+1 is checked
            // again and can slide several cells in one pass.
            for (int row = 0; row < board2[0].length - 1; ++row) {
                if (board2[col][row] != 0 & board2[col][row] != 2 &
                    board2[col][row + 1] == 2) {
                    board2[col][row + 1] = board2[col][row];
                    board2[col][row]     = 2;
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
     * Only comboSprite is moved. The sprite passed in is only used for its x position.
     */
    private void alignLeftSprite(Sprite sprite, boolean isActive) {
        final int limitX = 130;
        if (isActive && sprite.getX() < limitX) {
            comboSprite.setPosition(134,265);
        }
    }

    private void alignRightSprite(Sprite sprite, boolean isActive) {
        final int limitX = 130 + comboSprite.getWidth();
        if (isActive && sprite.getX() < limitX) {
            bannerSprite.setPosition(134 + comboSprite.getWidth(),258);
        }
    }

    /**
     * The first call only starts the timer and returns false. A later call returns true once more
     * than duration ms have passed, then resets to 0 so the next call starts timing again.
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

    private void saveRecords() {

        if (soundEnabled) {
            actionType = 1;
            RecordStore writeRMS = null;
            // A failed delete is ignored, as is a missing store.
            try { RecordStore.deleteRecordStore("RMS"); } catch (Exception e) {}
            try {
                // If the open fails, writeRMS stays null. The calls below then throw and are
                // caught, so nothing is written.
                writeRMS = RecordStore.openRecordStore("RMS", true);
            } catch (Exception e) {
                System.err.println("Failed creating writeRMS record store!");
            }
            // The values are stored as decimal text in records 1, 2 and 3, in the order that
            // loadRecords parses them.
            byte[] rmsRecordA = Integer.toString(offsetX).getBytes();
            byte[] rmsRecordB = Integer.toString(highScore).getBytes();
            byte[] rmsRecordC = Integer.toString(actionType).getBytes();
            try {
                writeRMS.addRecord(rmsRecordA,0,rmsRecordA.length);
                writeRMS.addRecord(rmsRecordB,0,rmsRecordB.length);
                writeRMS.addRecord(rmsRecordC,0,rmsRecordC.length);
                // setRecord overwrites IDs 1 to 3 whatever IDs the adds above were given.
                writeRMS.setRecord(1,rmsRecordA,0,rmsRecordA.length);
                writeRMS.setRecord(2,rmsRecordB,0,rmsRecordB.length);
                writeRMS.setRecord(3,rmsRecordC,0,rmsRecordC.length);
            } catch (Exception e) {
                System.err.println("Failed writing RMSrecord!");
            }
            try { writeRMS.closeRecordStore(); } catch (Exception e) {
                System.err.println("Failed closing record store!");
            }
        }
    }

    private void loadRecords() {
        RecordStore readRMS = null;
        try {
            readRMS = RecordStore.openRecordStore("RMS", false);
        } catch (Exception e){}
        // If there is no store, offsetX and highScore become 0 and actionType is left unchanged.
        if (readRMS != null) {
            try {
                byte[] rmsRecordA = readRMS.getRecord(1);
                String rmsStringA = new String(rmsRecordA);
                byte[] rmsRecordB = readRMS.getRecord(2);
                String rmsStringB = new String(rmsRecordB);
                byte[] rmsRecordC = readRMS.getRecord(3);
                String rmsStringC = new String(rmsRecordC);
                // The fields are parsed in order, so a bad record leaves the earlier fields
                // updated and the later ones unchanged.
                offsetX = Integer.parseInt(rmsStringA);
                highScore = Integer.parseInt(rmsStringB);
                actionType = Integer.parseInt(rmsStringC);

            } catch(Exception e) {
                System.err.println("Failed reading record!");
            }
            try {
                readRMS.closeRecordStore();
            } catch (Exception e) {
                System.err.println("Failed closing record store!");
            }
        } else {
            offsetX = 0;
            highScore   = 0;
        }
    }

    /**
     * Draws 240 columns, each 1 px wide and 320 tall. With a scanlength of 1 this reads
     * stripBuffer[0..319], one colour per row, so the buffer needs at least 320 entries.
     */
    private static void drawBackgroundStrip(int startX, int startY, Graphics gr, int[] stripBuffer) {
        for (int dx = 0; dx < 240; dx++) {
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
