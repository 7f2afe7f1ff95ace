package com.mitebex.apex.toolkit.scriptide.util;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobEvent;
import javax.swing.text.BadLocationException;

public class PrintUtility extends TelviRoObject 
{
	private final static int TAB_STOP_SPACING = 2;
	private boolean printFailed = false;
	private boolean doCancel = false;
	
    /**
     * Prints a script file.
     * @param fileName The title that appears in the header of the printed page(s).
     * @param desktopFile The DesktopFile that offers the contents to print.
     * @exception PrintException if there is a printing problem. 
     */
	public void print(String fileName, DesktopFile desktopFile) throws PrintException {
		ArrayList<String> textLines;
		String timestamp;
		int pageNum = 0;
		PrintService printService = null;
		DocPrintJob docPrintJob = null;
		PrinterPage printerPage = null;

		if ( (textLines = getLines(desktopFile)).size() <= 0 )	// get the lines of text
			return;

		// Get the current time and format it.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		df.setTimeZone(TimeZone.getDefault());
		timestamp = df.format(new Date());
				
		// building the print service instance to open dialog with below given information
		DocFlavor flavour = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
		PrintService [] lookupPrintServices = PrintServiceLookup.lookupPrintServices(flavour,null);
		
		// building the print request set with below given information
		HashPrintRequestAttributeSet attrSet = new HashPrintRequestAttributeSet();
		printService = ServiceUI.printDialog(null, 100, 100, lookupPrintServices, null, null, attrSet);
		
		if (printService == null)
			return;

		doCancel = false;
		printFailed = false;
		while ( (doCancel == false) && (textLines.size() > 0) ) {
			// For each page, create a new doc and a new job.
			pageNum++;
			docPrintJob = printService.createPrintJob();
			// Listen to the job's status.
			addPrintJobListener(docPrintJob);
			printerPage = new PrinterPage(fileName, desktopFile.getName(), timestamp, pageNum, textLines);
	
			// Create doc for printer, print the printer page.
			Doc doc = new SimpleDoc(printerPage, flavour, null);
			docPrintJob.print(doc, attrSet);
			
			// remove the lines printed. 
			for (int i = 0; i < printerPage.getNumLinesPrinted(); i++)
				textLines.remove(0);
			
			// check if print job failed; if so, notify user.
			if (printFailed)
				throw new PrintException("");
		}
	}
	
	/** Listens to the job to record failures and cancellation.
	 * @param docPrintJob The DocPrintJob for this print job.
	 */
	private void addPrintJobListener(DocPrintJob docPrintJob) {
		docPrintJob.addPrintJobListener(new PrintJobAdapter()
		{
			@Override
			public void printJobCompleted(PrintJobEvent pje)
			{
			}

			@Override
			public void printDataTransferCompleted(PrintJobEvent pje)
			{
			}

			@Override
			public void printJobRequiresAttention(PrintJobEvent pje)
			{
				printFailed = true;
			}
			
			@Override
			public void printJobCanceled(PrintJobEvent pje)
			{
				doCancel = true;
			}

			@Override
			public void printJobFailed(PrintJobEvent pje)
			{
				printFailed = true;
			}
		});
	}

	/**
	 * Reads the lines from the file and load them into an ArrayList of strings,
	 * with each String in the ArrayList representing an individual line.
	 * @param desktopFile The DesktopFile requested to print.
	 * @return ArrayList<String>  A list of all the text lines of the file.
	 * @exception PrintException - Error occurring during scan of file to print.
	 */
	private ArrayList<String> getLines(DesktopFile desktopFile) throws PrintException {
		String line = "";
		ArrayList<String> newLines = new ArrayList<String>();

		try {
			BufferedReader reader = new BufferedReader( new StringReader(
					desktopFile.getDoc().getText(0, desktopFile.getDoc().getLength()))); 
            while ((line = reader.readLine()) != null) {
            	line = formatTextLine(line);
            	newLines.add(line);
            }			
		}
		catch (BadLocationException ex) {
			throw new PrintException(ex.toString());
		}
		catch ( IOException ioe ) {
			throw new PrintException(ioe.toString());
		}
		return newLines;
	}

	/** 
	 * Replaces each tab with spaces up to the next tab stop, so that printed
	 * code stays readable.
	 * @param line The line of text to print.
	 * @return String The input line changed to include the specific spaces instead of tabs.
	 */
	private String formatTextLine(String line) {
		
		if (!line.contains("\t"))	// Nothing has to be done?  Leave.
			return line;
		
		StringBuffer buffer = new StringBuffer();
		int nextStop;
		for (int i = 0; i < line.length(); i++) {
			if (line.charAt(i) == '\t') {
				nextStop = findNextTabStop(i, line.length());
				for (int j = i; j <= nextStop; j++)
					buffer.append(' ');
			}
			else {
				buffer.append(line.charAt(i));
			}
		}		
		return buffer.toString();
	}

	/** For a given position and length of a string, find the next 
	 * "tab stop".  For printing purposes, a tab stop occurs every
	 * TAB_STOP_SPACING + 1 characters.
	 * @param currentTabStop The character position of a tab character within a string.
	 * @param maxLength The length of the string.
	 * @return int The nth character position where the cursor would be if a REAL
	 * tab was executed.
	 */
	private int findNextTabStop(int currentTabStop, int maxLength) {
		int nextTabStop = 0;
		int char_count = 0;
		
		while (char_count < maxLength) {
			char_count += TAB_STOP_SPACING + 1;
			if (nextTabStop > currentTabStop)
				break;
			nextTabStop = char_count;
		}
		
		return nextTabStop;
	}
}
