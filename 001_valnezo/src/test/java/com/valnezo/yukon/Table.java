package com.valnezo.yukon;

/**
 * Keys, cards and boards for driving YukonCanvas in the tests.
 */
final class Table {

	/**
	 * The directions and SOFT_LEFT are negative key codes, and KEY_5 is the character code of '5'.
	 */
	static final int UP = -1, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, KEY_5 = '5';

	static final int GREEN = 0x008000, WHITE = 0xFFFFFF;

	/** Starts the edition on MicroEmulator's default phone and waits for its splash. */
	static GameMIDlet start(boolean freshStore) {
		GameMIDlet midlet = (GameMIDlet) Phone.start(GameMIDlet.class.getName(), freshStore);
		Phone.await(SplashCanvas.class);
		return midlet;
	}

	/** Skips both stages of the splash. */
	static GameScreen menu() {
		Phone.display().keyPressed(FIRE);
		Phone.display().keyPressed(FIRE);
		return Phone.await(GameScreen.class);
	}

	static YukonCanvas newGame() {
		menu();
		Phone.choose("New game");
		YukonCanvas game = Phone.await(YukonCanvas.class);
		idle(game);
		return game;
	}

	static void idle(YukonCanvas game) {
		// Each key waits for this, so that no key arrives while an animation or auto move would
		// make the canvas drop it.
		Phone.steady(() -> game.state == -1 && !game.replaying && !game.moveDone && !Phone.flag(game, "returning")
				&& !Phone.flag(game, "moveAnimating"), "an idle board");
	}

	static void keys(YukonCanvas game, int... keys) {
		for (int key : keys) {
			Phone.display().keyPressed(key);
			Phone.pause(20);
			idle(game);
		}
	}

	/** Lays cards on a pile, the first faceDown of them face down. */
	static void lay(YukonCanvas game, int pile, int faceDown, int... cards) {
		game.piles[pile].reset();
		for (int i = 0; i < cards.length; i++) {
			game.piles[pile].push(cards[i], i >= faceDown);
		}
	}

	/** Empties the board and lays the given piles face up. */
	static void board(YukonCanvas game, int[]... piles) {
		for (int i = 0; i < 11; i++) {
			lay(game, i, 0, i < piles.length ? piles[i] : new int[0]);
		}
	}

	/** Redraws the board as laid and puts the cursor on pile 0. */
	static void show(YukonCanvas game) {
		// State 1 makes the next paint rebuild the board image from the piles that lay and board
		// set directly.
		game.state = 1;
		game.repaint();
		keys(game, LEFT, LEFT);
	}

	static int card(int suit, int rank) {
		// The ace takes index 12 of its suit and two to king take 0 to 11. Example: card(1, 12) =
		// 13 + 10 = 23.
		return suit * 13 + (rank == 1 ? 12 : rank - 2);
	}

	static int[] cards(Pile pile) {
		int[] cards = new int[pile.getCount()];
		for (int i = 0; i < cards.length; i++) {
			cards[i] = pile.getCard(i);
		}
		return cards;
	}
}
