/*
 * Shows the main menu list and routes selections. The constructor appends the fixed items, creates
 * the CardGame, and if a saved game loads, inserts a Continue item at the top. Selections are
 * matched by comparing the chosen item's text with Strings.getString results, so labels and
 * comparisons must use the same ids.
 */
package com.valnezo.yukon;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MainMenu extends List implements CommandListener {
	private GameMIDlet midlet = null;

	private CardGame game = null;

	private Command exitCommand = new Command(Strings.getString(Strings.uiExit), Command.EXIT, 2);

	public MainMenu(GameMIDlet midlet) {
		super(Strings.getString(Strings.uiGameName), MainMenu.IMPLICIT);
		initItems(midlet);
		// The game is created after the items are appended, so updateContinueItem can always read
		// item 0.
		game = new CardGame(midlet, this);

		if (midlet.hasSavedGame()) {
			if (midlet.loadGame()) {
				updateContinueItem();
			}
		}
	}

	public void updateContinueItem() {
		// Inserts only when item 0 is not already Continue, so repeated calls do not duplicate it,
		// and removes the item again once no game is in progress.
		if (game.isGameInProgress() && !getString(0).equals(Strings.getString(Strings.uiContinue))) {
			insert(0, Strings.getString(Strings.uiContinue), null);
			setSelectedIndex(0, true);
		} else if (!game.isGameInProgress() && getString(0).equals(Strings.getString(Strings.uiContinue))) {
			delete(0);
		}
	}

	/**
	 * Inits List items
	 * 
	 * @param midlet
	 *            GameMIDlet that owns this MainMenu
	 */
	private void initItems(GameMIDlet midlet) {
		this.midlet = midlet;

		// Items
		this.addCommand(exitCommand);
		setCommandListener(this);

		append(Strings.getString(Strings.uiNew), null);
		append(Strings.getString(Strings.uiOptions), null);
		append(Strings.getString(Strings.uiInstructions), null);
		append(Strings.getString(Strings.uiAbout), null);
		append(Strings.getString(Strings.uiExit), null);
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
		// Commands
		if (command == exitCommand) {
			// notifyDestroyed does not call destroyApp, so the game is saved explicitly before
			// quitting.
			midlet.saveGame();
			midlet.notifyDestroyed();
			return;
		}

		// Traversal calls
		List current = (List) displayable;
		String option = current.getString(current.getSelectedIndex());

		if (option.equals(Strings.getString(Strings.uiNew))) {
			midlet.show(game);
			game.startGame();
		} else if (option.equals(Strings.getString(Strings.uiOptions))) {
			midlet.show(new OptionsMenu(Strings.getString(Strings.uiOptions), List.IMPLICIT, midlet, this));
		} else if (option.equals(Strings.getString(Strings.uiInstructions))) {
			// Only the instructions form is kept in midlet.infoForm; InfoForm clears that field
			// and calls game.onReturnFromInfo when it closes.
			midlet.infoForm = new InfoForm(Strings.getString(Strings.uiInstructions), Strings.getString(Strings.uiInstructionsText), midlet, this);
			midlet.show(midlet.infoForm);
		} else if (option.equals(Strings.getString(Strings.uiAbout))) {
			midlet.show(new InfoForm(Strings.getString(Strings.uiAbout), Strings.getString(Strings.uiAboutText), midlet, this));
		} else if (option.equals(Strings.getString(Strings.uiContinue))) {
			if (game != null) {
				// The game is resumed before it is shown.
				game.resumeGame();
				midlet.show(game);
			}
		} else if (option.equals(Strings.getString(Strings.uiExit))) {
			midlet.saveGame();
			midlet.notifyDestroyed();
		}
	}
}
