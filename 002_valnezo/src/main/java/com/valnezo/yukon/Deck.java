/*
 * Deals card numbers 0-51 at random without repeats: each card has a flag for still being in the
 * deck, drawCard picks among the remaining cards and clears that card's flag, and reset puts all
 * 52 back.
 */
package com.valnezo.yukon;

import java.util.Random;

public class Deck
{
	private boolean[]	available;

	private Random	    random	   = new Random();


	public Deck()
	{
		available = new boolean[52];
		reset();
	}


	public void reset()
	{
		for ( int i = 0; i < 52; i++ ) {
			available[i] = true;
		}
	}


	public int drawCard()
	{
		int c, count;
		int index;

		// Count available cards
		count = 0;
		for ( c = 0; c < 52; c++ ) {
			if ( available[c] ) {
				count++;
			}
		}

		if ( count == 0 ) {
			return -1;
		}

		// Draw
		index = Math.abs( random.nextInt() ) % count;
		for ( c = 0; c < 52; c++ ) {
			if ( available[c] ) {
				if ( --index < 0 ) {
					available[c] = false;
					return c;
				}
			}
		}
		return -1;
	}

}
