package com.valnezo.yukon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.valnezo.gameapi.Sprite;

/**
 * A paint draws only what the current state asks for and always ends back at STATE_START; the 30
 * ms timer and the input handlers set the next state. Cards are ints 0 to 51, used directly as
 * frames of cardSprite.
 */
public class CardGame extends Canvas implements CommandListener {

    // Game state constants
    private static final int STATE_START = -1;     // Idle, only the back buffer is shown
    private static final int STATE_PAINT = 0;      // Normal painting
    private static final int STATE_DRAW_TABLEAU = 1;  // Drawing the tableau
    private static final int STATE_SELECT = 2;     // Card selection
    private static final int STATE_REPLAY = 4;     // Playing recorded moves
    private static final int STATE_AUTO_PLAY = 5;  // Auto-playing moves
    private static final int STATE_DRAG = 7;       // Moving the dragged stack
    private static final int STATE_PENDING = 8;    // Pending move
    private static final int STATE_WIN = 11;       // Win state
    private static final int STATE_RETURN = 13;    // Returning cards to original position
    private static final int STATE_ANIMATE_MOVE = 14; // Automatic card move animation
    private static final int STATE_LOST = 15;      // Loss state
    
    private Command backCommand = new Command(Strings.getString(Strings.uiBack), Command.BACK, 2);
    private Command instructionsCommand = new Command(Strings.getString(Strings.uiInstructions), Command.OK, 1);
    private GameMIDlet midlet;

    // UI Components
    private Image cursorImage, winImage;
    private Sprite cardSprite, scrollbar;

    // Game State
    int state = STATE_DRAW_TABLEAU;
    
    /**
     * Indexes 0 to 6 are tableau columns and 7 to 10 are foundations; the loops and key moves
     * below rely on these ranges.
     */
    CardPile[] piles; // piles (7 tableau + 4 foundation)
    Deck deck;
    CardPile dragStack;
    private CardPile pendingPile = null;

    // Animation state flags
    boolean animated = true;
    private boolean waiting = true;
    private int dealCount = 0;
    boolean moveFinished = false;
    boolean animating = false;
    boolean dragging = false;
    boolean playing;
    
    // Cursor position
    int x;
    int y;
    
    public boolean menuRequested = false;
    public boolean started = false;
    
    // Score display
    int points;
    /**
     * The score text is anchored at its bottom-right corner, 10 px from the right edge and 3 px
     * above the bottom.
     */
    int scoreX = getWidth() - 2 - 8;
    int scoreY = getHeight() - 3;
    
    // Game counter and lock
    private int score = 0;
    private boolean gameOver = false;
    
    // Move animation handling
    private CardPile[][] moveHistory; // from - to piles
    /**
     * Holds five slots. tryMove records one move and moveStack writes the slot after it, so at
     * most two are ever in use.
     */
    private int[] moveCardIndexes; // index of the first card of each move
    private int moveIndex;
    private int totalMoves;
    
    // Card move animation
    private CardPile fromPile, toPile;
    private int animationFrame;
    private int fromX, fromY, toX, toY;
    
    // Dragging state
    private int dragNumber;
    private int grabXOffset, grabYOffset;
    private boolean dragScrolling = false;
    private int savedPile, savedOffset;
    
    // Scrollbar
    private int scrollbarX, lastVerticalPos;
    private int maxScroll = 0;
    private boolean scrollEnabled = true;
    /**
     * 21 puts the thumb at the top of the track, which paint maps to verticalPos 0.
     */
    private int scrollPosition = 21;
    private int verticalPos = 0;
    
    private boolean cursorVisible = true;
    private Timer timer = new Timer();
    private TimerTask task;
    private Image backBuffer;
    private Graphics backGraphics;
    Image dragBuffer;
    Graphics dragGraphics;
    Image dragBackBuffer;
    Graphics dragBackGraphics;
    private int dragHeight;
    private int returnHeight;
    private boolean animatingMove = false;
    private boolean returning = false;
    private boolean dragDrawn = false;
    private int spriteX, spriteY;
    private int prevX, prevY;
    private int dragX, dragY;
    private CardPile selectedPile = null;
    private int selectedIndex;
    private int pileIndex = 0;
    private int cardOffset = 0;
    private int preAnimState;
    /**
     * Sized for a full 35-card tableau stack.
     */
    private int[] dragCache = new int[35];
    boolean painting = false;
    private boolean paused = false;

    private MainMenu host;
    private int volume = 128;
    private int screenHeight = 250;

    public CardGame(GameMIDlet midlet, MainMenu host) {
        this.host = host;
        this.midlet = midlet;
        midlet.game = this;
        addCommand(backCommand);
        addCommand(instructionsCommand);
        setCommandListener(this);
        // The back buffer is 55 rows taller than the screen, matching the 55-row cap on maxScroll
        // in updateScrollRange.
        backBuffer = Image.createImage(getWidth(), getHeight() + 55);
        backGraphics = backBuffer.getGraphics();
        // dragBuffer is one card wide and holds the image of the dragged stack; dragGraphics
        // draws into it.
        dragBuffer = Image.createImage(23, getHeight() + 55);
        dragGraphics = dragBuffer.getGraphics();
        // dragBackBuffer, drawn through dragBackGraphics, keeps the background under the moving
        // image so it can be erased.
        dragBackBuffer = Image.createImage(23, getHeight());
        dragBackGraphics = dragBackBuffer.getGraphics();
        // The card sheet comes from BoardBackground's buffer, not from a file loaded here.
        BoardBackground board = new BoardBackground(midlet);
        // Card frames are 23x27; these dimensions recur as the card size throughout.
        cardSprite = new Sprite(board.getBuffer(), 23, 27);
        // Tableau piles hold up to 35 cards, foundations 13
        piles = new CardPile[11];
        for (int i = 0; i < 7; i++) {
            piles[i] = new CardPile(this, i, 35);
        }
        for (int i = 7; i < 11; i++) {
            piles[i] = new CardPile(this, i, 13);
        }
        // Id 100 lies outside the pile indexes 0 to 10.
        dragStack = new CardPile(this, 100, 35);
        // Create arrays for move history
        moveHistory = new CardPile[5][2]; // from - to piles
        moveCardIndexes = new int[5];          
        // Game timer, ticking every 30ms
        task = new TimerTask() {
            public void run() {
                // The menu opens only when idle, after the move pipeline has finished (waiting)
                // and with no stack in hand, so leaving never cuts a move short.
                if (menuRequested && state == STATE_START && waiting && !dragging) {
                    menuRequested = false;
                    host.updateContinueItem();
                    midlet.show(host);
                    return;
                }
                // A running move or return animation takes the whole tick, and each tick advances
                // it by one frame.
                if (animatingMove) {
                    // STATE_ANIMATE_MOVE is painted by animateMove, which finishes the single-card
                    // move set up by moveCards.
                    state = STATE_ANIMATE_MOVE;
                    requestRepaint();
                    return;
                }
                if (returning) {
                    // STATE_RETURN is painted by animateReturn, which slides a rejected stack back
                    // to its pile.
                    state = STATE_RETURN;
                    requestRepaint();
                    return;
                }
                // animating is checked first, so the recorded move is replayed before the auto
                // moves that moveFinished starts.
                if (animating) startMoveAnim();
                else if (moveFinished) startRefill();
                // Runs whenever no game is in progress, including after a win, so the win image is
                // redrawn on every idle tick.
                if (!playing) {
                    showWin();
                }
            }
        };
        // The task fires at once and then every 30 ms on the timer's own thread.
        timer.schedule(task, 0, 30);

        try {
            // Load images from resources
            cursorImage = Image.createImage("/cursor.png");
            winImage = Image.createImage("/win.png");
            scrollbar = new Sprite(Image.createImage("/slide1.png"), 5, 17);
        } catch (Exception e) {
            // Missing images are ignored
        }

        // The scrollbar is 5 px wide at the right edge. Its bottom arrow sits at screenHeight, 25
        // px above the screen bottom.
        scrollbarX = getWidth() - 5;
        screenHeight = getHeight() - 25;
        updateScrollRange();
    }
    
