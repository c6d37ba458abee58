import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameScreen {

    private boolean animating = false;
    private boolean active = true;

    private boolean fired = false;

    private boolean boardStable = false;

    private boolean boardReady = false;
    private boolean isGameOverShown = false;
    private boolean isReady = false;
    private boolean isGo = false;
    private boolean isOverlayShown = false;
    private boolean isCombo = false;

    private boolean isBonus = false;

    private boolean clearingEffect = false;


    private int cellSize = 7;

    private int boardX = 1;

    private int boardY = 38;
    private boolean dirty = false;
    private Sprite bannerSprite;

    private Sprite comboSprite;

    private byte board2[][];
    private byte clearGrid[][];
    private byte overlayGrid[][];
    private byte effectGrid2[][];

    private Sprite frameSprites[];

    private short cursorFrame = 0;

    private int offsetX;
    private int highScore;
    private int combo = 0;

    private int chainCount = 0;

    private int actionType;

    private int dropTypeA[];
    private int dropTypeB[];

    private int colCounts[];

    private int colA[];

    private int dropTypeC[];
    private int dropTypeD[];
    private int chainRows[];
    private int chainCols[];

    private int offsetAX;
    private int offsetAY;
    private int accumX;
    private int accumY;

    private long lastTickTime = 0L;
    private long endTime = 0L;
    private short state = 0;


    private void markRunOf3Horizontal() {
        final byte[][] B = board2;
        // Reading B[0] means the board must have at least one row.
        final int rows = B.length, cols = B[0].length;
        final byte[][] C = clearGrid;

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Cells holding 0, 2, 15, 16 or 23 never start a run. clearGrid is only set here,
                // never cleared, and overlapping windows cover runs longer than three.
                if (B[r][c] != 0  && B[r][c] != 2  &&
                    B[r][c] != 15 && B[r][c] != 16 &&
                    B[r][c] != 23) {
                    // The & binds tighter than &&, so both bounds are tested before any neighbour
                    // is read.
                    if (c > 0 & c < cols - 1 &&
                        (B[r][c] == B[r][c - 1]) & (B[r][c] == B[r][c + 1])) {
                        C[r][c] = 1;
                        C[r][c - 1] = 1;
                        C[r][c + 1] = 1;
                    }
                }
            }
        }
    }

    private void markRunOf4Horizontal() {
        final byte[][] B = board2;
        final int rows = B.length, cols = B[0].length;
        final byte[][] C = clearGrid;

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (B[r][c] != 0          && B[r][c] != 2 &&
                    B[r][c] != 15         && B[r][c] != 16 &&
                    B[r][c] != 23) {
                    // The window spans c-1..c+2, so c must stay below cols-2.
                    if (c > 0 & c < cols - 2 &&
                        ((B[r][c] == B[r][c - 1]) &
                         (B[r][c] == B[r][c + 1]) &
                         (B[r][c] == B[r][c + 2]))) {
                        C[r][c]   = 1;
                        C[r][c - 1] = 1;
                        C[r][c + 1] = 1;
                        C[r][c + 2] = 1;
                    }
                }
            }
        }
    }

    private void markRunOf3Vertical() {
        final byte[][] B = board2;
        final int rows = B.length, cols = B[0].length;
        final byte[][] C = clearGrid;

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (B[r][c] != 0  && B[r][c] != 2  &&
                    B[r][c] != 15 && B[r][c] != 16 &&
                    B[r][c] != 23) {
                    if (r > 0 & r < rows - 1 &&
                        (B[r][c] == B[r - 1][c]) & (B[r][c] == B[r + 1][c])) {
                        C[r][c]   = 1;
                        C[r - 1][c] = 1;
                        C[r + 1][c] = 1;
                    }
                }
            }
        }
    }

    private void markRunOf4Vertical() {
        final byte[][] B = board2;
        final int rows = B.length, cols = B[0].length;
        final byte[][] C = clearGrid;

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (B[r][c] != 0          && B[r][c] != 2 &&
                    B[r][c] != 15         && B[r][c] != 16 &&
                    B[r][c] != 23) {
                    if (r > 0 & r < rows - 2 &&
                        ((B[r][c] == B[r - 1][c]) &
                         (B[r][c] == B[r + 1][c]) &
                         (B[r][c] == B[r + 2][c]))) {
                        C[r][c]   = 1;
                        C[r - 1][c] = 1;
                        C[r + 1][c] = 1;
                        C[r + 2][c] = 1;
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

        int tmpA, tmpC;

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
                tmpA = (byte) dropTypeA[0];
                board2[colCounts[0]][colA[0]] = (byte) tmpA;
                tmpC = (byte) dropTypeC[0];
                board2[chainRows[0]][chainCols[0]] = (byte) tmpC;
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
        final byte tmpOverlay[][] = overlayGrid;

        for (int row = 0; row < tmpOverlay.length; ++row) {
            for (int col = 0; col < tmpOverlay[0].length; ++col) {
                if (tmpOverlay[row][col] != 2 &
                    tmpOverlay[row][col] != 0) {

                    // Each pass counts an overlay value down by one, except that 18 jumps to 24.
                    // For example, 20 becomes 19, then 18, then 24. Cells holding 0 or 2 are never
                    // touched.
                    if (tmpOverlay[row][col] != 18) {
                        // The two active cells also mirror the new value into dropTypeB/dropTypeD,
                        // so their sprite frames keep matching the grid.
                        if (colCounts[0] == row & colA[0] == col) {
                            dropTypeB[0] = (byte) (tmpOverlay[row][col] - 1);
                        } else if (chainRows[0] == row & chainCols[0] == col) {
                            dropTypeD[0] = (byte) (tmpOverlay[row][col] - 1);
                        }
                        tmpOverlay[row][col] = (byte) (tmpOverlay[row][col] - 1);
                    }
                    else if (tmpOverlay[row][col] == 18) {
                        if (colCounts[0] == row & colA[0] == col) {
                            dropTypeB[0] = 24;
                        } else if (chainRows[0] == row & chainCols[0] == col) {
                            dropTypeD[0] = 24;
                        }
                        tmpOverlay[row][col] = 24;
                    }
                }
            }
        }
    }

    private void clearExplodedTiles() {
        final byte tmpOverlay[][] = overlayGrid;


        for (int row = 0; row < tmpOverlay.length; ++row) {
            for (int col = 0; col < tmpOverlay[0].length; ++col) {
                if (tmpOverlay[row][col] != 2 &
                    tmpOverlay[row][col] != 0) {
                    // A 24 in the overlay marks a tile due to clear. It resets chainCount even
                    // while boardReady holds the clear back.
                    if (tmpOverlay[row][col] == 24) {
                        chainCount = 0;
                        // The separate != tests need the row to differ from both active rows and
                        // the column from both active columns, so this block skips whole lines,
                        // not just the two active cells. The block below clears every 24 cell
                        // anyway whenever boardReady is false.
                        if (!boardReady & colCounts[0] != row & colA[0] != col &
                            chainRows[0] != row & chainCols[0] != col) {
                            clearingEffect = true;
                            (effectGrid2[row])[col] = 9;
                            tmpOverlay[row][col] =2;
                            (board2[row])[col] = 24;
                        }

                        if (!boardReady &
                            colCounts[0] == row & colA[0] == col) {
                            dropTypeB[0] = 2;
                        } else if (!boardReady &
                                     chainRows[0] == row & chainCols[0] == col) {
                            dropTypeD[0] = 2;
                        }

                        // A cleared cell sets 9 in effectGrid2, 2 in the overlay and 24 in board2.
                        // Active cells also drop their overlay frame to 2.
                        if (!boardReady) {
                            clearingEffect       = true;
                            (effectGrid2[row])[col] = 9;
                            tmpOverlay[row][col] = 2;
                            (board2[row])[col] = 24;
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
        cursorFrame = (short)0;
    }

    /**
     * Moves each tile one cell toward the higher second index into an empty (2) cell. Cells
     * holding 0 are neither moved nor filled.
     */
    private void shiftTilesRight() {
        isReady               = true;
        isGameOverShown = false;

        final byte tmpBoard[][] = board2;
        for (int row = 0; row < tmpBoard.length; ++row) {
            // The scan runs upward through the same array, so a tile moved to col+1 is checked
            // again and can slide several cells in one pass.
            for (int col = 0; col < tmpBoard[0].length - 1; ++col) {
                if (tmpBoard[row][col] != 0 & tmpBoard[row][col] != 2 &
                    tmpBoard[row][col + 1] == 2) {
                    tmpBoard[row][col + 1] = tmpBoard[row][col];
                    tmpBoard[row][col]     = 2;
                    if (state == 3 || state == 4) {
                    overlayGrid[row][col + 1] = overlayGrid[row][col];
                    overlayGrid[row][col]   = 2;
                }
                    // isGameOverShown stays false only when nothing moved in this pass.
                    isGameOverShown = true;
                }
            }
        }
    }

    /**
     * Only comboSprite is moved. The sprite passed in is only used for its x position.
     */
    private void alignLeftSprite(Sprite sprite, boolean isActive) {
        final int ll =130;
        if (isActive && sprite.getX() < ll) {
            comboSprite.setPosition(134,265);
        }
    }

    private void alignRightSprite(Sprite sprite, boolean isActive) {
        final int ll = 130 + comboSprite.getWidth();
        if (isActive && sprite.getX() < ll) {
            bannerSprite.setPosition(134 + comboSprite.getWidth(),258);
        }
    }

    /**
     * The first call only starts the timer and returns false. A later call returns true once more
     * than duration ms have passed, then resets to 0 so the next call starts timing again.
     */
    private boolean hasTimedOut(long duration) {
        if (lastTickTime == 0l) {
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
     * Returns v+1, wrapping to 0 at mod. For example, with mod 4, 3 gives 0. Assigning to v has no
     * effect outside.
     */
    private static short wrapIndex(int v, int mod) {
        return (short) (v = v + 1 >= mod ? 0 : v + 1);
    }

    private void saveRecords() {

        if (dirty) {
            actionType = 1;
            RecordStore writeRMS = null;
            // A failed delete is ignored, as is a missing store.
            try { RecordStore.deleteRecordStore("writeRMS"); } catch (Exception e) {}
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
     * Fills the whole array with pos. It is skipped if element 0 already equals pos, so the array
     * is taken to be uniform. An empty array throws.
     */
    private static void fillIfDifferent(int[] frame, int pos) {
        if (frame[0] != pos) {

            final int[] tileF3 = frame;
            for (int ty = tileF3.length - 1; ty >= 0; --ty) {
                tileF3[ty] = pos;
            }
        }
    }

    private static void drawGradientStrip(int startX, int startY, Graphics gr, int[] stripBuffer) {
        for (int dx = 0; dx < 240; dx++) {
                    gr.drawRGB(stripBuffer, 0, 1, startX + dx, startY, 1, 320, true);
                }
    }

    private static void refillIfDifferent(int[] frame, int pos) {
        if (frame[0] != pos) {

            final int[] tileF3 = frame;
            for (int ty = tileF3.length - 1; ty >= 0; --ty) {
                tileF3[ty] = pos;
            }
        }
    }

}
