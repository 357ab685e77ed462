package com.valnezo.yukon;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class GameMIDlet extends MIDlet
{
	/** The display of the <CODE>GameMIDlet</CODE> */
	private Display 		display = null;
	/** The name of the record store */
	private String			recordStoreName = "vmyukon";
	
	/**
	 * This stays null until a game exists; saveGame checks for that and does nothing while it is
	 * null.
	 */
	public YukonCanvas      game;
	public SplashCanvas     splash = new SplashCanvas(this);
	public GameScreen       menu;

	/**
	 * Called by the application management software to start this
	 * <CODE>MIDlet</CODE>, causing a transition from the <I>Paused</I> state
	 * into the <I>Active</I> state.
	 * <P>
	 * Typically, this means that the program will start or resume running.
	 * </P>
	 * 
	 * @throws MIDletStateChangeException
	 */
	protected void startApp() throws MIDletStateChangeException
	{
		// Turn the display backlight on at full level
		DeviceControl.setLights(0, 100);

		// startApp runs again after each resume, so the display is fetched only the first time.
		if(display == null)
			display = Display.getDisplay(this);

		show(splash);
	}

	/**
	 * Called by the application management software to deactivate this
	 * <CODE>MIDlet</CODE>, causing a transition from the <I>Active</I> state
	 * into the <I>Paused</I> state.
	 * <P>
	 * Typically, this means that the program will release shared resources and
	 * become temporarily inactive.
	 * </P>
	 */
	protected void pauseApp()
	{
		// The game is saved on pause so that progress survives an interruption.
		saveGame();
	}

	/**
	 * Called by the application management software to terminate this
	 * <CODE>MIDlet</CODE>, causing a transition from the <I>Paused</I> state
	 * or the <I>Active</I> state into the <I>Destroyed</I> state.
	 * <P>
	 * Typically, this means that the program will release shared resources,
	 * write unsaved application records, and notify anyone listening that it is
	 * terminating. After termination, the <CODE>MIDlet</CODE> object should be
	 * considered unusable.
	 * </P>
	 * 
	 * @param unconditional
	 *            If true when this method is called, the <CODE>MIDlet</CODE>
	 *            must cleanup and release all resources. If false the
	 *            <CODE>MIDlet</CODE> may throw
	 *            <CODE>MIDletStateChangeException</CODE> to indicate it does
	 *            not want to be destroyed at this time.
	 * @throws MIDletStateChangeException
	 *             is thrown if the <CODE>MIDlet</CODE> wishes to continue to
	 *             execute (Not enter the <I>Destroyed</I> state.) This
	 *             exception is ignored if <CODE>unconditional</CODE> is equal
	 *             to <CODE>true</CODE>.
	 */
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		saveGame();
	}

	public void show(Displayable screen)
	{
		display.setCurrent(screen);		
	}
	
	public void showAlert(Alert alert, Displayable screen)
	{
		display.setCurrent(alert, screen);
	}
	
	public void saveGame() {
		
		if(game == null)
			return;
		
		RecordStore recStore = null;
		byte[] savegame = null;
		
		try {
			// The state is serialized before the store is opened, so a failure here leaves the
			// existing record untouched.
			savegame = game.saveState();
			recStore = RecordStore.openRecordStore(recordStoreName, true);
			
			// The store keeps a single save: the first save adds a record, and later saves
			// overwrite the record with the highest ID.
			if(recStore.getNumRecords() < 1)
				recStore.addRecord(savegame, 0, savegame.length);
			else
				recStore.setRecord(recStore.getNextRecordID() - 1, savegame, 0, savegame.length);
			
		} catch (Exception e) {		
		} finally {
			closeStore(recStore);
		}
	}
	
	/**
	 * This returns false when no store exists, when it has no record, or when restoring the state
	 * throws.
	 */
	public boolean loadGame() {		
		
		RecordStore recStore = null;
		byte[] savegame = null;
		
		try {		
			recStore = RecordStore.openRecordStore(recordStoreName, false);
			// The last record ID is taken as getNextRecordID() - 1, which matches the one record
			// that saveGame writes.
			savegame = recStore.getRecord(recStore.getNextRecordID() - 1);
			game.restoreState(savegame);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			closeStore(recStore);
		}
	}
	
	/**
	 * Closes a store that was opened, also when the work on it failed.
	 */
	private void closeStore(RecordStore recStore) {
		
		if(recStore == null)
			return;
		
		try {
			recStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}
	
	/**
	 * A store that cannot be opened counts the same as an empty one: there is no save.
	 */
	public boolean hasSave() {
		
		RecordStore recStore = null;
		int num = 0;
		
		try {
			recStore = RecordStore.openRecordStore(recordStoreName, false);
			num = recStore.getNumRecords();
			recStore.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
			return false;
		} catch (RecordStoreException e) {
			return false;
		}
		
		if(num < 1)
			return false;
		
		return true;		
	}
}
