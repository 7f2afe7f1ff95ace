package com.mitebex.apex.toolkit.scriptide.util;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopFile;
import com.mitebex.foundation.log.ExceptionLogging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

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

import org.aspectj.lang.JoinPoint.EnclosingStaticPart;
import org.aspectj.runtime.reflect.Factory;

public class PrintUtility extends TelviRoObject {
	/**
	 * The spacing size for tab stops
	 */
	private static final int TAB_STOP_SPACING = 2;

	/**
	 * Whether the print job failed.
	 */
	private boolean printFailed = false;
	
	private boolean doCancel = false;
    
	/**
	 * Print the given text to a user chosen printer.
	 *
	 * @param jobName A name to identify the print job
	 * @param scriptFile The file to print
	 * @throws PrintException Throws when an error occurs during sending the print job to the print service
	 */
	public void print(String jobName, DesktopFile scriptFile) throws PrintException {
		ArrayList<String> textLines = getLines(scriptFile);

		int pageNum = 0;
		if(textLines.size() > 0) {
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			df.setTimeZone(TimeZone.getDefault());
			String time = df.format(new Date());

			DocFlavor docFlavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;
			PrintService[] printServices = PrintServiceLookup.lookupPrintServices(docFlavor, null);
			HashPrintRequestAttributeSet printRequestAS = new HashPrintRequestAttributeSet();
			PrintService ps = ServiceUI.printDialog(null, 100, 100, printServices, null, null, printRequestAS);
			if(ps == null) return; // user canceled the print dialog

			doCancel = false;
			printFailed = false;
			while(textLines.size() > 0 && !(doCancel)) {
				pageNum++;

				DocPrintJob printJob = ps.createPrintJob();
				// Print listener is needed for detecting if the print fails
				addPrintJobListener(printJob);

				PrinterPage p = new PrinterPage(jobName, scriptFile.getName(), time, pageNum, textLines);

				// send to the printer (proxy)
				printJob.print(new SimpleDoc(p, docFlavor, null), printRequestAS);

				int numLinesPrinted = p.getNumLinesPrinted();

				// Drop the lines that fitted on the printed page
				for(int i = 0; i < numLinesPrinted; i++) {
					textLines.remove(0);
				}
				if(printFailed) throw new PrintException(strings[0]);
			}
		}
	}

	// Used to track whether print job failed.
	private void addPrintJobListener(DocPrintJob printJob) {
		printJob.addPrintJobListener(new PrintJobAdapter() {
			@Override
			public void printJobFailed(PrintJobEvent pje) {
				printFailed = true;
				doCancel = true;
			}

			@Override
			public void printJobCanceled(PrintJobEvent pje) {
				doCancel = true;
			}
		});
	}

	/**
	 * Creates a list of lines from the text of the script file
	 */
	private ArrayList<String> getLines(DesktopFile scriptFile) throws PrintException {
		ArrayList<String> textLines = new ArrayList<String>();

		// Get list of lines (with tabs expanded)
		try {
			BufferedReader in = new BufferedReader(new StringReader(scriptFile.getDoc().getText(0, scriptFile.getDoc().getLength())));
			String line = "";
			while((line = in.readLine()) != null) {
				textLines.add(formatTextLine(line));
			}
		}
		catch(BadLocationException e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, exceptionJoinPoint);
			throw new PrintException(e.toString());
		}
		catch(IOException e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, exceptionJoinPoint);
			throw new PrintException(e.toString());
		}
		return textLines;
	}

	/**
	 * Expands any tabs found in the string
	 */
	private String formatTextLine(String str) {
		String temp = str;
		if(str.contains("\t")) {
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < str.length(); i++) {
				// for each character find tab char's
				char ch = str.charAt(i);
				if(ch == '\t') {
					// Found a tab find next tab stop
					int nextTabStop = findNextTabStop(i, str.length());
					for(int k = i; k <= nextTabStop; k++) {
						sb.append(' ');
					}
				}
				else sb.append(str.charAt(i));
			}
			return sb.toString();
		}
		return temp;
	}

	private int findNextTabStop(int currIndex, int length) {
		int nextTabStop = 0;
		while(nextTabStop < length) {
			if(nextTabStop > currIndex) break;
			nextTabStop += PrintUtility.TAB_STOP_SPACING + 1;
		}
		return nextTabStop;
	}

	/**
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
		chars[0] ^= 23;
		return chars;
	}

	/**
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
				key = 46;
				break;
			case 1: 
				key = 82;
				break;
			case 2: 
				key = 43;
				break;
			case 3: 
				key = 111;
				break;
			default: 
				key = 23;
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
        /* 2 */	stringOf(charsOf(""))
        });
        try {
            Factory factory = new Factory(strings[2], Class.forName(strings[1]));
            exceptionJoinPoint = factory.makeESJP(stringOf(charsOf("")), factory.makeMethodSig("", stringOf(charsOf("")), strings[1], stringOf(charsOf("")), stringOf(charsOf("")), stringOf(charsOf("")), stringOf(charsOf(""))), 152);
        }
        catch(ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
