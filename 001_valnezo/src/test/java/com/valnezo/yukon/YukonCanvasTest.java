/*
 * Checks the rule helpers of the canvas that New game creates: ranks and colours, what a pile may
 * take, which moves canMove allows, the automatic play after a move, and the round trip through
 * saveState and restoreState with its trial counter. Boards are laid straight onto the piles, and
 * the tests that press keys call show first.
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
public class YukonCanvasTest {

	YukonCanvas game;

	@Before
	public void startThePhone() {
		// Every test starts from a fresh store and an idle new game.
		Table.start(true);
		game = newGame();
	}

	@Test
	public void ranksPutTheAceLowestAndSuitsPairColours() {
		// Table.card stores the ace at index 12 of its suit, yet rankOf gives it -1, below the two
		// at 0; the king is 11, and -1 for no card gives -2.
		assertEquals(-1, game.rankOf(card(0, 1)));
		assertEquals(0, game.rankOf(card(1, 2)));
		assertEquals(11, game.rankOf(card(3, 13)));
		assertEquals(-2, game.rankOf(-1));
		// Suits 0 and 3 share a colour, as do suits 1 and 2.
		assertEquals(game.colorOf(card(0, 5)), game.colorOf(card(3, 5)));
		assertEquals(game.colorOf(card(1, 5)), game.colorOf(card(2, 5)));
		assertFalse(game.colorOf(card(0, 5)) == game.colorOf(card(1, 5)));
	}

	@Test
	public void foundationsBuildBySuitFromTheAceAndColumnsDownInAlternatingColours() {
		// canStack takes the card to place and the card under it, with -1 for an empty foundation:
		// only an ace starts one, then each card must be the same suit and one rank up.
		assertTrue(game.canStack(card(2, 1), -1));
		assertFalse(game.canStack(card(2, 2), -1));
		assertTrue(game.canStack(card(2, 2), card(2, 1)));
		assertFalse(game.canStack(card(1, 2), card(2, 1)));
		assertFalse(game.canStack(card(2, 3), card(2, 1)));

		// canStackAlternate takes the lower card first: a queen of suit 1 goes on a king of suit
		// 0, but a same-coloured queen or a jack does not.
		assertTrue(game.canStackAlternate(card(0, 13), card(1, 12)));
		assertFalse(game.canStackAlternate(card(0, 13), card(3, 12)));
		assertFalse(game.canStackAlternate(card(0, 13), card(1, 11)));
	}

	@Test
	public void canMoveChecksTheTargetPile() {
		Pile[] piles = game.piles;
		board(game, new int[] { card(0, 13), card(1, 12) }, new int[0], new int[] { card(3, 13) }, new int[0],
				new int[] { card(1, 1) });
		// Column 3 holds a single king of suit 2, face down.
		lay(game, 3, 1, card(2, 13));

		// any face-up card can lead the cards on it; only a king starts an empty column; a
		// face-down top takes nothing
		assertTrue(game.canMove(piles[0], piles[1], 0));
		// Index 1, the queen, may not start the empty column 1, but it may go on the king of suit
		// 3 in column 2.
		assertFalse(game.canMove(piles[0], piles[1], 1));
		assertTrue(game.canMove(piles[0], piles[2], 1));
		assertFalse(game.canMove(piles[0], piles[3], 1));
		assertFalse(game.canMove(piles[0], piles[0], 1));
		// The face-down king cannot be moved, even to an empty column.
		assertFalse(game.canMove(piles[3], piles[1], 0));

		// a foundation takes only the top card
		assertTrue(game.canMove(piles[4], piles[7], 0));
		lay(game, 4, 0, card(1, 1), card(0, 5));
		// Once the ace sits under a five, index 0 is no longer the top card, so the foundation
		// refuses it.
		assertFalse(game.canMove(piles[4], piles[7], 0));
	}

	@Test
	public void fiveOnAnEmptyColumnLeavesItFreeForAKing() {
		board(game, new int[] { card(0, 9) }, new int[0], new int[] { card(1, 13) });
		show(game);
		// KEY_5 on the empty column 1 leaves it empty, and the king from column 2 can still be
		// dropped there.
		keys(game, RIGHT, KEY_5);
		assertEquals(0, game.piles[1].getCount());
		keys(game, RIGHT, FIRE, LEFT, FIRE);
		assertArrayEquals(new int[] { card(1, 13) }, cards(game.piles[1]));
	}

	@Test
	public void autoMoveTurnsTopsAndSendsAcesToTheFirstEmptyFoundation() {
		board(game, new int[] { card(0, 13) }, new int[] { card(1, 12) }, new int[] { card(2, 1) }, new int[0],
				new int[0], new int[0], new int[0], new int[0], new int[] { card(1, 1) });
		lay(game, 3, 1, card(1, 5));
		show(game);
		// After the queen goes on the king, the game turns the five in column 3 and sends the ace
		// of suit 2 to foundation 7, the first empty one, even though foundation 8 already holds
		// an ace.
		keys(game, RIGHT, FIRE, LEFT, FIRE);

		assertEquals(1, game.piles[3].getFaceUpCount());
		assertArrayEquals(new int[] { card(2, 1) }, cards(game.piles[7]));
		assertEquals(0, game.piles[2].getCount());
	}

	@Test
	public void autoMoveTakesCardsUpToTwoAboveTheLowestFoundation() {
		board(game, new int[] { card(0, 13) }, new int[] { card(1, 12) }, new int[] { card(0, 3) },
				new int[] { card(2, 4) }, new int[0], new int[0], new int[0], new int[] { card(0, 1), card(0, 2) },
				new int[] { card(1, 1) }, new int[] { card(2, 1), card(2, 2), card(2, 3) },
				new int[] { card(3, 1), card(3, 2) });
		show(game);
		keys(game, RIGHT, FIRE, LEFT, FIRE);

		// The lowest foundation, 8, holds only an ace, so the three of suit 0 is two above it and
		// goes home.
		assertEquals(card(0, 3), game.piles[7].topCard());
		assertEquals(0, game.piles[2].getCount());
		// the four is three above the lowest foundation's ace, so it stays though its suit would take it
		assertArrayEquals(new int[] { card(2, 4) }, cards(game.piles[3]));
		assertTrue(game.canMove(game.piles[3], game.piles[9], 0));
	}

	@Test
	public void aSavedGameRestoresAndEachSaveCountsOnce() throws Exception {
		board(game, new int[] { card(0, 13), card(1, 12) }, new int[0], new int[] { card(2, 13) });
		lay(game, 3, 2, card(3, 7), card(3, 8), card(2, 9));
		game.setVolume(50);
		game.total = 7;
		// Volume 50 and total 7 are saved, then board, volume 0 and total 0 wipe them, so
		// restoreState alone must bring them back.
		byte[] saved = game.saveState();

		board(game);
		game.setVolume(0);
		game.total = 0;
		game.restoreState(saved);
		assertArrayEquals(new int[] { card(0, 13), card(1, 12) }, cards(game.piles[0]));
		assertArrayEquals(new int[] { card(3, 7), card(3, 8), card(2, 9) }, cards(game.piles[3]));
		// A face-up start of 2 means the first two cards came back face down.
		assertEquals(2, game.piles[3].getFaceUpStart());
		assertEquals(50, game.getVolume());
		assertEquals(7, game.total);

		// the trial counter rides in the save, 14 bytes from its end: one more on each save
		byte[] again = game.saveState();
		// ByteBuffer reads big-endian by default, so the counter is the 4 bytes just before the
		// last 14, most significant byte first.
		int at = saved.length - 14 - 4;
		assertEquals(ByteBuffer.wrap(saved, at, 4).getInt() + 1, ByteBuffer.wrap(again, at, 4).getInt());
	}
}
