/*
 * Runs a keypad solitaire board on a full-screen canvas with eleven piles: indexes 0-6 are tableau
 * columns filled by dealDeck, and 7-10 are foundations; a scratch dragPile holds a run while it is
 * carried. Key handlers and a 50 ms timer never draw anything themselves. They set the state
 * field, and paint() draws that state into backBuffer or onto the screen, then sets state back to
 * -1, the idle value that most entry points wait for. A drop goes through startMove, which logs
 * it; the timer then replays the log (state 4), and while moveDone is set it keeps calling
 * autoMove (state 5). Each autoMove step is animated over several ticks (state 14), and when no
 * step is left the win check runs. A card int holds its suit as card/13 and its rank as card%13,
 * and saveState and restoreState write and read the piles and flags in one fixed order.
 */
package com.valnezo.yukon;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.valnezo.gameapi.Sprite;

public class YukonCanvas extends FullCanvas {

    private GameMIDlet midlet;
    private Sprite cardRenderer;
    /**
     * Paint selector: -1 means idle and only blits backBuffer; each other value names one drawing
     * job in paint(), which resets it to -1 when done.
     */
    int state = 1;
    Pile[] piles;
    Deck deck;
    boolean soundEnabled = true;
    boolean autoMoveEnabled = true;
    /**
     * True while no player move chain is running. startMove clears it, autoMove sets it again when
     * the chain ends, and the menu opens only while it is true.
     */
    private boolean waiting = true;
    private int dealCount = 0;
    boolean moveDone = false;
    boolean replaying = false;
    boolean dragging = false;
    /**
     * Separate from total: it rises by 5 on each win and by one on each saveState, and above 18 it
     * makes startGame and restart lock the game in state 15.
     */
    private int score = 0;
    /**
     * Once set, keyPressed ignores every key except the two soft keys.
     */
    private boolean finished = false;
    /**
     * Index in activePile of the lowest card of the carried run.
     */
    private int dragIndex;
    Pile dragPile;
    boolean playing;
    /**
     * Points shown in the corner; addPoints adds one for each card landed on a foundation.
     */
    int total;
    /**
     * Pixel position of the cursor; paint draws the cursor image 3 pixels right of cursorX.
     */
    int cursorX;
    int cursorY;
    public boolean menuRequested = false;
    public boolean moved = false;
    public Sound sound;
    private Image cursorImage;
    private Image winImage;
    private Timer timer = new Timer();
    private TimerTask ticker;
    private GameScreen menu;
    /**
     * Pile under the cursor: 0-6 normally, and 7-10 only while a run is carried.
     */
    private int selectedPile = 0;
    /**
     * How many face-up cards below the first face-up card the cursor points.
     */
    private int selectedOffset = 0;
    /**
     * Melody byte tables handed to Sound.init with type 1; addPoints and the win path in autoMove
     * load clickMelody.
     */
    private byte[] fanfareMelody = new byte[]{2, 74, 58, -128, 64, 2, -118, 35, 66, 84, 39, 66, -108, 43, 66, -44, 47, 67, 20, 51, 67, 84, 55, 67, -108, 89, 26, 16, -94, -114, 65, 100, 96, 0};
    private byte[] clickMelody = new byte[]{2, 74, 58, -128, 64, 0, 106, 35, 2, -80, 0};
    private byte[] chimeMelody = new byte[]{2, 74, 58, -128, 64, 0, -119, 35, 4, 28, -128, 0};
    /**
     * Gain passed to Sound.setGain before each play; it is saved and restored with the game.
     */
    private int volume = 128;
    /**
     * Off-screen copy of the whole board; helpers draw cards into it and paint copies it out.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    /**
     * Pixel height of the carried run, set by drawDragAt and used by drawMoving as its clip
     * height.
     */
    private int clipHeight;
    /**
     * Set for the length of paint so requestRepaint can tell it is being called from inside a
     * paint.
     */
    boolean painting = false;
    /**
     * Each log entry holds a source pile and a destination pile, with the matching card index in
     * moveCardIndexes. There are 65 slots, and moveCount is an index into them, so one chain of
     * moves must stay under 65 entries.
     */
    private Pile[][] moveLog;
    private int[] moveCardIndexes;
    /**
     * Next log entry that replayMoves applies.
     */
    private int replayIndex;
    private int moveCount;
    private Pile sourcePile;
    private Pile movingTo;
    private int movingCount;
    /**
     * Cards popped for one move, top card first; the size of 35 matches the tableau capacity.
     */
    private int[] movingCards = new int[35];
    /**
     * Set by moveCards when animate is true; while it is set the timer drives animateMove and
     * keyPressed ignores keys.
     */
    private boolean moveAnimating = false;
    /**
     * Set when a drop finds no target; the timer then drives animateReturn until it clears this.
     */
    private boolean returning = false;
    /**
     * Pixel height of the run being sent back, used as the clip height in animateReturn.
     */
    private int dragHeight;
    /**
     * Frame counter for both animations: steps 0-6 draw, step 7 only erases the last frame, and
     * the next call finishes.
     */
    private int animStep;
    /**
     * State captured when an animation starts; animateMove writes it back at the end.
     */
    private int savedState;
    /**
     * Current frame position of the animated card or run, interpolated from start toward target.
     */
    private int animX;
    private int animY;
    private int startX;
    private int startY;
    private int targetX;
    private int targetY;
    /**
     * Cursor selection at pick-up, restored by animateReturn when a run is sent back.
     */
    private int savedPile;
    private int savedOffset;
    /**
     * True once dragBackImage holds the background under the previous frame, so the next frame can
     * erase that frame.
     */
    private boolean bufferDrawn = false;
    /**
     * Pile a carried run was lifted from; null when nothing is carried.
     */
    private Pile activePile = null;
    /**
     * Pile chosen by a drop, or null for putting the run back; drawReturn reads it.
     */
    private Pile pendingTarget = null;
    /**
     * dragImage holds the picture of the carried run and dragBackImage the board under its current
     * spot; both are one card wide and screen height tall.
     */
    Image dragImage;
    Graphics dragGraphics;
    Image dragBackImage;
    Graphics dragBackGraphics;
    /**
     * Screen spot where the run was last drawn; drawMoving erases there before drawing at
     * offsetX/offsetY.
     */
    private int prevX;
    private int prevY;
    private int offsetX;
    private int offsetY;
    /**
     * Cursor position relative to the grabbed card's corner, kept so the run follows the cursor
     * without jumping.
     */
    private int grabOffsetX;
    private int grabOffsetY;
    /**
     * Anchor for the right-aligned score, 2 pixels in from the right edge and 3 up from the
     * bottom.
     */
    int scoreX = this.getWidth() - 2;
    int scoreY = this.getHeight() - 3;

