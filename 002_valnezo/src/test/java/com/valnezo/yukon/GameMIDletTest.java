/*
 * Drives this edition through MicroEmulator from a fresh start. It covers the splash and main
 * menu, the deal, keys and stylus, the win, the menu commands, options, the info forms, saving on
 * exit, the trial lock and French strings. Helpers lay boards, press keys and wait until the board
 * is idle before each check. The locale property is cleared after every test, and locked reaches
 * the end of the trial by pausing the MIDlet and then starting a game from the menu's first item.
 */
package com.valnezo.yukon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.valnezo.yukon.Table.*;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The edition's jobs, each started from GameMIDlet as the phone starts it.
 */
public class GameMIDletTest {

	/**
	 * Replaced by the later starts in the exit and French tests.
	 */
	GameMIDlet midlet;

	@Before
	public void startThePhone() {
		midlet = Table.start(true);
	}

	@After
	public void english() {
		// Without this, a French locale would carry into every later start.
		System.clearProperty("microedition.locale");
	}

	@Test
	public void startShowsTheSplashThenTheMainMenu() {
		long shown = System.currentTimeMillis();
		// No key is pressed, so the splash gives way by itself, more than 3000 ms after the start.
		SplashScreen splash = Phone.await(SplashScreen.class);
		MainMenu menu = Phone.await(MainMenu.class);
		assertTrue(System.currentTimeMillis() - shown > 3000);
		// a repaint that comes after the splash let its image go
		splash.paint(Image.createImage(240, 320).getGraphics());
		assertEquals("Yukon Solitaire", menu.getTitle());
		// A fresh store has no save, so there is no Continue item.
		String[] items = { "New game", "Options", "Instructions", "About", "Exit" };
		assertEquals(items.length, menu.size());
		for (int i = 0; i < items.length; i++) {
			assertEquals(items[i], menu.getString(i));
		}
	}

	@Test
	public void newGameDealsYukon() {
		CardGame game = newGame();
		boolean[] seen = new boolean[52];
		for (int i = 0; i < 7; i++) {
			CardPile pile = game.piles[i];
			// Columns hold 1, 6, 7, 8, 9, 10 and 11 cards, 52 in all, with i cards face down in
			// column i and no card dealt twice.
			assertEquals(i == 0 ? 1 : i + 5, pile.size());
			assertEquals(i, pile.getFaceDownCount());
			for (int card : cards(pile)) {
				assertFalse(seen[card]);
				seen[card] = true;
			}
		}
		for (int i = 7; i < 11; i++) {
			assertTrue(game.piles[i].isEmpty());
		}
		assertEquals(0, game.points);
		assertEquals(GREEN, Phone.pixel(100, 200));
		// Green is the bare table at (100, 200); white is column 0's card face.
		assertEquals(WHITE, Phone.pixel(game.piles[0].getX() + 10, 10));
	}