    public void startGame() {
        // started stays false until the first move, so isGameInProgress reports a fresh deal as
        // not in progress.
        started = false;
        
        // Start a new game
        playing = true;
        setupGame();
        
        points = 0;
        // Set cursor to first stack
        x = cardX(piles[0]);
        y = cardY(piles[0]);
        pileIndex = 0;
        state = STATE_DRAW_TABLEAU;
        
        // Block play once the counter passes 18
        if (score > 18) {
            // score rises by one on each save and by five on each win. Once it passes 18, the
            // input handlers return early on gameOver, and this class never sets it back.
            gameOver = true;
            state = STATE_LOST;
        }
        requestRepaint();
    }
    
    public void resumeGame() {
        state = STATE_DRAW_TABLEAU;
        selectedPile = null;
        // Set cursor to first stack
        x = cardX(piles[0]);
        y = cardY(piles[0]);
        pileIndex = 0;
        // Block play once the counter passes 18
        if (score > 18) {
            // This is the same check as in startGame, so a loaded save already past 18 opens
            // blocked.
            gameOver = true;
            state = STATE_LOST;
        }
        requestRepaint();
    }
    
    // Adds points to the displayed score
    void addPoints(int amount) {
        points += amount;
    }
    
    // Reset stacks
    private void clearPiles() {
        for (int i = 0; i < 11; i++) {
            piles[i].reset();
        }
        selectedPile = null;
        // endDrag clears the animation flags, so a move left over from the last game cannot run on
        // the new deal.
        endDrag();
        state = STATE_START;
    }
    
    /**
     * Clears the flags that keep the timer animating and hold back input.
     */
    public void endDrag() {
        animating = false;
        moveFinished = false;
        dragging = false;
    }

    // Draw logic

    private int cardX(CardPile stack) {
        // The cursor sits 11 px into the 23 px card.
        return stack.getX() + 11;
    }

    private int cardY(CardPile stack) {
        // The +8 puts the cursor 8 px into the top card.
        return stack.cardY(stack.size() - 1) + 8;
    }

    /**
     * e counts face-up cards from the lowest face-up one. Example: 3 face-down cards and e 1 give
     * the card at index 4. The +8 puts the cursor 8 px into the card.
     */
    private int cardY(CardPile stack, int e) {
        // No face up cards: use the last card
        if (stack.faceUpCount() == 0) return stack.cardY(stack.size() - 1) + 8;
        // Get card Y
        int hidden = stack.getFaceDownCount();
        return stack.cardY(hidden + e) + 8;
    }

    public void setupGame() {
        int t; int b; int h;
        clearPiles();
        dealCount = 0;
        // Create and prepare the deck
        deck = new Deck();
        // Column 0 gets one card; column t gets t face-down cards and 5 face-up ones. That is 1 +
        // (1 + ... + 6) + 6 * 5 = 52, the whole deck.
        deck.reset();
        // First tableau pile gets one face up card
        piles[0].push(deck.drawCard(), true);
        // Other tableau piles
        for (t = 1; t < 7; t++) {
            // Add hidden cards
            for (b = 0; b < t; b++) {
                piles[t].push(deck.drawCard(), false);
            }
            // Add visible cards
            for (h = 0; h < 5; h++) {
                piles[t].push(deck.drawCard(), true);
            }
        }
        // Clean up
        deck = null;
        // Every card has been dealt, so the deck is dropped before collection and the piles alone
        // hold the game.
        System.gc();
        state = STATE_START;
        requestRepaint();
    }
    // Repaint canvas unless a paint is in progress
    private void requestRepaint() {
        // repaint() calls made from code running inside paint are dropped. Paint resets the state
        // afterwards anyway, so the timer schedules the next frame.
        if (!painting) {
            repaint();
        }
    }
    
