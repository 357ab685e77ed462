package com.valnezo.yukon;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads the card sheet: 53 frames of 22x26 in one row, the 52 faces then the back.
 */
public class AssetLoader
{
	public AssetLoader(GameMIDlet midlet)
	{
	}

	/**
	 * A failed load gives null, which the Sprite cut from it refuses.
	 */
	public Image getCardImage()
	{
		try
		{
			// The path is taken from the JAR root, and every call loads a new image from it.
			return Image.createImage("/cards.png");
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
