import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Holds the whole game state and draws it. Grid cell values double as indices into frameSprites,
 * and the banner, fade and board timers are all advanced from renderScreen.
 */
public final class GameScreen {
    public MainCanvas canvas;
    private boolean animating = false;
    private boolean animateOn = true;
    private boolean cascading = false;
    private boolean active = true;
    private boolean stageIntro = false;
    private boolean isAnimating = false;
    private boolean failPending = false;
    private boolean fired = false;
    private boolean boardStable = false;
    private boolean shiftPending = false;
    private boolean isReady = false;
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
    private int blinkPeriod = 1;
    private int minOffset = -10;
    private int boardX = 1;
    private int boardY = 38;
    private int colorBase = 4;
    private int cellSize2 = 12;
    private int rowCount = 10;
    private int targetScore = 3200;
    public MidiPlayer fxLeft;
    public MidiPlayer bottomPanel;
    public MidiPlayer fxTop;
    public MidiPlayer bonusView;
    public MidiPlayer fxBottom;
    public MidiPlayer effectPanel;
    public MidiPlayer failMusic;
    private Sprite endSprite;
    private Sprite backgroundSprite;
    private Sprite hintSprite;
    private Sprite mapSprite;
    private Sprite iconSprite;
    private Sprite gaugeSprite;
    private Sprite[] accountSprites;
    private short accountIndex = 0;
    private short cursorY = 0;
    private int offsetX2 = 0;
    private int offsetY = 0;
    private short gaugeLevel;
    private boolean overlayShown = false;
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
    private byte[][] blockerGrid;
    private byte[][] bombGrid;
    private byte[][] animGrid;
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
    private int recolorInterval;
    private int idleTicks = 0;
    private int delayCounter = 0;
    private int clearTicks = 0;
    private int holdTicks = 0;
    private int blinkCount = 0;
    private int elapsedTicks = 0;
    private int tileAnimTicks = 0;
    private int frameCount = 0;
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
    // current screen
    private short state = 0;
    /**
     * Screen that state 23 switches to when its fade ends.
     */
    private short lastType = 0;
    /**
     * Screen that the menu returns to on resume or restart.
     */
    private short lastIndex;
    public int[] paletteA = new int[320];
    public int[] paletteB = new int[320];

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
                                board2[i][i1] = (byte) (randomDirection() + colorBase);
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
                // animTicks is a multiple of recolorInterval, so all idle cells start together.
                // The increment runs before the zero test and the clamp runs after it, so a cell
                // that wraps from 2 to 0 waits at least one frame before it starts again.
                for (int i = 0; i < animGrid.length; i++) {
                    for (int i1 = 0; i1 < animGrid[0].length; i1++) {
                        if (animGrid[i][i1] != 0) {
                            animGrid[i][i1]++;
                        }
                        if (animGrid[i][i1] == 0) {
                            pickRandomX();
                            // recolorInterval is used as a modulus here and is not set in this
                            // class. It must be positive before any screen with animateOn renders,
                            // or this throws ArithmeticException.
                            if (animTicks % recolorInterval == 0) {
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
                    // The fxLeft player is closed only when stage 0 is left. effectPanel is closed
                    // after every round.
                    if (fxLeft != null) {
                        fxLeft.close();
                        fxLeft = null;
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
                highScore = highScore;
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
                    drawBackgroundStripAlt(0, 0, g, paletteB);
                }
                animFrame = wrapIndex(animFrame, 8);
                // the board is refilled with new tiles during the fade
                if (animFrame == 1 & animFrame != 0) {

                    for (int i = 0; i < board2.length; i++) {
                        for (int i1 = 0; i1 < board2[0].length; i1++) {
                            // Cells holding 0, 15, 16 or 23 survive the shuffle; every other cell
                            // is redrawn at random. state still holds the stage number here, so
                            // stages 0 and 1 use randomDirection and stages 2 to 4 use
                            // randomPatternIndex, matching their normal refill.
                            if (board2[i][i1] != 0 & board2[i][i1] != 15 & board2[i][i1] != 16 & board2[i][i1] != 23) {
                                if ((state != 0) & state != 1) {
                                    board2[i][i1] = (byte) (randomPatternIndex() + colorBase);
                                } else {
                                    board2[i][i1] = (byte) (randomDirection() + colorBase);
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
                                board2[i][i1] = (byte) (randomDirection() + colorBase);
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
                            pickRandomX();
                            if (animTicks % recolorInterval == 0) {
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
                        loadStage2Tiles();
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
                    // The bottomPanel player is closed only when stage 1 is left.
                    if (bottomPanel != null) {
                        bottomPanel.close();
                        bottomPanel = null;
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
                highScore = highScore;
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
                    drawBackgroundStripAlt(0, 0, g, paletteB);
                }
                animFrame = wrapIndex(animFrame, 8);
                if (animFrame == 1 & animFrame != 0) {

                    for (int i = 0; i < board2.length; i++) {
                        for (int i1 = 0; i1 < board2[0].length; i1++) {
                            if (board2[i][i1] != 0 & board2[i][i1] != 15 & board2[i][i1] != 16 & board2[i][i1] != 23) {
                                if ((state != 0) & state != 1) {
                                    board2[i][i1] = (byte) (randomPatternIndex() + colorBase);
                                } else {
                                    board2[i][i1] = (byte) (randomDirection() + colorBase);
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
                    frameSprites[blockerGrid[i][i1]].setPosition(120 - ((blockerGrid.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    frameSprites[blockerGrid[i][i1]].paint(g);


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
                                            board2[i][i1] = (byte) (randomPatternIndex() + colorBase);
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
                                            board2[i][i1] = (byte) (randomPatternIndex() + colorBase);
                                        }
                                    }
                                    if (cCount < 3 & flagS) {
                                        clearedCount++;
                                        if (clearedCount == 1) {
                                            board2[i][i1] = 15;
                                        }
                                        if (clearedCount > 1) {
                                            board2[i][i1] = (byte) (randomPatternIndex() + colorBase);
                                        }
                                    }
                                    if (bCount < 3 & flagR) {
                                        clearedCount++;
                                        if (clearedCount == 1) {
                                            board2[i][i1] = 16;
                                        }
                                        if (clearedCount > 1) {
                                            board2[i][i1] = (byte) (randomPatternIndex() + colorBase);
                                        }
                                    }
                                    // With no count at 3 and neither flag set, every empty cell
                                    // gets a plain random tile, and clearedCount is left
                                    // unchanged.
                                    if (cCount < 3 & bCount < 3 & !flagS & !flagR) {
                                        board2[i][i1] = (byte) (randomPatternIndex() + colorBase);
                                    }
                                }
                                if (cascading) {
                                    board2[i][i1] = (byte) (randomPatternIndex() + colorBase);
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
                            pickRandomX();
                            if (animTicks % recolorInterval == 0) {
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
                        loadStage3Tiles();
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
                    // The fxTop player is closed only when stage 2 is left.
                    if (fxTop != null) {
                        fxTop.close();
                        fxTop = null;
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
                highScore = highScore;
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
                    drawBackgroundStripAlt(0, 0, g, paletteB);
                }
                animFrame = wrapIndex(animFrame, 8);
                if (animFrame == 1 & animFrame != 0) {

                    for (int i = 0; i < board2.length; i++) {
                        for (int i1 = 0; i1 < board2[0].length; i1++) {
                            if (board2[i][i1] != 0 & board2[i][i1] != 15 & board2[i][i1] != 16 & board2[i][i1] != 23) {
                                if ((state != 0) & state != 1) {
                                    board2[i][i1] = (byte) (randomPatternIndex() + colorBase);
                                } else {
                                    board2[i][i1] = (byte) (randomDirection() + colorBase);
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
                                            board2[i][i1] = (byte) (randomPatternIndex() + colorBase);
                                        }
                                    }
                                    if (bCount >= 3) {
                                        clearedCount++;
                                        if (clearedCount == 1) {
                                            board2[i][i1] = 16;
                                        }
                                        if (clearedCount > 1) {
                                            board2[i][i1] = (byte) (randomPatternIndex() + colorBase);
                                        }
                                    }
                                    if (cCount < 3 & flagS) {
                                        clearedCount++;
                                        if (clearedCount == 1) {
                                            board2[i][i1] = 15;
                                        }
                                        if (clearedCount > 1) {
                                            board2[i][i1] = (byte) (randomPatternIndex() + colorBase);
                                        }
                                    }
                                    if (bCount < 3 & flagR) {
                                        clearedCount++;
                                        if (clearedCount == 1) {
                                            board2[i][i1] = 16;
                                        }
                                        if (clearedCount > 1) {
                                            board2[i][i1] = (byte) (randomPatternIndex() + colorBase);
                                        }
                                    }
                                    if (cCount < 3 & bCount < 3 & !flagS & !flagR) {
                                        board2[i][i1] = (byte) (randomPatternIndex() + colorBase);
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
                                            board2[i][i1] = (byte) (randomPatternIndex() + colorBase);
                                        }
                                        if (clearedCount > 1) {
                                            if (overlayGrid[i][i1] == 2) {
                                                overlayGrid[i][i1] = 2;
                                            }
                                            board2[i][i1] = (byte) (randomPatternIndex() + colorBase);
                                        }
                                    } else if (comboTimer < 2) {
                                        board2[i][i1] = (byte) (randomPatternIndex() + colorBase);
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
                            pickRandomX();
                            if (animTicks % recolorInterval == 0) {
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
                    // The bonusView player is closed only when stage 3 is left.
                    if (bonusView != null) {
                        bonusView.close();
                        bonusView = null;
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
                highScore = highScore;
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
                    drawBackgroundStripAlt(0, 0, g, paletteB);
                }
                animFrame = wrapIndex(animFrame, 8);
                if (animFrame == 1 & animFrame != 0) {

                    for (int i = 0; i < board2.length; i++) {
                        for (int i1 = 0; i1 < board2[0].length; i1++) {
                            if (board2[i][i1] != 0 & board2[i][i1] != 15 & board2[i][i1] != 16 & board2[i][i1] != 23) {
                                if ((state != 0) & state != 1) {
                                    board2[i][i1] = (byte) (randomPatternIndex() + colorBase);
                                } else {
                                    board2[i][i1] = (byte) (randomDirection() + colorBase);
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

                    frameSprites[blockerGrid[i][i1]].setPosition(120 - ((blockerGrid.length * frameSprites[1].getWidth()) / 2) + (i * frameSprites[1].getWidth()), boardY + (i1 * frameSprites[1].getHeight()));
                    frameSprites[blockerGrid[i][i1]].paint(g);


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
                                            board2[i][i1] = (byte) (randomPatternIndex() + colorBase);
                                        }
                                    }
                                    if (bCount >= 3) {
                                        clearedCount++;
                                        if (clearedCount == 1) {
                                            board2[i][i1] = 16;
                                        }
                                        if (clearedCount > 1) {
                                            board2[i][i1] = (byte) (randomPatternIndex() + colorBase);
                                        }
                                    }
                                    if (cCount < 3 & flagS) {
                                        clearedCount++;
                                        if (clearedCount == 1) {
                                            board2[i][i1] = 15;
                                        }
                                        if (clearedCount > 1) {
                                            board2[i][i1] = (byte) (randomPatternIndex() + colorBase);
                                        }
                                    }
                                    if (bCount < 3 & flagR) {
                                        clearedCount++;
                                        if (clearedCount == 1) {
                                            board2[i][i1] = 16;
                                        }
                                        if (clearedCount > 1) {
                                            board2[i][i1] = (byte) (randomPatternIndex() + colorBase);
                                        }
                                    }
                                    if (cCount < 3 & bCount < 3 & !flagS & !flagR) {
                                        board2[i][i1] = (byte) (randomPatternIndex() + colorBase);
                                    }
                                }
                                if (cascading) {
                                    if (comboTimer > 1) {
                                        clearedCount++;
                                        if (clearedCount == 1) {
                                            if (overlayGrid[i][i1] == 2) {
                                                overlayGrid[i][i1] = 22;
                                            }
                                            board2[i][i1] = (byte) (randomPatternIndex() + colorBase);
                                        }
                                        if (clearedCount > 1) {
                                            if (overlayGrid[i][i1] == 2) {
                                                overlayGrid[i][i1] = 2;
                                            }
                                            board2[i][i1] = (byte) (randomPatternIndex() + colorBase);
                                        }
                                    } else if (comboTimer < 2) {
                                        board2[i][i1] = (byte) (randomPatternIndex() + colorBase);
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
                            pickRandomX();
                            if (animTicks % recolorInterval == 0) {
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
                // and offsetX returns to 0 for a new game. endSprite is loaded only if still null,
                // because state 5 paints it without a check.
                if (highScore > 4) {
                    resetCounters();
                    if (endSprite == null) {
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
                    // The fxBottom player is closed only when stage 4 is left.
                    if (fxBottom != null) {
                        fxBottom.close();
                        fxBottom = null;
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
                highScore = highScore;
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
                    drawBackgroundStripAlt(0, 0, g, paletteB);
                }
                animFrame = wrapIndex(animFrame, 8);
                if (animFrame == 1 & animFrame != 0) {

                    for (int i = 0; i < board2.length; i++) {
                        for (int i1 = 0; i1 < board2[0].length; i1++) {
                            if (board2[i][i1] != 0 & board2[i][i1] != 15 & board2[i][i1] != 16 & board2[i][i1] != 23) {
                                if ((state != 0) & state != 1) {
                                    board2[i][i1] = (byte) (randomPatternIndex() + colorBase);
                                } else {
                                    board2[i][i1] = (byte) (randomDirection() + colorBase);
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
            // endSprite is loaded before lastType 5 is set, so it is never null here.
            endSprite.paint(g);

        } else if (state == 6) {

            backgroundSprite.paint(g);
            hintSprite.paint(g);

            // Same 0, 1, 2, 0 cycle as animGrid, driven by offsetX2 and offsetY and started only
            // when offsetY is a multiple of recolorInterval.
            frameSprites[8].setFrame(offsetX2);
            frameSprites[8].paint(g);

            if (offsetX2 != 0) {
                offsetX2++;
            }
            if (offsetX2 == 0) {
                pickRandomX();
                if (offsetY % recolorInterval == 0) {
                    offsetX2++;
                }
            }
            if (offsetX2 > 2) {
                offsetX2 = 0;
            }
            offsetY++;

        } else if (state == 7) {

            backgroundSprite.paint(g);
            hintSprite.paint(g);

            frameSprites[14].paint(g);
            // The selection sprite steps every recolorInterval frames and stops at frame 4.
            // Reaching it takes about 4 × recolorInterval frames.
            if (offsetY % recolorInterval == 0 & frameSprites[14].getFrame() != 4) {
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

                    state = lastIndex;
                } else if (cursorY == 1) {

                    // Restart: the current stage is prepared again with a full time bar and 3
                    // lives. Every banner counter is reset so the opening banner plays again.
                    comboTimer = 0;
                    baseY = 189;
                    lives = 3;
                    state = lastIndex;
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
                    accountIndex = 0;
                    state = 8;

                } else if (cursorY == 4) {
                    releaseResources();
                }
            }

        } else if (state == 9) {
            offsetY++;

            backgroundSprite.paint(g);
            hintSprite.paint(g);
            drawBackgroundStrip(0, 0, g, paletteA);
            frameSprites[8].paint(g);

            iconSprite.paint(g);
            // The gauge draws gaugeLevel + 1 segments, because the comparison includes gaugeLevel,
            // each 9 pixels apart. For example, gaugeLevel 2 draws at iconSprite x + 24, + 33 and
            // + 42.
            for (int i1 = 0; i1 <= gaugeLevel; i1++) {
                gaugeSprite.setFrame(i1);
                gaugeSprite.setPosition(iconSprite.getX() + 24 + (9 * i1), iconSprite.getY() + 5);
                gaugeSprite.paint(g);
            }

        } else if (state == 8) {
            screenTicks++;
            mapSprite.paint(g);
            // accountIndex must stay within accountSprites, which is loaded before state 8 is
            // entered from the menu.
            accountSprites[accountIndex].paint(g);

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
        ((GameCanvas) canvas).flushGraphics();
    }
}
