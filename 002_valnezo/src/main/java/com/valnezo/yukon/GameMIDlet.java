/*
 * Runs the application lifecycle and keeps the game saved in a RecordStore. Creating the instance
 * builds the splash screen, which in turn builds the main menu; startApp fetches the Display once
 * and shows the splash, and pauseApp and destroyApp both save. saveGame stores the bytes from
 * game.saveState, loadGame passes the stored bytes to game.loadState, and hasSavedGame lets
 * callers check before loading.
 */
package com.valnezo.yukon;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public
	class GameMIDlet
	extends MIDlet
{

	private Display		display				= null;

	private String		storeName			= "vmyukondemo";

	public SplashScreen	splash				= new SplashScreen( this );

	public InfoForm		infoForm;

	public CardGame		game;

	// Exit
	protected void
	destroyApp( boolean unconditional )
	throws MIDletStateChangeException
	{
		saveGame();
	}

	protected void
	pauseApp()
	{
		saveGame();
	}

	protected void
	startApp()
	throws MIDletStateChangeException
	{
		if ( display == null ) {
			// Init display
			display = Display.getDisplay( this );
		}

		show( splash );
	}

	// Misc

	public void
	show( Displayable next )
	{
		display.setCurrent( next );
	}

	public void
	showAlert( Alert alert, Displayable next )
	{
		display.setCurrent( alert, next );
	}

	public void
	saveGame()
	{
		// There is nothing to save until a game object exists.
		if ( game == null ) {
			return;
		}
		RecordStore rs = null;

		// Add new data, or overwrite the last record
		try {
			byte[] data = game.saveState();

			rs = RecordStore.openRecordStore( storeName, true );

			// The first save adds a record; later saves overwrite the record whose id is one below
			// the next free id, which is the most recently added record.
			if ( rs.getNumRecords() < 1 ) {
				rs.addRecord( data, 0, data.length );
			}
			else {
				rs.setRecord( rs.getNextRecordID() - 1, data, 0, data.length );
			}
		}
		catch ( Exception e ) {
			// Saving is best effort; failures are ignored.
		}
		finally {
			closeStore( rs );
		}
	}

	public boolean
	loadGame()
	{
		byte[] data = null;
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore( storeName, false );
			// Reads the same record saveGame writes.
			data = rs.getRecord( rs.getNextRecordID() - 1 );
			game.loadState( data );
		}
		catch ( Exception ex ) {
			// Any failure, such as a missing store, a missing record or data that loadState
			// rejects, makes the result false; the store is still closed in the finally block.
			return false;
		}
		finally {
			closeStore( rs );
		}
		return true;
	}

	// Closes a store that was opened, also when the work on it failed.
	private void
	closeStore( RecordStore rs )
	{
		if ( rs == null ) {
			return;
		}
		try {
			rs.closeRecordStore();
		}
		catch ( RecordStoreException e ) {
		}
	}

	public boolean
	hasSavedGame()
	{
		RecordStore rs = null;
		int records = 0;

		try {
			rs = RecordStore.openRecordStore( storeName, false );
			records = rs.getNumRecords();
			rs.closeRecordStore();
		}
		catch ( RecordStoreNotOpenException e ) {
			return false;
		}
		catch ( RecordStoreException e ) {
			return false;
		}

		if ( records < 1 ) {
			return false;
		}
		else {
			return true;
		}
	}

}
