/*
 * Draws one cell of a sprite sheet by narrowing the Graphics clip to the cell, drawing the whole
 * sheet shifted so that cell lands at the destination, then restoring the earlier clip.
 * drawWrapped sends draws aimed at the first map buffer across two side-by-side back buffers, and
 * it needs the static game set first.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ClippedSprite
{
	public static PuzzleCanvas game;
	
	private Image image;
	private boolean clipEnabled;
	private short offsetX;
	private short offsetY;
	private short clipWidth;
	private short clipHeight;

	public ClippedSprite(Image sourceImage, int col, int row, int spriteSizeX, int spriteSizeY, int marginX, int marginY) throws IOException
	{
		image = sourceImage;
		clipWidth = (short)spriteSizeX;
		clipHeight = (short)spriteSizeY;
		// Example: col 2, cell width 16, margin 1 gives offsetX 33, so the sheet is drawn 33
		// pixels left of destX.
		offsetX = (short)(col * spriteSizeX + marginX);
		offsetY = (short)(row * spriteSizeY + marginY);
		clipEnabled = true;
	}

	public void drawWrapped(Graphics g, int destX, int destY)
	{
		if (g == game.mapGraphicsA)
		{
			// Example: buffer width 176, clipWidth 16, destX 170 gives -6, which is in range, so
			// the sprite is drawn at 170 on buffer A and at -6 on buffer B.
			if (destX - game.backBufferA.getWidth() >= -clipWidth && destX - game.backBufferA.getWidth() < 0)
			{
				drawClipped(game.mapGraphicsA, destX, destY);
				drawClipped(game.mapGraphicsB, destX - game.backBufferA.getWidth(), destY);
			}
			else if (destX < game.backBufferA.getWidth())
			{
				drawClipped(game.mapGraphicsA, destX, destY);
			}
			else
			{
				drawClipped(game.mapGraphicsB, destX - game.backBufferA.getWidth(), destY);
			}
		}
		else
		{
			drawClipped(g, destX, destY);
		}
	}

	public void drawClipped(Graphics g, int destX, int destY)
	{
		if (clipEnabled)
		{
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();
			
			// clipRect intersects with the current clip, so the cell also stays inside whatever
			// clip the caller set.
			g.clipRect(destX, destY, clipWidth, clipHeight);
			g.drawImage(image, destX - offsetX, destY - offsetY, Graphics.LEFT | Graphics.TOP);
			g.setClip(cx, cy, cw, ch);
		}
		else
		{
			g.drawImage(image, destX, destY, Graphics.LEFT | Graphics.TOP);
		}
	}
}
