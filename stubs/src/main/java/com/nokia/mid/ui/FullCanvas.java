/*
 * Stands in for the Nokia UI API's FullCanvas, which a Nokia phone provides. Only what the Nokia
 * edition calls is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that covers the whole screen. In full-screen mode the host hands the soft keys to
 * keyPressed as -6 and -7.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
