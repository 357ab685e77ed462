package com.valnezo.yukon;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Options menu
 * 
 */
public class OptionsMenu extends List
    implements CommandListener
{
	private GameMIDlet midlet         = null;

	private MainMenu   parentMenu     = null;

	private Command backCommand    = new Command( Strings
            .getString( Strings.uiBack ), Command.BACK, 2 );

	public OptionsMenu( String title, int listType, GameMIDlet midlet,
	                    MainMenu parentMenu )
	{
		super( title, listType );
		this.parentMenu = parentMenu;

		initItems( midlet );
	}

	/**
	 * Inits List items
	 * 
	 * @param midlet GameMIDlet that owns this OptionsMenu
	 */
	private void initItems( GameMIDlet midlet )
	{
		this.midlet = midlet;

		// Items
		addCommand( backCommand );
		setCommandListener( this );
		append( Strings.getString( Strings.uiSound ), null );
	}

	/**
	 * Notifies the controller of command action
	 * 
	 * @param command command to be performed
	 * @param displayable object which receives the command
	 */
	public void commandAction( Command command, Displayable displayable )
	{
		// Commands
		if ( command == backCommand ) {
			// Back returns to the main menu, not to whichever screen came before.
			midlet.show( parentMenu );
			return;
		}

		switch ( ( (List)displayable ).getSelectedIndex() ) {
		case 0:
			// The volume menu gets the main menu as its parent, so leaving it skips this screen.
			midlet.show( new VolumeMenu( Strings
			        .getString( Strings.uiSound ), List.IMPLICIT, midlet,
			                             parentMenu ) );
			break;
		}
	}
}
