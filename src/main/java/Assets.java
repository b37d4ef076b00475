import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's images, loaded from /0.png to /19.png, /background.png and /level7.png to
 * /level12.png.
 */
public final class Assets {

    /** Frames in each of /0.png to /19.png; 0 marks a plain image. */
    private static final int[] FRAMES = { 3, 10, 0, 0, 0, 0, 0, 12, 10, 2, 0, 2, 0, 0, 6, 0, 10, 0, 0, 0 };

    public static Sprite[] sprites = new Sprite[FRAMES.length];

    public static Image[] images = new Image[FRAMES.length];

    public static Image[] backgrounds = new Image[1];

    /** The versus intro cards, 7 to 12. */
    public static Image[] levelImages = new Image[13];

    public static int tileSize;

    public static int cellSize;

    public static int cursorSize;

    public static int segmentWidth;

    public static int segmentHeight;

    public static int digitHeight;

    public static int headerHeight;

    public static int titleHeight;

    public static int footerHeight;

    private static boolean loaded;

    /**
     * @return true once the images are loaded.
     */
    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Marks the images as not loaded and releases the level's intro cards.
     */
    public static void clear() {
        loaded = false;
        for (int i = 0; i < levelImages.length; ++i)
            levelImages[i] = null;
    }

    /**
     * Loads the images, with the intro cards of a versus level.
     *
     * @param level Level 0 to 2, or -1 for none.
     */
    public static void load(int level) {
        // The images every level shares are decoded once; clear() releases only the level's cards.
        if (backgrounds[0] == null) {
            for (int i = 0; i < FRAMES.length; ++i) {
                Image image = image("/" + i + ".png");
                if (FRAMES[i] == 0)
                    images[i] = image;
                else
                    sprites[i] = new Sprite(image, image.getWidth() / FRAMES[i], image.getHeight());
            }
            backgrounds[0] = image("/background.png");
        }
        // Each level has a card for either side: 7 and 8 for level 0, up to 11 and 12 for level 2.
        if (level >= 0) {
            for (int i = 7 + level * 2; i < 9 + level * 2; ++i)
                levelImages[i] = image("/level" + i + ".png");
        }
        tileSize = sprites[7].getWidth();
        cellSize = sprites[11].getWidth();
        cursorSize = sprites[0].getWidth();
        segmentWidth = sprites[14].getWidth();
        segmentHeight = sprites[14].getHeight();
        digitHeight = sprites[1].getHeight();
        headerHeight = GameMain.fontHeight;
        titleHeight = GameMain.fontHeight + 4;
        footerHeight = GameMain.fontHeight + 4;
        loaded = true;
    }

    private static Image image(String name) {
        try {
            return Image.createImage(name);
        }
        catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
    }
}
