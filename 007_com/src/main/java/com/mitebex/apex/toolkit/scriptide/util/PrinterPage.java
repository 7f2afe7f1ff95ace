package com.mitebex.apex.toolkit.scriptide.util;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;

public class PrinterPage implements Printable
{
	private final static int HEADER_FONT_SIZE = 10;
	private final static int BODY_FONT_SIZE = 8;
	private final static int FOOTER_FONT_SIZE = 10;
    private final static int REVERS_LOOP_MAX = 30;
	private final String title;
	private final String name;
	private final String time;
	private final int pageNum;
	private final ArrayList<String> textLines;
	private transient Graphics graphics = null;
	private transient int numLinesPrinted = 0;
	
	public PrinterPage(final String title, final String fileName, final String timestamp, final int pageNumber,
			final ArrayList<String> textLines)
	{
		this.title = title;
		this.name = fileName;
		this.time = timestamp;
		this.pageNum = pageNumber;
		this.textLines = textLines;
	}

	/**
	 * The function called by the OS to print the page.  It will be called on
	 * each individual page, so a page just needs to be printed by itself when
	 * this is called.
	 */
	public int print(final Graphics graphics, final PageFormat pageFormat, final int pageIndex)
	{
		this.graphics = graphics;
		
		if (pageIndex > 0)  /* We have only one page, and 'page' is zero-based */
			return NO_SUCH_PAGE;
		else
		{
			// Set up initial print environment
			numLinesPrinted = 0;
			setBodyFont();
			double lineHeight = graphics.getFontMetrics().getHeight();
			double lineY = pageFormat.getImageableY();
			double pageHeight = pageFormat.getImageableHeight();
			double pageWidth = pageFormat.getImageableWidth();
			double leftX = pageFormat.getImageableX();
			double stopY = pageHeight + (pageFormat.getImageableY() - 2.0 * lineHeight);
					
            if (pageNum == 1) 
            {
            	// Print the title and a line underneath the title.
            	setHeaderFont();
            	lineY = pageFormat.getImageableY() + (double)graphics.getFontMetrics().getHeight();
            	double titleWidth = graphics.getFontMetrics().stringWidth(title);
            	double titleX = leftX + (pageFormat.getImageableWidth() - titleWidth) / 2.0;
            	graphics.drawString(title, (int) titleX, (int) lineY);
            	graphics.drawLine((int)leftX, (int)(lineY + (lineHeight / 2)), 
            			(int)(leftX + pageFormat.getImageableWidth()), (int)(lineY + (lineHeight / 2)));
            	setBodyFont();
            }
			
			// Set up for the printing of the text lines.
			lineY += lineHeight;
			for (int i = 0; (i < textLines.size()) && (lineY < stopY); i++)
			{
				double strWidth = graphics.getFontMetrics().stringWidth(textLines.get(i));
				// Check to see if we need to wrap the line.
				if ( (pageWidth - leftX) <= strWidth) 
				{
					int breakAt = 0;
					boolean foundSplit = false;
					String strtmp = textLines.get(i);
					try {
						breakAt = (int)(strtmp.length() * ((pageWidth - leftX)/strWidth));
						if (strtmp.charAt(breakAt) != ' ')
						{
							// Search backwards for a space; without one, break REVERS_LOOP_MAX characters earlier.
							int j;
							for (j = breakAt; j > (breakAt - REVERS_LOOP_MAX); j--)
							{
								if (strtmp.charAt(j) == ' ')
									break;
							}
							breakAt = j;
						}
						foundSplit = true;
					}
					catch (Exception e)	// If something goes wrong, just print the line anyway.
					{
					}
					if (foundSplit) {
						String rest = new String(strtmp.substring(breakAt));
						String first = new String(strtmp.substring(0, breakAt));
						textLines.set(i, first);
						textLines.add(i+1, rest);
					}
				}
				// Execute the actual print of this line.
				graphics.drawString( textLines.get(i), (int)leftX, (int)lineY );
				lineY += lineHeight;
				numLinesPrinted++;
			}
			
			// Print the page footer which has 3 parts: name of the script file, page number of page being printed,
			// and the current date and time, placed left, center and right.
			setFooterFont();
			double lineBottomY = pageFormat.getImageableY() + pageFormat.getImageableHeight() - 1.0;
			graphics.drawString(name, (int) leftX, (int) lineBottomY );
			String pageMsg = "" + pageNum + "";
			double pageStrWidth = graphics.getFontMetrics().stringWidth(pageMsg);
            graphics.drawString(pageMsg, (int)(leftX + (pageFormat.getImageableWidth() - pageStrWidth) / 2.0), (int) lineBottomY);
            double strWidth = graphics.getFontMetrics().stringWidth(time);
            double dateTimeX = leftX + (pageFormat.getImageableWidth() - strWidth);
            graphics.drawString(time, (int)dateTimeX, (int) lineBottomY);

            // If print was successful, return page exists.
	        return PAGE_EXISTS;
		}
	}
    
    /**
     * Returns the nunber of lines this page printed. If this page did not
     * actually print, zero will be returned.
     * @return int The number of lines printed.
     */
    public int getNumLinesPrinted()
    {
    	return numLinesPrinted;
    }
    
    /**
     * Used to make the font for the page header.
     */
	private void setHeaderFont()
    {
        Font fnt = graphics.getFont();
        graphics.setFont(new Font(fnt.getFontName(), fnt.getStyle(), HEADER_FONT_SIZE));
    }
    
    /**
     * Used to make the font for the body of the image.
     */
    private void setBodyFont()
    {
        Font fnt = graphics.getFont();
        graphics.setFont(new Font(fnt.getFontName(), fnt.getStyle(), BODY_FONT_SIZE));
    }
    
    /**
     * Used to make the font for the page footer.
     */
    private void setFooterFont()
    {
        Font fnt = graphics.getFont();
        graphics.setFont(new Font(fnt.getFontName(), Font.ITALIC, FOOTER_FONT_SIZE));
    }
}
