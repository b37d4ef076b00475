/*
 * Runs a two-player board game on a 20 by 20 grid, with the player against a computer opponent, on
 * a full-screen MIDP game canvas. keyPressed moves the cursor and places the player's piece.
 * placeMove checks that piece for a completed line, asks the Board for the opponent's reply and
 * checks that too. The run loop advances the clock and the animations every 40 ms or more and
 * repaints. One integer state, kept in static fields together with the board, cursor, sides and
 * score, decides what run, keyPressed and paint each do. In versus mode a clock counts down, and
 * bonus tiles scattered by setupGame add time when the player places a piece on one. setupGame,
 * reached through startGame or a result screen, loads the level's assets and puts the game in the
 * intro state before play.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The board game engine.
 */
public final class BoardCanvas extends GameCanvas implements Runnable {

    /**
     * Key flags set by the latest keyPressed only. A soft key clears all the other flags, and a
     * corner number key sets two direction flags at once, for example KEY_NUM1 sets both left and
     * up.
     */
    private static boolean leftSoftKeyDown;
    private static boolean rightSoftKeyDown;
    private static boolean selectKeyDown;
    private static boolean upKeyDown;
    private static boolean downKeyDown;
    private static boolean leftArrowKeyDown;
    private static boolean rightArrowKeyDown;

    /** State: level intro screen. */
    private static final int STATE_INTRO = 0;

    /** State: the board is in play. */
    private static final int STATE_PLAYING = 1;

    /** State: result screen. */
    private static final int STATE_RESULT = 2;

    /** State: win screen. */
    private static final int STATE_WIN = 3;

    /** State: remaining time is counted into the score. */
    private static final int STATE_WIN_ANIMATION = 4;

    /** State: score counted, waiting for confirmation. */
    private static final int STATE_SCORE_COUNTED = 5;

    /** State: draw screen. */
    private static final int STATE_DRAW = 6;

    /** State: game end screen. */
    private static final int STATE_GAME_END = 7;

    /** State: game over screen. */
    private static final int STATE_GAME_OVER = 8;

    /** State: quit training screen. */
    private static final int STATE_QUIT_TRAINING = 9;

    /** State: end of game animation. */
    private static final int STATE_END_ANIMATION = 10;

    /** State: a collected tile flies to the corner. */
    private static final int STATE_PIECE_ANIMATION = 11;

    /** State: time bonus is added. */
    private static final int STATE_TIME_BONUS = 12;

    /** State: play again screen. */
    private static final int STATE_PLAY_AGAIN = 13;

    /** Game mode: training. */
    public static final int MODE_TRAINING = 0;

    /** Game mode: versus. */
    public static final int MODE_VERSUS = 1;

    // ========== Persistent state ==========

    /** Current state. */
    private static int state;

    /** Game vs training. */
    public static int playerMode;

    /** Skill level. */
    public static int level;

    /** Cursor blink timer. */
    private static long blinkTime;

    /** Frame delay timer. */
    private static long frameTime;

    /** Game clock tick timer. */
    private static long tickTime;

    /** Popup highlight timer. */
    private static long hintTime;

    // ========== Board ==========

    /** The board. */
    public static Board board;

    /** Board size. */
    private static int boardSize;

    /** Cursor row. */
    public static int cursorRow;

    /** Cursor column. */
    public static int cursorCol;

    /** Player side. */
    public static int playerSide;

    /** Opponent side. */
    public static int opponentSide;

    /** Pieces placed so far. */
    private static int plyCount;

    /**
     * Number of pieces that fit on the board, boardSize squared, which is 400; reaching it ends
     * the game as a draw.
     */
    private static int plyLimit;

    /**
     * Running score. Only startGame zeroes it, so it carries over when setupGame starts the next
     * level after a win.
     */
    public static int score;

    /**
     * Remaining clock ticks in versus mode. It starts at 900, run takes one tick per 120 ms of
     * play, and collected bonus tiles add to it.
     */
    public static int timeLeft;

    /** Cells flickered during the end animation. */
    private Vector winningLine = new Vector(8);

    private int spare1;

    private int spare2;

    /** Cursor sprite frame. */
    private int cursorFrame;

    /** Clock pulse frame. */
    private int pulseFrame;

    /**
     * Number of 120 ms steps done in the end animation. At 12 the result screen is chosen, and
     * paint hides the winning line on every third step.
     */
    private int flashCount;

    /**
     * Board indices, row * boardSize + col, of up to four bonus tiles of the first kind, worth 50
     * ticks. Collected or covered slots are set to GameMain.NO_TILE.
     */
    public int[] tilesType0 = new int[4];

    /**
     * Second tile kind, worth 100 ticks when collected.
     */
    public int[] tilesType1 = new int[4];

    /**
     * Third tile kind, worth 150 ticks when collected.
     */
    public int[] tilesType2 = new int[4];

    /**
     * True while the periodic tile highlight plays. run turns it on after 8000 ms and off after
     * four 120 ms steps.
     */
    private boolean highlightOn;

    /**
     * Highlight frame offset, 0 to 3, that drawTiles adds to the tile kind's base frame.
     */
    private int highlightStep;

    /**
     * Screen position of a collected tile while it flies toward 0,0. It starts at the centre of
     * the tile's cell.
     */
    private int pieceX;

    private int pieceY;

    /**
     * Ticks of bonus time still to be added. While it is above zero, paint also shows the bonus
     * image.
     */
    private int bonusPending;

    /**
     * Ticks moved from bonusPending into timeLeft on each bonus frame.
     */
    private int bonusStep;

