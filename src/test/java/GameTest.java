/*
 * Plays the MIDlet end to end under MicroEmulator, using the Phone helpers to press keys and
 * choose menu items, and reading the static state of GameMain, BoardCanvas and Board. The phone
 * starts once for the whole class and these fields are static, so every test inherits what the one
 * before left behind. That is why tests begin a new game or return to the menu before they finish.
 * Tests that need a given position write stones, tiles or the clock straight into that state
 * rather than playing up to it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The game's jobs, played through GameMain and BoardCanvas as MicroEmulator starts them.
 */
public class GameTest {

    /**
     * Runs once before all tests, so the MIDlet is started a single time.
     */
    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    @Test
    public void startUpOpensTheMenu() {
        Phone.menu();
        // With no game in progress the menu is built without CONTINUE.
        assertTrue(Phone.offers("TRAINING") && Phone.offers("VERSUS") && Phone.offers("HIGH_SCORES") && Phone.offers("EXIT"));
        assertTrue(Assets.isLoaded());
    }

    @Test
    public void trainingMovesAreAnsweredAndTakenCellsRefused() {
        Phone.begin("TRAINING", "SKILL_1", "FIRST");
        assertEquals(0, Phone.stones(1) + Phone.stones(2));
        Phone.press(Canvas.KEY_NUM6);
        Phone.press(Canvas.KEY_NUM3);
        assertEquals(8, BoardCanvas.cursorRow);
        assertEquals(11, BoardCanvas.cursorCol);
        // Each player stone at (8, 9), (8, 10) and (8, 11) is answered by exactly one opponent
        // stone.
        for (int move = 1; move <= 3; ++move) {
            Phone.moveTo(8, 8 + move);
            Phone.press(Canvas.KEY_NUM5);
            assertEquals(1, BoardCanvas.board.cellAt(Board.index(8, 8 + move)));
            assertEquals(move, Phone.stones(1));
            assertEquals(move, Phone.stones(2));
        }
        // The cursor is still on (8, 11), which is now taken, so the press adds no stone and play
        // goes on.
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(3, Phone.stones(1));
        assertEquals(3, Phone.stones(2));
        assertEquals(Phone.PLAYING, Phone.state());
    }

    @Test
    public void secondSideTrainingOpensWithTheOpponentsStone() {
        Phone.begin("TRAINING", "SKILL_0", "SECOND");
        assertEquals(2, BoardCanvas.playerSide);
        // When the player takes the second side, the opponent opens with a side 1 stone at (10,
        // 10).
        assertEquals(1, BoardCanvas.board.cellAt(Board.index(10, 10)));
    }

    @Test
    public void playersFiveWinsAndPlayAgainKeepsTheSide() {
        Phone.begin("TRAINING", "SKILL_0", "FIRST");
        // Stones written straight into the board give four at (3, 5) to (3, 8), so the press at
        // (3, 9) makes five and no opponent stone follows.
        for (int col = 5; col < 9; ++col)
            BoardCanvas.board.tryPlace(Board.index(3, col), 1);
        Phone.moveTo(3, 9);
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(0, Phone.stones(2));
        Phone.waitForState(Phone.RESULT);
        assertEquals(1, Phone.field("winner"));
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(Phone.PLAY_AGAIN, Phone.state());
        // Left soft key in PLAY_AGAIN starts over on an empty board, on the same side.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(Phone.LOADING, Phone.state());
        assertEquals(1, BoardCanvas.playerSide);
        assertEquals(0, Phone.stones(1));
    }

    @Test
    public void quitTrainingAsksAndContinueResumes() {
        Phone.begin("TRAINING", "SKILL_2", "FIRST");
        Phone.press(Canvas.KEY_NUM5);
        // Right soft key asks before quitting, and pressing it again goes back to play; right then
        // left leaves for the menu.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Phone.QUIT_TRAINING, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Phone.PLAYING, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.showsList("TITLE");
        Phone.choose("CONTINUE");
        Phone.shows(GameMain.canvas);
        // CONTINUE returns to the canvas still asking to quit, with the one stone on each side
        // kept.
        assertEquals(Phone.QUIT_TRAINING, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Phone.PLAYING, Phone.state());
        assertEquals(1, Phone.stones(1));
        assertEquals(1, Phone.stones(2));
    }

    @Test
    public void hidingTheGameGoesToTheMenu() {
        Phone.begin("TRAINING", "SKILL_0", "FIRST");
        // Showing another screen hides the canvas, which brings up the menu; the game is not
        // ended, so CONTINUE is offered.
        GameMain.display.setCurrent(new Form("call"));
        Phone.showsList("TITLE");
        assertTrue(Phone.offers("CONTINUE"));
    }

