import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen
{

	private long frameDelay;
	private boolean finished;
	public MusicSettingCanvas canvas;
	public Graphics graphics;
	private boolean paused = false;
	private boolean isThirdMode = true;
	private boolean gameOver = false;
	private boolean showReady = true;
	private boolean showGo = false;
	private boolean showClear = false;
	private boolean showLevelUp = false;
	private boolean showGameOver = false;
	private boolean showReset = false;
	private boolean comboActive = false;
	private boolean timeUp = false;
	private boolean selecting = false;
	private boolean swapping = false;
	private boolean dropping = false;
	private boolean matching = false;
	private boolean levelCleared = false;
	private int stateTimer = 0;
	private boolean hintShown = false;
	private boolean shuffling = false;
	private int animFrame = 0;
	private int animTimer = 0;
	private int flashTimer = 0;
	private boolean keyUp = false;
	private boolean keyDown = false;
	private boolean keyLeft = false;
	private boolean keyRight = false;
	private boolean keyFire = false;
	private int timeLimit = 300;
	private int timeStep = 1;
	private int comboThreshold = 7;
	private int scoreMultiplier = 1;
	private int timePenalty = -10;
	private int timeBonus = 1;
	private int barLength = 38;
	private int letterSeedA = 4;
	private int cellSpacing = 12;
	private int moveSpeed = 10;
	private int levelUpScore = 3200;
	public Entity swapEffect;
	public Entity dropEffect;
	public Entity clearEffect;
	public Entity fireEffect;
	public Entity iceEffect;
	public Entity waterEffect;
	public Entity comboEffect;
	private Sprite bonusSprite;
	private Sprite bonusGlowSprite;
	private Sprite arrowSprite;
	private Sprite hintSprite;
	private Sprite cursorSprite;
	private Sprite explosionSprite;
	private Sprite[] effectSprites;
	private short effectFrame = 0;
	private short effectTimer = 0;
	private int score = 0;
	private int displayedScore = 0;
	private short hintTimer;
	private int typeLevel;
	private boolean soundEnabled = false;
	private Sprite resetSprite;
	private Sprite smallDigitSprite;
	private Sprite timeBarSprite;
	private Sprite backgroundSprite;
	private Sprite boardBackgroundSprite;
	private Sprite comboNumSprite;
	private Sprite numberSprite;
	private Sprite comboSprite;
	private Sprite clearSprite;
	private Sprite readySprite;
	private Sprite goSprite;
	private Sprite gameOverSprite;
	private Sprite levelUpSprite;
	private byte[][] board;
	private byte[][] selectGrid2;
	private byte[][] board2;
	private byte[][] invalidBoard;
	private byte[][] starGrid;
	private byte[][] errorFlashGrid;
	private byte[][] highlightGrid;
	private byte[][] endCutGrid;
	private byte[][] redTileGrid;
	private byte[][] blockLayerGrid;
	private Sprite[] deselectTiles;
	private Sprite choiceSprite;
	private short selectTimer = 0;
	private int selectedRow = 0;
	private int selectedCol = 0;
	private int targetRow = 0;
	private int targetCol = 0;
	private int moveCount = 0;
	private int snakeTimerThreshold;
	private int timeCounter = 0;
	private int elapsed = 0;
	private int clearCount = 0;
	private int bonusScore = 0;
	private int level = 0;
	private int dropOffset = 0;
	private int swapOffset = 0;
	private int flashCount = 0;
	private int readyTimer = 0;
	private int timeBarLength = 189;
	private int stageIndex;
	private int roundIndex;
	private int comboNumber = 0;
	private int resetsLeft = 3;
	private int comboTimer = 0;
	private int comboCount = 0;
	private int[] blinkSequence = {0, 1, 2, 3, 2, 3, 2};
	private int blinkIndex = 0;
	private int stageResult;
	private int cursorRow;
	private int cursorCol;
	private int[] matchSumGrid;
	private int[] deleteCheckGrid;
	private int[] matchTypeGrid;
	private int[] matchColorGrid;
	private int[] matchCellMarkGrid;
	private int[] deleteMarkGrid;
	private int[] matchRowMarkGrid;
	private int[] matchColMarkGrid;
	private int cursorX;
	private int cursorY;
	private int dragX;
	private int dragY;
	private long startTime = 0L;
	private long pauseTime = 0L;
	private Random rngPattern;
	private Random rngDirection;
	private Random rngCell;
	private Random rngCol;
	private short stageMusicType = 0;
	private short stageTimer = 0;
	private short bonusTimer;
	public int[] darkLine = new int[320];
	public int[] lightLine = new int[320];

	public GameScreen(MusicSettingCanvas c, Graphics g, int typelevel) {
		super();
		this.canvas = c;
		this.graphics = g;
		this.typeLevel = typelevel;

		((Canvas)c).setFullScreenMode(true);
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
		deselectTiles = new Sprite[25];
		errorFlashGrid = new byte[8][8];
		highlightGrid = new byte[8][8];
		endCutGrid = new byte[8][8];
		selectGrid2 = new byte[8][8];
		starGrid = new byte[8][8];
		redTileGrid = new byte[8][8];
		blockLayerGrid = new byte[8][8];
		// The match and delete arrays start with one element each.
		matchSumGrid = new int[1];
		matchTypeGrid = new int[1];
		matchColorGrid = new int[1];
		matchCellMarkGrid = new int[1];
		matchRowMarkGrid = new int[1];
		matchColMarkGrid = new int[1];
		deleteCheckGrid = new int[1];
		deleteMarkGrid = new int[1];
		try
		{
			backgroundSprite = new Sprite(Image.createImage("/image/background_1.png"));
			boardBackgroundSprite = new Sprite(Image.createImage("/image/background_2.png"));
			deselectTiles[0] = new Sprite(Image.createImage("/image/frame_black.png"), 27, 27);
			deselectTiles[1] = new Sprite(Image.createImage("/image/frame_fire.png"), 27, 27);
			deselectTiles[2] = new Sprite(Image.createImage("/image/frame_0.png"), 27, 27);
			deselectTiles[4] = new Sprite(Image.createImage("/image/frame_blue.png"), 27, 27);
			deselectTiles[5] = new Sprite(Image.createImage("/image/frame_green.png"), 27, 27);
			deselectTiles[6] = new Sprite(Image.createImage("/image/frame_purple.png"), 27, 27);
			deselectTiles[7] = new Sprite(Image.createImage("/image/frame_ice.png"), 27, 27);
			deselectTiles[8] = new Sprite(Image.createImage("/image/frame_water.png"), 27, 27);
			deselectTiles[14] = new Sprite(Image.createImage("/image/frame_water_ban.png"), 50, 50);
			choiceSprite = new Sprite(Image.createImage("/image/frame_choice.png"), 33, 32);
			timeBarSprite = new Sprite(Image.createImage("/image/time_bar.png"), 1, 15);
			smallDigitSprite = new Sprite(Image.createImage("/image/12345.png"), 9, 9);
			comboSprite = new Sprite(Image.createImage("/image/combo.png"));
			numberSprite = new Sprite(Image.createImage("/image/number.png"), 15, 20);
			clearSprite = new Sprite(Image.createImage("/image/clear.png"), 122, 40);
			readySprite = new Sprite(Image.createImage("/image/ready.png"), 131, 38);
			goSprite = new Sprite(Image.createImage("/image/go.png"), 76, 36);
			gameOverSprite = new Sprite(Image.createImage("/image/gameover.png"), 130, 62);
			levelUpSprite = new Sprite(Image.createImage("/image/levelup.png"), 143, 33);
			resetSprite = new Sprite(Image.createImage("/image/reset.png"), 124, 42);
			comboNumSprite = new Sprite(Image.createImage("/image/combo_num.png"), 34, 35);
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
		fillDarkBuffer(darkLine, 1996488704);
		fillLightBuffer(lightLine, 2013265919);
		soundEnabled = MusicSettingCanvas.isSoundEnabled();
		// x = 120 - width / 2 centres a sprite horizontally on x = 120; the same rule places the
		// banners below.
		backgroundSprite.setPosition(120 - backgroundSprite.getWidth() / 2, 160 - backgroundSprite.getHeight() / 2);
		boardBackgroundSprite.setPosition(backgroundSprite.getX() + 10, 173);
		timeBarSprite.setPosition(5, 14);
		// The combo label sits just past the right edge of the background, with its number placed
		// directly after it.
		comboSprite.setPosition(backgroundSprite.getX() + backgroundSprite.getWidth(), 265);
		comboNumSprite.setFrame(comboNumber);
		comboNumSprite.setPosition(backgroundSprite.getX() + comboSprite.getWidth() + backgroundSprite.getWidth(), 258);
		int[] fireSequence = {0, 1, 2, 1, 0};
		// Ping-pong sequence, so the fire frame animates 0→2 and back without a jump.
		deselectTiles[1].setFrameSequence(fireSequence);
		readySprite.setPosition(120 - readySprite.getWidth() / 2, 128);
		goSprite.setPosition(120 - goSprite.getWidth() / 2, 128);
		clearSprite.setPosition(120 - clearSprite.getWidth() / 2, 128);
		levelUpSprite.setPosition(120 - levelUpSprite.getWidth() / 2, 128);
		gameOverSprite.setPosition(120 - gameOverSprite.getWidth() / 2, 112);
		resetSprite.setPosition(120 - resetSprite.getWidth() / 2, 128);
		startLevel();
	}

	private void startLevel()
	{
		// Only typeLevel 1 and 2 start anything; any other value leaves the board unset.
		if (typeLevel == 1)
		{
			stageIndex = 0;
			roundIndex = 0;
			stageMusicType = 0;
			// stageMusicType must already hold the wanted set here, because prepareStage1 chooses
			// between the stage 1A and 1B layouts from it.
			prepareStage1();
			startStage1A();
			return;
		}
		if (typeLevel == 2)
		{
			loadProgress();
			// advance one round, or one stage after the fifth round
			if (stageResult == 0)
			{
				stageIndex = 0;
				roundIndex = 0;
			} else if (stageResult == 1)
			{
				// Rounds run 0..4 within each of stages 0..4. After stage 4 round 4 the indices
				// stay at 4/4, so the last round repeats.
				if (roundIndex != 4)
				{
					roundIndex++;
				} else if (((stageIndex != 4 ? 1 : 0) & (roundIndex == 4 ? 1 : 0)) != 0)
				{
					stageIndex++;
					roundIndex = 0;
				} else if (((stageIndex == 4 ? 1 : 0) & (roundIndex == 4 ? 1 : 0)) != 0)
				{
					stageIndex = 4;
					roundIndex = 4;
				}
			}
			if (stageIndex == 0)
			{
				prepareStage1();
				stageMusicType = 0;
				startStage1A();
				return;
			}
			if (stageIndex == 1)
			{
				prepareStage1();
				stageMusicType = 1;
				startStage1B();
				return;
			}
			if (stageIndex == 2)
			{
				// A null slot 15 means the stage 2 sprites are not loaded yet. Later stages also
				// need every earlier stage's set, so each check is repeated here.
				if (deselectTiles[15] == null)
				{
					loadStage2Sprites();
				}
				prepareStage2();
				stageMusicType = 2;
				startStage2();
				return;
			}
			if (stageIndex == 3)
			{
				if (deselectTiles[15] == null)
				{
					loadStage2Sprites();
				}
				if (deselectTiles[19] == null)
				{
					loadStage3Sprites();
				}
				prepareStage3();
				stageMusicType = 3;
				startStage3();
				return;
			}
			if (stageIndex == 4)
			{
				if (deselectTiles[15] == null)
				{
					loadStage2Sprites();
				}
				if (deselectTiles[19] == null)
				{
					loadStage3Sprites();
				}
				if (bonusSprite == null)
				{
					loadStage4Sprites();
				}
				prepareStage4();
				stageMusicType = 4;
				startStage4();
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

		if (stageMusicType == 0)
		{
			generateLevelStage1A();
		}
		if (stageMusicType == 1)
		{
			generateLevelStage1B();
		}

		for (int i = 0; i < board.length; i++)
		{
			for (int j = 0; j < board[0].length; j++)
			{
				if (((board[i][j] != 0 ? 1 : 0) & (board[i][j] != 1 ? 1 : 0)) != 0)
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
					// letterSeedA).
					board2[i][j] = (byte) (getRandomDirection() + letterSeedA);
					// errorFlashGrid is only cleared while isThirdMode is set.
					if (isThirdMode)
					{
						errorFlashGrid[i][j] = 0;
					}
				}

			}
		}

		checkAndClearTwo();

		placeHintSpritesRandomly();

	}

	private void prepareStage2()
	{

		generateLevelStage2();

		for (int i = 0; i < board.length; i++)
		{
			for (int j = 0; j < board[0].length; j++)
			{
				if (((board[i][j] != 0 ? 1 : 0) & (board[i][j] != 1 ? 1 : 0)) != 0)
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
				// (pattern 0..4 plus letterSeedA).
				if (((board2[i][j] != 0 ? 1 : 0) & (board2[i][j] != 4 ? 1 : 0)) != 0)
				{
					board2[i][j] = (byte) (getRandomPattern() + letterSeedA);
					if (isThirdMode)
					{
						errorFlashGrid[i][j] = 0;
					}
				}

			}
		}

		checkAndClearTwo();

		placeHintSpritesRandomly();

	}

	private void prepareStage3()
	{

		generateLevelStage3();

		for (int i = 0; i < board.length; i++)
		{
			for (int j = 0; j < board[0].length; j++)
			{
				if (((board[i][j] != 0 ? 1 : 0) & (board[i][j] != 1 ? 1 : 0)) != 0)
				{
					board[i][j] = 1;
				}

			}

		}

		for (int i = 0; i < redTileGrid.length; i++)
		{
			for (int j = 0; j < redTileGrid[0].length; j++)
			{
				// Stages 3 and 4 start with every cell of both layers at 2.
				redTileGrid[i][j] = 2;
				blockLayerGrid[i][j] = 2;
			}

		}

		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				if (((board2[i][j] != 0 ? 1 : 0) & (board2[i][j] != 4 ? 1 : 0)) != 0)
				{
					board2[i][j] = (byte) (getRandomPattern() + letterSeedA);
					if (isThirdMode)
					{
						errorFlashGrid[i][j] = 0;
					}
				}

			}

		}

		checkAndClearTwo();

		placeHintSpritesRandomly();

	}

	private void prepareStage4()
	{

		generateLevelStage4();

		for (int i = 0; i < board.length; i++)
		{
			for (int j = 0; j < board[0].length; j++)
			{
				if (((board[i][j] != 0 ? 1 : 0) & (board[i][j] != 1 ? 1 : 0)) != 0)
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

		for (int i = 0; i < redTileGrid.length; i++)
		{
			for (int j = 0; j < redTileGrid[0].length; j++)
			{
				redTileGrid[i][j] = 2;
				blockLayerGrid[i][j] = 2;
			}
		}

		for (int i = 0; i < board2.length; i++)
		{
			for (int j = 0; j < board2[0].length; j++)
			{
				if (((board2[i][j] != 0 ? 1 : 0) & (board2[i][j] != 4 ? 1 : 0)) != 0)
				{
					board2[i][j] = (byte) (getRandomPattern() + letterSeedA);
					if (isThirdMode)
					{
						errorFlashGrid[i][j] = 0;
					}
				}

			}
		}

		checkAndClearTwo();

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

		cursorRow = getRandomCellRow();
		cursorCol = getRandomCellCol();
		// getRandomCellCol can return board[0].length itself, so clamp it to the last column.
		if (cursorCol >= board[0].length)
		{

			cursorCol = board[0].length - 1;
		}

		// Redraws at most once per board cell (64 times on 8×8). The last draw is kept whether or
		// not it lands on a cell equal to 1.
		for (int i = 0; i < board.length; i++)
		{
			for (int j = 0; j < board[0].length; j++)
			{
				if (board[cursorRow][cursorCol] != 1)
				{

					cursorRow = getRandomCellRow();
					cursorCol = getRandomCellCol();
					if (cursorCol >= board[0].length)
					{

						cursorCol = board[0].length - 1;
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

}
