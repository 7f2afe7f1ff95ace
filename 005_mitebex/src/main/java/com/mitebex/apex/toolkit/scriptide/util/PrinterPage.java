package com.mitebex.apex.toolkit.scriptide.util;

import com.mitebex.foundation.log.ExceptionLogging;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;

import org.aspectj.lang.JoinPoint.EnclosingStaticPart;
import org.aspectj.runtime.reflect.Factory;

public class PrinterPage implements Printable {
	private static final int HEADER_FONT_SIZE = 10;
	private static final int BODY_FONT_SIZE = 8;
	private static final int FOOTER_FONT_SIZE = 10;
	/* The maximum number of characters searched backwards for a space to break a line at */
	private static final int REVERS_LOOP_MAX = 30;
	
	private final String title;    // The title of the print-job
	private final String name;     // The name of the script file
	private final String time;     // The time of the print job
	private final int pageNum;
	private final ArrayList<String> textLines;

	private transient Graphics graphics = null;
	private transient int numLinesPrinted = 0;

	public PrinterPage(String title, String name, String time, int pageNum, ArrayList<String> textLines) {
		this.title = title;
		this.name = name;
		this.time = time;
		this.pageNum = pageNum;
		this.textLines = textLines;
	}

	/**
	 * Prints the specified page to the PrinterJob.
	 *
	 * @param graphics Graphics context of the printed page
	 * @param pageFormat The size and orientation of the page being printed
	 * @param page The page index
	 */
	@Override
	public int print(Graphics graphics, PageFormat pageFormat, int page) {
		this.graphics = graphics;
		
		if (page > 0) {
			return Printable.NO_SUCH_PAGE;
		}

		numLinesPrinted = 0;
		
		// Set font used for body of document
		setBodyFont();
		double fontHeight = graphics.getFontMetrics().getHeight();
		
		// Determine correct starting positions for the text area
		double pageHeight = pageFormat.getImageableHeight();
		double pageWidth = pageFormat.getImageableWidth();
		double pageTop = pageFormat.getImageableY();
		double pageBottom = pageHeight + (pageTop - 2 * fontHeight);
		double pageLeft = pageFormat.getImageableX();
		double pageRight = pageLeft;

		double currScrPos = pageTop;
		if(pageNum == 1) {
			setHeaderFont();

			// Add Job title to be printed at top of the page
			pageTop += graphics.getFontMetrics().getHeight();
			currScrPos = pageTop;
			int stringWidth = graphics.getFontMetrics().stringWidth(title);
			double titleLeft = pageLeft + (pageFormat.getImageableWidth() - stringWidth) / 2;

			graphics.drawString(title, (int)titleLeft, (int)currScrPos);

			// add line
			graphics.drawLine((int)pageRight, (int)(currScrPos + fontHeight / 2), (int)(pageRight + pageFormat.getImageableWidth()), (int)(currScrPos + fontHeight / 2));
		
			setBodyFont();
		}		
		
		currScrPos = currScrPos + fontHeight;

		for(int currLine = 0; currLine < textLines.size(); currLine++) {
			// Print out the text but stop when prev line is too close to the page bottom
			if(currScrPos < pageBottom) {
				
				String s = textLines.get(currLine);
				int stringWidth = graphics.getFontMetrics().stringWidth(s);
				if(pageWidth - pageRight <= stringWidth) {
					String text = textLines.get(currLine);

					int breakLinePos = 0;
					boolean splitLine = false;
					// Search for closest space to the calculated proportional position
					try {
						breakLinePos = (int)(text.length() * ((pageWidth - pageRight) / stringWidth));
						if(text.charAt(breakLinePos) != ' ') {
							int i = breakLinePos;
							while(i > breakLinePos - PrinterPage.REVERS_LOOP_MAX && text.charAt(i) != ' ') {
								i--;
							}
							breakLinePos = i;
						}
						splitLine = true;
					}
					catch(Exception e) {
						ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, exceptionJoinPoint);
					}
					if(splitLine) {
						String lastPart = new String(text.substring(breakLinePos));
						text = new String(text.substring(0, breakLinePos));
						textLines.set(currLine, text);
						textLines.add(currLine + 1, lastPart);
					}

				}
				graphics.drawString(textLines.get(currLine), (int)pageLeft, (int)currScrPos);
				currScrPos = currScrPos + fontHeight;
				numLinesPrinted++;
			}
			else
				break;

		}
		//Print the footer area of the page
		setFooterFont();
		currScrPos = pageFormat.getImageableY() + pageFormat.getImageableHeight() - 1;

		graphics.drawString(name, (int)pageLeft, (int)currScrPos);
		String page_num = new StringBuilder(strings[0]).append(pageNum).append(strings[1]).toString();
		int stringWidth = graphics.getFontMetrics().stringWidth(page_num);
		graphics.drawString(page_num, (int)(pageLeft + (pageFormat.getImageableWidth() - stringWidth) / 2), (int)currScrPos);

		stringWidth = graphics.getFontMetrics().stringWidth(time);	
		graphics.drawString(time, (int)(pageLeft + (pageFormat.getImageableWidth() - stringWidth)), (int)currScrPos);

		return Printable.PAGE_EXISTS;

	}

	public int getNumLinesPrinted() {
		return numLinesPrinted;
	}

	private void setHeaderFont() {
		Font curFont = graphics.getFont();
		graphics.setFont(new Font(curFont.getFontName(), curFont.getStyle(), HEADER_FONT_SIZE));
	}

	private void setBodyFont() {
		Font curFont = graphics.getFont();
		graphics.setFont(new Font(curFont.getFontName(), curFont.getStyle(), PrinterPage.BODY_FONT_SIZE));
	}

	private void setFooterFont() {
		Font curFont = graphics.getFont();
		graphics.setFont(new Font(curFont.getFontName(), Font.ITALIC, FOOTER_FONT_SIZE));
	}

	/*
	 * First step of decoding an encoded string.
	 */
	private static char[] charsOf(String str) {
		char[] chars = str.toCharArray();
		int length;
		do {
			length = chars.length;
			if(length >= 2) {
				return chars;
			}
		} while(length == 0);
		chars[0] ^= 109;
		return chars;
	}

	/*
	 * Second step of decoding an encoded string.
	 */
	private static String stringOf(char[] chars) {
		int length = chars.length;
		int index = 0;
		do {
			char c = chars[index];
			int key = 0;
			switch(index % 5){
			case 0: 
				key = 49;
				break;
			case 1: 
				key = 59;
				break;
			case 2: 
				key = 60;
				break;
			case 3: 
				key = 1;
				break;
			default: 
				key = 109;
				break;
			}
			c ^= key;
			chars[index] =  c;
			index++;
		} while(index < length);
		return new String(chars).intern();
	}
	
    private static final String[] strings;
    private static final EnclosingStaticPart exceptionJoinPoint;
    static  {
        strings = (new String[] {
        /* 0 */	stringOf(charsOf("")),
        /* 1 */	stringOf(charsOf("")),
        /* 2 */	stringOf(charsOf("")),
        /* 3 */	stringOf(charsOf(""))
        });
        try {
            Factory factory = new Factory(strings[2], Class.forName(strings[3]));
            exceptionJoinPoint = factory.makeESJP(stringOf(charsOf("")), factory.makeMethodSig("", stringOf(charsOf("")), strings[3], stringOf(charsOf("")), stringOf(charsOf("")), "", stringOf(charsOf(""))), 67);
        }
        catch(ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
