package com.valnezo.yukon;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Basic information form with a back command
 * 
 */
public class InfoForm extends Form
    implements CommandListener
{
	private Command     backCommand = new Command( Strings
	        .getString( Strings.uiBack ), Command.BACK, 1 );

	/**
	 * okCommand is never added to the form, so only Back reaches commandAction.
	 */
	private Command     okCommand   = new Command( Strings
	        .getString( Strings.uiBack ), Command.OK, 1 );

	private GameMIDlet  midlet      = null;

	private Displayable returnTo    = null;

	/**
	 * Constructs a new InfoForm from the given parameters
	 * 
	 * @param title Form title
	 * @param content textual content
	 * @param midlet GameMIDlet that owns this InfoForm
	 * @param returnTo screen shown when the form is closed
	 */
	public InfoForm( String title, String content, GameMIDlet midlet,
	                 Displayable returnTo )
	{
		super( title );

		this.midlet = midlet;
		this.returnTo = returnTo;

		// Commands
		addCommand( backCommand );
		setCommandListener( this );

		// Items
		append( content );
	}

	/**
	 * Notifies the controller of command action
	 * 
	 * @param command command to be performed
	 * @param displayable object which receives the command
	 */
	public void commandAction( Command command, Displayable displayable )
	{
		if ( command == backCommand || command == okCommand ) {
			midlet.show( returnTo );
                        // midlet.game must be set by this point, or closing the form throws.
                        midlet.game.onReturnFromInfo();
			// Clears the reference MainMenu keeps for the instructions form so it can be
			// collected.
			midlet.infoForm = null;
			System.gc();
		}
	}
}
