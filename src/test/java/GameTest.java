/*
 * Drives a Game frame by frame and reads its private fields between frames. Most tests lay the
 * fullBoard pattern, whose tiles 4 + (column + 2 * row) % 4 hold no run, plant tiles with runAt,
 * seed the tile draws so refills repeat, skip the banner, then swap and settle. Several tests keep
 * a grid array taken before the swap and read it afterwards, so they expect the game to change
 * board and tiles in place.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * The game as the title starts it: the board and cursor, swaps and runs, rounds, stages, the
 * time-out and the shuffle.
 */
public class GameTest {
    Game game;

    @After
    public void release() {
        if (this.game != null) {
            this.game.release();
        }
    }

    /**
     * Copies each inner array, so the snapshot keeps its values while the game writes into the
     * grid.
     */
    static byte[][] copy(byte[][] grid) {
        byte[][] copy = new byte[grid.length][];
        for (int i = 0; i < grid.length; i++) {
            copy[i] = grid[i].clone();
        }
        return copy;
    }

    @Test
    public void newGameShowsTheBoardAndTheCursorMovesOverIt() throws Exception {
        game = new Game(1);
        assertEquals(0, game.getInt("state"));
        assertTrue(game.playing("stageMusic1"));
        game.fullBoard();
        game.skipBanner();
        // the top-left tile, 4, is drawn at (13, 38)
        assertEquals(StartTest.colour("/image/frame_blue.png"), Emulator.pixel(20, 45));
        game.set("cursorCol", Integer.valueOf(7));
        game.set("cursorRow", Integer.valueOf(3));
        MusicSettingCanvas canvas = Emulator.canvas;
        // Cursor moves wrap: right from column 7 gives 0, and left from 0 gives 7 again.
        game.press(canvas.rightKey);
        assertEquals(0, game.getInt("cursorCol"));
        game.press(canvas.downKey);
        assertEquals(4, game.getInt("cursorRow"));
        game.press(canvas.leftKey);
        assertEquals(7, game.getInt("cursorCol"));
        game.press(canvas.upKey);
        assertEquals(3, game.getInt("cursorRow"));
    }

    @Test
    public void swapMakingARunOfThreeClearsItAndRefills() {
        game = new Game(1);
        game.fullBoard();
        byte[][] tiles = runAt(game, 3);
        game.seed(1);
        game.skipBanner();
        game.swap(2, 1, Emulator.canvas.upKey);
        game.settle();
        byte[][] board = game.grid("board");
        for (int c = 0; c < 8; c++) {
            for (int r = 0; r < 8; r++) {
                // Only the three run cells of row 0 are cleared (2); after the refill every tile
                // is 4 to 7, and the 6 swapped down stays at (2, 1).
                assertEquals(c < 3 && r == 0 ? 2 : 1, board[c][r]);
                assertTrue(tiles[c][r] >= 4 && tiles[c][r] <= 7);
            }
        }
        assertEquals(6, tiles[2][1]);
    }

    /**
     * Readies a run of tile 8 along row 0 from column 0, of the given length, that the swap of
     * (2, 1) up completes: tile 8 at (2, 1) and at every other cell of the run.
     */
    static byte[][] runAt(Game game, int length) {
        byte[][] tiles = game.grid("tiles");
        for (int c = 0; c < length; c++) {
            tiles[c][0] = 8;
        }
        // Worked for length 3: row 0 reads 8, 8, 6 and (2, 1) holds 8; swapping (2, 1) up gives 8,
        // 8, 8, and fullBoard's 7 at (3, 0) keeps the run at three.
        tiles[2][0] = 6;
        tiles[2][1] = 8;
        return tiles;
    }

    @Test
    public void runOfFourLeavesALineClearingTileThatClearsItsLine() {
        game = new Game(1);
        game.stage(2);
        byte[][] tiles = runAt(game, 4);
        game.seed(1);
        game.skipBanner();
        game.swap(2, 1, Emulator.canvas.upKey);
        game.settle();
        byte[][] board = game.grid("board");
        int lineClearers = 0;
        for (int c = 0; c < 8; c++) {
            // The run of four clears columns 0 to 3 of row 0 and leaves exactly one tile 15, at
            // (0, 0).
            assertEquals(c < 4 ? 2 : 1, board[c][0]);
            for (int r = 0; r < 8; r++) {
                lineClearers += tiles[c][r] == 15 ? 1 : 0;
            }
        }
        assertEquals(1, lineClearers);
        assertEquals(15, tiles[0][0]);

        // Swapping that tile down moves it to (0, 1), and every cell of row 1 is then expected
        // cleared.
        game.swap(0, 0, Emulator.canvas.downKey);
        game.settle();
        for (int c = 0; c < 8; c++) {
            assertEquals(2, board[c][1]);
        }
    }

