import javax.microedition.lcdui.game.Sprite;

/**
 * Screen-level controller driven by a numeric state code. The states this file handles are 0 to 4
 * for play (3 and 4 also use overlayGrid), 5, 6 for the menu, 7 as the menu's target, 8 for
 * account selection, 9 for volume, and 23. Grids are indexed [column][row].
 */
public final class GameScreen {
    public MusicSettingCanvas canvas;
    private boolean enabled = true;
    private boolean cascading = false;
    private boolean active = true;
    private boolean exitPhase = false;
    private boolean isAnimating = false;
    private boolean fired = false;
    private boolean boardStable = false;
    private boolean isGo = false;
    private boolean isOverlayShown = false;
    private boolean isCombo = false;
    private boolean isBonus = false;
    private int matchState = 0;
    private boolean flagR = false;
    private int bCount = 0;
    private boolean animating2 = false;
    private boolean isHidden = false;
    private boolean isShaking = false;
    public MidiPlayer fxLeft;
    public MidiPlayer bottomPanel;
    public MidiPlayer fxTop;
    public MidiPlayer fxBottom;
    public MidiPlayer bonusView;
    public MidiPlayer effectPanel;
    public MidiPlayer failMusic;
    private Sprite backgroundSprite;
    private Sprite mapSprite;
    private Sprite[] accountSprites;

    private short accountIndex = 0;
    private short cursorY = 0;
    private int offsetX2 = 0;
    private int offsetY = 0;
    private short lastIndex;
    private byte[][] board;
    private byte[][] board2;
    private byte[][] overlayGrid;
    private Sprite[] frameSprites;
    private short cursorFrame = 0;
    private int idleTicks = 0;
    private int animTicks = 0;
    private int animPeriodTicks;
    private int holdTicks = 0;
    private int blinkCount = 0;
    private int elapsedTicks = 0;
    private int comboTicks = 0;
    private int bonus = 0;
    private int baseY = 189;
    private int comboTimer = 0;
    private int lives = 3;
    private int combo = 0;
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
    private short state = 0;
    private short prevType;

