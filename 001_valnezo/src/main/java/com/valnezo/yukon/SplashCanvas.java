package com.valnezo.yukon;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas
{	
	private GameMIDlet  midlet = null;
	private GameScreen  gameScreen = null;
	private Timer       timer = null;
	private Image       splashImage;
	private int         stage = 0;
	
	
	public SplashCanvas(GameMIDlet midlet)
	{
		this.midlet = midlet;
		
		try
		{
		    splashImage = Image.createImage("/splash.png");
		}
		catch (Exception e)
        {
        }	
		
		startTimer();
	}
	
	protected void paint(Graphics g)
	{
		// The splash image holds the stages side by side, so each stage shifts it left by one
		// screen width. Once the last stage has released the image, nothing is drawn.
		if(splashImage != null)
			g.drawImage(splashImage, - stage * getWidth(), 0, Graphics.TOP | Graphics.LEFT);
	}
	
	protected void keyPressed(int keyCode) 
	{
		// The check stops key presses after the final stage from creating a second game screen.
		if(stage < 2)
			advanceStage();
	}
	
	private void startTimer() 
    {
		timer = new Timer();

	    TimerTask timerTask = new TimerTask() {	    
	      public void run() {	    	
	    	  // advanceStage runs on the timer thread and may also run from key events, because
	    	  // both paths call it.
	    	  advanceStage();
	      }
	    };
	    
	    timer.schedule(timerTask, 3500, 3500);
	}

	private synchronized void advanceStage()
	{	
		// A key and the timer can both get here at the last stage; only the first makes the game
		// screen, and the other finds the timer gone.
		if(timer == null)
			return;
		
		stage++;
		
		if(stage >= 2)
		{
			timer.cancel();
			timer = null;			
			splashImage = null;
			// These references are dropped before System.gc() so the splash image can be reclaimed
			// ahead of building the game screen.
			midlet.splash = null;
			
			System.gc();
			
			gameScreen = new GameScreen(midlet);
			midlet.show(gameScreen);			
		}
		else
		{
			repaint();	
		}	
	}	
}
