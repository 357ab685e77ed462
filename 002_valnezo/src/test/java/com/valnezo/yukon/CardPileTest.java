/*
 * Checks CardPile's geometry on the game that exists right after start. It covers the cardY
 * spacing of face-down and face-up cards, which card findCardAt picks and where hitsPile accepts a
 * point. Foundation x is tied to the screen width.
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
public class CardPileTest {

	CardGame game;

	@Before
	public void startThePhone() {
		game = Table.start(true).game;
		board(game);
	}

	@Test
	public void columnsFanFaceDownCardsCloserThanFaceUpOnes() {
		CardPile column = game.piles[3];
		// Column 3 starts at x 74, and face-up cards step 16 down from a top of 1, so card 2 sits
		// at 1 + 2 × 16 = 33.
		assertEquals(74, column.getX());
		lay(game, 3, 0, card(0, 9), card(1, 8), card(0, 7));
		assertEquals(1 + 2 * 16, column.cardY(2));
		lay(game, 3, 2, card(0, 9), card(1, 8), card(0, 7), card(1, 6), card(0, 5));
		// Face-down cards step 3: with two face down, card 1 is at 4 and card 4 at 1 + 2 × 3 + 2 ×
		// 16 = 39.
		assertEquals(1 + 3, column.cardY(1));
		assertEquals(1 + 2 * 3 + 2 * 16, column.cardY(4));

		CardPile foundation = game.piles[9];
		lay(game, 9, 0, card(0, 1), card(0, 2));
		assertEquals(57, foundation.cardY(1));
		assertEquals(game.getWidth() - 32, foundation.getX());
	}

	@Test
	public void findCardAtSearchesFromTheTop() {
		CardPile column = game.piles[3];
		// An empty column gives -1; there is no separate answer for a point over the pile.
		assertEquals(-1, column.findCardAt(80, 5));
		lay(game, 3, 0, card(0, 9), card(1, 8), card(0, 7));
		assertEquals(0, column.findCardAt(80, 5));
		// cards overlap: the lower edge of card 0 lies under card 1
		assertEquals(1, column.findCardAt(80, 20));
		// Each card covers 28 rows, so card 2 at y 33 answers through 60 but not at 61; x 73 lies
		// left of the column.
		assertEquals(2, column.findCardAt(80, 33 + 27));
		assertEquals(-1, column.findCardAt(80, 33 + 28));
		assertEquals(-1, column.findCardAt(73, 5));
	}

	@Test
	public void columnsHitAllTheWayDownAndFoundationsOnlyOnTheirCard() {
		assertTrue(game.piles[3].hitsPile(80, 250));
		assertFalse(game.piles[3].hitsPile(80, 0));
		assertFalse(game.piles[3].hitsPile(98, 10));
		CardPile foundation = game.piles[9];
		int x = foundation.getX() + 5;
		// getX() + 5 keeps the point on the foundation whatever the screen width; it accepts y 57
		// through 84.
		assertTrue(foundation.hitsPile(x, 57));
		assertTrue(foundation.hitsPile(x, 57 + 27));
		assertFalse(foundation.hitsPile(x, 57 + 28));
		assertFalse(foundation.hitsPile(x, 56));
	}
}