    @Test
    public void versusRun() {
        Phone.begin("VERSUS");
        int start = BoardCanvas.timeLeft;
        Phone.waitFor("the clock", () -> BoardCanvas.timeLeft < start);
        // A stone on a 100 tile flies it to the corner, adds 100 to the clock, then the opponent answers.
        Phone.moveTo(2, 2);
        // Tile arrays hold row * 20 + col, so 42 is cell (2, 2), not the board index 69; clearing
        // first leaves it the only type 1 tile.
        GameMain.clearArray(GameMain.canvas.tilesType1);
        GameMain.canvas.tilesType1[0] = 2 * 20 + 2;
        int before = BoardCanvas.timeLeft;
        Phone.press(Canvas.KEY_NUM5);
        Phone.waitFor("the opponent", () -> Phone.stones(2) == 1);
        assertEquals(Phone.PLAYING, Phone.state());
        assertEquals(GameMain.NO_TILE, GameMain.canvas.tilesType1[0]);
        // The margin of 80 rather than 100 allows for clock ticks while waiting for the opponent.
        assertTrue(BoardCanvas.timeLeft > before + 80);
        // Five wins the stage; OK counts the time into the score, OK starts LEVEL 2.
        for (int col = 12; col < 16; ++col)
            BoardCanvas.board.tryPlace(Board.index(15, col), 1);
        Phone.moveTo(15, 16);
        Phone.press(Canvas.KEY_NUM5);
        Phone.waitForState(Phone.WIN);
        int time = BoardCanvas.timeLeft;
        Phone.press(Canvas.KEY_NUM5);
        Phone.waitForState(Phone.SCORE_COUNTER);
        assertTrue(time > 0);
        // The whole time left is counted into the score.
        assertEquals(time, BoardCanvas.score);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Phone.LOADING, Phone.state());
        // The next stage is still level 0, now played from side 2, with the score carried over.
        assertEquals(0, BoardCanvas.level);
        assertEquals(2, BoardCanvas.playerSide);
        assertEquals(time, BoardCanvas.score);
        // The clock at 0 ends the run; select stores the qualifying score.
        Phone.press(Canvas.KEY_NUM5);
        // Setting the clock to 0 directly ends the run without waiting for it to run down.
        BoardCanvas.timeLeft = 0;
        Phone.waitForState(Phone.GAME_OVER);
        Phone.press(Canvas.KEY_NUM5);
        Phone.shows(GameMain.highScores);
        // A fresh table reads the stored record back; " " + time + "\n" matches the "1.  " line,
        // so the score was saved first.
        assertTrue(((StringItem) new HighScores().get(0)).getText().indexOf(" " + time + "\n") > 0);
        Phone.menu();
        // The run is over, so the menu no longer offers to continue it.
        assertFalse(Phone.offers("CONTINUE"));
        Phone.choose("HIGH_SCORES");
        Phone.shows(GameMain.highScores);
    }

    @Test
    public void versusDrawReplaysTheSameStage() {
        Phone.begin("VERSUS");
        // With no tiles left, the press only places a stone, and a ply count of 398 makes that
        // move end in a draw.
        GameMain.clearArray(GameMain.canvas.tilesType0);
        GameMain.clearArray(GameMain.canvas.tilesType1);
        GameMain.clearArray(GameMain.canvas.tilesType2);
        Phone.setField("plyCount", 398);
        Phone.press(Canvas.KEY_NUM5);
        Phone.waitForState(Phone.DRAW);
        Phone.press(Canvas.KEY_NUM5);
        // A draw replays the same level from the same side.
        assertEquals(Phone.LOADING, Phone.state());
        assertEquals(0, BoardCanvas.level);
        assertEquals(1, BoardCanvas.playerSide);
        Phone.menu();
    }

    @Test
    public void highScoreTableKeepsTheBestFive() throws Exception {
        // Deleting the store first makes the new table start with all zeros.
        deleteScores();
        HighScores table = new HighScores();
        // In an empty table any score above 0 enters.
        assertTrue(table.qualifies(1));
        assertFalse(table.qualifies(0));
        for (int score = 100; score <= 500; score += 100)
            table.add(score);
        assertFalse(table.qualifies(100));
        assertTrue(table.qualifies(101));
        table.add(300);
        // A second instance reads the record again, which shows that add stored the table.
        HighScores stored = new HighScores();
        String[] expected = { "500", "400", "300", "300", "200" };
        for (int i = 0; i < expected.length; ++i)
            assertEquals((i + 1) + ".  " + expected[i] + "\n", ((StringItem) stored.get(i)).getText());
        deleteScores();
        Phone.menu();
    }

    private static void deleteScores() {
        try {
            // Throws when the store does not exist, which is caught.
            RecordStore.deleteRecordStore("highscores");
        }
        catch (RecordStoreException e) {
            // None yet.
        }
    }

    @Test
    public void exitEndsTheMidlet() {
        Phone.menu();
        Phone.choose("EXIT");
        // EXIT runs destroyApp, which calls Assets.clear().
        assertFalse(Assets.isLoaded());
        // assetLoader holds the MIDlet that was running, so this waits until the emulator has let
        // go of it and then launches the game again for any tests that follow.
        Phone.waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() != GameMain.assetLoader);
        Phone.launch();
    }
}
