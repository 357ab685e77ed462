package com.valnezo.gameapi;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Sprite class is used to represent visual objects in a game. 
 */
public final class Sprite
{
	/** The image of the sprite. */
	protected Image image;
	/** Optional frame sequence information. */
	protected int[] frameSequence;
	/** Current animation frame index. */
	protected int currentFrame;
	/** Total number of frames in this sprite. */
	protected int frameCount;
	/** The number of columns in this sprite's sprite sheet. */
	private int columns;
	/** The number of rows in this sprite's sprite sheet. */
	private int rows;
    /** Is this sprite currently visible? */
	private boolean visible = true;
	/** Current frame offset. */
	private int frameX = 0, frameY = 0;
	/** Position of this sprite. */
	private int x, y;
    /** The Frame size of this sprite. */
    private int frameWidth, frameHeight;
	/** Is the frame dirty? */
	private boolean frameDirty;

	/** 
	 * Create a new sprite with the specififed size.
	 * 
	 * @param image The source image of the sprite.
	 * @param frameWidth The default width of a sprite frame.
	 * @param frameHeight The default height of a sprite frame.
	 * @throws NullPointerException
	 */
	public Sprite(Image image, int frameWidth, int frameHeight) throws NullPointerException
	{
		
        // The frame size is stored before validation, so a rejected argument still leaves these
        // fields overwritten on the instance that threw.
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
		
		if(image == null)
		{
			throw new NullPointerException("Sprite - image is null");
		}
		else if(frameWidth < 1) 
        {
	        throw new IllegalArgumentException();
        }
        else if(frameHeight < 1) 
        {
	        throw new IllegalArgumentException();
        }
        else if(image.getWidth() % frameWidth != 0) 
        {
            throw new IllegalArgumentException();
        }
        else if(image.getHeight() % frameHeight != 0) 
        {
            throw new IllegalArgumentException();
        }

		setImage(image, frameWidth, frameHeight);
	}

    
    public void setPosition(int x, int y)
    {
    	this.x = x;
    	this.y = y;
    }
    
	/**
	 * Paint the sprite to the given graphics object.
	 * 
	 * @param graphics The graphics object to paint to.
	 */
	public void paint(Graphics graphics) 
	{

		// This skips drawing when either frame dimension is zero, in which case there is nothing
		// to draw.
		if(frameWidth == 0 || frameHeight == 0)
		{
			return;
		}
        
        if(!visible)
        {
            return;
        }
        
        // A single-frame sprite draws the whole image with no clipping and never looks at the
        // frame offset.
        if(frameCount > 1)
        {
        	if(frameDirty) 
        	{
            	updateFrameOffset();
        	}
        	
    		// The caller's clip is saved here so it can be restored once the single frame has been
    		// drawn.
    		int clipX = graphics.getClipX();
    		int clipY = graphics.getClipY();
    		int clipW = graphics.getClipWidth();
    		int clipH = graphics.getClipHeight();
    		
    		graphics.setClip(x, y, frameWidth, frameHeight);
        	// The image is shifted left and up by the frame offset so that only the chosen cell
        	// falls inside the clip at x, y.
        	graphics.drawImage(image, x - frameX, y - frameY,
        						Graphics.LEFT | Graphics.TOP);
    		graphics.setClip(clipX, clipY, clipW, clipH);
        }
        else
        {
        	graphics.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
        }
	}

	/**
	 * Set the current frame.
	 * 
	 * @param frame The index of the frame to display.
	 */
	public void setFrame(int frame) 
	{
        // The index is not checked here; a bad index only fails later, in paint, when the offset
        // is recomputed.
        currentFrame = frame;        
        frameDirty = true;
	}

	/**
	 * Set the current image.
	 * 
	 * @param image The image to change the sprite to.
	 * @throws NullPointerException
	 */
	public void setImage(Image image, int frameWidth, int frameHeight) throws NullPointerException
	{
		if(image == null)
		{
			throw new NullPointerException("image is null");
		}

		this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;

        // save total number of frames in this sprite
        frameCount = (this.image.getWidth() / frameWidth) * (this.image.getHeight() / frameHeight);

		// Columns drive the index-to-cell mapping; with a 64x32 sheet and 16x16 frames there are 4
		// columns and 2 rows, so 8 frames.
		columns = this.image.getWidth() / frameWidth;
        rows = this.image.getHeight() / frameHeight;

		// reset the animation
        currentFrame = 0;
        frameY = 0;
        frameX = 0;
        frameDirty = false;
	}
    /**
     * Recomputes the Sprite's tile offset from the current frame index, looking the frame
     * up in the frame sequence if one is set. This causes the <CODE>{@link #paint}</CODE>
     * method to draw the current frame.
     * 
     * @see #paint
     */
	private void updateFrameOffset() 
	{
		
		// When a frame sequence is set, the current frame indexes into it; with 4 columns, frame 5
		// maps to column 1, row 1.
		int i = frameSequence != null ? frameSequence[currentFrame] : currentFrame;
        frameX = (i % columns) * frameWidth;
        frameY = (i / columns) * frameHeight;
        frameDirty = false;
	}
}
