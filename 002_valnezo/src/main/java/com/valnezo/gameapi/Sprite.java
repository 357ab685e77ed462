package com.valnezo.gameapi;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet cut into equal frames laid out row by row. A frame number n sits at column n %
 * columns and row n / columns; with 23-pixel frames and 4 columns, frame 5 starts at srcX 23, srcY
 * one frame height down.
 */
public final
class Sprite
{

	protected Image		image;
	protected int[]		frameMap;
	protected int		frame;
	protected int		frameCount;

	private int			columns;
	private int			rows;

	private boolean		visible		= true;
	private int			srcX		= 0;
	private int			srcY		= 0;

	private int			x;
	private int			y;
	private int			frameWidth;	// width in pixels of the frame.
	private int			frameHeight;
	private boolean		frameDirty;

	public
		Sprite( Image image, int frameWidth, int frameHeight )
		throws NullPointerException
	{

		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;

		if ( image == null ) {
			throw new NullPointerException( "Sprite - image is null" );
		}

		if ( frameWidth < 1 ) {
			throw new IllegalArgumentException();
		}

		if ( frameHeight < 1 ) {
			throw new IllegalArgumentException();
		}

		// The image must split into whole frames, so columns and rows computed later are exact and
		// frameCount never counts a partial frame.
		if ( image.getWidth() % frameWidth != 0 ) {
			throw new IllegalArgumentException();
		}

		if ( image.getHeight() % frameHeight != 0 ) {
			throw new IllegalArgumentException();
		}

		// setImage does not repeat the size checks, so a direct call with a zero frame size would
		// divide by zero.
		setImage( image, frameWidth, frameHeight );
	}

	public void
	setPosition( int newX, int newY )
	{
		this.x = newX;
		this.y = newY;
	}

	public final int
	getWidth()
	{
		return frameWidth;
	}

	public final int
	getHeight()
	{
		return frameHeight;
	}

	public void
	paint( Graphics g )
	{
		// Check that we have a valid image and visible = true.
		if ( frameWidth == 0 || frameHeight == 0 || !visible ) {
			return;
		}

		// Is this a multi-frame sprite? (Does the source image contain
		// more than one frame?)
		if ( frameCount > 1 ) {

			// The source offset is recomputed only after setFrame, so repeated paints of the same
			// frame skip the arithmetic.
			if ( frameDirty ) {
				updateFrame();
			}

			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();

			// At this point the correct (or first) frame has been
			// set.
			// Set clip region and draw frame.
			g.setClip( x, y, frameWidth, frameHeight );
			// The image is shifted so the chosen frame lands at x,y, and the clip set just before
			// hides every other frame.
			g.drawImage( image, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP );

			// Restore the clip region
			g.setClip( clipX, clipY, clipWidth, clipHeight );
		}
		else {
			// With a single frame the whole image is the frame, so no clipping is needed.
			g.drawImage( image, x, y, Graphics.LEFT | Graphics.TOP );
		}
	}

	// frame logic

	public void
	setFrame( int newFrame )
	{
		// Set the new frame.
		// remember that the frame number is zero indexed
		frame = newFrame;
		// frame is not range-checked here; an index past frameCount, or past frameMap's length,
		// only fails at the next paint.
		frameDirty = true;
	}

	public void
	setImage( Image image, int newFrameWidth, int newFrameHeight )
	throws NullPointerException
	{
		if ( image == null ) {
			throw new NullPointerException( "image is null" );
		}

		this.image = image;
		this.frameWidth = newFrameWidth;
		this.frameHeight = newFrameHeight;

		// Determine the number of frames.
		frameCount = ( this.image.getWidth() / newFrameWidth )
			* ( this.image.getHeight() / newFrameHeight );

		this.columns = image.getWidth() / frameWidth;
		this.rows = image.getHeight() / frameHeight;
		// A new image always starts at frame 0 with a zero offset, which is frame 0's position, so
		// nothing is dirty.
		this.frame = 0;
		this.srcX = this.srcY = 0;
		frameDirty = false;
	}

	private void
	updateFrame()
	{
		// When a frame map is set, frame indexes into it and the mapped value picks the cell in
		// the sheet.
		int frameNr = ( frameMap != null ) ? frameMap[frame] : frame;

		// Calculate the x,y for the frame.
		srcX = ( frameNr % columns ) * frameWidth;
		srcY = ( frameNr / columns ) * frameHeight;

		frameDirty = false;
	}

}