    @Test
    public void rockTakesTwoMatchesToClearItsCell() {
        game = new Game(1);
        game.stage(2);
        // With block value 3 under (0, 0), the first match clears (1, 0) but leaves (0, 0)
        // uncleared and its block at 24.
        game.grid("blocks")[0][0] = 3;
        runAt(game, 3);
        game.seed(1);
        game.skipBanner();
        game.swap(2, 1, Emulator.canvas.upKey);
        game.settle();
        byte[][] board = game.grid("board");
        assertEquals(1, board[0][0]);
        assertEquals(2, board[1][0]);
        assertEquals(24, game.grid("blocks")[0][0]);

        // fullBoard replaces board and tiles with fresh arrays, so the first match's board is
        // copied and put back: the second match meets fresh tiles over the same cells and the
        // block at 24, and clears (0, 0).
        byte[][] rest = copy(board);
        game.fullBoard();
        game.set("board", rest);
        runAt(game, 3);
        game.swap(2, 1, Emulator.canvas.upKey);
        game.settle();
        assertEquals(2, rest[0][0]);
    }

    @Test
    public void bombCountsDownOnEachSwapAndLeavesADeadBlock() {
        game = new Game(1);
        game.stage(3);
        byte[][] overlay = game.grid("overlayGrid");
        overlay[5][5] = 19;
        game.seed(1);
        game.skipBanner();
        // On the fullBoard pattern this swap makes no run: (3, 3) and (4, 3) hold 5 and 6, and
        // after the exchange column 3 reads 7, 6, 7 and column 4 reads 4, 5, 4, so the count falls
        // on a swap that slides back.
        game.swap(3, 3, Emulator.canvas.rightKey);
        game.settle();
        assertEquals(18, overlay[5][5]);
        game.swap(3, 3, Emulator.canvas.rightKey);
        game.settle();
        // The second swap ends the count: the overlay returns to 2, the value stage filled it
        // with, and tile 23 is left at (5, 5).
        assertEquals(2, overlay[5][5]);
        assertEquals(23, game.grid("tiles")[5][5]);
    }

    @Test
    public void swapMakingNoRunSlidesBack() {
        game = new Game(1);
        game.fullBoard();
        game.skipBanner();
        byte[][] before = copy(game.grid("tiles"));
        game.swap(3, 3, Emulator.canvas.rightKey);
        // The same no-run swap as the bomb test must reach swapBack within 20 frames; once settled
        // the tiles match the snapshot and (3, 3) stays uncleared.
        game.stepUntil(() -> game.is("swapBack"), 20);
        game.settle();
        assertArrayEquals(before, game.grid("tiles"));
        assertEquals(1, game.grid("board")[3][3]);
    }

    @Test
    public void clearedRoundShowsClearPlaysPassAndStartsTheNextRound() {
        game = new Game(1);
        game.skipBanner();
        // Values away from the defaults, so the next round's reset shows: the bar back to 189 and
        // the shuffles to 3.
        game.set("timeBarLength", Integer.valueOf(100));
        game.set("shufflesLeft", Integer.valueOf(1));
        game.clearBoard();
        game.stepUntil(() -> game.is("passPending"), 20);
        game.stepUntil(() -> game.playing("passMusic"), 20);
        assertNull(game.get("stageMusic1"));
        game.stepUntil(() -> game.getInt("state") == 0 && game.getInt("roundIndex") == 1, 100);
        assertEquals(189, game.getInt("timeBarLength"));
        assertEquals(3, game.getInt("shufflesLeft"));
        assertTrue(game.playing("stageMusic1"));
    }

    @Test
    public void fifthRoundOfEachStageLeadsToTheNextAndTheLastToTheEnd() {
        game = new Game(1);
        String[] tunes = {"stageMusic1", "stageMusic2", "stageMusic3", "stageMusic4", "stageMusic5"};
        for (int stage = 0; stage < 5; stage++) {
            final int next = stage + 1;
            // Round index 4 is the fifth round; clearing it leads to state next, or to state 5
            // after the last stage.
            game.set("roundIndex", Integer.valueOf(4));
            game.clearBoard();
            game.stepUntil(() -> game.getInt("state") == (next == 5 ? 5 : next), 200);
            if (next == 5) {
                break;
            }
            assertEquals(next, game.getInt("stageIndex"));
            assertEquals(0, game.getInt("roundIndex"));
            assertTrue(game.is("stageIntro"));
            assertTrue(game.playing(tunes[next]));
            boolean rocks = false;
            boolean bombLayer = true;
            for (int c = 0; c < 8; c++) {
                for (int r = 0; r < 8; r++) {
                    // Rocks are looked for only where next is 2 or 4; from next 3 on the overlay
                    // is expected all 2 and frame sprite 22 loaded.
                    rocks |= (next == 2 || next == 4) && game.grid("blocks")[c][r] == 3;
                    bombLayer &= game.grid("overlayGrid")[c][r] == 2;
                }
            }
            assertEquals(next == 2 || next == 4, rocks);
            assertEquals(next >= 3, bombLayer);
            assertEquals(next >= 3, ((Object[])game.get("frameSprites"))[22] != null);
            game.stepUntil(() -> !game.is("stageIntro"), 100);
        }
        // the end screen, with the pass tune; back returns to the title
        assertTrue(game.playing("passMusic"));
        assertTrue(game.get("endSprite") != null);
        // Key code -7, the shuffle key during play, finishes the game from the end screen.
        game.press(-7);
        assertTrue(game.is("finished"));
    }