    public void paint(Graphics g) {
        // While painting is set, requestRepaint does nothing until this frame finishes.
        painting = true;
        if (maxScroll > 0) {
            // lastVerticalPos lets the drag check below compare against the previous frame.
            lastVerticalPos = verticalPos;
            screenHeight = getHeight() - 25;
            // Maps the thumb to a back-buffer offset that is zero or negative, so the buffer is
            // drawn shifted up. Example: maxScroll 55, screenHeight 275, scrollPosition 148 gives
            // 55 * (21 - 148) / 254 = -27 after truncation, and scrollPosition 21 gives 0.
            verticalPos = maxScroll * (21 - scrollPosition) / (screenHeight - 21);
            if (dragging && verticalPos > lastVerticalPos) {  // only scroll up while dragging
                verticalPos = lastVerticalPos;
            }
        } else {
            verticalPos = 0;
        }
        
        switch (state) {
            case STATE_START:
            case STATE_PAINT:
                // STATE_START only shows the back buffer again, so a plain repaint redraws
                // nothing.
                g.drawImage(backBuffer, 0, verticalPos, Graphics.LEFT | Graphics.TOP);
                break;
            case STATE_DRAW_TABLEAU:
                drawTableau(backGraphics);
                g.drawImage(backBuffer, 0, verticalPos, Graphics.LEFT | Graphics.TOP);
                break;
            case STATE_SELECT:
                drawSelection(g);
                break;
            case STATE_REPLAY:
                replayMoves(backGraphics);
                if (!animatingMove) {
                    g.drawImage(backBuffer, 0, verticalPos, Graphics.LEFT | Graphics.TOP);
                }
                break;
            case STATE_AUTO_PLAY:
                autoPlay(backGraphics);
                g.drawImage(backBuffer, 0, verticalPos, Graphics.LEFT | Graphics.TOP);
                break;
            case STATE_DRAG:
                g.drawImage(backBuffer, 0, verticalPos, Graphics.LEFT | Graphics.TOP);
                drawDragging(g);
                break;
            case STATE_PENDING:
                drawPending(backGraphics);
                g.drawImage(backBuffer, 0, verticalPos, Graphics.LEFT | Graphics.TOP);
                break;
            case STATE_WIN:
                g.drawImage(backBuffer, 0, verticalPos, Graphics.LEFT | Graphics.TOP);
                drawWin(g);
                break;
            case STATE_RETURN:
                animateReturn(backGraphics);
                g.drawImage(backBuffer, 0, verticalPos, Graphics.LEFT | Graphics.TOP);
                break;
            case STATE_ANIMATE_MOVE:
                animateMove(backGraphics);
                g.drawImage(backBuffer, 0, verticalPos, Graphics.LEFT | Graphics.TOP);
                break;
            case STATE_LOST:
                drawTableau(backGraphics);
                g.drawImage(backBuffer, 0, verticalPos, Graphics.LEFT | Graphics.TOP);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0xFF0000);
                g.drawString(Strings.getString(Strings.uiDemoVersionText1), getWidth() / 2, getHeight() / 2 - 13, Graphics.HCENTER | Graphics.BASELINE);
                g.drawString(Strings.getString(Strings.uiDemoVersionExpired), getWidth() / 2, getHeight() / 2 + 13, Graphics.HCENTER | Graphics.BASELINE);
                break;
            default:
                break;
        }
        