    /**
     * Vertical offset of the bonus image. It is reset to 0 and decremented each bonus frame, so
     * the image slides upward.
     */
    private int bonusOffset;

    /**
     * Index into Assets.images of the bonus image for the last tile kind collected.
     */
    private int bonusImage;

    /** Cursor visibility. */
    private boolean cursorVisible;

    /** End result: the winning side, or -9999 for a draw. */
    private static int winner;

    // ========== Entry points ==========

    /** Creates the board game screen. */
    public BoardCanvas() {
        // Passing false keeps key events going to keyPressed, which handles all input here.
        super(false);
        setFullScreenMode(true);
        board = new Board();
        spare1 = 0;
        spare2 = 0;
        cursorFrame = 0;
        pulseFrame = 0;
        // Assets load on their own thread when absent. Until they are loaded, paint shows a wait
        // message and the intro ignores select.
        if (!Assets.isLoaded()) {
            new Thread(GameMain.assetLoader).start();
        }
        // -1 marks that no game has been set up yet; setupGame assigns real values.
        playerMode = -1;
        level = -1;
        frameTime = 0L;
        blinkTime = 0L;
        tickTime = 0L;
        hintTime = 0L;
    }

    /**
     * Called when the game is going to be hidden.
     */
    protected final void hideNotify() {
        /* If the application is not closing, pause the game */
        if (state != STATE_GAME_OVER && state != STATE_GAME_END) {
            // Music is stopped only for versus games, the same as the right soft key path in
            // keyPressed.
            if (playerMode == MODE_VERSUS)
                GameMain.music.stop();
            GameMain.setScreen(GameMain.SCREEN_MENU);
        }
    }

    /**
     * Starts a new game.
     *
     * @param mode Game mode.
     * @param aLevel Skill level.
     * @param aSide Player side.
     */
    public final void startGame(int mode, int aLevel, int aSide) {
        // Zeroing the score here, and not in setupGame, is what lets a win carry its score into
        // the next level.
        score = 0;
        setupGame(mode, aLevel, aSide);
    }

    /**
     * Reloads the assets for the current level.
     */
    public static void loadLevelAssets() {
        // Clears the previous assets and then loads those for the static level. level must
        // therefore be assigned before this is called.
        Assets.clear();
        Assets.load(level);
    }

    /**
     * Sets up the game.
     *
     * @param mode Game mode.
     * @param aLevel Skill level.
     * @param aSide Player side: 1 to move second, otherwise first.
     */
    private void setupGame(int mode, int aLevel, int aSide) {
        cursorVisible = true;
        playerMode = mode;
        level = aLevel;
        // Runs after level is assigned because loadLevelAssets reads the static field.
        loadLevelAssets();
        // aSide 1 gives the player side 2, so the opponent opens from the intro handler. Any other
        // value makes the player side 1, moving first.
        playerSide = 1;
        opponentSide = 2;
        if (aSide == 1) {
            playerSide = 2;
            opponentSide = 1;
        }
        board.reset();
        // The cursor starts at 9,9, one cell up and left of 10,10, the cell where the opponent
        // opens.
        boardSize = 20;
        cursorRow = boardSize / 2 - 1;
        cursorCol = boardSize / 2 - 1;
        GameMain.clearArray(tilesType0);
        GameMain.clearArray(tilesType1);
        GameMain.clearArray(tilesType2);
        // positions records every index used by any tile kind, so no two tiles share a cell. A
        // random index that is already taken is skipped, not redrawn, so a kind can end up with
        // fewer tiles.
        int[] positions = new int[20];
        GameMain.clearArray(positions);
        // Only versus games get bonus tiles. Each kind receives at most aLevel + 2 tiles, which
        // fills all four slots at level 2.
        if (playerMode == MODE_VERSUS) {
            for (int i = 0; i < aLevel + 2; ++i) {
                // Random cell index below boardSize squared, 400.
                int pos = GameMain.randomInt(boardSize * boardSize);
                if (!GameMain.containsValue(positions, pos)) {
                    GameMain.addValue(tilesType0, pos);
                    GameMain.addValue(positions, pos);
                }
                pos = GameMain.randomInt(boardSize * boardSize);
                if (!GameMain.containsValue(positions, pos)) {
                    GameMain.addValue(tilesType1, pos);
                    GameMain.addValue(positions, pos);
                }
                pos = GameMain.randomInt(boardSize * boardSize);
                if (!GameMain.containsValue(positions, pos)) {
                    GameMain.addValue(tilesType2, pos);
                    GameMain.addValue(positions, pos);
                }
            }
        }
        plyCount = 0;
        plyLimit = boardSize * boardSize;
        // 900 ticks at one tick per 120 ms is about 108 seconds of play before any bonuses.
        timeLeft = 900;
        bonusPending = 0;
        flashCount = 0;
        // The intro state waits for select, in keyPressed, before play begins.
        state = STATE_INTRO;
    }

