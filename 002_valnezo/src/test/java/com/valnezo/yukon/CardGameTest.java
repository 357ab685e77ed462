/*
 * Checks the same rules as the canvas tests against CardGame, using midlet.game straight after
 * start; only the tests that press keys open a game through the menu. Ranks and colours, the
 * foundation and column rules, canMove, the automatic play after a move and the save round trip
 * are each checked on boards laid directly onto the piles.
 */
package com.valnezo.yukon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.valnezo.yukon.Table.*;

import java.nio.ByteBuffer;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the moves rest on, in the game the menu creates.
 */
public class CardGameTest {

	GameMIDlet midlet;

	CardGame game;

	@Before
	public void startThePhone() {
		midlet = Table.start(true);
		// The pure rule checks run on this object while the splash is still showing.
		game = midlet.game;
	}

	@Test
	public void ranksPutTheAceLowestAndSuitsPairColours() {
		// cardRank maps the ace, stored at index 12 of its suit, to -1, the two to 0 and the king
		// to 11, and gives -2 for no card.
		assertEquals(-1, game.cardRank(card(0, 1)));
		assertEquals(0, game.cardRank(card(1, 2)));
		assertEquals(11, game.cardRank(card(3, 13)));
		assertEquals(-2, game.cardRank(-1));
		assertEquals(game.cardColor(card(0, 5)), game.cardColor(card(3, 5)));
		assertEquals(game.cardColor(card(1, 5)), game.cardColor(card(2, 5)));
		assertFalse(game.cardColor(card(0, 5)) == game.cardColor(card(1, 5)));
	}

	@Test
	public void foundationsBuildBySuitFromTheAce() {
		assertTrue(game.canStack(card(2, 1), -1));
		assertFalse(game.canStack(card(2, 2), -1));
		assertTrue(game.canStack(card(2, 2), card(2, 1)));
		assertFalse(game.canStack(card(1, 2), card(2, 1)));
		assertFalse(game.canStack(card(2, 3), card(2, 1)));
	}

	@Test
	public void columnsBuildDownInAlternatingColours() {
		assertTrue(game.isAlternatingRun(card(0, 13), card(1, 12)));
		assertFalse(game.isAlternatingRun(card(0, 13), card(3, 12)));
		assertFalse(game.isAlternatingRun(card(0, 13), card(1, 11)));
		// The order counts: a king placed on a queen is refused.
		assertFalse(game.isAlternatingRun(card(1, 12), card(0, 13)));
	}

	@Test
	public void canMoveChecksTheTargetPile() {
		// These are the game's own piles, so the lay calls below change what canMove sees.
		CardPile[] piles = game.piles;
		board(game, new int[] { card(0, 13), card(1, 12) }, new int[0], new int[] { card(3, 13) }, new int[0],
				new int[] { card(1, 1) });
		// Column 3's only card is a king of suit 2, face down.
		lay(game, 3, 1, card(2, 13));

		// any face-up card can lead the cards on it; only a king starts an empty column; a
		// face-down top takes nothing
		assertTrue(game.canMove(piles[0], piles[1], 0));
		assertFalse(game.canMove(piles[0], piles[1], 1));
		assertTrue(game.canMove(piles[0], piles[2], 1));
		assertFalse(game.canMove(piles[0], piles[3], 1));
		assertFalse(game.canMove(piles[0], piles[0], 1));
		assertFalse(game.canMove(piles[3], piles[1], 0));

		// a foundation takes only the top card
		assertTrue(game.canMove(piles[4], piles[7], 0));
		lay(game, 4, 0, card(1, 1), card(0, 5));
		assertFalse(game.canMove(piles[4], piles[7], 0));
	}

	@Test
	public void autoPlayTurnsTopsAndSendsAcesToTheFirstEmptyFoundation() {
		// The canvas newGame returns is dropped and the test goes on with midlet.game, so it
		// counts on New game showing that same object.
		newGame();
		board(game, new int[] { card(0, 12) }, new int[] { card(2, 1) }, new int[0], new int[0], new int[0],
				new int[0], new int[0], new int[0], new int[] { card(1, 1) });
		lay(game, 2, 1, card(1, 5));
		show(game);
		// Two FIREs on column 0 are the only input; turning the five in column 2 and sending the
		// ace of suit 2 to foundation 7, the first empty one, come from the play that follows.
		keys(game, FIRE, FIRE);

		assertEquals(1, game.piles[2].faceUpCount());
		assertArrayEquals(new int[] { card(2, 1) }, cards(game.piles[7]));
		assertTrue(game.piles[1].isEmpty());
	}

	@Test
	public void autoPlayTakesCardsUpToTwoAboveTheLowestFoundation() {
		newGame();
		board(game, new int[] { card(0, 12) }, new int[] { card(0, 3) }, new int[] { card(2, 4) }, new int[0],
				new int[0], new int[0], new int[0], new int[] { card(0, 1), card(0, 2) }, new int[] { card(1, 1) },
				new int[] { card(2, 1), card(2, 2), card(2, 3) }, new int[] { card(3, 1), card(3, 2) });
		show(game);
		// Foundation 8 holds only an ace, so the three of suit 0, two above it, goes home.
		keys(game, FIRE, FIRE);

		assertEquals(card(0, 3), game.piles[7].topCard());
		assertTrue(game.piles[1].isEmpty());
		// the four is three above the lowest foundation's ace, so it stays though its suit would take it
		assertArrayEquals(new int[] { card(2, 4) }, cards(game.piles[2]));
		assertTrue(game.canMove(game.piles[2], game.piles[9], 0));
	}

	@Test
	public void aSavedGameLoadsBackAndEachSaveCountsOnce() throws Exception {
		board(game, new int[] { card(0, 13), card(1, 12) }, new int[0], new int[] { card(2, 13) });
		lay(game, 3, 2, card(3, 7), card(3, 8), card(2, 9));
		game.setVolume(50);
		game.points = 7;
		// Volume, points and piles are set before saving and wiped after it, so loadState alone
		// must restore them.
		byte[] saved = game.saveState();

		board(game);
		game.setVolume(0);
		game.points = 0;
		game.loadState(saved);
		assertArrayEquals(new int[] { card(0, 13), card(1, 12) }, cards(game.piles[0]));
		assertArrayEquals(new int[] { card(3, 7), card(3, 8), card(2, 9) }, cards(game.piles[3]));
		// Two face-down cards, as they were laid.
		assertEquals(2, game.piles[3].getFaceDownCount());
		assertEquals(50, game.getVolume());
		assertEquals(7, game.points);

		// the trial counter rides in the save, 15 bytes from its end: one more on each save
		byte[] again = game.saveState();
		// ByteBuffer reads big-endian, so the counter is the 4 bytes just before the last 15.
		int at = saved.length - 15 - 4;
		assertEquals(ByteBuffer.wrap(saved, at, 4).getInt() + 1, ByteBuffer.wrap(again, at, 4).getInt());
	}
}
