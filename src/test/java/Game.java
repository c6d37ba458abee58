import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Plays a GameScreen frame by frame, as its run loop does (input, state, render), so that a test
 * can press keys and read the game between frames.
 */
final class Game {
    static Graphics graphics;
    final GameScreen screen;

    /** typeLevel 1 starts a new game, 2 continues the saved one. */
    Game(int typeLevel) {
        if (graphics == null) {
            graphics = Emulator.takeOver();
        }
        this.screen = new GameScreen(Emulator.canvas, graphics, typeLevel);
    }

    /** Makes the tile draws repeat from run to run. */
    void seed(long seed) {
        this.set("rngPattern", new Random(seed));
        this.set("rngColor", new Random(seed));
    }

    /** Starts a round of the stage in state (0 to 4) on the full board, its sprites loaded. */
    void stage(int state) {
        Emulator.call(this.screen, "loadSpecialImages");
        Emulator.call(this.screen, "loadCountdownImages");
        this.set("state", Integer.valueOf(state));
        this.fullBoard();
        byte[][] blocks = new byte[8][8];
        byte[][] overlay = this.grid("overlayGrid");
        for (int c = 0; c < 8; c++) {
            for (int r = 0; r < 8; r++) {
                blocks[c][r] = 2;
                overlay[c][r] = 2;
            }
        }
        this.set("blocks", blocks);
    }

    void step() {
        Emulator.call(this.screen, "handleInput");
        Emulator.call(this.screen, "updateState");
        Emulator.call(this.screen, "renderScreen", graphics);
    }

    void press(int key) {
        Emulator.canvas.pendingKey = key;
        this.step();
    }

    void stepUntil(Emulator.Condition condition, int frames) {
        for (int i = 0; !condition.holds(); i++) {
            if (i == frames) {
                throw new AssertionError("not reached in " + frames + " frames");
            }
            this.step();
        }
    }

    /** A key press ends the opening banner; input is taken five frames after it. */
    void skipBanner() {
        this.stepUntil(() -> this.getInt("introTicks") > 5, 20);
        this.press(Emulator.canvas.upKey);
        this.stepUntil(() -> this.getInt("elapsedTicks") > 5, 20);
    }

    /**
     * Puts an 8x8 board of cells to clear under tiles of four colours that hold no run:
     * 4 + (column + 2 * row) % 4.
     */
    void fullBoard() {
        byte[][] board = new byte[8][8];
        byte[][] tiles = new byte[8][8];
        for (int c = 0; c < 8; c++) {
            for (int r = 0; r < 8; r++) {
                board[c][r] = 1;
                tiles[c][r] = (byte)(4 + (c + 2 * r) % 4);
            }
        }
        this.set("board", board);
        this.set("tiles", tiles);
    }

    /** Marks every cell of the board cleared, as the last match of a round does. */
    void clearBoard() {
        byte[][] board = this.grid("board");
        for (int c = 0; c < board.length; c++) {
            for (int r = 0; r < board[0].length; r++) {
                if (board[c][r] != 0) {
                    board[c][r] = 2;
                }
            }
        }
    }

    /** Picks the tile under the cursor and swaps it with its neighbour in the key's direction. */
    void swap(int column, int row, int key) {
        this.set("cursorCol", Integer.valueOf(column));
        this.set("cursorRow", Integer.valueOf(row));
        this.press(Emulator.canvas.fireKey);
        this.press(key);
    }

    /** Steps until a swap has slid, resolved, refilled and cascaded to a stable board. */
    void settle() {
        this.stepUntil(() -> !this.is("swapping") && !this.is("fired") && this.getInt("matchState") == 0
                && !this.is("shiftPending") && !this.is("refillPending") && this.getInt("effectFrame") == 0, 300);
    }

    /** Opens the in-game menu, moves its pointer to the item and chooses it. */
    void choose(int item) {
        if (this.getInt("state") != 6) {
            this.press(-6);
        }
        while (this.getInt("menuIndex") != item) {
            this.press(Emulator.canvas.downKey);
        }
        this.stepUntil(() -> this.getInt("menuTicks") > 5, 10);
        this.press(Emulator.canvas.fireKey);
        if (this.getInt("state") != 7) {
            throw new AssertionError("menu item not chosen");
        }
        this.stepUntil(() -> this.getInt("state") != 7 || this.is("finished"), 20);
    }

    boolean playing(String tune) {
        MidiPlayer player = (MidiPlayer)this.get(tune);
        return player != null && ((Player)Emulator.get(player, "player")).getState() == Player.STARTED;
    }

    Object get(String field) {
        return Emulator.get(this.screen, field);
    }

    int getInt(String field) {
        return Emulator.getInt(this.screen, field);
    }

    boolean is(String field) {
        return ((Boolean)this.get(field)).booleanValue();
    }

    byte[][] grid(String field) {
        return (byte[][])this.get(field);
    }

    void set(String field, Object value) {
        Emulator.set(this.screen, field, value);
    }

    void release() {
        Emulator.call(this.screen, "releaseResources");
    }
}
