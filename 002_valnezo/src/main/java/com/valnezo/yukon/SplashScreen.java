package com.valnezo.yukon;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Simple splash screen class that shows a centered splash image (PNG). Listens
 * both to timer (for fixed amount of time) and to canvas-related user events
 * (e.g. key presses)
 * 
 */
public class SplashScreen extends Canvas {
	private GameMIDlet midlet = null;

	private MainMenu menu = null;

	private Image splashImage;

	private Timer timer = null;

	/**
	 * Constructs a new SplashScreen from the given parameters
	 * 
	 * @param midlet
	 *            GameMIDlet that owns this SplashScreen
	 */
	public SplashScreen(GameMIDlet midlet) {
		this.midlet = midlet;

		try {
			// A failed load leaves splashImage null.
			splashImage = Image.createImage("/splash.png");
		} catch (Exception e) {
		}

		// The menu, which may load a saved game, is built before the timer starts, so the timer
		// always finds it.
		menu = new MainMenu(midlet);

		startTimer();
	}

	protected void paint(Graphics g) {
		g.setColor(68, 140, 203);
		g.fillRect(0, 0, getWidth(), getHeight());

		g.setColor(0xFFFFFF);

		// A missing or released image leaves only the background.
		if (splashImage != null) {
			g.drawRect((getWidth() - splashImage.getWidth()) / 2 - 1, (getHeight() - splashImage.getHeight()) / 2 - 1,
					splashImage.getWidth() + 1, splashImage.getHeight() + 1);
			g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	protected void pointerPressed(int x, int y) {
		dismiss();
	}

	protected void keyPressed(int keyCode) {
		dismiss();
	}

	private void startTimer() {
		final TimerTask task = new TimerTask() {
			public void run() {
				dismiss();
			}
		};
		timer = new Timer();

		// after four seconds..
		timer.schedule(task, 4000);
	}

	/**
	 * Can be reached twice, by a key and the timer together; the second call finds timer null and
	 * does nothing.
	 */
	private synchronized void dismiss() {
		if (timer == null) {
			return;
		}
		timer.cancel();
		timer = null;
		splashImage = null;
		System.gc();
		// Dropping the midlet's reference lets the splash be collected once the menu shows.
		midlet.splash = null;
		midlet.show(menu);
	}
}