    public YukonCanvas(final GameMIDlet midlet, final GameScreen menu) {
        this.menu = menu;
        this.midlet = midlet;
        // Registers itself with the MIDlet before any drawing resources exist.
        midlet.game = this;
        this.backBuffer = Image.createImage(this.getWidth(), this.getHeight() + 25);
        this.backGraphics = this.backBuffer.getGraphics();
        // One card (22 pixels) wide and screen height tall, so a fanned run fits.
        this.dragImage = Image.createImage(22, this.getHeight());
        this.dragGraphics = this.dragImage.getGraphics();
        this.dragBackImage = Image.createImage(22, this.getHeight());
        this.dragBackGraphics = this.dragBackImage.getGraphics();
        // Sprite frames are 22x26 cards, and a card int is used directly as the frame number.
        this.cardRenderer = new Sprite(new AssetLoader(midlet).getCardImage(), 22, 26);
        // Tableau columns take up to 35 cards; foundations hold 13 each, one suit.
        this.piles = new Pile[11];
        for (int i = 0; i < 7; ++i) {
            this.piles[i] = new Pile(this, i, 35);
        }
        for (int j = 7; j < 11; ++j) {
            this.piles[j] = new Pile(this, j, 13);
        }
        // Its id, 100, lies outside the board ids 0-10.
        this.dragPile = new Pile(this, 100, 35);
        // 65 log slots; startMove resets moveCount to 0 at each player move.
        this.moveLog = new Pile[65][2];
        this.moveCardIndexes = new int[65];
        this.ticker = new TimerTask() {
            private final YukonCanvas canvas = YukonCanvas.this;

            // Runs on the timer thread every 50 ms. The menu has priority, but only once the board
            // is idle and nothing is being dragged. A running animation blocks replay, auto-move
            // and the win check on that tick.
            @Override
            public void run() {
                if (this.canvas.menuRequested && this.canvas.state == -1 && this.canvas.waiting && !this.canvas.dragging) {
                    this.canvas.menuRequested = false;
                    this.canvas.menu.refresh();
                    this.canvas.midlet.show(this.canvas.menu);
                } else if (this.canvas.moveAnimating) {
                    // Forward move animation, painted by animateMove through paint() case 14.
                    this.canvas.state = 14;
                    this.canvas.requestRepaint();
                } else if (this.canvas.returning) {
                    // Return-to-pile animation, painted by animateReturn through paint() case 13.
                    this.canvas.state = 13;
                    this.canvas.requestRepaint();
                } else {
                    // Replay comes before auto-move: replayMoves sets moveDone only after the last
                    // logged move, so auto-moves start on a later tick.
                    if (this.canvas.replaying) {
                        this.canvas.startReplay();
                    } else if (this.canvas.moveDone) {
                        this.canvas.startAutoMove();
                    }
                    // While playing is false, each idle tick asks showWin to draw the win image,
                    // which only takes effect when state is -1.
                    if (!this.canvas.playing) {
                        this.canvas.showWin();
                    }
                }
            }
        };
        // First run at once, then every 50 ms, on the Timer's own thread.
        this.timer.schedule(this.ticker, 0L, 50L);
        try {
            this.cursorImage = Image.createImage("/arrowcursor2.png");
            this.winImage = Image.createImage("/win.png");
        } catch (Exception ex) {
        }
        try {
            this.sound = new Sound(1175, 100L);
        } catch (Exception ex2) {
        }
        // Gain starts at the maximum; addPoints later sets it to volume before each play.
        this.sound.setGain(255);
    }

    /**
     * Deals a new game and shows it. State 1 makes paint redraw backBuffer from the piles;
     * dealDeck alone leaves state -1, which is a plain blit.
     */
    public void startGame() {
        this.moved = false;
        this.playing = true;
        this.dealDeck();
        this.total = 0;
        this.cursorX = this.pileCursorX(this.piles[0]);
        this.cursorY = this.pileCursorY(this.piles[0]);
        this.selectedPile = 0;
        this.state = 1;
        // A score above 18 switches to state 15, which draws two red text lines, and sets
        // finished, so keyPressed then ignores all but the soft keys.
        if (this.score > 18) {
            this.finished = true;
            this.state = 15;
        }
        this.requestRepaint();
    }

    /**
     * Keeps the piles, redraws them in state 1, puts the cursor back on column 0 and drops the
     * record of a carried run's source.
     */
    public void restart() {
        this.state = 1;
        this.activePile = null;
        this.cursorX = this.pileCursorX(this.piles[0]);
        this.cursorY = this.pileCursorY(this.piles[0]);
        this.selectedPile = 0;
        if (this.score > 18) {
            this.finished = true;
            this.state = 15;
        }
        this.requestRepaint();
    }

    /**
     * Plays a sound and adds n to total. With n above 0, clickMelody is loaded first; with 0, the
     * Sound plays whatever it already holds. Sound errors are swallowed, so total is updated
     * either way.
     */
    void addPoints(final int n) {
        try {
            if (n > 0) {
                this.sound.init(this.clickMelody, 1);
            }
            this.sound.setGain(this.volume);
            this.sound.play(1);
        } catch (Exception ex) {
        }
        this.total += n;
    }

