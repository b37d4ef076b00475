import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

/**
 * Test helper: runs GameMain in MicroEmulator's headless launcher, in this JVM, and plays it as
 * the phone's keys and menus do.
 */
final class Phone {

    static final int LEFT_SOFT = -6;

    static final int RIGHT_SOFT = -7;

    /** BoardCanvas's states, as it numbers them. */
    static final int LOADING = 0, PLAYING = 1, RESULT = 2, WIN = 3, SCORE_COUNTER = 5, DRAW = 6,
            GAME_OVER = 8, QUIT_TRAINING = 9, PLAY_AGAIN = 13;

    private static boolean started;

    /** Starts the MIDlet once, as the emulator does, and waits for its menu. */
    static void start() {
        if (!started) {
            launch();
            started = true;
        }
    }

    /** Launches GameMain and waits for its menu. */
    static void launch() {
        Headless.main(new String[] { "--appclassloader", "system", "GameMain" });
        waitFor("the assets", () -> GameMain.display != null && Assets.isLoaded());
        showsList("TITLE");
    }

    /** Opens the main menu from wherever the game is. */
    static void menu() {
        GameMain.setScreen(GameMain.SCREEN_MENU);
        showsList("TITLE");
    }

    /** Picks the item with the given text key in the list shown. */
    static void choose(String key) {
        List list = (List) GameMain.display.getCurrent();
        int i = indexOf(key);
        if (i < 0)
            fail(key + " is not offered");
        list.setSelectedIndex(i, true);
        ((CommandListener) GameMain.assetLoader).commandAction(List.SELECT_COMMAND, list);
    }

    /** Checks whether the list shown offers the item with the given text key. */
    static boolean offers(String key) {
        return indexOf(key) >= 0;
    }

    private static int indexOf(String key) {
        List list = (List) GameMain.display.getCurrent();
        for (int i = 0; i < list.size(); ++i) {
            if (list.getString(i).equals(GameMain.strings.get(key)))
                return i;
        }
        return -1;
    }

    /** Starts a game through the menu's items with the given text keys and confirms its intro. */
    static void begin(String... keys) {
        menu();
        for (String key : keys) {
            Displayable list = GameMain.display.getCurrent();
            choose(key);
            waitFor(key, () -> GameMain.display.getCurrent() != list);
        }
        assertSame(GameMain.canvas, GameMain.display.getCurrent());
        assertEquals(LOADING, state());
        press(Canvas.KEY_NUM5);
        waitForState(PLAYING);
    }

    /** Presses a key on the game screen and paints it. */
    static void press(int key) {
        GameMain.canvas.keyPressed(key);
        paint();
    }

    /** Moves the cursor to a cell with the arrow keys. */
    static void moveTo(int row, int col) {
        while (BoardCanvas.cursorCol < col)
            press(Canvas.KEY_NUM6);
        while (BoardCanvas.cursorCol > col)
            press(Canvas.KEY_NUM4);
        while (BoardCanvas.cursorRow < row)
            press(Canvas.KEY_NUM8);
        while (BoardCanvas.cursorRow > row)
            press(Canvas.KEY_NUM2);
    }

    /** Paints the game screen off screen, as the phone would. */
    static void paint() {
        GameMain.canvas.paint(Image.createImage(GameMain.screenWidth, GameMain.screenHeight).getGraphics());
    }

    /** Counts the stones of a side on the board. */
    static int stones(int side) {
        int n = 0;
        for (int i = 0; i < BoardCanvas.board.cells.length; ++i) {
            if (BoardCanvas.board.cells[i] == side)
                ++n;
        }
        return n;
    }

    static int state() {
        return field("state");
    }

    static int field(String name) {
        try {
            Field field = BoardCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(null);
        }
        catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void setField(String name, int value) {
        try {
            Field field = BoardCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setInt(null, value);
        }
        catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void waitForState(int state) {
        waitFor("state " + state, () -> state() == state);
        paint();
    }

    /** Waits for the given screen to be shown. */
    static void shows(Displayable screen) {
        waitFor("screen " + screen, () -> GameMain.display.getCurrent() == screen);
    }

    /** Waits for a list with the given title key to be shown. */
    static void showsList(String title) {
        waitFor(title, () -> GameMain.display.getCurrent() instanceof List
                && GameMain.strings.get(title).equals(GameMain.display.getCurrent().getTitle()));
    }

    interface Check {
        boolean holds();
    }

    static void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
