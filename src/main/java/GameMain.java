import java.util.Random;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the board game screen and runs the menus.
 */
public final class GameMain extends MIDlet implements CommandListener, Runnable {

    /** Screen: main menu. */
    public static final int SCREEN_MENU = 1;

    /** Screen: the board. */
    public static final int SCREEN_GAME = 2;

    /** Screen: training skill level. */
    public static final int SCREEN_LEVEL = 3;

    /** Screen: training side. */
    public static final int SCREEN_SIDE = 4;

    /** Screen: high scores. */
    public static final int SCREEN_SCORES = 5;

    /** Value of an empty slot in a tile array. */
    public static final int NO_TILE = -9999;

    public static int screenWidth;

    public static int screenHeight;

    public static Font font;

    public static int fontHeight;

    /** Left soft key code. */
    public static int leftSoftKey = -6;

    /** Right soft key code. */
    public static int rightSoftKey = -7;

    public static Strings strings;

    public static HighScores highScores;

    public static Music music;

    public static Sfx sfx;

    /** Loads the assets, then opens the menu. */
    public static Runnable assetLoader;

    /** The thread running the game screen; BoardCanvas.run stops when it is another. */
    public static volatile Thread gameThread;

    public static Display display;

    /** The game screen. */
    public static BoardCanvas canvas;

    /** The running MIDlet. */
    private static GameMain midlet;

    /** The screen shown, 0 while loading. */
    private static int screen;

    /** Skill level chosen for a training game. */
    private static int trainingLevel;

    private static Random random = new Random();

    private static List menu;

    private static List levels;

    private static List sides;

    private static Command backCommand;

    /**
     * Starts the MIDlet, the first time with the loading screen.
     */
    protected void startApp() {
        if (midlet == this)
            return;
        midlet = this;
        screen = 0;
        assetLoader = this;
        display = Display.getDisplay(this);
        strings = new Strings("/strings.txt");
        backCommand = new Command(strings.get("BACK"), Command.BACK, 1);
        levels = list("SKILL", new String[] { "SKILL_0", "SKILL_1", "SKILL_2" });
        levels.addCommand(backCommand);
        sides = list("SIDE", new String[] { "FIRST", "SECOND" });
        sides.addCommand(backCommand);
        highScores = new HighScores();
        highScores.addCommand(backCommand);
        highScores.setCommandListener(this);
        music = new Music("/music.mid");
        sfx = new Sfx();
        font = Font.getDefaultFont();
        fontHeight = font.getHeight();
        // The menu opens once the canvas, with its loading text, is shown.
        synchronized (this) {
            canvas = new BoardCanvas();
            screenWidth = canvas.getWidth();
            screenHeight = canvas.getHeight();
            display.setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        gameThread = null;
        if (music != null)
            music.stop();
        Assets.clear();
    }

    /**
     * Loads the assets and opens the menu.
     */
    public void run() {
        BoardCanvas.loadLevelAssets();
        synchronized (this) {
            setScreen(SCREEN_MENU);
        }
    }

    /**
     * Creates a menu list.
     *
     * @param title Key of the title.
     * @param keys Keys of the items.
     * @return The list.
     */
    private List list(String title, String[] keys) {
        List list = new List(strings.get(title), Choice.IMPLICIT);
        for (int i = 0; i < keys.length; ++i)
            list.append(strings.get(keys[i]), null);
        list.setCommandListener(this);
        return list;
    }

    /**
     * Checks whether a game is set up and not ended.
     */
    private static boolean canContinue() {
        return BoardCanvas.playerMode != -1;
    }

    /**
     * Shows a screen.
     *
     * @param id The screen: SCREEN_MENU, SCREEN_GAME, SCREEN_LEVEL, SCREEN_SIDE or SCREEN_SCORES.
     */
    public static void setScreen(int id) {
        // Hiding the game screen calls this again for the menu being shown.
        if (id == screen)
            return;
        screen = id;
        gameThread = null;
        switch (id) {
            case SCREEN_MENU:
                menu = midlet.list("TITLE", canContinue()
                        ? new String[] { "CONTINUE", "TRAINING", "VERSUS", "HIGH_SCORES", "EXIT" }
                        : new String[] { "TRAINING", "VERSUS", "HIGH_SCORES", "EXIT" });
                display.setCurrent(menu);
                break;
            case SCREEN_GAME:
                gameThread = new Thread(canvas);
                display.setCurrent(canvas);
                gameThread.start();
                break;
            case SCREEN_LEVEL:
                display.setCurrent(levels);
                break;
            case SCREEN_SIDE:
                display.setCurrent(sides);
                break;
            case SCREEN_SCORES:
                display.setCurrent(highScores);
                break;
        }
    }

    /**
     * Handles the menus.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            setScreen(SCREEN_MENU);
            return;
        }
        int selected = ((List) d).getSelectedIndex();
        if (d == levels) {
            trainingLevel = selected;
            setScreen(SCREEN_SIDE);
        }
        else if (d == sides) {
            canvas.startGame(BoardCanvas.MODE_TRAINING, trainingLevel, selected);
            setScreen(SCREEN_GAME);
        }
        else if (d == menu) {
            if (!canContinue())
                ++selected;
            switch (selected) {
                case 0:
                    if (BoardCanvas.playerMode == BoardCanvas.MODE_VERSUS)
                        music.play();
                    setScreen(SCREEN_GAME);
                    break;
                case 1:
                    setScreen(SCREEN_LEVEL);
                    break;
                case 2:
                    canvas.startGame(BoardCanvas.MODE_VERSUS, 0, 0);
                    music.setEnabled(true);
                    music.play();
                    setScreen(SCREEN_GAME);
                    break;
                case 3:
                    setScreen(SCREEN_SCORES);
                    break;
                case 4:
                    destroyApp(true);
                    notifyDestroyed();
                    break;
            }
        }
    }

    /**
     * Ends the game in progress, so the menu no longer offers to continue it.
     */
    public static void endGame() {
        BoardCanvas.playerMode = -1;
    }

    /**
     * Fills an array with the empty slot value.
     */
    public static void clearArray(int[] array) {
        for (int i = 0; i < array.length; ++i)
            array[i] = NO_TILE;
    }

    /**
     * Checks whether an array holds a value.
     */
    public static boolean containsValue(int[] array, int value) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == value)
                return true;
        }
        return false;
    }

    /**
     * Puts a value into the first empty slot of an array, if there is one.
     */
    public static void addValue(int[] array, int value) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == NO_TILE) {
                array[i] = value;
                return;
            }
        }
    }

    /**
     * Gives a random number from 0 to n - 1.
     */
    public static int randomInt(int n) {
        return random.nextInt(n);
    }
}