    /**
     * Runs the game.
     */
    public final void run() {
        long t;
        // The loop ends as soon as GameMain.gameThread refers to another thread or to none, which
        // is how the game thread is stopped.
        while (GameMain.gameThread == Thread.currentThread()) {
            Thread.yield();
            t = System.currentTimeMillis();
            // Frame work runs only when 40 ms or more have passed since the previous frame;
            // otherwise the loop just yields and checks again.
            if (t - frameTime >= 40L) {
                switch (state) {
                    // Intro and the quit prompt are static screens that only need repainting.
                    case STATE_INTRO:
                    case STATE_QUIT_TRAINING:
                        repaint();
                        break;
                    case STATE_PLAYING:
                        // Every 120 ms the cursor animation advances. Over an occupied cell it
                        // holds frame 0. Over an empty cell it counts 0, 1, 2, then is set to -1,
                        // then back to 0. Because paint uses Math.abs, the frames shown are 0, 1,
                        // 2, 1, 0 and so on.
                        if (t - blinkTime > 120) {
                            int cell = board.cellAt(Board.index(cursorRow, cursorCol));
                            if (cell == 1 || cell == 2)
                                cursorFrame = 0;
                            else {
                                if (cursorFrame == -1)
                                    cursorFrame = 0;
                                else
                                    ++cursorFrame;
                                if (cursorFrame == 3)
                                    cursorFrame = -1;
                            }
                            // Alternates 0 and 1 for the clock pulse overlay.
                            pulseFrame = (pulseFrame + 1) % 2;
                            blinkTime = t;
                        }
                        // The clock only runs in versus mode. Once timeLeft has reached 0, the
                        // next tick ends the game on the game over screen.
                        if (playerMode == MODE_VERSUS) {
                            if (t - tickTime > 120) {
                                if (timeLeft > 0)
                                    --timeLeft;
                                else
                                    state = STATE_GAME_OVER;
                                tickTime = t;
                            }
                            // Every 8000 ms the tiles flash through four highlight frames, one per
                            // 120 ms.
                            if (!highlightOn) {
                                if (t - hintTime > 8000) {
                                    highlightOn = true;
                                    highlightStep = 0;
                                    hintTime = t;
                                }
                            }
                            else if (t - hintTime > 120) {
                                hintTime = t;
                                ++highlightStep;
                                if (highlightStep >= 4)
                                    highlightOn = false;
                            }
                        }
                        repaint();
                        break;
                    // Each frame moves 5 ticks of remaining time into the score. The final amount
                    // under 5 is added in one step, and the state then becomes score-counted. For
                    // example, timeLeft 12 gives +5, +5, then +2.
                    case STATE_WIN_ANIMATION:
                        if (timeLeft >= 5) {
                            timeLeft -= 5;
                            score += 5;
                        }
                        else {
                            score += timeLeft;
                            state = STATE_SCORE_COUNTED;
                        }
                        repaint();
                        break;
                    // The winning line flickers for 12 steps of 120 ms. Then the outcome picks the
                    // next screen. In versus, a win at level 2 leads to the game end screen and
                    // other wins to the win screen. A loss leads to game over, and a draw (winner
                    // -9999) to the draw screen. Training always goes to the result screen.
                    case STATE_END_ANIMATION:
                        if (t - blinkTime > 120) {
                            ++flashCount;
                            blinkTime = t;
                            if (flashCount >= 12) {
                                if (playerMode == MODE_VERSUS) {
                                    if (winner == playerSide) {
                                        if (level == 2)
                                            state = STATE_GAME_END;
                                        else
                                            state = STATE_WIN;
                                    }
                                    else if (winner == opponentSide)
                                        state = STATE_GAME_OVER;
                                    else
                                        state = STATE_DRAW;
                                }
                                else
                                    state = STATE_RESULT;
                            }
                        }
                        repaint();
                        break;
                    // Each frame moves the tile toward 0,0. divisor is the smaller coordinate, so
                    // the smaller axis steps 10 pixels and the larger axis steps 10 times the
                    // integer ratio. From 61,69 (cell 9,9) it goes to 51,59, then 41,49, and so on
                    // down to 1,9. There the ratio 9 takes both to 0 after clamping. A zero
                    // coordinate leaves both steps at 10.
                    case STATE_PIECE_ANIMATION:
                        int dx = pieceX;
                        int dy = pieceY;
                        int divisor = dx > dy ? dy : dx;
                        int dirX = 1;
                        int dirY = 1;
                        if (divisor != 0) {
                            dirX = dx / divisor;
                            dirY = dy / divisor;
                        }
                        pieceX -= dirX * 10;
                        pieceY -= dirY * 10;
                        if (pieceX < 0) pieceX = 0;
                        if (pieceY < 0) pieceY = 0;
                        // On arrival the tile at the cursor cell, where the player just placed, is
                        // removed and its bonus queued.
                        if (pieceX == 0 && pieceY == 0) {
                            clearTile(cursorRow, cursorCol, true);
                            state = STATE_TIME_BONUS;
                        }
                        repaint();
                        break;
                    // Bonus time flows into the clock one step per frame. When none remains, the
                    // deferred move is finished by placeMove, which lets the opponent answer.
                    case STATE_TIME_BONUS:
                        if (bonusPending > 0) {
                            --bonusOffset;
                            bonusPending -= bonusStep;
                            timeLeft += bonusStep;
                        }
                        else {
                            state = STATE_PLAYING;
                            placeMove(Board.index(cursorRow, cursorCol));
                        }
                        repaint();
                        break;
                }
                // frameTime is taken after the frame's work, so the 40 ms gap is measured from the
                // end of the previous frame.
                frameTime = System.currentTimeMillis();
                try {
                    Thread.sleep(5);
                }
                catch (Exception e) {
                }
            }
        }
    }

    // ========== Game logic ==========

    /**
     * Checks if the square is occupied by a tile.
     *
     * @param row Row.
     * @param col Column.
     * @return true if occupied by a tile.
     */
    private boolean isTileAt(int row, int col) {
        // Checks all twelve slots against the cell index. For example, row 2, column 3 is index
        // 43.
        for (int i = 0; i < 4; ++i) {
            if (tilesType0[i] == row * boardSize + col)
                return true;
            if (tilesType1[i] == row * boardSize + col)
                return true;
            if (tilesType2[i] == row * boardSize + col)
                return true;
        }
        return false;
    }

