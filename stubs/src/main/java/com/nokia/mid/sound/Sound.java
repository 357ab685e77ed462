/*
 * Stands in for the Nokia sound API's Sound, which a Nokia phone provides. Only what the Nokia
 * edition calls is here.
 */
package com.nokia.mid.sound;

/**
 * The device tone player. This stand-in plays nothing; the tone data handed to init is kept
 * opaque.
 */
public class Sound
{
	public Sound(int freq, long duration)
	{
	}

	public void init(byte[] data, int type)
	{
	}

	public void setGain(int gain)
	{
	}

	public void play(int loop)
	{
	}
}
