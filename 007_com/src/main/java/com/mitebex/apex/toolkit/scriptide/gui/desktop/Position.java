/*
 * An immutable pair of desktop coordinates. Both fields are final and set once, so a Position can
 * be stored and handed out again without changing.
 */
package com.mitebex.apex.toolkit.scriptide.gui.desktop;

/**
 * The location of an internal frame on the desktop; the positions of closed frames are reused
 * for the next frames opened.
 */
public class Position
{
	private final int xPos;
	private final int yPos;

	public Position(int xPos, int yPos)
	{
		this.xPos = xPos;
		this.yPos = yPos;
	}

	public int getXPos()
	{
		return xPos;
	}

	public int getYPos()
	{
		return yPos;
	}
}
