/*
 * Holds one stack of card values for the Yukon canvas and works out where each card sits on screen
 * from the pile index, with the cards below faceUpStart lying face down. layout sets the pile's
 * origin, cardY spaces column cards from it, and the hit tests and drawing methods all use those
 * positions. push and pop change count and faceUpStart, and pop and pushAndDraw repaint only the
 * changed top card through the canvas's drawCard.
 */
package com.valnezo.yukon;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Pile {

	/**
	 * Only COLUMN and FOUNDATION are positioned by layout(), so a NONE pile keeps its position at
	 * 0, 0.
	 */
	public static final int LAYOUT_NONE = 100;
	public static final int LAYOUT_FOUNDATION = 1;
	public static final int LAYOUT_COLUMN = 2;
	
	private YukonCanvas 	game;
	private int 			layoutType;
	private int[] 			cards;
	private int 			capacity;
	private int 			count;
	/**
	 * Index of the first face-up card; every card below it is face down. pop clamps it so it never
	 * exceeds count.
	 */
	private int 			faceUpStart;
	private int 			selected;
	private int 			x = 0, y = 0;
	private int				pileIndex;
	
	
	public Pile(YukonCanvas game, int pileIndex, int capacity)
	{
		this.game = game;
		this.pileIndex = pileIndex;
		this.capacity = capacity;
		
		// Pile indices 0 to 6 are columns, 7 to 10 are foundations, and 11 and above have no layout.
		if (pileIndex < 7) {
			layoutType = LAYOUT_COLUMN;
		} else if (pileIndex < 11) {
			layoutType = LAYOUT_FOUNDATION;
		} else {
			layoutType = LAYOUT_NONE;
		}
		
		cards = new int[capacity];
		reset();
	}
	
	public void reset()
	{
		faceUpStart = 0;
		count = 0;
		selected = 0;		
		layout();
	}
	
	public int topCard()
	{		
		if(count < 1)
			return -1;

		return cards[count - 1];
	}
	
	public boolean isEmpty()
	{
		return count == 0;
	}
	
	public void layout()
	{
		switch (layoutType) {
			
		case LAYOUT_FOUNDATION:
			// Foundations sit in one column at x = 153, each 27 pixels lower; for example, pile 9
			// has y = 55.
			y = 1 + ((pileIndex - 7) * 27);
			x = 153;
			break;

		case LAYOUT_COLUMN:
			y = 1;
			x = 1 + (pileIndex * 21);
			break;
		}
	}
	
	public boolean hitTest(int x, int y)
	{	
		if(layoutType == LAYOUT_COLUMN)
		{
			if(x >= this.x && x <= this.x + 22 &&
			   y >= this.y)
				return true;	

			return false;		
		}
		else if (layoutType == LAYOUT_FOUNDATION)
		{
			if(x >= this.x && x <= this.x + 22 &&
					y >= this.y && y <= this.y + 26)
					return true;
					
				return false;	
		}
		
		return false;
	}

	/**
	 * Returns the index of the card under the point, -2 for a hit on an empty pile's slot, or -1
	 * for a miss.
	 */
	public int cardAt(int x, int y)
	{
		if(count < 1)
			if(x >= this.x && x <= this.x + 22 && y >= this.y && y <= this.y + 26)
				return -2;
			else
				return -1;
		
		// When every card is face down, or the pile is not a column, only the top card can be hit.
		if(count == faceUpStart || layoutType != LAYOUT_COLUMN)
		{
			if(hitsCard(count - 1, x, y))
				return count - 1;
		}
		else
		{
			// Face-up column cards overlap, so checking from the top card down picks the card
			// drawn last at that point.
			for(int i = count - 1; i >= faceUpStart; i--)
			{
				if(hitsCard(i, x, y))
					return i;
			}
		}

		return -1;
	}
	
	private boolean hitsCard(int id, int x, int y)
	{
		int left = cardX(id);
		int top = cardY(id);
		
		if(x >= left && x <= left + 22 && y >= top && y <= top + 26)
			return true;
		else
			return false;
	}

	public int cardX(int id)
	{
		return x;			
	}
	
	public int cardY(int id)
	{
		switch(layoutType)
		{
			// Face-down cards are 2 pixels apart and face-up cards 11 apart; for example, with y 1
			// and faceUpStart 3, card 5 sits at 1 + 3 * 2 + 2 * 11 = 29.
			case LAYOUT_COLUMN:
			{
				if(count < 1)
					return y;
				else if(faceUpStart == 0)
					// no face down cards
					return y + id * 11;
				else if(id < faceUpStart)
					return y + id * 2;
				else
					// face up cards below the face down ones
					return y + faceUpStart * 2 + (id - faceUpStart) * 11;
			}
		}
		
		return y;
	}
	
	public int topCardX()
	{
		return cardX(count - 1);
	}
	
	public int topCardY()
	{
		return cardY(count - 1);
	}
	
	public int getCard(int id)
	{
		return cards[id];
	}
	
	public void setCard(int id, int card)
	{
		cards[id] = card;
	}
	
    int getLayoutType()
    {
        return layoutType;
    }

	void push(int value, boolean faceUp)
	{
		// A face-down push moves faceUpStart up to the new count, so face-down cards pushed before
		// any face-up one stay below faceUpStart.
		cards[count++] = value;
		if(!faceUp)
			faceUpStart = count;
	}
	
	void pushAndDraw(Graphics g, int value, boolean faceUp)
	{
		push(value, faceUp);
		drawTop(g);
	}

	int pop(Graphics g)
	{
		if(count == 0)
			return -1;
		
		int v = cards[count - 1];
		// The old top card is redrawn through the face-down path at its own position before count
		// drops; drawTop then paints the new top card.
		drawCard(g, false, count - 1);
		count--;
		cards[count] = -1;
		
		if(faceUpStart > count)
			faceUpStart = count;
		
		drawTop(g);
								
		return v;
	}
	
	public int getCount()
	{
		return count;
	}
	
	public void setCount(int count)
	{
		this.count = count;
	}
	
	public int getFaceUpCount()
	{
		return count - faceUpStart;
	}
	
	public int getFaceUpStart()
	{
		return faceUpStart;
	}
	
	public void setFaceUpStart(int id)
	{
		this.faceUpStart = id;
	}
	
	void drawCard(Graphics g, boolean faceUp, int id)
	{
		// Cards below faceUpStart, and any card asked for face down, reach the canvas as value 52
		// instead of their stored value.
		if(id < faceUpStart || !faceUp)
			game.drawCard(g, faceUp, cardX(id), cardY(id), 52, layoutType, id);
		else
			game.drawCard(g, faceUp, cardX(id), cardY(id), cards[id], layoutType, id);
	}
	
	void drawSlot(Graphics g, Image border)
	{			
		// draw background
		g.setColor(0x00, 0x80, 0x00);
		// The height runs from the pile's own y to the bottom of its top card.
		g.fillRect(x, y, 22, cardY(count - 1) + 26 - y);
	}

	void drawTop(Graphics g)
	{
		// An empty pile draws index 0 face down, which cardY puts at the pile's origin.
		if(isEmpty())
			drawCard(g, false, 0);
		else
			drawCard(g, true, count - 1);
	}
	
	public void paint(Graphics g)
	{
		// slot empty?
		if(isEmpty()) {
			drawCard(g, false, 0);
			return;
		}
			
		if (layoutType == LAYOUT_COLUMN) {

			for(int i = 0; i < count; i++) {
				drawCard(g, true, i);
			}
		} else {
			drawCard(g, true, count - 1);
		}		
	}

	boolean hasNoFaceUp()
	{
		if (count > faceUpStart) 
		{						
			return false;
		} 
		else 
		{
			return true;
		}	
	}
}