    // Handles the pending key: cursor movement, selection, menu navigation and volume changes.
    private void handleInput() {
        // pendingKey is cleared at the end of this method, so each key press is handled exactly
        // once.
        if (this.canvas.pendingKey != 0) {
            // Each direction accepts the mapped key, its keypad digit (50 is Canvas.KEY_NUM2), or
            // a raw code. Left, down, right and fire follow the same pattern with 52, 56, 54 and
            // 53.
            if (this.canvas.pendingKey == this.canvas.upKey || this.canvas.pendingKey == 50 || this.canvas.pendingKey == -1) {
                // After a hold longer than 5 ticks, the first press only resets idle state. It
                // zeroes elapsedTicks, which then fails the "elapsedTicks > 5" check below, so the
                // cursor does not move on this press.
                if (this.holdTicks > 5) {
                    this.elapsedTicks = 0;
                    this.active = false;
                    this.exitPhase = false;
                    this.holdTicks = 0;
                    this.blinkCount = 0;
                    this.combo = 0;
                }
                // Non-short-circuit & is used, but every operand is a side-effect-free read, so
                // the result matches &&. Up and down are excluded in state 6 because they drive
                // the menu cursor there.
                if (!this.boardStable & this.matchState != 1 & this.state != 23 & !this.animating2 & !this.isShaking & state != 6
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
                if (!this.boardStable & cursorFrame != 0 & matchState != 1 & state != 23 & !animating2 & !isShaking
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
            } else if (this.canvas.pendingKey == this.canvas.leftKey || this.canvas.pendingKey == 52 || this.canvas.pendingKey == -3) {
                if (this.holdTicks > 5) {
                    this.elapsedTicks = 0;
                    this.active = false;
                    this.exitPhase = false;
                    this.holdTicks = 0;
                    this.blinkCount = 0;
                    this.combo = 0;
                }
                // Left and right are excluded in states 9 and 8 because those states use them to
                // change volume and account.
                if (!this.boardStable & this.matchState != 1 & this.state != 23 & !this.animating2 & !this.isShaking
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
                if (!this.boardStable & cursorFrame != 0 & matchState != 1 & state != 23 & !animating2 & !isShaking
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
                    this.accountIndex -= 1;
                    if (this.accountIndex < 0) {
                        // Six accounts, 0 to 5, with wraparound, matching the six accountSprites
                        // released on exit.
                        this.accountIndex = 5;
                    }
                }
            } else if (this.canvas.pendingKey == this.canvas.downKey || this.canvas.pendingKey == 56 || this.canvas.pendingKey == -2) {
                if (this.holdTicks > 5) {
                    this.elapsedTicks = 0;
                    this.active = false;
                    this.exitPhase = false;
                    this.holdTicks = 0;
                    this.blinkCount = 0;
                    this.combo = 0;
                }

                if (this.elapsedTicks > 5 & !this.boardStable & this.matchState != 1 & this.state != 23 & !this.animating2 & !this.isShaking
                        & state != 6) {
                    this.cursorRow += 1;
                    if (this.cursorRow > this.board[0].length - 1) {
                        this.cursorRow = 0;
                    }

                    if (this.board[this.cursorCol][this.cursorRow] == 0) {
                        for (int i = 0; i < this.board[0].length - 1; i++) {
                            if (this.board[this.cursorCol][i] != 0) {
                                this.cursorRow = i;
                                break;
                            }
                        }
                    }
                }
                if (!this.boardStable & cursorFrame != 0 & matchState != 1 & state != 23 & !animating2 & !isShaking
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
            } else if (this.canvas.pendingKey == this.canvas.rightKey || this.canvas.pendingKey == 54 || this.canvas.pendingKey == -4) {
                if (this.holdTicks > 5) {
                    this.elapsedTicks = 0;
                    this.active = false;
                    this.exitPhase = false;
                    this.holdTicks = 0;
                    this.blinkCount = 0;
                    this.combo = 0;
                }
                if (this.elapsedTicks > 5 & !this.boardStable & this.matchState != 1 & this.state != 23 & !this.animating2 & !this.isShaking
                        & state != 9 & state != 8) {
                    this.cursorCol += 1;
                    if (this.cursorCol > this.board.length - 1) {
                        this.cursorCol = 0;
                    }

                    if (this.board[this.cursorCol][this.cursorRow] == 0) {
                        for (int i = 0; i < this.board.length - 1; i++) {
                            if (this.board[i][this.cursorRow] != 0) {
                                this.cursorCol = i;
                                break;
                            }
                        }
                    }
                }
                if (!this.boardStable & cursorFrame != 0 & matchState != 1 & state != 23 & !animating2 & !isShaking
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
                        this.accountIndex += 1;
                        if (this.accountIndex > 5) {
                            this.accountIndex = 0;
                        }
                    }
                }
            } else if (this.canvas.pendingKey == this.canvas.fireKey || this.canvas.pendingKey == 53 || this.canvas.pendingKey == -5) {
                // Images are loaded lazily on the first fire press, using slot 10 as the marker.
                if (this.frameSprites[10] == null) {
                    this.loadGameImages2();
                }
                if (this.holdTicks > 5) {
                    this.elapsedTicks = 0;
                    this.active = false;
                    this.exitPhase = false;
                    this.holdTicks = 0;
                    this.blinkCount = 0;
                    this.combo = 0;
                }
                if (this.elapsedTicks > 5 & !this.boardStable & this.matchState != 1 & this.state != 23 & !this.animating2 & !this.isShaking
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
                if (this.lives > 0 & this.elapsedTicks > 5 & state != 23 & !animating2 & !isShaking
                        & state != 6 & state != 8 & comboTimer == 0 & state != 9) {
                    isShaking = true;
                } else if (this.state == 8) {
                    this.offsetY = 0;
                    this.offsetX2 = 0;
                    this.state = 6;
                    // Dropping the account and map sprites before System.gc() lets their image
                    // memory be reclaimed once the account screen closes.
                    for (int i = 0; i < 6; i++) {
                        if (this.accountSprites[i] != null) {
                            this.accountSprites[i] = null;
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
                    this.idleTicks = 0;
                    this.animTicks = 0;
                    // prevType is set only when the menu opens, which happens only from states 0
                    // to 4, so this always returns to a play state.
                    this.state = this.prevType;
                } else if (this.state == 9) {
                    this.offsetY = 0;
                    this.offsetX2 = 0;
                    this.state = 6;
                }
            } else if ((this.canvas.pendingKey == -6 || this.canvas.pendingKey == -21) && (this.state == 0 || this.state == 1 || this.state == 2 || this.state == 3 || this.state == 4) && !this.isHidden) {
                // Open the menu, remembering the current state
                if (this.backgroundSprite == null) {
                    // Menu images are loaded only once, when backgroundSprite is still null.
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
        if (this.fxLeft != null) {
            this.fxLeft.setVolume(MusicSettingCanvas.getVolume());
        }
        if (this.bottomPanel != null) {
            this.bottomPanel.setVolume(MusicSettingCanvas.getVolume());
        }
        if (this.fxTop != null) {
            this.fxTop.setVolume(MusicSettingCanvas.getVolume());
        }
        if (this.fxBottom != null) {
            this.fxBottom.setVolume(MusicSettingCanvas.getVolume());
        }
        if (this.bonusView != null) {
            this.bonusView.setVolume(MusicSettingCanvas.getVolume());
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
        this.animPeriodTicks = 1;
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
}
