package com.valnezo.yukon;

import javax.microedition.lcdui.Canvas;

/**
 * Keys, cards and boards for driving CardGame in the tests.
 */
final class Table {

	static final int UP = -1, LEFT = -3, RIGHT = -4, FIRE = -5, KEY_5 = Canvas.KEY_NUM5;

	/**
	 * RGB without alpha, as Phone.pixel returns it.
	 */
	static final int GREEN = 0x008000, WHITE = 0xFFFFFF;

	/** Starts the edition on a 240x320 stylus phone and waits for its splash. */
	static GameMIDlet start(boolean freshStore) {
		GameMIDlet midlet = (GameMIDlet) Phone.start(GameMIDlet.class.getName(), freshStore, "--device", "phone/device.xml");
		Phone.await(SplashScreen.class);
		return midlet;
	}

	static MainMenu menu() {
		Phone.display().keyPressed(FIRE);
		return Phone.await(MainMenu.class);
	}

	static CardGame newGame() {
		menu();
		Phone.choose("New game");
		CardGame game = Phone.await(CardGame.class);
		idle(game);
		return game;
	}

	static void idle(CardGame game) {
		// The board must stay idle for 150 ms, so a moment between two animations does not count
		// as idle.
		Phone.steady(() -> game.state == -1 && !game.animating && !game.moveFinished && !Phone.flag(game, "returning")
				&& !Phone.flag(game, "animatingMove"), "an idle board");
	}

	static void keys(CardGame game, int... keys) {
		for (int key : keys) {
			Phone.display().keyPressed(key);
			// The pause lets the key reach the game before idle checks the board.
			Phone.pause(20);
			idle(game);
		}
	}

	/** Lays cards on a pile, the first faceDown of them face down. */
	static void lay(CardGame game, int pile, int faceDown, int... cards) {
		game.piles[pile].reset();
		for (int i = 0; i < cards.length; i++) {
			game.piles[pile].push(cards[i], i >= faceDown);
		}
	}

	/** Empties the board and lays the given piles face up. */
	static void board(CardGame game, int[]... piles) {
		for (int i = 0; i < 11; i++) {
			// Piles not given are emptied: piles 0 to 6 are columns and 7 to 10 are foundations.
			lay(game, i, 0, i < piles.length ? piles[i] : new int[0]);
		}
	}

	/** Redraws the board as laid and puts the cursor on pile 0. */
	static void show(CardGame game) {
		game.state = 1;
		game.repaint();
		keys(game, LEFT, LEFT);
	}

	static int card(int suit, int rank) {
		// The ace is last in its suit: card(0, 1) = 12, card(1, 2) = 13, card(3, 13) = 50.
		return suit * 13 + (rank == 1 ? 12 : rank - 2);
	}

	static int[] cards(CardPile pile) {
		int[] cards = new int[pile.size()];
		for (int i = 0; i < cards.length; i++) {
			cards[i] = pile.cardAt(i);
		}
		return cards;
	}
}