    /**
     * Clears a tile at the given position.
     *
     * @param row Row.
     * @param col Column.
     * @param calculateBonus True to calculate bonus, false otherwise.
     */
    private void clearTile(int row, int col, boolean calculateBonus) {
        // A cleared slot holds GameMain.NO_TILE, which drawTiles skips. All three types are checked
        // at the same index.
        for (int i = 0; i < 4; ++i) {
            // Callers pass true only when the player collects the tile. When an opponent piece
            // lands on a tile, it is removed without a bonus.
            if (tilesType0[i] == row * boardSize + col) {
                if (calculateBonus)
                    awardBonus(0);
                tilesType0[i] = GameMain.NO_TILE;
            }
            if (tilesType1[i] == row * boardSize + col) {
                if (calculateBonus)
                    awardBonus(1);
                tilesType1[i] = GameMain.NO_TILE;
            }
            if (tilesType2[i] == row * boardSize + col) {
                if (calculateBonus)
                    awardBonus(2);
                tilesType2[i] = GameMain.NO_TILE;
            }
        }
    }

    /**
     * Queues bonus time for a collected tile kind and picks its image. bonusPending is added to,
     * while bonusStep and bonusImage are replaced by those of the latest kind. Each kind drains in
     * 25 frames: 50 by 2, 100 by 4, 150 by 6.
     */
    private void awardBonus(int bonus) {
        bonusOffset = 0;
        switch (bonus) {
            case 0:
                bonusImage = 17;
                bonusPending += 50;
                bonusStep = 2;
                break;
            case 1:
                bonusImage = 18;
                bonusPending += 100;
                bonusStep = 4;
                break;
            case 2:
                bonusImage = 19;
                bonusPending += 150;
                bonusStep = 6;
                break;
        }
    }

    /**
     * Finishes the player's move at the given cell and lets the opponent answer.
     *
     * @param moveIndex Move position.
     */
    private void placeMove(int moveIndex) {
        // The player's piece is already on the board from keyPressed. completesLine is given
        // winningLine, which paint later reads to flicker the line's cells.
        if (board.completesLine(winningLine, moveIndex, playerSide)) {
            GameMain.sfx.playPlayerWin();
            Haptics.vibrate(300);
            winner = playerSide;
            state = STATE_END_ANIMATION;
            repaint();
            return;
        }
        // Strategies are tried from the current level downward. A strategy that throws makes the
        // loop retry with the next lower one.
        Move move = board.newMove();
        int strategy = level;
        while (strategy >= 0) {
            try {
                move = board.moveAt(opponentSide, strategy);
                break;
            }
            catch (Exception e) {
                // All strategies failed: fall back to the first cell marked 3.
                if (--strategy < 0) {
                    for (int i = 0; i < board.cells.length; ++i) {
                        if (board.cells[i] == 3) {
                            move.index = i;
                            break;
                        }
                    }
                }
            }
        }
        board.tryPlace(move.index, opponentSide);
        int row = Board.rowOf(move.index);
        int col = Board.colOf(move.index);
        // An opponent piece on a bonus tile removes that tile and awards no time.
        if (isTileAt(row, col))
            clearTile(row, col, false);
        // An opponent line ends the game at once. Zeroing timeLeft also shows the clock as run
        // out.
        if (board.completesLine(winningLine, move.index, opponentSide)) {
            timeLeft = 0;
            GameMain.sfx.playOpponentWin();
            Haptics.vibrate(300);
            winner = opponentSide;
            state = STATE_END_ANIMATION;
            repaint();
            return;
        }
        // Both pieces of the round are counted together. When the player moves second, the intro
        // handler already added 1 for the opponent's opening piece. At 400 pieces the board is
        // full, and winner -9999 marks a draw.
        plyCount += 2;
        if (plyCount >= plyLimit) {
            timeLeft = 0;
            Haptics.vibrate(300);
            winner = -9999;
            state = STATE_END_ANIMATION;
            repaint();
            return;
        }
    }

