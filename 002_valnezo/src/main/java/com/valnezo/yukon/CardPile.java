/*
 * Keeps one pile as an array stack of card numbers with a fixed capacity, together with where the
 * pile sits on screen and how its cards overlap. The pile index fixes the layout once, and
 * updateLayout turns it into pileX and pileY from the game width. cardY derives every card
 * position from faceDownCount, and both hit testing and drawing go through it, while the actual
 * painting is done by game.drawCard.
 */
package com.valnezo.yukon;

import javax.microedition.lcdui.Graphics;

/**
 * A pile of cards on the board. Piles with an index below 7 are fanned
 * columns (tableau), piles 7 to 10 are single stacks on the right side
 * (foundations). Cards are 23x27 pixels.
 * 
 */

class CardPile
{

	private int		pileIndex;

	private int[]	cards;

	private int		pileX		= 0;

	private int		pileY		= 0;

	private int		layout;									// 2 =
																// column,
																// 1 =
																// single stack,
																// 100 = other

	private int		cardCount;

	/**
	 * Cards at an index below this are face down, the rest face up; pop keeps it no larger than
	 * cardCount.
	 */
	private int		faceDownCount;

	private int		anchor;

	private CardGame	game;

	private int		capacity;

	public CardPile( CardGame game, int pileIndex, int capacity )
	{
		this.game = game;
		this.pileIndex = pileIndex;
		this.capacity = capacity;

		// Piles 0-6 become columns and 7-10 right-side stacks; any higher index gets layout 100,
		// which has no position and never reports a hit.
		if ( pileIndex < 7 ) {
			layout = 2;
		}
		else if ( pileIndex < 11 ) {
			layout = 1;
		}
		else {
			layout = 100;
		}

		cards = new int[capacity];

		reset();
	}

	public void reset()
	{
		faceDownCount = 0;
		cardCount = 0;
		anchor = 0;

		updateLayout();
	}

	public int topCard()
	{
		if ( cardCount >= 1 ) {
			return cards[cardCount - 1];
		}
		return -1;
	}

	public boolean isEmpty()
	{
		return cardCount == 0;
	}

	public void updateLayout()
	{
		switch ( layout ) {
		case 1: // Single stack on the right side (foundations)
			// Stacks run down the right edge 28 px apart, one more than the card height: pile 9
			// sits at y 57, x width - 32.
			pileY = 1 + ( pileIndex - 7 ) * 28;
			pileX = ( game.getWidth() - 23 - 9 );
			break;
		case 2: // Vertical layout (for base piles)
			pileY = 1;
			// Columns sit 24 px apart, so pile 3 is at x 74.
			pileX = ( 2 + pileIndex * ( 23 + 1 ) );
			break;
		}
	}

	/**
	 * Hit detection.
	 */