    /**
     * Empties all eleven piles, clears the move flags and sets the idle state; dealDeck refills
     * the board afterwards.
     */
    private void clearBoard() {
        for (int i = 0; i < 11; ++i) {
            this.piles[i].reset();
        }
        this.activePile = null;
        this.clearFlags();
        this.state = -1;
    }

    public void clearFlags() {
        this.replaying = false;
        this.moveDone = false;
        this.dragging = false;
    }

    /**
     * Centre of the top card, since cards are 22 wide; pileCursorY points 5 pixels down into the
     * same card.
     */
    private int pileCursorX(final Pile pile) {
        return pile.cardX(pile.getCount() - 1) + 11;
    }

    private int pileCursorY(final Pile pile) {
        return pile.cardY(pile.getCount() - 1) + 5;
    }

    /**
     * Y for the cursor on the n-th face-up card, 5 pixels into it; with no face-up cards it points
     * at the top card instead.
     */
    private int pileOffsetY(final Pile pile, final int n) {
        if (pile.getFaceUpCount() == 0) {
            return pile.cardY(pile.getCount() - 1) + 5;
        }
        return pile.cardY(pile.getFaceUpStart() + n) + 5;
    }

    /**
     * Deals one face-up card to column 0 and, to each column i from 1 to 6, i face-down cards then
     * five face-up ones: 1 + 21 + 30 = 52 cards.
     */
    public void dealDeck() {
        this.clearBoard();
        this.dealCount = 0;
        this.deck = new Deck();
        this.deck.reset();
        this.piles[0].push(this.deck.drawCard(), true);
        for (int i = 1; i < 7; ++i) {
            for (int j = 0; j < i; ++j) {
                this.piles[i].push(this.deck.drawCard(), false);
            }
            for (int k = 0; k < 5; ++k) {
                this.piles[i].push(this.deck.drawCard(), true);
            }
        }
        // The deck is dropped once dealt; the next deal builds a new one.
        this.deck = null;
        System.gc();
        this.state = -1;
        this.requestRepaint();
    }

    /**
     * Skips while paint runs, so calls made from inside paint do not queue another repaint.
     */
    private void requestRepaint() {
        if (this.painting) {
            return;
        }
        this.repaint();
    }