    /**
     * Overrides keyPressed().
     *
     * @param key The key.
     */
    protected final void keyPressed(int key) {
        // Comparing absolute values lets a soft key match whether its code is stored positive or
        // negative.
        leftSoftKeyDown = Math.abs(key) == Math.abs(GameMain.leftSoftKey);
        rightSoftKeyDown = Math.abs(key) == Math.abs(GameMain.rightSoftKey);
        if (leftSoftKeyDown || rightSoftKeyDown) {
            selectKeyDown = false;
            leftArrowKeyDown = false;
            rightArrowKeyDown = false;
            upKeyDown = false;
            downKeyDown = false;
        }
        else {
            // Number keys double as directions. Keys 1, 3, 7 and 9 set both a horizontal and a
            // vertical flag, so one press moves the cursor diagonally.
            selectKeyDown = getGameAction(key) == Canvas.FIRE || key == KEY_NUM5;
            leftArrowKeyDown = getGameAction(key) == Canvas.LEFT || key == KEY_NUM4 || key == KEY_NUM7 || key == KEY_NUM1;
            rightArrowKeyDown = getGameAction(key) == Canvas.RIGHT || key == KEY_NUM6 || key == KEY_NUM9 || key == KEY_NUM3;
            upKeyDown = getGameAction(key) == Canvas.UP || key == KEY_NUM2 || key == KEY_NUM1 || key == KEY_NUM3;
            downKeyDown = getGameAction(key) == Canvas.DOWN || key == KEY_NUM8 || key == KEY_NUM7 || key == KEY_NUM9;
        }
        switch (state) {
            case STATE_INTRO:
                // Play cannot start until assets have loaded. When the player has side 2, the
                // opponent opens on 10,10 and the piece count starts at 1.
                if (selectKeyDown && Assets.isLoaded()) {
                    state = STATE_PLAYING;
                    if (playerSide == 2) {
                        board.tryPlace(Board.index(10, 10), opponentSide);
                        plyCount += 1;
                    }
                    repaint();
                }
                break;
            case STATE_PLAYING:
                // Cursor moves are clamped at the board edges, not wrapped. Both axes can change
                // in one press.
                if (leftArrowKeyDown) {
                    --cursorCol;
                    if (cursorCol < 0)
                        cursorCol = 0;
                }
                if (rightArrowKeyDown) {
                    ++cursorCol;
                    if (cursorCol >= boardSize)
                        cursorCol = boardSize - 1;
                }
                if (upKeyDown) {
                    --cursorRow;
                    if (cursorRow < 0)
                        cursorRow = 0;
                }
                if (downKeyDown) {
                    ++cursorRow;
                    if (cursorRow >= boardSize)
                        cursorRow = boardSize - 1;
                }
                if (selectKeyDown) {
                    // Nothing happens when tryPlace refuses the cell.
                    if (board.tryPlace(Board.index(cursorRow, cursorCol), playerSide)) {
                        // Hiding the cursor and calling serviceRepaints paints the placed piece
                        // now, before placeMove works out the opponent's reply on this event
                        // thread.
                        cursorVisible = false;
                        repaint();
                        serviceRepaints();
                        // On a bonus tile the move is deferred. The tile flies from its cell
                        // centre (7 + 6 per column, 15 + 6 per row) to the corner, and run calls
                        // placeMove once the bonus time has been added.
                        if (isTileAt(cursorRow, cursorCol)) {
                            pieceX = 7 + cursorCol * 6;
                            pieceY = 15 + cursorRow * 6;
                            state = STATE_PIECE_ANIMATION;
                        }
                        else
                            placeMove(Board.index(cursorRow, cursorCol));
                        // Restored whether or not the move was deferred.
                        cursorVisible = true;
                    }
                }
                // In versus, the right soft key goes straight to the menu. In training it first
                // asks for confirmation.
                if (rightSoftKeyDown) {
                    if (playerMode == MODE_VERSUS) {
                        GameMain.music.stop();
                        GameMain.setScreen(GameMain.SCREEN_MENU);
                    }
                    else
                        state = STATE_QUIT_TRAINING;
                }
                break;
            case STATE_RESULT:
                if (selectKeyDown) {
                    state = STATE_PLAY_AGAIN;
                    repaint();
                }
                break;
            case STATE_WIN:
                if (rightSoftKeyDown || selectKeyDown)
                    state = STATE_WIN_ANIMATION;
                break;
            case STATE_SCORE_COUNTED:
                // A win as side 1 replays the same level as side 2. A win as side 2 moves to the
                // next level as side 1, which matches the intro card index level * 2 plus 0 or 1.
                // setupGame keeps the score.
                if (rightSoftKeyDown || selectKeyDown) {
                    if (playerSide == 1)
                        setupGame(playerMode, level, 1);
                    else
                        setupGame(playerMode, level + 1, 0);
                }
                break;
            case STATE_DRAW:
                // A draw replays the same level. Passing 0 when playerSide is 1, and 1 otherwise,
                // keeps the player on the same side.
                if (selectKeyDown)
                    setupGame(playerMode, level, playerSide == 1 ? 0 : 1);
                break;
            case STATE_GAME_END:
            case STATE_GAME_OVER:
                // Select ends the game. A qualifying score is added to the high scores with music
                // enabled again, and the switch to the menu is skipped. Any other score goes
                // straight to the menu.
                if (selectKeyDown) {
                    GameMain.endGame();
                    GameMain.music.setEnabled(false);
                    if (GameMain.highScores.qualifies(score)) {
                        GameMain.highScores.add(score);
                        GameMain.music.setEnabled(true);
                        break;
                    }
                    GameMain.setScreen(GameMain.SCREEN_MENU);
                }
                break;
            case STATE_QUIT_TRAINING:
                // Left soft key returns to the menu; right soft key resumes play.
                if (leftSoftKeyDown)
                    GameMain.setScreen(GameMain.SCREEN_MENU);
                if (rightSoftKeyDown)
                    state = STATE_PLAYING;
                break;
            case STATE_PLAY_AGAIN:
                // Left soft key restarts through startGame, which zeroes the score and keeps the
                // same side. Right soft key returns to the menu.
                if (leftSoftKeyDown)
                    startGame(playerMode, level, playerSide == 1 ? 0 : 1);
                if (rightSoftKeyDown)
                    GameMain.setScreen(GameMain.SCREEN_MENU);
                break;
        }
    }

    /**
     * Overrides keyReleased().
     *
     * @param key The key.
     */
    protected final void keyReleased(int key) {
    }

    // ========== Rendering ==========