	public boolean hitsPile( int x, int y )
	{
		if ( layout == 2 ) {
			// A column accepts any y at or below its top, so a press anywhere lower down still
			// hits it; the x range is inclusive, 24 px wide.
			if ( x >= pileX && x <= pileX + 23 && y >= pileY ) {
				return true;
			}
			else {
				return false;
			}
		}
		else if ( layout == 1 ) {
			if ( x >= pileX && x <= pileX + 23 && y >= pileY && y <= pileY + 27 ) {
				return true;
			}
			else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Hit detection for a given card. Searches from top-first.
	 */

	public int findCardAt( int x, int y )
	{
		if ( cardCount == 0 ) {
			if ( x >= pileX && x <= pileX + 23 && y >= pileY && y <= pileY + 27 ) {
			}
			else {
				return -1;
			}
		}

		// Top first!

		for ( int i = cardCount - 1; i >= 0; i-- ) {
			if ( hitsCard( i, x, y ) ) {
				return i;
			}
		}

		return -1;
	}

	private boolean hitsCard( int index, int x, int y )
	{
		int cardY = cardY( index );

		if ( x >= pileX && x <= pileX + 23 && y >= cardY && y <= cardY + 27 ) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Returns the x-coordinate for this pile.
	 */

	public int getX()
	{
		return pileX;
	}

	public int cardY( int cardIndex )
	{
		if ( layout == 2 ) {

			// Face-down cards overlap by 3 pixels, face-up cards by 16.
			if ( faceDownCount == 0 ) {
				return pileY + 16 * cardIndex;
			}
			else {
				if ( cardIndex < faceDownCount ) {
					return pileY + 3 * cardIndex;
				}
				else {
					return pileY + 3 * faceDownCount + 16
							* ( cardIndex - faceDownCount );
				}
			}
		}
		else {
			return pileY;
		}
	}

	public int getColumnX()
	{
		return getX();
	}

	public int topCardY()
	{
		// On an empty column with no face-down cards this asks for index -1 and yields pileY - 16.
		return cardY( cardCount - 1 );
	}

	/**
	 * Card operations. An implementation with a defined maximum capacity.
	 */

	void push( int card, boolean faceUp )
	{
		// There is no capacity check, so a push past capacity throws
		// ArrayIndexOutOfBoundsException; a face-down push marks every card up to this one face
		// down, so face-down cards must be pushed before face-up ones.
		cards[cardCount++] = card;
		if ( !faceUp ) {
			faceDownCount = cardCount;
		}
	}

	void pushAndDraw( Graphics g, int card, boolean faceUp )
	{
		push( card, faceUp );
		drawTop( g );
	}

	int pop( Graphics g )
	{
		if ( cardCount == 0 ) {
			return -1;
		}

		int card = cards[cardCount - 1];

		// The top card is passed with draw=false before the count drops, so drawCard still finds
		// it at its old index and position.
		drawCard( g, false, cardCount - 1 );

		cardCount--;
		cards[cardCount] = -1;

		// Popping from 3 cards that are all face down leaves cardCount 2 and faceDownCount 2.
		if ( faceDownCount > cardCount ) {
			faceDownCount = cardCount;
		}

		drawTop( g );
		return card;
	}

	/**
	 * Cuts the pile to newCardCount and paints green from cardY(newCardCount) down over (removed -
	 * 1) * 16 + 27 px, which is 59 px for 3 removed cards, then redraws the new top; faceDownCount
	 * is left unchanged.
	 */
	void resize( Graphics g, int newCardCount, int removed )
	{
		// An empty pile is left as it is, including its count.
		if ( cardCount == 0 ) {
			return;
		}

		cardCount = newCardCount;

		g.setColor( 0, 128, 0 );

		// setClip replaces any earlier clip, so the fill below is not cut off by a region set by
		// an earlier draw.
		g.setClip( 0, 0, game.getWidth(), game.getHeight() + 55 );

		g.fillRect( getX(), cardY( newCardCount ), 23,
				( removed - 1 ) * 16 + 27 );

		drawTop( g );
	}

	// Card handling stuff

	public int size()
	{
		return cardCount;
	}

	public void setSize( int cardCount )
	{
		this.cardCount = cardCount;
	}

	public int faceUpCount()
	{
		return cardCount - faceDownCount;
	}

	public int getFaceDownCount()
	{
		return faceDownCount;
	}

	public void setFaceDownCount( int faceDownCount )
	{
		this.faceDownCount = faceDownCount;
	}

	public int cardAt( int index )
	{
		return cards[index];
	}

	public void setCard( int index, int card )
	{
		cards[index] = card;
	}

	// Drawing

	int getLayout()
	{
		return layout;
	}

	void drawCard( Graphics g, boolean draw, int index )
	{
		// Only a face-up card with draw set shows its own number; every other case sends card 52
		// with the same position, layout and index.
		if ( index >= faceDownCount && draw ) {
			game.drawCard( g, draw, getX(), cardY( index ), cards[index], layout, index );
		}
		else {
			// 52 is the card back
			game.drawCard( g, draw, getX(), cardY( index ), 52, layout, index );
		}
	}

	void
		drawTop( Graphics g )
	{
		if ( isEmpty() ) {
			drawCard( g, false, 0 );
		}
		else {
			drawCard( g, true, cardCount - 1 );
		}
	}

	public void draw( Graphics g )
	{
		if ( isEmpty() ) {
			drawCard( g, false, 0 );
		}
		else {
			// Columns draw every card from the bottom up so that each later card overlaps the one
			// before it; stacks draw only their top card.
			if ( layout == 2 ) {
				for ( int i = 0; i < cardCount; i++ ) {
					drawCard( g, true, i );
				}
			}
			else {
				drawCard( g, true, cardCount - 1 );
			}
		}
	}

	boolean noFaceUpCards()
	{
		// Also true for an empty pile.
		if ( cardCount <= faceDownCount ) {
			return true;
		}
		else {
			return false;
		}
	}

}
