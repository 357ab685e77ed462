package com.valnezo.yukon;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Game menu, shown after the splash and again on a soft key. Items are told apart by their text,
 * so each entry's string must stay unique for the current locale.
 */
public class GameScreen extends List implements CommandListener {
	private GameMIDlet midlet = null;

	private YukonCanvas game = null;

	public GameScreen(GameMIDlet midlet) {
		super(Strings.getString(Strings.uiGameName), List.IMPLICIT);
		this.midlet = midlet;

		setCommandListener(this);
		append(Strings.getString(Strings.uiNew), null);
		append(Strings.getString(Strings.uiExit), null);

		// The game is created after the items exist, because refresh reads item 0.
		game = new YukonCanvas(midlet, this);

		// Continue is offered at start only when a save exists and loads; otherwise the list keeps
		// just New game and Exit.
		if (midlet.hasSave()) {
			if (midlet.loadGame()) {
				refresh();
			}
		}
	}

	/**
	 * Keeps Continue as item 0 only while a game has been moved in, and never inserts it twice.
	 */
	public void refresh() {
		// Item 0 always exists, because only Continue is ever deleted, and New game and Exit stay
		// in the list.
		if (game.getMoved() && !getString(0).equals(Strings.getString(Strings.uiContinue))) {
			insert(0, Strings.getString(Strings.uiContinue), null);
			setSelectedIndex(0, true);
		} else if (!game.getMoved() && getString(0).equals(Strings.getString(Strings.uiContinue))) {
			delete(0);
		}
	}

	/**
	 * Notifies the controller of command action
	 * 
	 * @param command
	 *            command to be performed
	 * @param displayable
	 *            object which receives the command
	 */
	public void commandAction(Command command, Displayable displayable) {
		List current = (List) displayable;
		// Choices are matched by text, not position, since inserting Continue shifts every index.
		String option = current.getString(current.getSelectedIndex());

		if (option.equals(Strings.getString(Strings.uiNew))) {
			midlet.show(game);
			game.startGame();
		} else if (option.equals(Strings.getString(Strings.uiContinue))) {
			game.restart();
			midlet.show(game);
		} else if (option.equals(Strings.getString(Strings.uiExit))) {
			// Saving before notifyDestroyed lets the next start find the save and offer Continue.
			midlet.saveGame();
			midlet.notifyDestroyed();
		}
	}
}