    private void drawTiles(Graphics g, int[] positions, int frame, int cellWidth, int cellHeight, int boardLeft, int boardTop, int phase) {
        // Draws one bonus tile kind, each tile centred on boardLeft + col * cellWidth, boardTop +
        // row * cellHeight. Phase 0 draws every tile. Phase 1 skips the tile under the cursor,
        // which is in flight. Phase 2 draws only that tile, at pieceX, pieceY. frame is the kind's
        // base sprite frame, which paint passes as 0, 4 or 8.
        int x;
        int y;
        int row;
        int col;
        for (int i = 0; i < 4; ++i) {
            if (positions[i] == GameMain.NO_TILE)
                continue;
            col = positions[i] % boardSize;
            row = positions[i] / boardSize;
            x = boardLeft + col * cellWidth;
            y = boardTop + row * cellHeight;
            if (phase == 1) {
                if (col == cursorCol && row == cursorRow)
                    continue;
            }
            else if (phase == 2) {
                if (col == cursorCol && row == cursorRow) {
                    x = pieceX;
                    y = pieceY;
                }
                else
                    continue;
            }
            Assets.sprites[7].setFrame(frame);
            Assets.sprites[7].setPosition(x - Assets.tileSize / 2, y - Assets.tileSize / 2);
            Assets.sprites[7].paint(g);
            // The highlight paints a second frame over the base one instead of replacing it.
            if (highlightOn) {
                Assets.sprites[7].setFrame(frame + highlightStep);
                Assets.sprites[7].setPosition(x - Assets.tileSize / 2, y - Assets.tileSize / 2);
                Assets.sprites[7].paint(g);
            }
        }
    }

    /**
     * Draws the score.
     *
     * @param g Graphics.
     * @param score Score.
     * @param x Position.
     * @param y Position.
     */
    private void drawScore(Graphics g, int score, int x, int y, boolean bold) {
        // Zero-pads to five digits and clamps negatives to 0, so 42 becomes 00042. Each digit's
        // position in numbers is its sprite frame.
        String numbers = "0123456789";
        String scoreStr = String.valueOf(score < 0 ? 0 : score);
        int len = scoreStr.length();
        for (int i = 0; i < 5 - len; ++i)
            scoreStr = '0' + scoreStr;
        int sprite = 1;
        if (bold)
            sprite = 16;
        // Digit spacing uses sprite 1's width for both the normal sprite 1 and the bold sprite 16.
        int scoreWidth = Assets.sprites[1].getWidth();
        int c;
        for (int i = 0; i < 5; ++i) {
            c = numbers.indexOf(scoreStr.charAt(i));
            Assets.sprites[sprite].setFrame(c);
            Assets.sprites[sprite].setPosition(x + i * scoreWidth, y);
            Assets.sprites[sprite].paint(g);
        }
    }

