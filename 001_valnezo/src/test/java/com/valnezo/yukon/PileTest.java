/*
 * Lays cards straight onto the piles of the game the menu created and checks Pile's pixel
 * geometry. It covers where cardX and cardY place each card, which card cardAt picks and where
 * hitTest accepts a point. Columns fan their cards down the screen, while foundations are checked
 * only at their one spot.
 */
package com.valnezo.yukon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.valnezo.yukon.Table.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Where a pile puts its cards and what a point on the board hits.
 */
public class PileTest {

	YukonCanvas game;

	@Before
	public void startThePhone() {
		GameMIDlet midlet = Table.start(true);
		menu();
		// midlet.game is the canvas the menu made; board empties all 11 piles so each test starts
		// bare.
		game = midlet.game;
		board(game);
	}

	@Test
	public void columnsFanFaceDownCardsCloserThanFaceUpOnes() {
		Pile column = game.piles[3];
		assertEquals(64, column.cardX(0));
		lay(game, 3, 0, card(0, 9), card(1, 8), card(0, 7));
		// Face-up cards step 11 down from a top of 1, so card 2 sits at 1 + 2 × 11 = 23.
		assertEquals(1 + 2 * 11, column.cardY(2));
		lay(game, 3, 3, card(0, 9), card(1, 8), card(0, 7), card(1, 6), card(0, 5), card(1, 4));
		// Face-down cards step only 2: with three face down, card 1 is at 1 + 2 = 3 and card 5 at
		// 1 + 3 × 2 + 2 × 11 = 29.
		assertEquals(1 + 2, column.cardY(1));
		assertEquals(1 + 3 * 2 + 2 * 11, column.cardY(5));

		Pile foundation = game.piles[9];
		lay(game, 9, 0, card(0, 1), card(0, 2));
		assertEquals(55, foundation.cardY(1));
		assertEquals(153, foundation.cardX(1));
	}

	@Test
	public void cardAtFindsFaceUpCardsFromTheTop() {
		Pile column = game.piles[3];
		// An empty column answers -2 for a point over it and -1 at x 90, which lies past its
		// 22-pixel width starting at 64.
		assertEquals(-2, column.cardAt(70, 5));
		assertEquals(-1, column.cardAt(90, 5));
		lay(game, 3, 2, card(0, 9), card(1, 8), card(0, 7), card(1, 6));
		// face-down cards are not picked; overlapping face-up cards resolve to the one in front
		assertEquals(-1, column.cardAt(70, 2));
		// The face-up cards start at 1 + 2 × 2 = 5 and at 16; each covers 27 rows, so card 3
		// answers from y 16 to 42 and nothing answers at 43.
		assertEquals(2, column.cardAt(70, 6));
		assertEquals(3, column.cardAt(70, 16));
		assertEquals(3, column.cardAt(70, 16 + 26));
		assertEquals(-1, column.cardAt(70, 16 + 27));

		Pile foundation = game.piles[7];
		lay(game, 7, 0, card(0, 1), card(0, 2));
		assertEquals(1, foundation.cardAt(160, 10));
	}

	@Test
	public void columnsHitAllTheWayDownAndFoundationsOnlyOnTheirCard() {
		// A column accepts a point at any height below its top, such as y 200; foundation 9
		// accepts only y 55 through 81.
		assertTrue(game.piles[3].hitTest(70, 200));
		assertFalse(game.piles[3].hitTest(70, 0));
		assertFalse(game.piles[3].hitTest(87, 10));
		Pile foundation = game.piles[9];
		assertTrue(foundation.hitTest(160, 55));
		assertTrue(foundation.hitTest(160, 55 + 26));
		assertFalse(foundation.hitTest(160, 55 + 27));
		assertFalse(foundation.hitTest(160, 54));
	}
}