	@Test
	public void keysPickUpMoveAndDropCards() {
		CardGame game = newGame();
		int king = card(0, 13), queen = card(1, 12), seven = card(0, 7), four = card(0, 4);
		board(game, new int[] { king }, new int[] { queen }, new int[0], new int[] { seven }, new int[] { card(3, 9) },
				new int[0], new int[] { four }, new int[] { card(0, 1), card(0, 2), card(0, 3) });
		lay(game, 5, 1, card(2, 8));
		show(game);

		// 5 on a pile with no face-up card turns its top card
		keys(game, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
		assertEquals(1, game.piles[5].faceUpCount());

		// a queen onto a king of the other colour
		keys(game, LEFT, LEFT, LEFT, LEFT, FIRE, LEFT, KEY_5);
		assertArrayEquals(new int[] { king, queen }, cards(game.piles[0]));
		assertTrue(game.piles[1].isEmpty());

		// the king takes the queen on it to the empty column
		keys(game, LEFT, UP, FIRE, RIGHT, FIRE);
		// UP selected the king under the queen, so both moved into column 1.
		assertArrayEquals(new int[] { king, queen }, cards(game.piles[1]));
		assertTrue(game.piles[0].isEmpty());

		// an empty column refuses a seven, which slides back
		keys(game, RIGHT, RIGHT, FIRE, LEFT, FIRE);
		assertArrayEquals(new int[] { seven }, cards(game.piles[3]));
		assertTrue(game.piles[2].isEmpty());

		// right from column 6 jumps to the foundation that takes the four
		keys(game, RIGHT, RIGHT, RIGHT, FIRE, RIGHT, FIRE);
		// After the seven returns, the cursor is back on column 3, so three RIGHTs reach column 6
		// and one more reaches foundation 7.
		assertEquals(4, game.piles[7].size());
		assertEquals(four, game.piles[7].topCard());
		assertTrue(game.piles[6].isEmpty());
	}

	@Test
	public void theStylusDragsCardsAndScrollsTheBoard() {
		CardGame game = newGame();
		int[] tall = new int[20];
		for (int i = 0; i < tall.length; i++) {
			// Twenty face-up cards of suits 2 and 3, ranks 3 to 12: the last sits at 1 + 19 × 16 =
			// 305 and ends below the 320-pixel screen.
			tall[i] = card(2 + i / 10, 3 + i % 10);
		}
		int king = card(0, 13), queen = card(1, 12);
		board(game, new int[] { king }, new int[] { queen }, new int[0], tall);
		show(game);
		// Five pixels inside each column's left edge keeps the stylus on the card.
		int x0 = game.piles[0].getX() + 5, x1 = game.piles[1].getX() + 5;

		// Pressing on column 1 picks up the queen; dragging to column 0 and releasing there drops
		// it on the king.
		Phone.display().pointerPressed(x1, 5);
		idle(game);
		Phone.display().pointerDragged(x0, 20);
		idle(game);
		Phone.display().pointerReleased(x0, 20);
		Phone.pause(20);
		idle(game);
		assertArrayEquals(new int[] { king, queen }, cards(game.piles[0]));
		assertTrue(game.piles[1].isEmpty());

		// the tall column now runs past the screen: the down arrow scrolls the board up
		assertEquals(WHITE, Phone.pixel(x0 + 5, 30));
		// Seven presses near the bottom right, on the down arrow, scroll until (x0 + 5, 30) shows
		// the table.
		for (int i = 0; i < 7; i++) {
			Phone.display().pointerPressed(237, 260);
			Phone.pause(20);
			idle(game);
		}
		assertEquals(GREEN, Phone.pixel(x0 + 5, 30));
		// a press at the top of the track brings it back
		Phone.display().pointerPressed(237, 30);
		Phone.pause(20);
		idle(game);
		assertEquals(WHITE, Phone.pixel(x0 + 5, 30));
	}

	@Test
	public void cardsPlayHomeScoreAndWin() {
		CardGame game = newGame();
		int[][] piles = new int[11][];
		for (int suit = 0; suit < 4; suit++) {
			// new int[11][] starts out full of nulls, so every pile, empty ones too, is given an
			// array before board.
			piles[suit] = new int[0];
			piles[7 + suit] = new int[12];
			for (int rank = 1; rank <= 12; rank++) {
				piles[7 + suit][rank - 1] = card(suit, rank);
			}
		}
		piles[4] = piles[5] = piles[6] = new int[0];
		board(game, piles);
		for (int suit = 0; suit < 4; suit++) {
			// Columns 0 to 3 each get their own suit's king, face down.
			lay(game, suit, 1, card(suit, 13));
		}
		show(game);

		// turning one king starts the chain: the other kings turn, and all four go home
		Phone.display().keyPressed(FIRE);
		Phone.until(() -> !game.playing, "the game to end");
		for (int i = 7; i < 11; i++) {
			assertEquals(13, game.piles[i].size());
		}
		// Four kings home give 4 points.
		assertEquals(4, game.points);
		// A pixel near the middle of the 240 by 320 screen turns 0xFFD000 when the win image
		// shows.
		Phone.until(() -> Phone.pixel(120, 138) == 0xFFD000, "the win image");
	}

	@Test
	public void backContinueAndInstructionsCommands() {
		CardGame game = newGame();
		// Two FIREs make the game count as moved, so the menu offers Continue.
		keys(game, FIRE, FIRE);

		Phone.command("Back");
		MainMenu menu = Phone.await(MainMenu.class);
		assertEquals("Continue", menu.getString(0));
		assertEquals("New game", menu.getString(1));
		Phone.choose("Continue");
		Phone.await(CardGame.class);

		// Instructions opened from the game goes back to the game on Back, not to the menu.
		Phone.command("Instructions");
		InfoForm form = Phone.await(InfoForm.class);
		assertEquals("Instructions", form.getTitle());
		Phone.command("Back");
		Phone.await(CardGame.class);
	}

	@Test
	public void soundsStoresTheChosenLevel() {
		menu();
		Phone.choose("Options");
		Phone.await(OptionsMenu.class);
		Phone.choose("Sounds");
		Phone.await(VolumeMenu.class);
		// Quiet sets volume 25; an Alert shows before the main menu returns.
		Phone.choose("Quiet");
		Phone.await(Alert.class);
		assertEquals(25, midlet.game.getVolume());
		Phone.await(MainMenu.class);

		Phone.choose("Options");
		Phone.await(OptionsMenu.class);
		Phone.choose("Sounds");
		// Reopened, the list preselects index 1, the level chosen before.
		assertEquals(1, Phone.await(VolumeMenu.class).getSelectedIndex());
	}

	@Test
	public void instructionsAndAboutShowTheirTexts() {
		menu();
		Phone.choose("Instructions");
		InfoForm form = Phone.await(InfoForm.class);
		// The instructions form holds the localised text as its first item.
		assertEquals(Strings.getString(Strings.uiInstructionsText), ((StringItem) form.get(0)).getText());
		Phone.command("Back");
		Phone.choose("About");
		form = Phone.await(InfoForm.class);
		assertEquals("About", form.getTitle());
		// The About text opens with the name and the version line.
		assertTrue(((StringItem) form.get(0)).getText().startsWith("Yukon Solitaire\nVersion 1.0"));
		Phone.command("Back");
		Phone.await(MainMenu.class);
	}

	@Test
	public void exitSavesAndTheNextStartContinuesTheGame() {
		CardGame game = newGame();
		// A move comes first, so the save holds a game for Continue to restore.
		keys(game, FIRE, FIRE);
		int[][] piles = new int[11][];
		for (int i = 0; i < 11; i++) {
			piles[i] = cards(game.piles[i]);
		}
		Phone.command("Back");
		Phone.choose("Exit");
		Phone.until(() -> !(Phone.current() instanceof MainMenu), "the MIDlet to end");

		// Starting with false keeps the store, so the menu loads the save.
		midlet = Table.start(false);
		MainMenu menu = menu();
		assertEquals("Continue", menu.getString(0));
		Phone.choose("Continue");
		game = Phone.await(CardGame.class);
		for (int i = 0; i < 11; i++) {
			assertArrayEquals(piles[i], cards(game.piles[i]));
		}
	}

	@Test
	public void theTrialEndsAfterEighteenSaves() {
		CardGame game = locked(menu());
		// Once the trial has expired, neither FIRE nor a stylus press starts a drag or changes
		// column 0.
		int[] pile0 = cards(game.piles[0]);
		Phone.display().keyPressed(FIRE);
		Phone.display().pointerPressed(game.piles[0].getX() + 5, 5);
		Phone.pause(200);
		assertFalse(game.dragging);
		assertArrayEquals(pile0, cards(game.piles[0]));
	}

	@Test
	public void frenchMenusAndTrialLines() {
		// Set before the start, so the strings come up in French.
		System.setProperty("microedition.locale", "fr");
		midlet = Table.start(true);
		MainMenu menu = menu();
		assertEquals("Yukon solitaire", menu.getTitle());
		assertEquals("Nouveau jeu", menu.getString(0));
		// The trial path also runs in French; locked chooses the first item by its text, whatever
		// the language.
		locked(menu);
	}

	/** Saves as often as pausing the MIDlet 19 times does, then starts a new game. */
	CardGame locked(MainMenu menu) {
		for (int i = 0; i < 19; i++) {
			MIDletBridge.getMIDletAccess().pauseApp();
		}
		AtomicBoolean expired = Phone.watch(Phone::redAcrossTheMiddle);
		Phone.choose(menu.getString(0));
		CardGame game = Phone.await(CardGame.class);
		Phone.until(expired::get, "the expired lines");
		return game;
	}
}
