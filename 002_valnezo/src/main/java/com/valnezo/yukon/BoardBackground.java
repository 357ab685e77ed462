/*
 * Renders every card face once into an off-screen strip so that later code can copy a
 * 23-pixel-wide slot instead of drawing several sprites. The constructor draws 52 outlined faces
 * from a sheet of 9x12 rank and suit glyphs, puts the sky image in the 53rd slot, then drops the
 * sheet and sky so only the strip is kept for getBuffer.
 */
package com.valnezo.yukon;

import com.valnezo.gameapi.Sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BoardBackground
{

	private Image buffer;

	private GameMIDlet midlet;

	private Sprite      cardSprite;

	private Image       sky;

	private int[] suitPattern = {0,1,1,0};

	public BoardBackground( GameMIDlet midlet )
	{
		this.midlet = midlet;

	        try {
		        cardSprite = new Sprite( Image.createImage( "/all9x12.png" ), 9, 12 );
				sky = Image.createImage( "/sky.png" );
	        }
	        catch ( Exception e ) {
	        }

			// One 23-pixel wide card face per card, plus the sky image at the end
			buffer = Image.createImage( 23 * 53, 27 );
			Graphics ge = buffer.getGraphics();

			ge.setColor( 255, 255, 255 );
			ge.fillRect( 0, 0, 23 * 52, 27 );
			ge.setColor( 80, 80, 80 );

			for ( int i = 0; i < 53; i++ ) {
				ge.drawRect( i * 23, 0, 22, 26 );
			}

			// Rank in the top left corner, suit symbol beside it
			for(int i=0; i<4; i++) {
				for(int j=0;j<13; j++){
					// Suits 0 and 3 take rank glyphs 0-12, suits 1 and 2 take glyphs 13-25, and
					// suit symbols start at frame 26.
					if(suitPattern[i] == 0 || i==3) {
						cardSprite.setFrame( j );
					} else {
						cardSprite.setFrame( j+13 );
					}
					// Card slot is suit*13 + rank at x = 23 * slot, e.g. suit 2, rank 4 lands in
					// slot 30, so its rank glyph is drawn at x 692.
					cardSprite.setPosition( 2+23*j+i*13*23, 2 );
					cardSprite.paint( ge );
					cardSprite.setFrame( 26+i );
					cardSprite.setPosition( 12+23*j+i*13*23, 4 );
					cardSprite.paint( ge );
				}
			}

			ge.drawImage( sky, 23 * 52 + 1, 1, Graphics.LEFT
							| Graphics.TOP );
				cardSprite = null;
				sky = null;
	}

	public Image getBuffer()
	{
		return buffer;
	}
}
