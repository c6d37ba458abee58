/*
 * Checks every layout of every stage by steering each stage's prepare method to layout k with a
 * rigged Random and testing the board, tiles and blocks it installs. One Game serves all 25 cases,
 * and the cursor's reach is explored breadth-first by running handleInput alone with each arrow
 * from every cell reached so far.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/**
 * Every layout of every stage starts a round: the round gets it, its tiles sit exactly on its
 * cells with no run ready-made, every cell can be cleared, and from the cursor's start cell the
 * arrow keys reach every cell.
 */
public class LevelDataTest {
    /**
     * Indexed by stage: stages 0 and 1 share prepareStage1, stages 2 to 4 use prepareStage2 to
     * prepareStage4.
     */
    static final String[] PREPARE = {"prepareStage1", "prepareStage1", "prepareStage2", "prepareStage3", "prepareStage4"};

    /** Draws that make generateLevelStageN take layout k: k misses, then k, then at random. */
    static Random picking(final int k) {
        return new Random() {
            int draws = 0;

            public int nextInt() {
                // Only nextInt() is overridden. For k = 2 the draws run 1, 2, then 2, then the
                // parent's random values; for k = 0 the first draw is 0.
                int draw = this.draws++;
                return draw < k ? draw + 1 : draw == k ? k : super.nextInt();
            }
        };
    }

    static Object layout(String name) {
        return Emulator.get(null, LevelData.class, name);
    }

    /** True where the cell lies in a line of three cells, so that a run can cover it. */
    static boolean inLineOfThree(byte[][] board, int c, int r) {
        // Tries the three windows holding the cell, starting 2, 1 or 0 cells before it, across and
        // down; a window counts only if all three cells are on the board and not holes. At column
        // 0 only columns 0 to 2 fit.
        for (int d = -2; d <= 0; d++) {
            boolean across = true;
            boolean down = true;
            for (int i = d; i < d + 3; i++) {
                across &= c + i >= 0 && c + i < 8 && board[c + i][r] != 0;
                down &= r + i >= 0 && r + i < 8 && board[c][r + i] != 0;
            }
            if (across || down) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void everyLayoutOfEveryStageStartsARoundThatCanBeCleared() {
        Game game = new Game(1);
        MusicSettingCanvas keys = Emulator.canvas;
        int[] arrows = {keys.upKey, keys.leftKey, keys.downKey, keys.rightKey};
        for (int stage = 0; stage < 5; stage++) {
            game.set("state", Integer.valueOf(stage));
            for (int k = 0; k < 5; k++) {
                String name = "level" + (stage + 1);
                game.set("rngPattern", picking(k));
                Emulator.call(game.screen, PREPARE[stage]);
                // assertSame: the round must take the layout arrays themselves.
                assertSame(layout(name + "Board" + k), game.get("board"));
                assertSame(layout(name + "Tiles" + k), game.get("tiles"));
                if (stage == 2 || stage == 4) {
                    assertSame(layout(name + "Blocks" + k), game.get("blocks"));
                }
                byte[][] board = game.grid("board");
                byte[][] tiles = game.grid("tiles");
                int cells = 0;
                for (int c = 0; c < 8; c++) {
                    for (int r = 0; r < 8; r++) {
                        // A hole, board 0, holds tile 0; every other cell holds board 1 and a tile
                        // from 4 to 7, or to 8 from stage 2.
                        assertEquals(board[c][r] == 0, tiles[c][r] == 0);
                        if (board[c][r] != 0) {
                            assertEquals(1, board[c][r]);
                            assertTrue(tiles[c][r] >= 4 && tiles[c][r] <= (stage < 2 ? 7 : 8));
                            assertTrue(inLineOfThree(board, c, r));
                            cells++;
                        }
                        // No cell may be the middle of three equal tiles across or down, so no run
                        // is ready-made.
                        if (c >= 1 && c <= 6 && tiles[c][r] != 0) {
                            assertTrue(tiles[c][r] != tiles[c - 1][r] || tiles[c][r] != tiles[c + 1][r]);
                        }
                        if (r >= 1 && r <= 6 && tiles[c][r] != 0) {
                            assertTrue(tiles[c][r] != tiles[c][r - 1] || tiles[c][r] != tiles[c][r + 1]);
                        }
                    }
                }
                // from the start cell the arrows reach every cell, and never a hole
                game.set("elapsedTicks", Integer.valueOf(6));
                // elapsedTicks at 6 lets handleInput take keys at once; each cell is encoded as
                // column * 8 + row, so (2, 5) is 21.
                List<Integer> reached = new ArrayList<Integer>();
                reached.add(Integer.valueOf(game.getInt("cursorCol") * 8 + game.getInt("cursorRow")));
                for (int i = 0; i < reached.size(); i++) {
                    for (int key : arrows) {
                        // Each arrow is tried from the reached cell with only handleInput run, and
                        // the cell landed on must not be a hole.
                        game.set("cursorCol", Integer.valueOf(reached.get(i).intValue() / 8));
                        game.set("cursorRow", Integer.valueOf(reached.get(i).intValue() % 8));
                        keys.pendingKey = key;
                        Emulator.call(game.screen, "handleInput");
                        Integer cell = Integer.valueOf(game.getInt("cursorCol") * 8 + game.getInt("cursorRow"));
                        assertEquals(1, board[cell.intValue() / 8][cell.intValue() % 8]);
                        if (!reached.contains(cell)) {
                            reached.add(cell);
                        }
                    }
                }
                // The count of reached cells must equal the count of playable cells, with the
                // layout name as the failure message.
                assertEquals(name + "Board" + k, cells, reached.size());
            }
        }
        game.release();
    }
}