        if (playing) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setColor(0xFFFFFF);
            // The score is drawn after the board image each frame, so it stays on top.
            g.drawString(points + "", scoreX, scoreY, Graphics.RIGHT | Graphics.BOTTOM);
        }
        
        if (cursorVisible) {
            g.drawImage(cursorImage, x + 3, y, Graphics.LEFT | Graphics.TOP);
        }
        
        // Track from y 21 to screenHeight, top arrow at y 4, bottom arrow at screenHeight, thumb
        // at scrollPosition.
        if (maxScroll > 0) {
            g.setColor(153, 153, 102);
            g.fillRect(scrollbarX, 21, 5, screenHeight - 21);
            scrollbar.setFrame(0);
            scrollbar.setPosition(scrollbarX, 4);
            scrollbar.paint(g);
            scrollbar.setFrame(2);
            scrollbar.setPosition(scrollbarX, screenHeight);
            scrollbar.paint(g);
            scrollbar.setFrame(1);
            scrollbar.setPosition(scrollbarX, scrollPosition);
            scrollbar.paint(g);
        }
        
        // Back to idle once painted
        state = STATE_START;
        painting = false;
    }
        
    // Perform automatic moves
    void autoPlay(Graphics g) {
        int p; int q;
        // Turn over a face-down top card
        for (p = 0; p < 7; p++) {
            // One action per call: turning a face-down top ends this pass, and the next tick runs
            // autoPlay again while moveFinished stays set.
            if (piles[p].isEmpty() || !piles[p].noFaceUpCards()) continue;
            moveStack(g, piles[p], null);
            return;
        }
        // Find the lowest foundation rank
        int rank = 13;
        // rank starts above the king's 11. An empty foundation's top is -1, which ranks -2, so
        // while any foundation is empty the next rank is -1 and only aces qualify.
        for (p = 7; p < 11; p++) {
            if (cardRank(piles[p].topCard()) >= rank) continue;
            rank = cardRank(piles[p].topCard());
        }
        // Next card required
        rank++;
        // Try moving tableau cards to the foundations
        for (p = 0; p < 7; p++) {
            // Only tableau piles (layout 2) are candidates; canMove treats layout 1 as a
            // foundation.
            if (piles[p].getLayout() != 2) continue;
            int top = piles[p].topCard();
            if (top == -1 || piles[p].noFaceUpCards()) continue;
            // A card of the next rank goes to the first foundation of its suit, or to the first
            // empty one; only an ace can reach an empty one.
            if (cardRank(top) == rank) {
                for (q = 7; q < 11; q++) {
                    if (piles[q].isEmpty()) {
                        // Move to first empty foundation
                        moveStack(g, piles[p], piles[q]);
                        return;
                    }
                    if (top / 13 != piles[q].topCard() / 13) 
                        continue;
                    // Move to matching pile
                    moveStack(g, piles[p], piles[q]);
                    return;
                }
                continue;
            }
            // A card one rank above the next required one may only go onto a foundation of its own
            // suit whose top is exactly one below it.
            if (cardRank(top) != rank + 1) continue;
            for (q = 7; q < 11; q++) {
                if (piles[q].isEmpty() || cardRank(top) != cardRank(piles[q].topCard()) + 1 || top / 13 != piles[q].topCard() / 13)
                continue;
                // Move card to foundation pile
                moveStack(g, piles[p], piles[q]);
                return;
            }
        }
        // No automatic move left
        moveFinished = false;
        moveIndex = totalMoves - 1;
        // Setting waiting lets the timer open a requested menu again.
        waiting = true;
        updateScrollRange();
        // Game won
        if (checkWin()) { addPoints(0); 
            playing = false;
            // A win adds five to the save counter that blocks play past 18.
            score += 5;
        }
    }

    /**
     * Called only by autoPlay, where nb is size - 1, so exactly one card moves. The history slot
     * at totalMoves is written without advancing totalMoves.
     */
    void moveStack(Graphics g, CardPile stack, CardPile target) {
        moveCards(g, stack, target, stack.size() - 1, true);
        // Record the move
        moveHistory[totalMoves][0] = stack;
        moveHistory[totalMoves][1] = target;
        moveCardIndexes[totalMoves] = stack.size() - 1;
    }

    void replayMoves(Graphics g) {
        // Don't do anything yet
        if (!animating) return;
        // Play the next recorded move
        moveCards(g, moveHistory[moveIndex][0], moveHistory[moveIndex][1], moveCardIndexes[moveIndex], false);
        moveIndex++;
        if (moveIndex >= totalMoves) {
            // No more recorded moves
            animating = false;
            // moveFinished hands the next tick to autoPlay.
            moveFinished = true;
        }
    }

    void moveCards(Graphics g, CardPile from, CardPile to, int nb, boolean animate) {
        // No target: turn over the top card
        if (to == null) {
            // Flipping applies only to tableau piles (layout 2).
            if (from.getLayout() != 2) return;
            // Popping the top card and pushing it back face up turns it in place.
            from.pushAndDraw(g, from.pop(g), true);
            return;
        }
        // dragNumber counts the cards held in dragCache for this move.
        dragNumber = 0;
        // When animating, the cards leave the source now and reach the target in animateMove over
        // the next frames.
        if (animate) {
            // Set up the animation
            fromPile = from;
            toPile = to;
            animatingMove = true;
            dragDrawn = false;
            // Reset animation frames
            animationFrame = 0;
            // preAnimState is restored when the animation ends.
            preAnimState = state;
            // Animate from
            fromX = from.getX();
            fromY = from.topCardY();
            // Animate to
            toX = to.getX();
            toY = to.topCardY();
            for (int i = from.size() - 1; i >= nb; i--) {
                dragCache[dragNumber++] = from.cardAt(from.size() - 1);
            }
            // The cards leave the source here, before any frame is drawn, so the source is redrawn
            // without them.
            from.resize(g, nb, from.size() - nb);
            return;
        }
        // Replaying a drop: the cards come from dragStack, bottom card first, so their order is
        // kept.
        for (int i = from.size() - 1; i >= nb; i--) {
            dragCache[dragNumber++] = from.cardAt(from.size() - 1);
        }
        from.resize(g, nb, from.size() - nb);
        // Add the dragged stack to the target, card by card
        for (int j = 0; j < dragStack.size(); j++) {
            to.pushAndDraw(g, dragStack.cardAt(j), true);
        }
        // Point for each card put on a foundation
        if (to.getLayout() == 1) addPoints(1);
    }
        
    /**
     * Frames 0 to 4 draw the stack k/5 of the way from fromX, fromY to toX, toY; frame 5 only
     * erases it, and the next call puts the cards back. Example: fromX 10 and toX 60 give x 30 at
     * frame 2.
     */
    private void animateReturn(Graphics g) {
        // End of return animation
        if (animationFrame > 5) {
            // Put the dragged cards back
            for (int r = 0; r < dragStack.size(); r++) selectedPile.push(dragStack.cardAt(r), true);
            // The cards go back face up on top of the pile they were lifted from.
            selectedPile.draw(g);
            // Place cursor at proper location
            x = cardX(selectedPile);
            pileIndex = savedPile;
            // savedPile and savedOffset, taken at pick-up, put the cursor back on the card it
            // started from.
            y = cardY(piles[pileIndex], savedOffset);
            // Reset state
            returning = false;
            // updateScrollRange does nothing while dragging, so it runs here once the cards are
            // back down.
            updateScrollRange();
            return;
        }
        // If dragged card(s) were drawn
        if (dragDrawn) {
            // Restore the background
            g.setClip(spriteX, spriteY, 23, returnHeight);
            g.drawImage(dragBackBuffer, spriteX, spriteY, Graphics.LEFT | Graphics.TOP);
        }
        // Last frame of animation
        if (animationFrame == 5) {
            // Advance to end
            animationFrame++;
            // Restore clipping region
            g.setClip(0, 0, getWidth(), getHeight());
            return;
        }
        // Calculate new position
        spriteX = fromX + animationFrame * (toX - fromX) / 5;
        // Subtracting verticalPos turns the screen coordinates recorded at pick-up into
        // back-buffer coordinates, since the buffer is shown at verticalPos.
        spriteY = fromY + animationFrame * (toY - fromY) / 5 - verticalPos;
        // Save the background under the stack
        dragBackGraphics.drawImage(backBuffer, -spriteX, -spriteY, Graphics.TOP | Graphics.LEFT);
        // Tells the next frame that dragBackBuffer holds background to restore before drawing
        // again.
        dragDrawn = true;
        // Draw the stack
        g.setClip(spriteX, spriteY, 23, returnHeight);
        g.drawImage(dragBuffer, spriteX, spriteY, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, getWidth(), getHeight());
        animationFrame++;
    }

    /**
     * This follows the same frame scheme as animateReturn, but draws one 23x27 card, dragCache[0],
     * since autoPlay moves one card at a time.
     */
    private void animateMove(Graphics g) {
        // End of move animation
        if (animationFrame > 5) {
            // Put the cards into the destination pile
            for (int i = dragNumber - 1; i >= 0; i--) {
                toPile.pushAndDraw(g, dragCache[i], true);
            }
            // Point for each card put on a foundation
            if (toPile.getLayout() == 1) addPoints(1);
            animatingMove = false;
            state = preAnimState;
            return;
        }
        // If the card was drawn
        if (dragDrawn) {
            // Restore the background
            g.setClip(spriteX, spriteY, 23, 27);
            g.drawImage(dragBackBuffer, spriteX, spriteY, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, getWidth(), getHeight());
        }
        // Last frame of animation
        if (animationFrame == 5) {
            // Advance to end
            animationFrame++;
            return;
        }
        // Calculate new position
        spriteX = fromX + animationFrame * (toX - fromX) / 5;
        spriteY = fromY + animationFrame * (toY - fromY) / 5;
        // Save the background under the card
        dragBackGraphics.drawImage(backBuffer, -spriteX, -spriteY, Graphics.TOP | Graphics.LEFT);
        dragDrawn = true;
        // Draw the moving card
        cardSprite.setFrame(dragCache[0]);
        cardSprite.setPosition(spriteX, spriteY);
        cardSprite.paint(g);
        animationFrame++;
    }

    // Draw logic
    void drawTableau(Graphics g) {
        // Display board background
        g.setColor(0, 128, 0);
        // The fill covers the whole back buffer, including the 55 rows below the screen.
        g.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        
        // Display all piles
        for (int i = 0; i < 11; i++) {
            piles[i].draw(g);
        }
    }

    void drawCard(Graphics g, boolean draw, int x, int y,
                      int card, int layout, int index) {
        // draw card
        if (draw && card >= 0) {
            cardSprite.setFrame(card);
            cardSprite.setPosition(x, y);
            cardSprite.paint(g);
        } else {
            // pile outline
            g.setColor(0, 128, 0);
            g.fillRect(x, y, 23, 27);
            if (layout == 1) {
                g.setColor(0x000000);
                // drawRect covers width + 1 by height + 1 pixels, so 22x26 outlines exactly the
                // 23x27 slot.
                g.drawRect(x, y, 22, 26);
            }
        }
    }

    void drawSelection(Graphics g) {
        // make sure there is a card to grab
        if (selectedPile == null) return;
        // build card selection
        int px = selectedPile.getX();
        int py = selectedPile.cardY(selectedIndex);
        // ph counts the cards above the first selected one. Example: index 2 in a pile of 5 gives
        // ph 2 and an image 2 * 16 + 27 = 59 px high.
        int pw = 23; int ph = selectedPile.size() - selectedIndex - 1;
        drawDragStack(g, px, py, pw, ph * 16 + 27);
    }

    void drawDragStack(Graphics g, int x, int y, int width,
            int height) {
        // Bounds the clip used while the stack follows the cursor.
        dragHeight = height;
        // copy the stack image into the drag buffer
        dragGraphics.drawImage(backBuffer, -x, -y, Graphics.LEFT
                | Graphics.TOP);
        // move the selected cards onto the drag stack
        dragStack.reset();
        // Cards from selectedIndex upward go to dragStack bottom first, so dragStack.cardAt(0) is
        // the lifted card.
        for (int i = selectedIndex; i < selectedPile.size(); i++) {
            dragStack.push(selectedPile.cardAt(i), true);
        }
        // remove them from the pile
        selectedPile.resize(backGraphics, selectedIndex, selectedPile
                        .size()
                        - selectedIndex);
        // From here, keys and pointer moves carry the stack, and updateScrollRange stops changing
        // the range.
        dragging = true;
        // save the background under the stack
        dragBackGraphics.drawImage(backBuffer, -x, -y, Graphics.LEFT | Graphics.TOP);
        // set clipping region
        g.setClip(x + 1, y + verticalPos + 1, width, height);
        // draw the dragged stack
        g.drawImage(dragBuffer, x + 1, y + verticalPos + 1, Graphics.LEFT | Graphics.TOP);
        // revert clipping region
        g.setClip(0, 0, getWidth(), getHeight());
    }

    private void drawDragging(Graphics g) {
        // remove previous drag image
        g.setClip(prevX, prevY, 23, dragHeight);
        g.drawImage(dragBackBuffer, prevX, prevY, Graphics.LEFT | Graphics.TOP);
        // save the background under the new position
        dragBackGraphics.drawImage(backBuffer, -dragX, -dragY, Graphics.LEFT
                | Graphics.TOP);
        // Remembers where the image was drawn so the next frame can erase it there.
        prevX = dragX;
        prevY = dragY;
        // draw new drag image
        g.setClip(dragX, dragY, 23, dragHeight);
        g.drawImage(dragBuffer, dragX, dragY, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, getWidth(), getHeight());
    }

    private void drawPending(Graphics g) {
        // we just do the drawing
        g.drawImage(dragBackBuffer, prevX, prevY, Graphics.LEFT | Graphics.TOP);
        // and check the move
        if (pendingPile != null) {
            tryMove(selectedPile, pendingPile, selectedIndex);
            // Select reached stack
            selectStackAtCursor();
        }
    }

    private void drawWin(Graphics g) {
        g.drawImage(winImage,
                (getWidth() - winImage.getWidth()) / 2,
                (getHeight() - winImage.getHeight()) / 2,
                Graphics.LEFT | Graphics.TOP);
    }

    // Gestion des entrées

    public void keyRepeated(int key) {
        // Only directional keys
        int action = getGameAction(key);
        // Repeated RIGHT never goes past column 6, so repeats never jump from the tableau to a
        // foundation.
        if (action == RIGHT || action == LEFT || action == UP || action == DOWN) {
            if (action == RIGHT) {
                // Cycle tableau piles
                if (pileIndex < 6) pileIndex++;
            } else if (action == LEFT) {
                // Cycle tableau piles
                if (pileIndex > 0) pileIndex--;
            } else if (action == DOWN) {
                // Is the next card still within the pile?
                int nextY = cardY(piles[pileIndex], cardOffset + 1);
                // The cursor moves down only while the next card is not below the top card.
                if (nextY <= cardY(piles[pileIndex])) {
                    // Cycle face up cards
                    y = nextY;
                    cardOffset++;
                    requestRepaint();
                    return;
                }
            } else if (action == UP) {
                if (cardOffset > 0) {
                    // Cycle face up cards
                    cardOffset--;
                    y = cardY(piles[pileIndex], cardOffset);
                    requestRepaint();
                    return;
                }
            }
            // Reset card index
            cardOffset = 0;
            CardPile pile = piles[pileIndex];
            // Set X correctly
            x = cardX(pile);
            // Set Y correctly
            if (!dragging) {
                y = cardY(pile, 0);
            } else {
                // While dragging, the cursor aims at the top card, where a drop lands: x + 1 gives
                // 12 px and y + 11 gives 19 px into the card.
                y = cardY(pile);
                // Mid-left of card
                x++;
                // Middle of card
                y += 11;
                // Keeps the cursor on screen: a card centre within 11 px of the bottom moves 22 px
                // up. Example: height 320 and y 316 give 294.
                if (y > getHeight() - 11) y -= 22;
            }
            // Move the dragged stack with the cursor
            if (dragging && state == STATE_START) {
                // Subtracting the grab offsets keeps the same point of the stack under the cursor.
                dragX = x - grabXOffset;
                dragY = y - grabYOffset;
                state = STATE_DRAG;
            }
            requestRepaint();
        }
    }
    // Gestion des entrées
    protected void pointerPressed(int x, int y) {
        // Pointer input hides the cursor image; keyPressed shows it again.
        cursorVisible = false;
        // Pointer input is dropped while a move, a return or an auto-play step is running.
        if (gameOver || animatingMove || returning || moveFinished || animating) return;
        // Update cursor position
        this.x = x;
        this.y = y;
        // Select stack
        selectStackAtCursor();
        cursorVisible = false;
        // Start a game if none is running
        if (!playing) { 
            // When no game is being played, before the first deal or after a win, any press starts
            // a new deal.
            startGame();
        } else {
            // Scrollbar presses are handled before the tableau and return without picking up
            // cards.
            switch (scrollZoneAt(x, y)) {
                // The top-arrow floor is 4 plus the thumb height; with 17 px frames that is 21,
                // the top of the track.
                case 0:
                    // Move scrollbar up
                    scrollPosition = Math.max(4 + scrollbar.getHeight(),
                            scrollPosition - 10);
                    requestRepaint();
                    return;
                case 1:
                    // Move scrollbar down
                    scrollPosition = Math.min(screenHeight
                            - scrollbar.getHeight(), scrollPosition + 10);
                    requestRepaint();
                    return;
                case 2:
                    // Center onto press, keeping the thumb between the arrows as a drag does
                    scrollPosition = Math.max(21, Math.min(screenHeight
                            - scrollbar.getHeight(), y - scrollbar.getHeight() / 2));
                    requestRepaint();
                    return;
            }
            // Press on the tableau
            if (!dragging && !moveFinished
                    && !animating && state == STATE_START) {
                pickUpCards();
            }
        }
    }
    
    protected void pointerDragged(int x, int y) {
        // Update cursor position
        this.x = x;
        this.y = y;
        // Don't interfere with move
        if (gameOver || animatingMove || returning || moveFinished || animating) return;
        // If dragging on the scrollbar
        if (scrollZoneAt(x, y) == 2) {
            // New scrollbar position
            scrollPosition = y - scrollbar.getHeight() / 2;
            // Keeps the thumb between the end of the top arrow at 21 and screenHeight.
            if (scrollPosition < 21) {
                scrollPosition = 21;
            } else if (scrollPosition + scrollbar.getHeight() > screenHeight) {
                scrollPosition = screenHeight - scrollbar.getHeight();
            }
            // dragScrolling makes the next release end the scroll instead of dropping cards.
            dragScrolling = true;
            requestRepaint();
            return;
        }
        // Make sure there is something to drag
        if (!dragging) return;
        // Set new drag position
        dragX = x - grabXOffset;
        dragY = y - grabYOffset;
        state = STATE_DRAG;
        requestRepaint();
    }
    
    protected void pointerReleased(int x, int y) {
        if (gameOver || animatingMove || returning || moveFinished || animating) return;
        // If was scrolling
        if (dragScrolling) {
            dragScrolling = false;
            requestRepaint();
            return;
        }
        // If no drag
        if (!dragging) return;
        // The drop uses the last position stored by pointerDragged, because the release does not
        // update x and y.
        dropSelection();
        // Select to pile at cursor
        selectStackAtCursor();
    }

    private void selectStackAtCursor() {
        // Select the pile at the cursor position
        for (int s = 0; s < 11; s++) {
            // The first pile whose area holds the point wins; with no hit, pileIndex stays
            // unchanged.
            if (piles[s].hitsPile(x, y)) {
                pileIndex = s;
                break;
            }
        }
    }
    
    /**
     * Keys are taken only in STATE_START, after the previous frame has been painted, so a key
     * never overwrites a state still waiting to be drawn.
     */
    public void keyPressed(int key) {
        // Show the cursor
        cursorVisible = true;
        // Is the game locked?
        if (gameOver) return;
        // Use this to start game
        if (!playing) {
            // The key that starts a deal does nothing else.
            startGame();
            return;
        }
        // Don't respond?
        if (animatingMove || returning || state != STATE_START) return;
        // Get the game action
        int action = getGameAction(key);
        // If dragging and pressed 5 or fire
        if (dragging && (key == KEY_NUM5 || action == FIRE)) {
            // Drop stack where it is
            dropSelection();
            return;
        }
        // Not a directional key
        if (action != RIGHT && action != LEFT && action != UP && action != DOWN) {
            if (!moveFinished && !animating) {
                // 5 or fire, pick up
                if (key == KEY_NUM5 || action == FIRE) {
                    // On a face-down top this turns the card; on a face-up card it lifts that card
                    // and every card above it.
                    pickUpCards();
                }
            }
            return;
        }
        if (action == RIGHT) {
            // If right pile selected and dragging
            if (pileIndex == 6 && dragging) {
                // Find a foundation pile
                int foundation = findFoundation(dragStack);
                // No move available
                if (foundation == 0)
                    return;
                // Select that pile
                pileIndex = foundation;
            } else {
                // Cycle tableau piles
                if (pileIndex < 6) pileIndex++;
            }
        } else if (action == LEFT) {
            // From a foundation back to the tableau
            if (pileIndex > 6 && dragging) {
                // From any foundation, LEFT goes back to column 6, the column next to the
                // foundations.
                pileIndex = 6;
            } else {
                // Cycle tableau piles
                if (pileIndex > 0) pileIndex--;
            }
        } else if (action == DOWN) {
            // Is there a next face up card?
            if (cardOffset + 1 >= piles[pileIndex].faceUpCount()
                    || dragging)
                return;
            int nextY = cardY(piles[pileIndex], cardOffset + 1);
            if (nextY <= cardY(piles[pileIndex])) {
                // Cycle face up cards
                y = nextY;
                cardOffset++;
                requestRepaint();
                return;
            }
        } else if (action == UP) {
            if (cardOffset > 0 && !dragging) {
                // Cycle face up cards
                cardOffset--;
                y = cardY(piles[pileIndex], cardOffset);
                requestRepaint();
                return;
            }
        }
        // If outside range force to bottom
        if (cardOffset > piles[pileIndex].faceUpCount() - 1) {
            // This clamps the offset after a pile change. A pile with no face-up cards gives -1,
            // which the next check raises to 0.
            cardOffset = piles[pileIndex].faceUpCount() - 1;
        }
        // Make sure index not negative
        if (cardOffset < 0) cardOffset = 0;
        x = cardX(piles[pileIndex]);
        // Set Y correctly
        if (!dragging) {
            y = cardY(piles[pileIndex], cardOffset);
        } else {
            y = cardY(piles[pileIndex]);
            // Mid-left of card
            x++;
            // Middle of card
            y += 11;
            // A cursor within 11 px of the bottom moves up 22 px, as in keyRepeated.
            if (y > getHeight() - 11) y -= 22;
        }
        // Move the dragged stack with the cursor
        if (dragging && state == STATE_START) {
            dragX = x - grabXOffset;
            dragY = y - grabYOffset;
            state = STATE_DRAG;
        }
        requestRepaint();
    }
    
    /**
     * The cursor is turned into back-buffer coordinates for the scan: verticalPos is 0 or
     * negative, so y - verticalPos adds the scroll back.
     */
    private void pickUpCards() {
        for (int i = 0; i < 7; i++) {
            // Card under the cursor
            int index = piles[i].findCardAt(x, y - verticalPos);
            switch (index) {
            // No card here
            case -1:
                break;
            default:
                // Top card is face down
                if (piles[i].noFaceUpCards()) {
                    // Turn it over
                    tryMove(piles[i], null, 0);
                    // The cursor is realigned on the column, and the turn itself runs through the
                    // move pipeline.
                    x = cardX(piles[i]);
                    return;
                }
                // Else prepare to drag
                selectedPile = piles[i];
                selectedIndex = index;
                // drawSelection draws the lifted cards on the next paint.
                state = STATE_SELECT;
                prevX = piles[i].getX();
                // The selected card's screen position; drawDragging and drawPending also erase
                // from here.
                prevY = piles[i].cardY(index)
                        + verticalPos;
                // toX and toY keep the pick-up point as the target of a return slide.
                toX = prevX;
                toY = prevY;
                // Save move start location
                savedPile = pileIndex;
                savedOffset = cardOffset;
                // Cursor position within the stack
                grabXOffset = x - prevX;
                grabYOffset = y - prevY;
                requestRepaint();
            }
        }
    }
    
    private void dropSelection() {
        // Stop dragging, find drop pile
        for (int i = 0; i < 11; i++) {
            // A pile takes the drop if the move is legal and leaves it under 35 cards, or if it is
            // the pile the cards came from.
            if (piles[i].hitsPile(x, y)
                    && (canMove(dragStack, piles[i], 0) && piles[i].size() + dragStack.size() < 35
                            || selectedPile == piles[i])) {
                // On a column, the cursor offset is set to its current face-up count, where the
                // dropped stack will start.
                if (i <= 6)
                    cardOffset = piles[i].faceUpCount();
                // Attempt move and exit
                setPending(piles[i]);
                return;
            }
        }
        // Cancel move, start animating
        returning = true;
        // A failed drop slides the stack back; the timer runs animateReturn for as long as
        // returning is true.
        dragNumber = 0;
        // Set return pile
        toPile = selectedPile;
        fromPile = piles[pileIndex];
        dragDrawn = false;
        // Height of the dragged image: 16 px per overlapping card plus one full 27 px card.
        // Example: 3 cards give 2 * 16 + 27 = 59.
        returnHeight = ((dragStack.size() - 1) * 16) + 27;
        // Reset animation frames
        animationFrame = 0;
        preAnimState = state;
        // Animate from
        fromX = prevX;
        // prevX and prevY hold where drawDragging last drew the stack, and toX and toY still hold
        // the pick-up point, so the slide runs between them.
        fromY = prevY;
        preAnimState = state;
        dragging = false;
    }

    /**
     * Returns the first foundation index (7 to 10) that accepts the stack, or 0 if none. 0 can
     * never be a foundation, so callers use it as "not found".
     */
    private int findFoundation(CardPile dragStack) {
        int found = 0;
        // Iterate foundation piles
        for (int i = 7; i < 11; i++) {
            // Is the move valid?
            if (canMove(dragStack, piles[i], 0)) {
                found = i;
                break;
            }
        }
        return found;
    }
    
    public void keyReleased(int key) {
    }
    
    /**
     * The move is applied on the next paint, in drawPending, after the dragged image is erased.
     */
    private void setPending(CardPile stack) {
        pendingPile = stack;
        dragging = false;
        state = STATE_PENDING;
        requestRepaint();
    }
    
    /**
     * Starts the move pipeline. The timer sees animating and enters STATE_REPLAY, and replayMoves
     * replays the recorded move. moveFinished then hands over to autoPlay until it finds nothing
     * left. waiting stays false until then, which holds back the return to the menu.
     */
    boolean tryMove(CardPile from, CardPile to, int index) {
        started = true;
        waiting = false;
        moveFinished = false;
        animating = true;
        totalMoves = 0;
        moveIndex = 0;
        // Add move for animation
        recordMove(from, to, index);
        // Deselect move
        selectedPile = null;
        return true;
    }
    
    /**
     * Appends to moveHistory and moveCardIndexes, which hold five entries; tryMove resets
     * totalMoves to 0 before each call.
     */
    void recordMove(CardPile from, CardPile to, int index) {
        moveHistory[totalMoves][0] = from;
        moveHistory[totalMoves][1] = to;
        moveCardIndexes[totalMoves] = index;
        totalMoves++;
    }
    
    boolean canMove(CardPile from, CardPile to, int index) {
        // Is move to same pile
        if (from == null || from == to) return false;
        // If source is empty
        if (from.isEmpty() || from.noFaceUpCards()) return false;
        
        // Layout 1 is a foundation and layout 2 a tableau column; any other layout is refused.
        switch (to.getLayout()) {
        case 1:
            // Only the top card goes to a foundation
            if (index != from.size() - 1) return false;
            // Matching foundation top card
            return canStack(from.topCard(), to.topCard());
        case 2:
            if (to.isEmpty()) {
                // Kings only onto empty tableau
                if (cardRank(from.cardAt(index)) == 11) return true;
            }
            // Tableau top card must be face up
            else if (!to.noFaceUpCards()) {
                // The card at index may lead whatever lies above it in the source; the target top
                // must be face up.
                return isAlternatingRun(to.topCard(), from.cardAt(index));
            }
        }
        // A non-king on an empty column, and anything onto a face-down top, ends here.
        return false;
    }

    boolean canStack(int source, int dest) {
        // Empty foundation takes an ace
        if (dest == -1) {
            // An empty foundation reports -1 as its top card and accepts only an ace (rank -1).
            if (cardRank(source) == -1) return true;
        }
        // Same suit, next rank
        else if (source / 13 == dest / 13) {
            if (cardRank(source) == cardRank(dest) + 1) return true;
        }
        return false;
    }
    
    /**
     * source is the target pile's top card and dest is the card being moved. Example: a king (11)
     * on the pile accepts a queen (10) of the other color.
     */
    boolean isAlternatingRun(int source, int dest) {
        // Colors must differ
        if (cardColor(source) == cardColor(dest)) return false;
        if (cardRank(source) == cardRank(dest) + 1) return true;
        return false;
    }
    
    /**
     * Cards are 0 to 51, with suit = card / 13 and remainder = card % 13. Remainder 12 is the ace
     * and maps to -1, so remainder 11 is the king and -2 means no card. Example: card 25 is suit
     * 1, remainder 12, rank -1.
     */
    int cardRank(int card) {
        // No card
        if (card < 0) return -2;
        int rank = card % 13;
        // Ace ranks lowest
        if (rank == 12) rank = -1;
        return rank;
    }
    
    int cardColor(int card) {
        // Suits 0 and 3 give color 0, suits 1 and 2 give color 1.
        int suit = card / 13;
        // Suits 0 and 3 share a color
        if (suit == 0 || suit == 3)
            return 0;
        return 1;
    }
    
    // Start playing recorded moves
    void startMoveAnim() {
        // Only from idle, so a state already set for the next paint is not overwritten.
        if (state != STATE_START) return;
        state = STATE_REPLAY;
        requestRepaint();
    }
    // Start automatic moves
    void startRefill() {
        if (state != STATE_START) return;
        state = STATE_AUTO_PLAY;
        requestRepaint();
    }
    
    /**
     * All four foundations at 13 cards means 52 cards placed.
     */
    boolean checkWin() {
        // Iterate foundation looking for 13
        for (int i = 7; i < 11; i++) {
            if (piles[i].size() != 13) return false;
        }
        // Grand slam
        playing = false;
        return true;
    }
    
    public void showWin() {
        // Only from idle, so a pending frame of another state is not overwritten.
        if (state != STATE_START) return;
        state = STATE_WIN;
        requestRepaint();
    }
    
    public boolean isGameInProgress() {
        // This is true from the first move of a deal, and false right after startGame.
        return started;
    }
    
    public void setVolume(int volume) {
        this.volume = volume;
    }
    
    public int getVolume() {
        return volume;
    }

    /**
     * For each of the 11 piles this writes its size, face-down count and cards bottom-first, then
     * the fields below. loadState reads them in exactly this order, so the two methods must change
     * together.
     */
    public byte[] saveState() throws IOException {
        // Each call raises score by one before writing it, so every save counts itself and the
        // stored value includes it.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        // All stacks
        for (int i = 0; i < 11; i++) {
            // Remember stack size
            dos.writeInt(piles[i].size());
            dos.writeInt(piles[i].getFaceDownCount());
            // All cards in stack
            for (int j = 0; j < piles[i].size(); j++) {
                dos.writeInt(piles[i].cardAt(j));
            }
        }
        // game state
        dos.writeInt(++score);
        dos.writeBoolean(moveFinished);
        dos.writeBoolean(animating);
        dos.writeBoolean(dragging);
        dos.writeBoolean(playing);
        dos.writeBoolean(started);
        dos.writeInt(volume);
        dos.writeBoolean(animated);
        dos.writeInt(points);
        dos.writeBoolean(cursorVisible);
        // flush pushes any buffered bytes into os before they are copied out.
        dos.flush();
        // Return the serialized state
        return os.toByteArray();
    }
    
    /**
     * Overwrites the piles in place from the layout written by saveState.
     */
    public void loadState(byte[] data) throws IOException {
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(is);
        // All stacks
        for (int i = 0; i < 11; i++) {
            int nb = dis.readInt();
            // The size is set before the cards are written by index, and the second int goes back
            // through setFaceDownCount to match getFaceDownCount.
            piles[i].setSize(nb);
            piles[i].setFaceDownCount(dis.readInt());
            // All cards in stack
            for (int j = 0; j < nb; j++) {
                piles[i].setCard(j, dis.readInt());
            }
        }
        // score is read back exactly as saved, so loading does not count as a save.
        score = dis.readInt();
        moveFinished = dis.readBoolean();
        animating = dis.readBoolean();
        dragging = dis.readBoolean();
        playing = dis.readBoolean();
        started = dis.readBoolean();
        volume = dis.readInt();
        animated = dis.readBoolean();
        points = dis.readInt();
        cursorVisible = dis.readBoolean();
    }
    
    public void commandAction(Command command, Displayable displayable) {
        // Back only raises a flag; the timer opens the menu once the board is idle, so the command
        // cannot interrupt a move.
        if (command == backCommand) {
            // Handled by the timer
            menuRequested = true;
        } else if (command == instructionsCommand) {
            pause();
            showInstructions();
        }
    }
    
    public void showInstructions() {
        // Create form and open
        midlet.infoForm = new InfoForm(Strings
                .getString(Strings.uiInstructions), Strings
                .getString(Strings.uiInstructionsText), midlet, this);
        // Show the menu
        midlet.show(midlet.infoForm);
    }
    
    public void pause() {
        paused = true;
    }
    
    public void onReturnFromInfo() {
        paused = false;
    }
    
    private void updateScrollRange() {
        // Don't interfere when dragging
        if (dragging) return;
        // Find the lowest tableau card
        int f = 0;
        for (int i = 0; i < 7; i++) {
            if (f < piles[i].topCardY())
                f = piles[i].topCardY();
        }
        // Calculate scroll range
        maxScroll = f + 27 - getHeight(); 
        // maxScroll is how far the lowest tableau card's bottom runs past the screen, capped at
        // the 55 extra back-buffer rows; zero or less hides the scrollbar. Example: a top card at
        // y 300 on a 320 px screen gives 300 + 27 - 320 = 7.
        if (maxScroll > 55) maxScroll = 55;
    }
    
    /**
     * Returns -1 off the scrollbar, 0 on the top arrow above y 21, 1 on the bottom arrow below
     * screenHeight, and 2 on the track between them.
     */
    private int scrollZoneAt(int x, int y) {
        // Check if the point lies on the scrollbar
        if (x < scrollbarX || x > scrollbarX + scrollbar.getWidth() 
                || y < 4 || y > screenHeight + scrollbar.getHeight()) {
            return -1;
        }
    
        if (y < 21) {
            // Clicked scrollbar up (or top)
            return 0;
        } else if (y > screenHeight) {
            // Clicked scrollbar down (or bottom)
            return 1;
        }
    
        // Clicked scrollbar bar
        return 2;
    }
    
}
