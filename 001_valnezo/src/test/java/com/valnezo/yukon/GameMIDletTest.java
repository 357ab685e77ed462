/*
 * Drives the MIDlet through MicroEmulator with the Table and Phone helpers. Each test starts with
 * a fresh store, sends keys to the emulated display and waits until the board is idle, then checks
 * piles, score, screens or pixels. oneMove builds a board with one legal move, so the menu and
 * save tests share a game that has been moved in. The exit test starts the MIDlet a second time
 * with the store kept, so the save is checked across two runs.
 */
package com.valnezo.yukon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.valnezo.yukon.Table.*;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The Nokia edition's jobs, each started from GameMIDlet as the phone starts it.
 */
public class GameMIDletTest {

	/**
	 * Replaced by the second start in the exit test.
	 */
	GameMIDlet midlet;

	@Before
	public void startThePhone() {
		midlet = Table.start(true);
	}

	/** Lays a king and a queen of the other colour, and moves the queen onto the king. */
	static YukonCanvas oneMove() {
		// card(0, 13) is index 11 and card(1, 12) is index 23: a king of suit 0 in column 0 and a
		// queen of suit 1 in column 1.
		YukonCanvas game = newGame();
		board(game, new int[] { card(0, 13) }, new int[] { card(1, 12) });
		show(game);
		// show leaves the cursor on column 0, so RIGHT and FIRE pick up the queen, and LEFT and
		// FIRE drop it on the king.
		keys(game, RIGHT, FIRE, LEFT, FIRE);
		// Two cards in column 0 prove the move happened, which is what makes GameScreen.refresh
		// offer Continue.
		assertEquals(2, game.piles[0].getCount());
		return game;
	}

	@Test
	public void startShowsTwoSplashStagesThenTheMenu() {
		long shown = System.currentTimeMillis();
		// One FIRE ends only the first splash stage: 300 ms later the splash is still current, and
		// the menu still appears more than 3000 ms after the start.
		Phone.display().keyPressed(FIRE);
		Phone.pause(300);
		Object splash = Phone.current();
		assertTrue(splash instanceof SplashCanvas);
		GameScreen menu = Phone.await(GameScreen.class);
		assertTrue(System.currentTimeMillis() - shown > 3000);
		// a repaint that comes after the splash let its image go
		((SplashCanvas) splash).paint(Image.createImage(176, 208).getGraphics());
		assertEquals("Yukon Solitaire", menu.getTitle());
		// A fresh store holds no save, so Continue is absent and only two items show.
		assertEquals(2, menu.size());
		assertEquals("New game", menu.getString(0));
		assertEquals("Exit", menu.getString(1));
	}

	@Test
	public void newGameDealsYukon() {
		YukonCanvas game = newGame();
		boolean[] seen = new boolean[52];
		for (int i = 0; i < 7; i++) {
			Pile pile = game.piles[i];
			// Columns hold 1, 6, 7, 8, 9, 10 and 11 cards, 52 in all; column i starts its face-up
			// run at index i, so i cards lie face down.
			assertEquals(i == 0 ? 1 : i + 5, pile.getCount());
			assertEquals(i, pile.getFaceUpStart());
			for (int card : cards(pile)) {
				// With 52 cards dealt and none seen twice, every card of the deck is dealt exactly
				// once.
				assertFalse(seen[card]);
				seen[card] = true;
			}
		}
		for (int i = 7; i < 11; i++) {
			assertEquals(0, game.piles[i].getCount());
			// All four foundations share x 153.
			assertEquals(153, game.piles[i].cardX(0));
		}
		assertEquals(0, game.total);
		// White at (10, 10) is the face of column 0's card; green at (100, 200) is the bare table.
		assertEquals(WHITE, Phone.pixel(10, 10));
		assertEquals(GREEN, Phone.pixel(100, 200));
	}

	@Test
	public void keysPickUpMoveAndDropCards() {
		YukonCanvas game = newGame();
		int king = card(0, 13), queen = card(1, 12), seven = card(0, 7), four = card(0, 4);
		// Pile 7 is a foundation that already holds the ace, two and three of suit 0; the lay
		// below gives column 5 a single face-down eight.
		board(game, new int[] { king }, new int[] { queen }, new int[0], new int[] { seven }, new int[] { card(3, 9) },
				new int[0], new int[] { four }, new int[] { card(0, 1), card(0, 2), card(0, 3) });
		lay(game, 5, 1, card(2, 8));
		show(game);

		// 5 on a pile with no face-up card turns its top card
		keys(game, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, KEY_5);
		assertEquals(1, game.piles[5].getFaceUpCount());

		// a queen onto a king of the other colour
		keys(game, LEFT, LEFT, LEFT, LEFT, FIRE, LEFT, FIRE);
		assertArrayEquals(new int[] { king, queen }, cards(game.piles[0]));
		assertEquals(0, game.piles[1].getCount());

		// the king takes the queen on it to the empty column
		keys(game, LEFT, UP, FIRE, RIGHT, FIRE);
		// UP selected the king beneath the queen, so both cards travelled together to column 1.
		assertArrayEquals(new int[] { king, queen }, cards(game.piles[1]));
		assertEquals(0, game.piles[0].getCount());

		// an empty column refuses a seven, which slides back
		keys(game, RIGHT, RIGHT, FIRE, LEFT, FIRE);
		// The seven stays in column 3 and column 2 stays empty.
		assertArrayEquals(new int[] { seven }, cards(game.piles[3]));
		assertEquals(0, game.piles[2].getCount());

		// right from column 6 jumps to the foundation that takes the four
		keys(game, RIGHT, RIGHT, RIGHT, FIRE, RIGHT, FIRE);
		// Counting from column 3, where the refused seven went back, three RIGHTs reach column 6
		// and one more reaches foundation 7, which takes the four of suit 0 after its three.
		assertEquals(4, game.piles[7].getCount());
		assertEquals(four, game.piles[7].topCard());
		assertEquals(0, game.piles[6].getCount());
	}