    /**
     * Draws a banner.
     *
     * @param g Graphics.
     * @param text Text.
     * @param y Position.
     */
    private static void drawBanner(Graphics g, String text, int y) {
        // Covers the screen width with banner segments two rows high. When the width is not a
        // multiple of segmentWidth, one extra segment is added and the start moves left by the
        // shortfall. Example: width 176 with segment 16 gives 11 segments from x = -8. Width 170
        // gives 11 segments from -8 - 6 = -14.
        int segmentCount = GameMain.screenWidth / Assets.segmentWidth;
        int padding = GameMain.screenWidth % Assets.segmentWidth;
        int x = -Assets.segmentWidth / 2;
        if (padding != 0) {
            padding = Assets.segmentWidth - padding;
            ++segmentCount;
            x -= padding;
        }
        int frame;
        for (int i = 0; i < segmentCount; ++i) {
            // The last segment uses end-cap frames 2 and 5; the others use frames 1 and 4.
            if (i == segmentCount - 1)
                frame = 2;
            else
                frame = 1;
            Assets.sprites[14].setFrame(frame);
            Assets.sprites[14].setPosition(x + i * Assets.segmentWidth, y);
            Assets.sprites[14].paint(g);
            if (i == segmentCount - 1)
                frame = 5;
            else
                frame = 4;
            Assets.sprites[14].setFrame(frame);
            Assets.sprites[14].setPosition(x + i * Assets.segmentWidth, y + Assets.segmentHeight);
            Assets.sprites[14].paint(g);
        }
        // The text is centred on (screenWidth + x) / 2, which shifts it left by half the starting
        // offset. Vertically it is centred in the two segment rows.
        TextRenderer.drawText(g, text, (GameMain.screenWidth + x) / 2, y + (2 * Assets.segmentHeight - GameMain.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, false);
    }

    /**
     * Draws the game win panel.
     *
     * @param g Graphics.
     * @param y Position.
     */
    private void drawScorePanel(Graphics g, int y) {
        // Starts half a segment in from the left with cap frames 0 and 3, then uses frames 1 and
        // 4. The segment count rounds up so the panel reaches the right edge.
        int segmentCount = GameMain.screenWidth / Assets.segmentWidth;
        if (GameMain.screenWidth % Assets.segmentWidth != 0)
            ++segmentCount;
        int x = Assets.segmentWidth / 2;
        int frame;
        for (int i = 0; i < segmentCount; ++i) {
            if (i == 0)
                frame = 0;
            else
                frame = 1;
            Assets.sprites[14].setFrame(frame);
            Assets.sprites[14].setPosition(x + i * Assets.segmentWidth, y);
            Assets.sprites[14].paint(g);
            if (i == 0)
                frame = 3;
            else
                frame = 4;
            Assets.sprites[14].setFrame(frame);
            Assets.sprites[14].setPosition(x + i * Assets.segmentWidth, y + Assets.segmentHeight);
            Assets.sprites[14].paint(g);
        }
        // Image 15 sits in the second segment and the score digits start in the third, both
        // centred on the two rows.
        g.drawImage(Assets.images[15], x + Assets.segmentWidth, y + Assets.segmentHeight, Graphics.LEFT | Graphics.VCENTER);
        drawScore(g, score, x + 2 * Assets.segmentWidth, y + (Assets.segmentHeight * 2 - Assets.digitHeight) / 2, false);
    }

    /**
     * Draws a titled card.
     *
     * @param g Graphics.
     * @param top Top of the card.
     * @param height Height of the card.
     * @param topText Top text.
     * @param text Text.
     * @param image The image.
     */
    private static void drawTitledCard(Graphics g, int top, int height, String topText, String text, Image image, boolean noFooter) {
        // The division is done first, so this is two thirds of headerHeight. For example, a header
        // of 30 gives 20.
        int y = top + Assets.headerHeight / 3 * 2;
        TextRenderer.drawText(g, topText, GameMain.screenWidth / 2, y + (Assets.titleHeight - GameMain.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, false);
        // Without an image, the text sits at the card's middle. With one, the text sits in a
        // footer-high band ending two thirds of a header above the card's bottom, and the image is
        // centred in the card.
        if (image == null)
            y = top + height / 2;
        else
            y = top + height - Assets.headerHeight / 3 * 2 - Assets.footerHeight;
        y += (Assets.footerHeight - GameMain.fontHeight) / 2;
        TextRenderer.drawText(g, text, GameMain.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP, false);
        if (image != null)
            g.drawImage(image, GameMain.screenWidth / 2, top + height / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws the game.
     *
     * @param g Graphics.
     */
    public final void paint(Graphics g) {
        // The screen is filled with black first, so nothing from the previous frame shows where
        // the background image is absent.
        g.setFont(GameMain.font);
        g.setColor(0);
        g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        // Until assets are loaded, only the wait message is drawn.
        if (!Assets.isLoaded()) {
            g.setColor(0xFFFFFF);
            g.drawString(GameMain.strings.get("PLEASE_WAIT"), GameMain.screenWidth / 2, GameMain.screenHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
            return;
        }
        boolean flashing = state == STATE_END_ANIMATION;
        if (Assets.backgrounds[0] != null)
        {
            g.drawImage(Assets.backgrounds[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        // Cell col,row is centred at 7 + 6 * col, 15 + 6 * row, the same numbers keyPressed uses
        // for pieceX and pieceY. During the piece animation the flying tile is left out here and
        // drawn last by the phase 2 calls.
        drawTiles(g, tilesType0, 0, 6, 6, 7, 15, state == STATE_PIECE_ANIMATION ? 1 : 0);
        drawTiles(g, tilesType1, 4, 6, 6, 7, 15, state == STATE_PIECE_ANIMATION ? 1 : 0);
        drawTiles(g, tilesType2, 8, 6, 6, 7, 15, state == STATE_PIECE_ANIMATION ? 1 : 0);
        for (int i = 0; i < boardSize; ++i) {
            for (int j = 0; j < boardSize; ++j) {
                // Only cells holding 1 or 2 are pieces. Sprite 11 uses frame 0 for side 1 and
                // frame 1 for side 2.
                int cell = board.cells[Board.index(i, j)];
                if (cell != 1 && cell != 2)
                    continue;
                // Flicker the completed line during the end animation.
                if (!flashing || !winningLine.contains(new Integer(Board.index(i, j))) || flashCount % 3 != 0)
                {
                    // While flashing, a line cell is skipped when flashCount is a multiple of 3,
                    // so it vanishes for one 120 ms step in three.
                    Assets.sprites[11].setFrame(cell == 1 ? 0 : 1);
                    Assets.sprites[11].setPosition(7 + j * 6 - Assets.cellSize / 2, 15 + i * 6 - Assets.cellSize / 2);
                    Assets.sprites[11].paint(g);
                }
            }
        }
        if (cursorVisible) {
            // Math.abs turns the -1 frame from run into 1, giving the 0, 1, 2, 1 cycle.
            Assets.sprites[0].setFrame(Math.abs(cursorFrame));
            Assets.sprites[0].setPosition(7 + cursorCol * 6 - Assets.cursorSize / 2, 15 + cursorRow * 6 - Assets.cursorSize / 2);
            Assets.sprites[0].paint(g);
        }
        if (playerMode == MODE_VERSUS) {
            g.drawImage(Assets.images[10], 0, GameMain.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            int clockPosition = 0;
            // The clock face has ten positions, 0 at full time and 9 at zero. For example,
            // timeLeft 450 gives 9 - (4 + 1) = 4, 899 gives 0, and 1 to 99 give 8. Values of 900
            // or more, possible after bonuses, stay at position 0.
            if (timeLeft > 0 && timeLeft < 900)
                clockPosition = 9 - (timeLeft / 100 + 1);
            if (timeLeft == 0)
                clockPosition = 9;
            Assets.sprites[8].setFrame(clockPosition);
            Assets.sprites[8].setPosition(0, 0);
            Assets.sprites[8].paint(g);
            // The pulse overlay only shows during play while time remains.
            if (state == STATE_PLAYING && clockPosition != 9)
            {
                Assets.sprites[9].setFrame(pulseFrame);
                Assets.sprites[9].setPosition(0, 0);
                Assets.sprites[9].paint(g);
            }
            g.drawImage(Assets.images[4], 0, 0, Graphics.LEFT | Graphics.TOP);
            // The clock readout reuses drawScore and is bold while bonus time is being added.
            drawScore(g, timeLeft, 0, 0, state == STATE_TIME_BONUS);
        }
        else {
            g.drawImage(Assets.images[2], 0, GameMain.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(Assets.images[6], GameMain.screenWidth, GameMain.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
        g.drawImage(Assets.images[5], 0, 0, Graphics.LEFT | Graphics.TOP);
        // In training, the images drawn depend on which side the player has.
        if (playerMode == MODE_TRAINING) {
            if (playerSide == 1) {
                g.drawImage(Assets.images[12], 0, 0, Graphics.LEFT | Graphics.TOP);
                g.drawImage(Assets.images[4], 0, 0, Graphics.LEFT | Graphics.TOP);
            }
            else {
                g.drawImage(Assets.images[3], 0, 0, Graphics.LEFT | Graphics.TOP);
                g.drawImage(Assets.images[13], 0, 0, Graphics.LEFT | Graphics.TOP);
            }
        }
        // Shown while bonus time remains, rising as bonusOffset decreases.
        if (bonusPending > 0)
            g.drawImage(Assets.images[bonusImage], 0, bonusOffset, Graphics.LEFT | Graphics.TOP);
        switch (state) {
            case STATE_INTRO:
                if (playerMode == MODE_TRAINING)
                    TextRenderer.drawCentered(g, GameMain.strings.get("PRESS_5"));
                else {
                    // The versus intro card is level * 2, plus 0 when the player moves first and 1
                    // when second. Cases 0 to 5 cover levels 0 to 2; any other value draws only
                    // the backdrop.
                    int cardHeight = TextRenderer.lineHeight(6);
                    TextRenderer.drawBackdrop(g, (GameMain.screenHeight - cardHeight) / 2, cardHeight);
                    int introCard = level * 2 + (playerSide == 1 ? 0 : 1);
                    switch (introCard) {
                        case 0:
                            drawTitledCard(g, (GameMain.screenHeight - cardHeight) / 2, cardHeight, GameMain.strings.get("LEVEL") + " 1", GameMain.strings.get("PRESS_5"), Assets.levelImages[7], false);
                            break;
                        case 1:
                            drawTitledCard(g, (GameMain.screenHeight - cardHeight) / 2, cardHeight, GameMain.strings.get("LEVEL") + " 2", GameMain.strings.get("PRESS_5"), Assets.levelImages[8], false);
                            break;
                        case 2:
                            drawTitledCard(g, (GameMain.screenHeight - cardHeight) / 2, cardHeight, GameMain.strings.get("LEVEL") + " 3", GameMain.strings.get("PRESS_5"), Assets.levelImages[9], false);
                            break;
                        case 3:
                            drawTitledCard(g, (GameMain.screenHeight - cardHeight) / 2, cardHeight, GameMain.strings.get("LEVEL") + " 4", GameMain.strings.get("PRESS_5"), Assets.levelImages[10], false);
                            break;
                        case 4:
                            drawTitledCard(g, (GameMain.screenHeight - cardHeight) / 2, cardHeight, GameMain.strings.get("LEVEL") + " 5", GameMain.strings.get("PRESS_5"), Assets.levelImages[11], false);
                            break;
                        case 5:
                            drawTitledCard(g, (GameMain.screenHeight - cardHeight) / 2, cardHeight, GameMain.strings.get("LEVEL") + " 6", GameMain.strings.get("PRESS_5"), Assets.levelImages[12], false);
                            break;
                    }
                }
                break;
            case STATE_PLAYING:
                break;
            case STATE_RESULT:
                if (winner == -9999)
                    TextRenderer.drawCentered(g, GameMain.strings.get("DRAW"));
                else if (winner == playerSide)
                    TextRenderer.drawCentered(g, GameMain.strings.get("WIN"));
                else
                    TextRenderer.drawCentered(g, GameMain.strings.get("LOSE"));
                break;
            case STATE_PLAY_AGAIN:
                TextRenderer.drawCentered(g, GameMain.strings.get("PLAY_AGAIN"));
                TextRenderer.drawOption(g, GameMain.strings.get("YES"), true);
                TextRenderer.drawOption(g, GameMain.strings.get("NO"), false);
                break;
            case STATE_TIME_BONUS:
                break;
            case STATE_WIN:
            case STATE_WIN_ANIMATION:
            case STATE_SCORE_COUNTED:
                // Win screens centre a block five segments high: the two-row banner at its top and
                // the score panel three rows below.
                drawBanner(g, GameMain.strings.get("WIN"), (GameMain.screenHeight - 5 * Assets.segmentHeight) / 2);
                drawScorePanel(g, (GameMain.screenHeight - 5 * Assets.segmentHeight) / 2 + 3 * Assets.segmentHeight);
                // OK is shown only while waiting for input, and is hidden while the score is being
                // counted.
                if (state == STATE_WIN || state == STATE_SCORE_COUNTED)
                    TextRenderer.drawOption(g, GameMain.strings.get("OK"), false);
                break;
            case STATE_GAME_END:
                TextRenderer.drawCentered(g, GameMain.strings.get("GAME_END"));
                break;
            case STATE_DRAW:
                TextRenderer.drawCentered(g, GameMain.strings.get("DRAW"));
                break;
            case STATE_GAME_OVER:
                TextRenderer.drawCentered(g, GameMain.strings.get("GAME_OVER"));
                break;
            case STATE_QUIT_TRAINING:
                TextRenderer.drawCentered(g, GameMain.strings.get("QUIT_TRAINING"));
                TextRenderer.drawOption(g, GameMain.strings.get("YES"), true);
                TextRenderer.drawOption(g, GameMain.strings.get("NO"), false);
                break;
            case STATE_PIECE_ANIMATION:
                // Drawn last, so the flying tile appears above the board and the panels.
                drawTiles(g, tilesType0, 0, 6, 6, 7, 15, 2);
                drawTiles(g, tilesType1, 4, 6, 6, 7, 15, 2);
                drawTiles(g, tilesType2, 8, 6, 6, 7, 15, 2);
                break;
        }
    }
}
