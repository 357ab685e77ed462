package com.valnezo.yukon;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Volume options menu
 * 
 */
public class VolumeMenu extends List implements CommandListener {
	private GameMIDlet midlet = null;

	private MainMenu parentMenu = null;

	private Command backCommand = new Command(Strings.getString(Strings.uiBack), Command.BACK, 2);

	private Alert confirmAlert;

	/**
	 * Constructs a new VolumeMenu from the given parameters
	 * 
	 * @param title
	 *            List title
	 * @param listType
	 *            List type
	 * @param midlet
	 *            GameMIDlet that owns this VolumeMenu
	 * @param parentMenu
	 *            menu shown when leaving this one
	 */
	public VolumeMenu(String title, int listType, GameMIDlet midlet, MainMenu parentMenu) {
		super(title, listType);
		this.parentMenu = parentMenu;

		initItems(midlet);
	}

	/**
	 * Inits List items
	 * 
	 * @param midlet
	 *            GameMIDlet that owns this VolumeMenu
	 */
	private void initItems(GameMIDlet midlet) {
		this.midlet = midlet;

		// Items
		this.addCommand(backCommand);
		setCommandListener(this);
		append(Strings.getString(Strings.uiSoundOff), null);
		append(Strings.getString(Strings.uiSoundQuiet), null);
		append(Strings.getString(Strings.uiSoundMedium), null);
		append(Strings.getString(Strings.uiSoundLoud), null);

		// The list index matches the levels 0, 25, 50 and 100. Any other stored volume leaves the
		// list's default selection.
		switch (midlet.game.getVolume()) {
		case 0:
			setSelectedIndex(0, true);
			break;
		case 25:
			setSelectedIndex(1, true);
			break;
		case 50:
			setSelectedIndex(2, true);
			break;
		case 100:
			setSelectedIndex(3, true);
			break;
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
		if (command == backCommand) {
			midlet.show(parentMenu);
		} else {
			int index = ((List) displayable).getSelectedIndex();

			// Index order must match the four items appended above.
			switch (index) {
			case 0:
				midlet.game.setVolume(0);
				break;
			case 1:
				midlet.game.setVolume(25);
				break;
			case 2:
				midlet.game.setVolume(50);
				break;
			case 3:
				midlet.game.setVolume(100);
				break;
			}
			// The alert text is looked up as uiSoundOff plus the index, so Off, Quiet, Medium and
			// Loud must keep ids 16 to 19 in list order. Medium is 18 and Loud 19, even though
			// they are declared the other way round.
			confirmAlert = new Alert("", Strings.getString(Strings.uiSoundOff + index), null,
					AlertType.CONFIRMATION);
			confirmAlert.setTimeout(1000);
			// The alert returns to the main menu after one second.
			midlet.showAlert(confirmAlert, parentMenu);
		}
	}
}