	@Test
	public void cardsMoveHomeScoreAndWin() {
		YukonCanvas game = newGame();
		// new int[11][0] gives every pile an empty array, so board clears all 11 piles before the
		// foundations get the ace to the queen of each suit.
		int[][] piles = new int[11][0];
		for (int suit = 0; suit < 4; suit++) {
			piles[7 + suit] = new int[12];
			for (int rank = 1; rank <= 12; rank++) {
				piles[7 + suit][rank - 1] = card(suit, rank);
			}
		}
		board(game, piles);
		for (int suit = 0; suit < 4; suit++) {
			// Each of columns 0 to 3 gets its own suit's king, face down.
			lay(game, suit, 1, card(suit, 13));
		}
		show(game);

		// turning one king starts the chain: the other kings turn, and all four go home
		Phone.display().keyPressed(FIRE);
		Phone.until(() -> !game.playing, "the game to end");
		for (int i = 7; i < 11; i++) {
			assertEquals(13, game.piles[i].getCount());
		}
		// The total reaches 4 once the four kings have gone home.
		assertEquals(4, game.total);
		// A pixel near the middle of the 176 by 208 screen turns 0xFFD000 once the win image is
		// drawn.
		Phone.until(() -> Phone.pixel(88, 110) == 0xFFD000, "the win image");
	}

	@Test
	public void aSoftKeyReturnsToTheMenuWhichThenContinues() {
		// The soft key leaves the board; because a move was made, the menu puts Continue above New
		// game, and choosing it brings back the same canvas with the move still in place.
		YukonCanvas game = oneMove();
		keys(game, SOFT_LEFT);
		GameScreen menu = Phone.await(GameScreen.class);
		assertEquals("Continue", menu.getString(0));
		assertEquals("New game", menu.getString(1));
		Phone.choose("Continue");
		assertEquals(game, Phone.await(YukonCanvas.class));
		assertEquals(2, game.piles[0].getCount());
	}

	@Test
	public void exitSavesAndTheNextStartContinuesTheGame() {
		// Piles and total are copied before Exit, which GameScreen answers by saving and then
		// ending the MIDlet.
		YukonCanvas game = oneMove();
		int[][] piles = new int[11][];
		for (int i = 0; i < 11; i++) {
			piles[i] = cards(game.piles[i]);
		}
		int total = game.total;
		keys(game, SOFT_LEFT);
		Phone.await(GameScreen.class);
		Phone.choose("Exit");
		Phone.until(() -> !(Phone.current() instanceof GameScreen), "the MIDlet to end");

		// Starting with false keeps the store, so the new menu loads the save and offers Continue
		// first.
		midlet = Table.start(false);
		assertEquals("Continue", menu().getString(0));
		Phone.choose("Continue");
		game = Phone.await(YukonCanvas.class);
		for (int i = 0; i < 11; i++) {
			assertArrayEquals(piles[i], cards(game.piles[i]));
		}
		assertEquals(total, game.total);
	}

	@Test
	public void theTrialEndsAfterEighteenSavesAndOnlySoftKeysAnswer() {
		// The 19 pauses run while the menu shows. The watch is set before New game so the red
		// lines across the middle are caught as soon as they are drawn.
		menu();
		for (int i = 0; i < 19; i++) {
			MIDletBridge.getMIDletAccess().pauseApp();
		}
		AtomicBoolean expired = Phone.watch(Phone::redAcrossTheMiddle);
		Phone.choose("New game");
		YukonCanvas game = Phone.await(YukonCanvas.class);
		Phone.until(expired::get, "the expired lines");

		// With the trial expired, FIRE starts no drag and leaves column 0 unchanged, while the
		// soft key still reaches the menu.
		int[] pile0 = cards(game.piles[0]);
		Phone.display().keyPressed(FIRE);
		Phone.pause(200);
		assertFalse(game.dragging);
		assertArrayEquals(pile0, cards(game.piles[0]));

		Phone.display().keyPressed(SOFT_LEFT);
		Phone.await(GameScreen.class);
	}
}
