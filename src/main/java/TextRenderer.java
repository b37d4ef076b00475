import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text.
 */
public final class TextRenderer {

    /**
     * Draws text in white, or in yellow when highlighted.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor, boolean highlight) {
        g.setFont(GameMain.font);
        g.setColor(highlight ? 0xFFFF00 : 0xFFFFFF);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws text on a backdrop at the middle of the screen.
     */
    public static void drawCentered(Graphics g, String text) {
        int height = lineHeight(3);
        drawBackdrop(g, (GameMain.screenHeight - height) / 2, height);
        drawText(g, text, GameMain.screenWidth / 2, (GameMain.screenHeight - GameMain.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, false);
    }

    /**
     * @param lines Lines of text.
     * @return Their height.
     */
    public static int lineHeight(int lines) {
        return lines * GameMain.fontHeight;
    }

    /**
     * Draws a dark band across the screen.
     */
    public static void drawBackdrop(Graphics g, int y, int height) {
        g.setColor(0x000040);
        g.fillRect(0, y, GameMain.screenWidth, height);
        g.setColor(0xFFFFFF);
        g.drawRect(0, y, GameMain.screenWidth - 1, height - 1);
    }

    /**
     * Draws a soft key label.
     *
     * @param left true at bottom left, false at bottom right.
     */
    public static void drawOption(Graphics g, String text, boolean left) {
        int width = GameMain.font.stringWidth(text) + 4;
        g.setColor(0x000040);
        g.fillRect(left ? 0 : GameMain.screenWidth - width, GameMain.screenHeight - GameMain.fontHeight, width, GameMain.fontHeight);
        drawText(g, text, left ? 2 : GameMain.screenWidth - 2, GameMain.screenHeight, (left ? Graphics.LEFT : Graphics.RIGHT) | Graphics.BOTTOM, false);
    }
}
