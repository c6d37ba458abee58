/*
 * Checks that a cleared round is saved to the record store "RMS" and that a Game built with
 * typeLevel 2 resumes from it. The store outlives each Game, so each test writes a save through a
 * Game(1) and reads it back through a fresh Game(2). The save is made either by playing a round
 * out and quitting through the in-game menu, or by setting stageIndex and roundIndex and calling
 * saveRecords directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Test;

/**
 * Continue: each cleared round is saved to the record store "RMS", and the title's continue starts
 * the round after it, with its stage's layouts, tune and features.
 */
public class ContinueTest {
    static final String[] TUNES = {"stageMusic1", "stageMusic2", "stageMusic3", "stageMusic4", "stageMusic5"};
    Game game;

    @After
    public void release() {
        this.game.release();
    }

    @Test
    public void clearedRoundIsSavedAndContinueStartsAtTheNextRound() {
        game = new Game(1);
        game.skipBanner();
        game.clearBoard();
        // The round is played on to state 23 and then to state 0 before menu item 4 ends the game;
        // the continue below expects round 1, one past the cleared round 0.
        game.stepUntil(() -> game.getInt("state") == 23, 100);
        game.stepUntil(() -> game.getInt("state") == 0, 20);
        game.choose(4);
        assertTrue(game.is("finished"));

        game = new Game(2);
        assertEquals(0, game.getInt("state"));
        assertEquals(0, game.getInt("stageIndex"));
        assertEquals(1, game.getInt("roundIndex"));
        assertTrue(game.playing("stageMusic1"));
    }

    @Test
    public void continueWithNoSaveStartsTheFirstRound() throws Exception {
        // Starts the emulator before the store is touched; deleting a store that does not exist
        // throws RecordStoreNotFoundException, which is ignored, so the continue sees no save
        // either way.
        Emulator.start();
        try {
            RecordStore.deleteRecordStore("RMS");
        }
        catch (RecordStoreNotFoundException e) {
        }
        game = new Game(2);
        assertEquals(0, game.getInt("state"));
        assertEquals(0, game.getInt("stageIndex"));
        assertEquals(0, game.getInt("roundIndex"));
    }

    @Test
    public void continueStartsTheSavedStagesLayoutsTuneAndFeatures() throws Exception {
        for (int stage = 0; stage < 5; stage++) {
            game = new Game(1);
            game.set("stageIndex", Integer.valueOf(stage));
            game.set("roundIndex", Integer.valueOf(2));
            // Saving round 2 of the stage writes three records, and the continue expects round 3,
            // the one after it.
            Emulator.call(game.screen, "saveRecords");
            RecordStore store = RecordStore.openRecordStore("RMS", false);
            assertEquals(3, store.getNumRecords());
            store.closeRecordStore();
            game.release();

            game = new Game(2);
            assertEquals(stage, game.getInt("state"));
            assertEquals(stage, game.getInt("stageIndex"));
            assertEquals(3, game.getInt("roundIndex"));
            boolean layout = false;
            // The board is matched by identity against the stage's five layouts, for stage 2
            // level3Board0 to level3Board4.
            for (int k = 0; k < 5; k++) {
                layout |= game.get("board") == Emulator.get(null, LevelData.class, "level" + (stage + 1) + "Board" + k);
            }
            assertTrue(layout);
            assertTrue(game.playing(TUNES[stage]));
            boolean rocks = false;
            for (int c = 0; c < 8; c++) {
                for (int r = 0; r < 8; r++) {
                    // Block value 3 is looked for only where blocks is non-null; such cells are
                    // expected only in stages 2 and 4.
                    rocks |= game.grid("blocks") != null && game.grid("blocks")[c][r] == 3;
                }
            }
            assertEquals(stage == 2 || stage == 4, rocks);
            Object[] sprites = (Object[])game.get("frameSprites");
            assertEquals(stage >= 2, sprites[15] != null);
            assertEquals(stage >= 3, sprites[22] != null);
            assertEquals(stage == 4, game.get("endSprite") != null);
            game.release();
        }
    }
}