    @Test
    public void timeOutShowsGameOverPlaysFailAndRestartsTheRound() throws InterruptedException {
        game = new Game(1);
        game.skipBanner();
        game.set("roundIndex", Integer.valueOf(2));
        // one segment of the time bar a millisecond
        game.set("segmentMillis", Integer.valueOf(1));
        game.set("timeBarLength", Integer.valueOf(3));
        // Each frame is followed by a 2 ms sleep, so with one segment a millisecond the bar of 3
        // can run out within the 50 frames.
        for (int i = 0; i < 50 && game.getInt("timeBarLength") > 0; i++) {
            game.step();
            Thread.sleep(2);
        }
        assertEquals(0, game.getInt("timeBarLength"));
        game.stepUntil(() -> game.is("failPending"), 20);
        game.stepUntil(() -> game.playing("failMusic"), 20);
        assertNull(game.get("stageMusic1"));
        game.stepUntil(() -> game.getInt("state") == 23, 100);
        game.stepUntil(() -> game.getInt("state") == 0, 20);
        // After the fail tune and state 23 the same round, 2, starts again with a full bar and the
        // ready banner.
        assertEquals(2, game.getInt("roundIndex"));
        assertEquals(189, game.getInt("timeBarLength"));
        assertTrue(game.is("readyBanner"));
        assertTrue(game.playing("stageMusic1"));
    }

    @Test
    public void shuffleRefillsTheBoardAndUsesOneOfThree() {
        game = new Game(1);
        game.fullBoard();
        game.skipBanner();
        byte[][] before = copy(game.grid("tiles"));
        // Key -7 first shows the notice; shuffling then begins and ends within 30 frames each,
        // uses one of three shuffles and changes the tiles.
        game.press(-7);
        assertTrue(game.is("shuffleNotice"));
        game.stepUntil(() -> game.is("shuffling"), 30);
        game.stepUntil(() -> !game.is("shuffling"), 30);
        assertEquals(2, game.getInt("shufflesLeft"));
        assertEquals(0, game.getInt("state"));
        assertFalse(Arrays.deepEquals(before, game.grid("tiles")));

        game.set("shufflesLeft", Integer.valueOf(0));
        game.press(-7);
        assertFalse(game.is("shuffleNotice"));
    }

    @Test
    public void inGameMenuResumesRestartsSetsTheVolumeTurnsAccountPagesAndExits() {
        MusicSettingCanvas.setVolume(60);
        game = new Game(1);
        game.skipBanner();
        MusicSettingCanvas canvas = Emulator.canvas;
        byte[][] before = copy(game.grid("tiles"));
        game.choose(0);
        assertEquals(0, game.getInt("state"));
        assertArrayEquals(before, game.grid("tiles"));

        game.set("timeBarLength", Integer.valueOf(100));
        game.choose(1);
        assertEquals(0, game.getInt("state"));
        assertEquals(189, game.getInt("timeBarLength"));
        assertTrue(game.is("readyBanner"));

        final int[] level = {-1};
        // A recorder takes the place of the stage tune's VolumeControl, so level[0] shows the
        // level the volume page hands to the player.
        Emulator.set(game.get("stageMusic1"), "volumeControl", TitleTest.recorder(level));
        game.choose(2);
        assertEquals(9, game.getInt("state"));
        game.press(canvas.leftKey);
        assertEquals(40, MusicSettingCanvas.getVolume());
        assertEquals(40, level[0]);
        game.press(canvas.rightKey);
        assertEquals(60, level[0]);
        // Waits, as choose does, for menuTicks above 5 before fire; back in the menu, state 6, the
        // next choose needs no -6.
        game.stepUntil(() -> game.getInt("menuTicks") > 5, 10);
        game.press(canvas.fireKey);
        assertEquals(6, game.getInt("state"));

        game.choose(3);
        assertEquals(8, game.getInt("state"));
        // The account pages wrap: right from 0 gives 1, then left twice goes 1, 0, 5.
        game.press(canvas.rightKey);
        assertEquals(1, game.getInt("accountIndex"));
        game.press(canvas.leftKey);
        game.press(canvas.leftKey);
        assertEquals(5, game.getInt("accountIndex"));
        game.press(-7);
        assertEquals(6, game.getInt("state"));

        game.choose(4);
        assertTrue(game.is("finished"));
    }
}