    /**
     * Most states draw into backBuffer first and then blit it. States 2 and 7 draw straight onto
     * the screen over the last blit.
     */
    public void paint(final Graphics graphics) {
        this.painting = true;
        switch (this.state) {
            case -1:
            case 0: {
                // Idle states only copy the last back buffer.
                graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 1: {
                this.drawBackground(this.backGraphics);
                graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 2: {
                // Lifts the run out of activePile into dragPile and draws it on the screen.
                this.drawDragged(graphics);
                break;
            }
            case 4: {
                this.replayMoves(this.backGraphics);
                if (!this.moveAnimating) {
                    graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case 5: {
                this.autoMove(this.backGraphics);
                graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 7: {
                // Blits the board first, then erases the run's old spot and draws the run at its
                // new one.
                graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                this.drawMoving(graphics);
                break;
            }
            case 8: {
                // drawReturn puts the run back on its pile, then either starts the logged move to
                // pendingTarget or repaints the pile.
                this.drawReturn(this.backGraphics);
                graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 11: {
                graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                this.drawWin(graphics);
                break;
            }
            case 13: {
                this.animateReturn(this.backGraphics);
                graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 14: {
                this.animateMove(this.backGraphics);
                graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 15: {
                this.drawBackground(this.backGraphics);
                graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                graphics.setColor(0xFF0000);
                // The two lines sit 13 pixels above and below the centre.
                graphics.drawString(Strings.getString(Strings.uiDemoVersionText1), this.getWidth() / 2, this.getHeight() / 2 - 13, Graphics.HCENTER | Graphics.BASELINE);
                graphics.drawString(Strings.getString(Strings.uiDemoVersionExpired), this.getWidth() / 2, this.getHeight() / 2 + 13, Graphics.HCENTER | Graphics.BASELINE);
                break;
            }
        }
        if (this.playing) {
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            graphics.setColor(0xFFFFFF);
            // The score grows leftwards from the bottom-right corner.
            graphics.drawString(this.total + "", this.scoreX, this.scoreY, Graphics.RIGHT | Graphics.BOTTOM);
        }
        // The cursor is drawn last so it stays above the cards.
        graphics.drawImage(this.cursorImage, this.cursorX + 3, this.cursorY, Graphics.TOP | Graphics.LEFT);
        // Every paint ends idle, so the timer and keyPressed can act again.
        this.state = -1;
        this.painting = false;
    }

    /**
     * Makes at most one automatic step per call and returns right after starting it. Tableau tops
     * go to a foundation only when their rank is at most two above the lowest foundation top
     * (next or next+1). When no step is found, the chain ends and the win check runs.
     */
    void autoMove(final Graphics graphics) {
        if (this.autoMoveEnabled) {
            // turn up the top card of any tableau pile that has no face-up cards left
            for (int i = 0; i < 7; ++i) {
                if (!this.piles[i].isEmpty() && this.piles[i].hasNoFaceUp()) {
                    this.moveStack(graphics, this.piles[i], null);
                    return;
                }
            }
        }
        // Starts at 13, above every rank, so the lowest foundation top wins. An empty foundation
        // has top -1, which rankOf maps to -2, so next becomes -1.
        int lowest = 13;
        for (int j = 7; j < 11; ++j) {
            if (this.rankOf(this.piles[j].topCard()) < lowest) {
                lowest = this.rankOf(this.piles[j].topCard());
            }
        }
        // Example: foundation tops of rank 3, 4, 2 and 5 give lowest 2 and next 3, so tableau tops
        // of rank 3 go up at once, while those of rank 4 go only onto a same-suit foundation
        // showing rank 3.
        final int next = lowest + 1;
        for (int k = 0; k < 7; ++k) {
            if (this.piles[k].getLayoutType() == Pile.LAYOUT_COLUMN) {
                final int topCard = this.piles[k].topCard();
                if (topCard != -1 && !this.piles[k].hasNoFaceUp()) {
                    if (this.rankOf(topCard) == next) {
                        // For rank next, the first foundation from 7 up that is either empty or
                        // holds the same suit takes the card.
                        for (int l = 7; l < 11; ++l) {
                            if (this.piles[l].isEmpty()) {
                                this.moveStack(graphics, this.piles[k], this.piles[l]);
                                return;
                            }
                            if (topCard / 13 == this.piles[l].topCard() / 13) {
                                this.moveStack(graphics, this.piles[k], this.piles[l]);
                                return;
                            }
                        }
                    } else if (this.rankOf(topCard) == next + 1) {
                        for (int index = 7; index < 11; ++index) {
                            if (!this.piles[index].isEmpty() && this.rankOf(topCard) == this.rankOf(this.piles[index].topCard()) + 1 && topCard / 13 == this.piles[index].topCard() / 13) {
                                this.moveStack(graphics, this.piles[k], this.piles[index]);
                                return;
                            }
                        }
                    }
                }
            }
        }
        // No step found: end the chain, reopen the menu gate and test for a win.
        this.moveDone = false;
        this.replayIndex = this.moveCount - 1;
        this.waiting = true;
        // allFoundationsFull also clears playing; a win adds 5 to score and plays clickMelody.
        if (this.allFoundationsFull()) {
            this.addPoints(0);
            this.playing = false;
            this.score += 5;
            try {
                this.sound.init(this.clickMelody, 1);
                this.sound.setGain(this.volume);
                this.sound.play(1);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Logs the move after moveCards has popped the cards. The logged index, count-1 taken after
     * the pop, therefore equals the original top index minus one.
     */
    void moveStack(final Graphics graphics, final Pile from, final Pile to) {
        // Moves only the top card, animated.
        this.moveCards(graphics, from, to, from.getCount() - 1, true);
        this.moveLog[this.moveCount][0] = from;
        this.moveLog[this.moveCount][1] = to;
        this.moveCardIndexes[this.moveCount] = from.getCount() - 1;
        ++this.moveCount;
    }

    /**
     * Applies one logged move per call, without animation; after the last one it sets moveDone,
     * which hands over to autoMove on a later tick. A chain from startMove holds a single entry,
     * so one call finishes it.
     */
    void replayMoves(final Graphics graphics) {
        if (!this.replaying) {
            return;
        }
        this.moveCards(graphics, this.moveLog[this.replayIndex][0], this.moveLog[this.replayIndex][1], this.moveCardIndexes[this.replayIndex], false);
        ++this.replayIndex;
        if (this.replayIndex >= this.moveCount) {
            this.replaying = false;
            this.moveDone = true;
        }
    }

    /**
     * A null destination means flip the top card of a tableau pile face up. When the last argument
     * is true, the cards are popped now and pushed later by animateMove after eight steps. When
     * it is false, they move at once. Cards from index up move, popped top-first into
     * movingCards, then pushed in reverse to keep their order.
     */
    void moveCards(final Graphics graphics, final Pile sourcePile, final Pile movingTo, final int index, final boolean animate) {
        if (movingTo == null) {
            if (sourcePile.getLayoutType() == Pile.LAYOUT_COLUMN) {
                // Pops the top card and pushes it back face up.
                sourcePile.pushAndDraw(graphics, sourcePile.pop(graphics), true);
            }
        } else {
            this.movingCount = 0;
            if (animate) {
                this.sourcePile = sourcePile;
                this.movingTo = movingTo;
                this.moveAnimating = true;
                this.bufferDrawn = false;
                this.animStep = 0;
                this.savedState = this.state;
                // The animation runs between the two piles' top-card spots, read before any card
                // is popped.
                this.startX = sourcePile.topCardX();
                this.startY = sourcePile.topCardY();
                this.targetX = movingTo.topCardX();
                this.targetY = movingTo.topCardY();
                // Example: a pile of 8 with index 5 pops cards 7, 6 and 5 into movingCards[0..2];
                // animateMove later pushes them from [2] down to [0].
                for (int i = sourcePile.getCount() - 1; i >= index; --i) {
                    this.movingCards[this.movingCount++] = sourcePile.getCard(sourcePile.getCount() - 1);
                    sourcePile.pop(graphics);
                }
            } else {
                for (int j = sourcePile.getCount() - 1; j >= index; --j) {
                    this.movingCards[this.movingCount++] = sourcePile.getCard(sourcePile.getCount() - 1);
                    sourcePile.pop(graphics);
                }
                for (int k = this.movingCount - 1; k >= 0; --k) {
                    movingTo.pushAndDraw(graphics, this.movingCards[k], true);
                }
                // Each card landed on a foundation scores one point.
                if (movingTo.getLayoutType() == Pile.LAYOUT_FOUNDATION) {
                    this.addPoints(1);
                }
            }
        }
    }

    /**
     * Sends a rejected run back over nine calls. Each call erases the previous frame and draws the
     * run step/7 of the way from start to target. The last call pushes dragPile back onto
     * activePile and restores the cursor selection.
     */
    private void animateReturn(final Graphics graphics) {
        if (this.animStep > 7) {
            for (int i = 0; i < this.dragPile.getCount(); ++i) {
                this.activePile.push(this.dragPile.getCard(i), true);
            }
            this.activePile.paint(graphics);
            this.cursorX = this.pileCursorX(this.activePile);
            this.selectedPile = this.savedPile;
            this.cursorY = this.pileOffsetY(this.piles[this.selectedPile], this.savedOffset);
            this.returning = false;
            return;
        }
        // Erases the previous frame using the saved background.
        if (this.bufferDrawn) {
            graphics.setClip(this.animX, this.animY, 22, this.dragHeight);
            graphics.drawImage(this.dragBackImage, this.animX, this.animY, Graphics.TOP | Graphics.LEFT);
        }
        // Step 7 only erases, so the board is clean before the final push.
        if (this.animStep == 7) {
            ++this.animStep;
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            return;
        }
        // Integer interpolation: startX 100, targetX 30 and step 3 give 100 + 3*(-70)/7 = 70.
        this.animX = this.startX + this.animStep * (this.targetX - this.startX) / 7;
        this.animY = this.startY + this.animStep * (this.targetY - this.startY) / 7;
        // The background under the new spot is saved before drawing, so the next frame can erase
        // it.
        this.dragBackGraphics.drawImage(this.backBuffer, -this.animX, -this.animY, Graphics.TOP | Graphics.LEFT);
        this.bufferDrawn = true;
        graphics.setClip(this.animX, this.animY, 22, this.dragHeight);
        graphics.drawImage(this.dragImage, this.animX, this.animY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        ++this.animStep;
    }

    /**
     * Uses the same frame scheme as animateReturn but draws only one card sprite, movingCards[0],
     * clipped to 22x26. When finished it pushes the cards onto movingTo and scores a landing on a
     * foundation.
     */
    private void animateMove(final Graphics graphics) {
        if (this.animStep > 7) {
            for (int i = this.movingCount - 1; i >= 0; --i) {
                this.movingTo.pushAndDraw(graphics, this.movingCards[i], true);
            }
            if (this.movingTo.getLayoutType() == Pile.LAYOUT_FOUNDATION) {
                this.addPoints(1);
            }
            this.moveAnimating = false;
            this.state = this.savedState;
            return;
        }
        if (this.bufferDrawn) {
            graphics.setClip(this.animX, this.animY, 22, 26);
            graphics.drawImage(this.dragBackImage, this.animX, this.animY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        }
        if (this.animStep == 7) {
            ++this.animStep;
            return;
        }
        this.animX = this.startX + this.animStep * (this.targetX - this.startX) / 7;
        this.animY = this.startY + this.animStep * (this.targetY - this.startY) / 7;
        this.dragBackGraphics.drawImage(this.backBuffer, -this.animX, -this.animY, Graphics.TOP | Graphics.LEFT);
        this.bufferDrawn = true;
        this.cardRenderer.setFrame(this.movingCards[0]);
        this.cardRenderer.setPosition(this.animX, this.animY);
        this.cardRenderer.paint(graphics);
        ++this.animStep;
    }

    /**
     * Redraws the whole board: green felt first, then every pile.
     */
    void drawBackground(final Graphics graphics) {
        graphics.setColor(0, 128, 0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        for (int i = 0; i < 11; ++i) {
            this.piles[i].paint(graphics);
        }
    }

    /**
     * Draws a face-up card from the sprite frame given by the card index. A face-down or negative
     * card clears a 22x26 felt area, and a foundation adds an empty-slot border.
     */
    void drawCard(final Graphics graphics, final boolean faceUp, final int x, final int y, final int card, final int layoutType, final int index) {
        if (faceUp && card >= 0) {
            this.cardRenderer.setFrame(card);
            this.cardRenderer.setPosition(x, y);
            this.cardRenderer.paint(graphics);
        } else {
            graphics.setColor(0, 128, 0);
            graphics.fillRect(x, y, 22, 26);
            if (layoutType == Pile.LAYOUT_FOUNDATION) {
                graphics.setColor(0);
                graphics.drawRect(x, y, 21, 25);
            }
        }
    }

    void drawDragged(final Graphics graphics) {
        if (this.activePile == null) {
            return;
        }
        // Height: each card above the last shows 11 pixels and the last shows 26; for example,
        // count 6 and dragIndex 3 give 2*11 + 26 = 48.
        this.drawDragAt(graphics, this.activePile.cardX(this.dragIndex), this.activePile.cardY(this.dragIndex), 22, (this.activePile.getCount() - this.dragIndex - 1) * 11 + 26);
    }

    /**
     * Order matters here. The run is captured into dragImage before it is popped from the pile.
     * The background under it is captured into dragBackImage after the pile is redrawn without it.
     */
    void drawDragAt(final Graphics graphics, final int x, final int y, final int width, final int height) {
        this.clipHeight = height;
        this.dragGraphics.drawImage(this.backBuffer, -x, -y, Graphics.TOP | Graphics.LEFT);
        this.dragPile.reset();
        for (int i = this.dragIndex; i < this.activePile.getCount(); ++i) {
            this.dragPile.push(this.activePile.getCard(i), true);
        }
        for (int i = this.activePile.getCount() - 1; i >= this.dragIndex; --i) {
            this.activePile.pop(this.backGraphics);
        }
        // drawSlot and paint restore the pile's area in backBuffer without the lifted cards.
        this.activePile.drawSlot(this.backGraphics, this.backBuffer);
        this.activePile.paint(this.backGraphics);
        this.dragBackGraphics.drawImage(this.backBuffer, -x, -y, Graphics.TOP | Graphics.LEFT);
        // The run is drawn one pixel right of and below its home spot.
        graphics.setClip(x + 1, y + 1, width, height);
        graphics.drawImage(this.dragImage, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Erases the run at prevX/prevY with the saved background, saves the backBuffer area at the
     * new offset, then draws the run there. prev must be updated between those steps so the next
     * call erases the right spot.
     */
    private void drawMoving(final Graphics graphics) {
        graphics.setClip(this.prevX, this.prevY, 22, this.clipHeight);
        graphics.drawImage(this.dragBackImage, this.prevX, this.prevY, Graphics.TOP | Graphics.LEFT);
        this.dragBackGraphics.drawImage(this.backBuffer, -this.offsetX, -this.offsetY, Graphics.TOP | Graphics.LEFT);
        this.prevX = this.offsetX;
        this.prevY = this.offsetY;
        graphics.setClip(this.offsetX, this.offsetY, 22, this.clipHeight);
        graphics.drawImage(this.dragImage, this.offsetX, this.offsetY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * The carried cards always go back to activePile first. A real move is then made through
     * startMove and the replay path from dragIndex, which is again the run's bottom card after the
     * push.
     */
    private void drawReturn(final Graphics graphics) {
        for (int i = 0; i < this.dragPile.getCount(); ++i) {
            this.activePile.push(this.dragPile.getCard(i), true);
        }
        graphics.drawImage(this.dragBackImage, this.prevX, this.prevY, Graphics.TOP | Graphics.LEFT);
        if (this.pendingTarget != null && this.pendingTarget != this.activePile) {
            this.startMove(this.activePile, this.pendingTarget, this.dragIndex);
        } else {
            this.activePile.paint(graphics);
        }
    }

    private void drawWin(final Graphics graphics) {
        // Centres the win image on the screen.
        graphics.drawImage(this.winImage, (this.getWidth() - this.winImage.getWidth()) / 2, (this.getHeight() - this.winImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Auto-repeat only moves between tableau columns 0-6; foundations are reached only through
     * keyPressed.
     */
    public void keyRepeated(final int keyCode) {
        final int gameAction = this.getGameAction(keyCode);
        if (gameAction == RIGHT || gameAction == LEFT || gameAction == UP || gameAction == DOWN) {
            if (gameAction == RIGHT) {
                if (this.selectedPile < 6) {
                    ++this.selectedPile;
                }
            } else if (gameAction == LEFT) {
                if (this.selectedPile > 0) {
                    --this.selectedPile;
                }
            } else if (gameAction == DOWN) {
                // DOWN steps to the next card only while that card's y is not below the top card's
                // cursor point.
                final int pileOffsetY = this.pileOffsetY(this.piles[this.selectedPile], this.selectedOffset + 1);
                if (pileOffsetY <= this.pileCursorY(this.piles[this.selectedPile])) {
                    this.cursorY = pileOffsetY;
                    ++this.selectedOffset;
                    this.requestRepaint();
                    return;
                }
            } else if (gameAction == UP && this.selectedOffset > 0) {
                --this.selectedOffset;
                this.cursorY = this.pileOffsetY(this.piles[this.selectedPile], this.selectedOffset);
                this.requestRepaint();
                return;
            }
            this.selectedOffset = 0;
            final Pile pile = this.piles[this.selectedPile];
            this.cursorX = this.pileCursorX(pile);
            if (!this.dragging) {
                this.cursorY = this.pileOffsetY(pile, 0);
            } else {
                // While carrying, the cursor sits 1 pixel right of and 11 below the pile's
                // top-card point, or 22 higher if that passes 11 pixels from the bottom; with
                // height 208 and point 190, 201 > 197 gives 179.
                this.cursorY = this.pileCursorY(pile);
                this.cursorX += 1;
                this.cursorY += 11;
                if (this.cursorY > this.getHeight() - 11) {
                    this.cursorY -= 22;
                }
            }
            // Only when idle does it schedule a move of the carried picture. The offset keeps the
            // grab point under the cursor, and state 7 makes paint redraw the run.
            if (this.dragging && this.state == -1) {
                this.offsetX = this.cursorX - this.grabOffsetX;
                this.offsetY = this.cursorY - this.grabOffsetY;
                this.state = 7;
            }
            this.requestRepaint();
        }
    }

    /**
     * -6 and -7 are the Nokia soft keys and always request the menu, even when the game is locked
     * or busy. Any other key while not playing starts a new game.
     */
    public void keyPressed(final int keyCode) {
        if (keyCode == -6 || keyCode == -7) {
            this.menuRequested = true;
            return;
        }
        if (this.finished) {
            return;
        }
        if (!this.playing) {
            this.startGame();
            return;
        }
        // Keys are dropped during animations and while a paint is pending.
        if (this.moveAnimating || this.returning) {
            return;
        }
        if (this.state != -1) {
            return;
        }
        final int gameAction = this.getGameAction(keyCode);
        // Drop attempt: the cursor is hit-tested against every pile in turn.
        if (this.dragging && (keyCode == KEY_NUM5 || gameAction == FIRE)) {
            for (int i = 0; i < 11; ++i) {
                if (this.piles[i].hitTest(this.cursorX, this.cursorY)) {
                    // Dropping on the pile the run came from puts it back with no move.
                    if (this.piles[i] == this.activePile) {
                        this.setPendingTarget(null);
                        return;
                    }
                    // canMove with index 0 tests the run's bottom card; the 35-card limit matches
                    // the tableau capacity and movingCards.
                    if (this.canMove(this.dragPile, this.piles[i], 0) && this.piles[i].getCount() + this.dragPile.getCount() < 35) {
                        if (i <= 6) {
                            // For a tableau target, the offset becomes its current face-up count,
                            // which is where the run's bottom card will sit.
                            this.selectedOffset = this.piles[i].getFaceUpCount();
                        }
                        this.setPendingTarget(this.piles[i]);
                        return;
                    }
                }
            }
            // no valid drop target: animate the dragged cards back to their pile
            this.returning = true;
            this.movingCount = 0;
            this.movingTo = this.activePile;
            this.sourcePile = this.piles[this.selectedPile];
            this.bufferDrawn = false;
            this.dragHeight = (this.dragPile.getCount() - 1) * 11 + 26;
            this.animStep = 0;
            this.savedState = this.state;
            // The return animation starts where the run is drawn and ends at targetX/targetY, set
            // to the card's home spot at pick-up.
            this.startX = this.prevX;
            this.startY = this.prevY;
            this.savedState = this.state;
            this.dragging = false;
            return;
        }
        if (gameAction == RIGHT || gameAction == LEFT || gameAction == UP || gameAction == DOWN) {
            if (gameAction == RIGHT) {
                // From column 6, a carried run may jump right to the first foundation that accepts
                // it; 0 from findFoundation means none does.
                if (this.selectedPile == 6 && this.dragging) {
                    final int foundation = this.findFoundation(this.dragPile);
                    if (foundation == 0) {
                        return;
                    }
                    this.selectedPile = foundation;
                } else if (this.selectedPile < 6) {
                    ++this.selectedPile;
                }
            } else if (gameAction == LEFT) {
                // From a foundation, LEFT goes back to column 6.
                if (this.selectedPile > 6 && this.dragging) {
                    this.selectedPile = 6;
                } else if (this.selectedPile > 0) {
                    --this.selectedPile;
                }
            } else if (gameAction == DOWN) {
                // DOWN stops at the last face-up card and is disabled while carrying.
                if (this.selectedOffset + 1 >= this.piles[this.selectedPile].getFaceUpCount() || this.dragging) {
                    return;
                }
                final int pileOffsetY = this.pileOffsetY(this.piles[this.selectedPile], this.selectedOffset + 1);
                if (pileOffsetY <= this.pileCursorY(this.piles[this.selectedPile])) {
                    this.cursorY = pileOffsetY;
                    ++this.selectedOffset;
                    this.requestRepaint();
                    return;
                }
            } else if (gameAction == UP && this.selectedOffset > 0 && !this.dragging) {
                --this.selectedOffset;
                this.cursorY = this.pileOffsetY(this.piles[this.selectedPile], this.selectedOffset);
                this.requestRepaint();
                return;
            }
            // Clamps the offset into the new pile's face-up range; a pile with no face-up cards
            // gives 0.
            if (this.selectedOffset > this.piles[this.selectedPile].getFaceUpCount() - 1) {
                this.selectedOffset = this.piles[this.selectedPile].getFaceUpCount() - 1;
            }
            if (this.selectedOffset < 0) {
                this.selectedOffset = 0;
            }
            this.cursorX = this.pileCursorX(this.piles[this.selectedPile]);
            if (!this.dragging) {
                this.cursorY = this.pileOffsetY(this.piles[this.selectedPile], this.selectedOffset);
            } else {
                this.cursorY = this.pileCursorY(this.piles[this.selectedPile]);
                // A top point below the screen is pulled up to two thirds of the height before the
                // usual offsets apply.
                if (this.cursorY >= this.getHeight()) {
                    this.cursorY = 2 * this.getHeight() / 3;
                }
                this.cursorX += 1;
                this.cursorY += 11;
                if (this.cursorY > this.getHeight() - 11) {
                    this.cursorY -= 22;
                }
            }
            if (this.dragging && this.state == -1) {
                this.offsetX = this.cursorX - this.grabOffsetX;
                this.offsetY = this.cursorY - this.grabOffsetY;
                this.state = 7;
            }
            this.requestRepaint();
            return;
        }
        // Picking up waits until the current replay and auto-move chain is over.
        if (this.moveDone || this.replaying) {
            return;
        }
        if (this.state != -1) {
            return;
        }
        if (keyCode != KEY_NUM5 && gameAction != FIRE) {
            return;
        }
        for (int j = 0; j < 11; ++j) {
            // cardAt results -1 and -2 are skipped; any other value is a card index in that pile.
            final int cardAt = this.piles[j].cardAt(this.cursorX, this.cursorY);
            switch (cardAt) {
                case -1:
                case -2: {
                    continue;
                }
                default: {
                    // A pile with no face-up cards is turned up through the move log instead of
                    // being picked up.
                    if (this.piles[j].hasNoFaceUp()) {
                        this.startMove(this.piles[j], null, 0);
                        this.cursorX = this.pileCursorX(this.piles[j]);
                        return;
                    }
                    this.activePile = this.piles[j];
                    this.dragging = true;
                    this.dragIndex = cardAt;
                    this.state = 2;
                    // prev is the run's on-screen spot and target its home spot; both start at the
                    // grabbed card's corner.
                    this.prevX = this.piles[j].cardX(cardAt);
                    this.prevY = this.piles[j].cardY(cardAt);
                    this.targetX = this.prevX;
                    this.targetY = this.prevY;
                    this.savedPile = this.selectedPile;
                    this.savedOffset = this.selectedOffset;
                    this.grabOffsetX = this.cursorX - this.prevX;
                    this.grabOffsetY = this.cursorY - this.prevY;
                    this.requestRepaint();
                    return;
                }
            }
        }
    }

    /**
     * Returns the first foundation index, 7-10, that accepts the pile, or 0, which no foundation
     * uses.
     */
    private int findFoundation(final Pile pile) {
        for (int i = 7; i < 11; ++i) {
            if (this.canMove(pile, this.piles[i], 0)) {
                return i;
            }
        }
        return 0;
    }

    public void keyReleased(final int keyCode) {
    }

    /**
     * Ends carrying and asks paint (state 8) to run drawReturn; null means put the run back.
     */
    private void setPendingTarget(final Pile pendingTarget) {
        this.pendingTarget = pendingTarget;
        this.dragging = false;
        this.state = 8;
        this.requestRepaint();
    }

    /**
     * Starts a player move chain: clears the log, records this one move and sets replaying, so the
     * next idle tick replays it. waiting stays false until autoMove finds no further step. Always
     * returns true.
     */
    boolean startMove(final Pile from, final Pile to, final int index) {
        this.moved = true;
        this.waiting = false;
        this.moveDone = false;
        this.replaying = true;
        this.moveCount = 0;
        this.replayIndex = 0;
        this.recordMove(from, to, index);
        this.activePile = null;
        return true;
    }

    /**
     * Appends one entry to the log at moveCount.
     */
    void recordMove(final Pile from, final Pile to, final int index) {
        this.moveLog[this.moveCount][0] = from;
        this.moveLog[this.moveCount][1] = to;
        this.moveCardIndexes[this.moveCount] = index;
        ++this.moveCount;
    }

    /**
     * index is the index of the bottom card of the moving run. An empty tableau accepts only rank
     * 11. A non-empty tableau needs face-up cards and an alternating colour one rank lower.
     * Foundations take only a single top card.
     */
    boolean canMove(final Pile from, final Pile to, final int index) {
        if (from == null || from == to || from.isEmpty() || from.hasNoFaceUp()) {
            return false;
        }
        switch (to.getLayoutType()) {
            case Pile.LAYOUT_COLUMN: {
                if (to.isEmpty()) {
                    if (this.rankOf(from.getCard(index)) == 11) {
                        return true;
                    }
                } else if (!to.hasNoFaceUp()) {
                    return this.canStackAlternate(to.topCard(), from.getCard(index));
                }
                break;
            }
            case Pile.LAYOUT_FOUNDATION: {
                if (index != from.getCount() - 1) {
                    return false;
                }
                return this.canStack(from.topCard(), to.topCard());
            }
        }
        return false;
    }

    /**
     * An empty foundation (top -1) accepts only rank -1. Otherwise the card must be the same suit
     * (card/13) and one rank higher.
     */
    boolean canStack(final int card, final int top) {
        if (top == -1) {
            if (this.rankOf(card) == -1) {
                return true;
            }
        } else if (card / 13 == top / 13 && this.rankOf(card) == this.rankOf(top) + 1) {
            return true;
        }
        return false;
    }

    /**
     * Example: card 17 (suit 1, rank 4) on top 5 (suit 0, rank 5) differs in colour and is one
     * rank lower, so the result is true.
     */
    boolean canStackAlternate(final int top, final int card) {
        return this.colorOf(top) != this.colorOf(card) && this.rankOf(top) == this.rankOf(card) + 1;
    }

    // the last card of each suit ranks below all others; negative cards yield -2
    int rankOf(final int card) {
        if (card < 0) {
            return -2;
        }
        // Card 25 has rank 12 and returns -1; card 24 returns 11.
        final int rank = card % 13;
        return (rank == 12) ? -1 : rank;
    }

    int colorOf(final int card) {
        // Suits 0 and 3 share colour 0; suits 1 and 2 share colour 1.
        final int suit = card / 13;
        return (suit == 0 || suit == 3) ? 0 : 1;
    }

    void startReplay() {
        // Acts only when idle, so a pending paint is never overridden; the timer retries on later
        // ticks.
        if (this.state != -1) {
            return;
        }
        this.state = 4;
        this.requestRepaint();
    }

    void startAutoMove() {
        // Same idle gate as startReplay.
        if (this.state != -1) {
            return;
        }
        this.state = 5;
        this.requestRepaint();
    }

    /**
     * A win needs 13 cards on each of the four foundations; as a side effect it clears playing.
     */
    boolean allFoundationsFull() {
        for (int i = 7; i < 11; ++i) {
            if (this.piles[i].getCount() != 13) {
                return false;
            }
        }
        this.playing = false;
        return true;
    }

    public void showWin() {
        // Same idle gate as startReplay; a pending paint delays the win image to a later tick.
        if (this.state != -1) {
            return;
        }
        this.state = 11;
        this.requestRepaint();
    }

    public boolean getMoved() {
        return this.moved;
    }

    public void setVolume(final int volume) {
        this.volume = volume;
    }

    public int getVolume() {
        return this.volume;
    }

    /**
     * For each pile 0-10 it writes the count, the first face-up index and each card, then score,
     * five flags, volume, soundEnabled and total. restoreState must read them in the same order.
     * score is raised by one before it is written and keeps the new value.
     */
    public byte[] saveState() throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        for (int i = 0; i < 11; ++i) {
            dataOutputStream.writeInt(this.piles[i].getCount());
            dataOutputStream.writeInt(this.piles[i].getFaceUpStart());
            for (int j = 0; j < this.piles[i].getCount(); ++j) {
                dataOutputStream.writeInt(this.piles[i].getCard(j));
            }
        }
        dataOutputStream.writeInt(++this.score);
        dataOutputStream.writeBoolean(this.moveDone);
        dataOutputStream.writeBoolean(this.replaying);
        dataOutputStream.writeBoolean(this.dragging);
        dataOutputStream.writeBoolean(this.playing);
        dataOutputStream.writeBoolean(this.moved);
        dataOutputStream.writeInt(this.volume);
        dataOutputStream.writeBoolean(this.soundEnabled);
        dataOutputStream.writeInt(this.total);
        dataOutputStream.flush();
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Reads the layout written by saveState field by field, overwriting the piles through
     * setCount, setFaceUpStart and setCard; it neither repaints nor changes state.
     */
    public void restoreState(final byte[] data) throws IOException {
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        for (int i = 0; i < 11; ++i) {
            final int count = dataInputStream.readInt();
            this.piles[i].setCount(count);
            this.piles[i].setFaceUpStart(dataInputStream.readInt());
            for (int j = 0; j < count; ++j) {
                this.piles[i].setCard(j, dataInputStream.readInt());
            }
        }
        this.score = dataInputStream.readInt();
        this.moveDone = dataInputStream.readBoolean();
        this.replaying = dataInputStream.readBoolean();
        this.dragging = dataInputStream.readBoolean();
        this.playing = dataInputStream.readBoolean();
        this.moved = dataInputStream.readBoolean();
        this.volume = dataInputStream.readInt();
        this.soundEnabled = dataInputStream.readBoolean();
        this.total = dataInputStream.readInt();
    }
}
