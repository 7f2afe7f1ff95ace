/*
 * Shows error dialogs for recoverable and fatal failures; for fatal ones it also prints the trace
 * to the console and appends it to a log file, then ends the JVM with status -1. The static
 * initializer first fills a table of 13 strings from stored literals. It then builds the two
 * AspectJ join points handed to the ExceptionLogging aspect, gives all nine message fields
 * fallback values, and calls initialize, which replaces them with text looked up through
 * Resources. nonfatalInform and fatal only read those fields, and ErrorDialog builds the window.
 */
package com.mitebex.foundation.utility;

import com.mitebex.foundation.log.ExceptionLogging;

import java.awt.Component;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/*
 * ErrorHandler.java
 *	
 *
 * COMMENTS
 *
 *   This class is a utility class to manage the mechanics of error handling. 
 * The class provides two different severity methods: non-fatal or fatal.
 * Non-fatal errors allow you to capture information about the error without 
 * terminating the program, and should be used when the program only needs
 * to be informed of some problem.
 * Fatal errors on the other hand will terminate the program upon completion.
 * They are designed to be used when a critical error has occurred
 * and the program should be terminated. All fatal errors are always logged.
 */

public class ErrorHandler{
	// Non-fatal error resources
  private static 	String				NON_FATAL_TITLE;
  private static		String				NON_FATAL_HEADER;
  private static		String				NON_FATAL_FOOTER;
  
  // Fatal error resources
  private static		String				FATAL_TITLE;
  private static		String				FATAL_HEADER;
  private static		String				FATAL_FOOTER;  
  /**
   * Package-private, unlike the other message fields, so other classes in this package can read
   * these three texts.
   */
  static		String				OK;
  static		String				DETAILS;
  static	String				HIDE;
	
	/**
	 * Single-entry array given to the Resources constructor in initialize, so it must be set
	 * before initialize runs.
	 */
	private static String []	RESOURCES;
	
	/**
	 * Passed with the caught throwable to the ExceptionLogging aspect: initJoinPoint from the
	 * catch in initialize, logJoinPoint from the catch in log.
	 */
	private static final JoinPoint.EnclosingStaticPart initJoinPoint;
	private static final JoinPoint.EnclosingStaticPart logJoinPoint;
	
	/**
	 * Index 0 is the header line and index 1 the file name used by log, indexes 2 to 10 are the
	 * keys initialize looks up, and 11 and 12 are the file name and class name given to the
	 * AspectJ Factory.
	 */
	private static final String [] strings;
	
	static {
		try {
			String[] values = new String[13];
			String[] strings_ = values;
			int count = 0;
			String decrypted = "";
			int stringKey = -1;
			// stringKey starts at -1, so the default case stores the first result at index 0 and
			// moves to key 0; each case k then stores at index k+1, until case 11 stores at index
			// 12 and breaks out, so each of the 13 slots is written once.
			while (true) {
				String string = strings(strings(decrypted));
				switch (stringKey) {
					case 0 :
						strings_[count] = string;
						strings_ = values;
						count = 2;
						decrypted = "";
						stringKey = 1;
						continue;
					case 1 :
						strings_[count] = string;
						strings_ = values;
						count = 3;
						decrypted = "";
						stringKey = 2;
						continue;
					case 2 :
						strings_[count] = string;
						strings_ = values;
						count = 4;
						decrypted = "";
						stringKey = 3;
						continue;
					case 3 :
						strings_[count] = string;
						strings_ = values;
						count = 5;
						decrypted = "";
						stringKey = 4;
						continue;
					case 4 :
						strings_[count] = string;
						strings_ = values;
						count = 6;
						decrypted = "";
						stringKey = 5;
						continue;
					case 5 :
						strings_[count] = string;
						strings_ = values;
						count = 7;
						decrypted = "";
						stringKey = 6;
						continue;
					case 6 :
						strings_[count] = string;
						strings_ = values;
						count = 8;
						decrypted = "";
						stringKey = 7;
						continue;
					case 7 :
						strings_[count] = string;
						strings_ = values;
						count = 9;
						decrypted = "";
						stringKey = 8;
						continue;
					case 8 :
						strings_[count] = string;
						strings_ = values;
						count = 10;
						decrypted = "";
						stringKey = 9;
						continue;
					case 9 :
						strings_[count] = string;
						strings_ = values;
						count = 11;
						decrypted = "";
						stringKey = 10;
						continue;
					case 10 :
						strings_[count] = string;
						strings_ = values;
						count = 12;
						decrypted = "";
						stringKey = 11;
						continue;
					case 11 :
						strings_[count] = string;
						break;
					default : 
						strings_[count] = string;
						strings_ = values;
						count = 1;
						decrypted = "";
						stringKey = 0;
						continue;
				}
				break;
			}
			// Assigned only after the loop, since a static final field takes exactly one
			// assignment.
			strings = values;
			
			// Static join points handed to the exception logging aspect
			Factory factory = new Factory(strings[11], Class.forName(strings[12]));
			initJoinPoint = factory.makeESJP(strings(strings("")),
					factory.makeMethodSig("", strings(strings("")), strings[12], "", "", "", strings(strings(""))), 83);
			logJoinPoint = factory.makeESJP(strings(strings("")),
					factory.makeMethodSig("", strings(strings("")), strings[12], strings(strings("")), strings(strings("")), "", strings(strings(""))), 183);
			
			// Same stepping as the first loop: the default case sets NON_FATAL_TITLE, then keys 0
			// to 6 set the other fields in declaration order, so every field has a fallback before
			// initialize tries to replace it.
			String encoded = "";
			int resourceKey = -1;
			while (true) {
				String resource = strings(strings(encoded));
				switch (resourceKey) {
					case 0 :
						NON_FATAL_HEADER = resource;
						encoded = "";
						resourceKey = 1;
						continue;
					case 1 :
						NON_FATAL_FOOTER = resource;
						encoded = "";
						resourceKey = 2;
						continue;
					case 2 :
						FATAL_TITLE = resource;
						encoded = "";
						resourceKey = 3;
						continue;
					case 3 :
						FATAL_HEADER = resource;
						encoded = "";
						resourceKey = 4;
						continue;
					case 4 :
						FATAL_FOOTER = resource;
						// OK takes the raw table entry here rather than the loop result;
						// initialize later overwrites it with looked-up text.
						OK = strings[6];
						encoded = "";
						resourceKey = 5;
						continue;
					case 5 :
						DETAILS = resource;
						encoded = "";
						resourceKey = 6;
						continue;
					case 6 :
						HIDE = resource;
						// RESOURCES must exist before initialize builds Resources from it, and
						// initJoinPoint must already be set because the catch in initialize uses
						// it.
						RESOURCES = new java.lang.String[] { strings(strings("")) };
						initialize();
						break;
					default  :
						NON_FATAL_TITLE = resource;
						encoded = "";
						resourceKey = 0;
						continue;
				}
				break;
			}
		} catch (java.lang.Throwable java_lang_Throwable) {
			// lamdaThrow rethrows the original throwable unwrapped, even a checked one; the JVM
			// reports a non-Error failure here as ExceptionInInitializerError.
			throw lamdaThrow(java_lang_Throwable);
		}
	}
	
  //---------------------------------------------------------------------------
  // Initialize the internationalization protocols
  //
  private static void initialize() {
 	try	{
     Resources	resources;
     resources	= new Resources(RESOURCES);
      
     // Initialize the nonfatal resources     
     NON_FATAL_TITLE = resources.getString(strings[5]);
     NON_FATAL_HEADER = resources.getString(strings[3]);
 		 NON_FATAL_FOOTER = resources.getString(strings[7]);
 		        
     // Initialize the fatal resources
     FATAL_TITLE = resources.getString(strings[10]);
     FATAL_HEADER = resources.getString(strings[9]);
     FATAL_FOOTER = resources.getString(strings[2]);
          
     // Initialize the default resources
     OK	= resources.getString(strings[6]);
     DETAILS = resources.getString(strings[8]);
     HIDE = resources.getString(strings[4]);
 } catch(Throwable  exception) {
 	// The failure goes to the logging aspect and is not rethrown, so the class still loads with
 	// its fallback texts.
 	ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(exception, initJoinPoint);
 } 
  }
  //---------------------------------------------------------------------------
 	// Public method, issued a nonfatal error.
 	//
  public static void nonfatalInform(Component parent, Throwable exception) {
    // Only shows the exception; nothing is logged and the program keeps running.
    ErrorDialog dialog = new ErrorDialog(parent, NON_FATAL_TITLE,
                                         NON_FATAL_HEADER, NON_FATAL_FOOTER);
    dialog.setException(exception);
    dialog.setVisible(true);
  }
  //---------------------------------------------------------------------------
  // Public method, issued when we throw a fatal exception
  //
  public static void fatal(Component parent, Throwable exception) {
    ErrorDialog dialog = new ErrorDialog(parent, FATAL_TITLE, FATAL_HEADER,
                                         FATAL_FOOTER);
    dialog.setException(exception);
    dialog.setVisible(true);
    // Logging runs after setVisible returns and before exit, and status -1 ends the JVM, so no
    // code after a call to fatal runs.
    log(exception);
    System.exit(-1);
  }
  //---------------------------------------------------------------------------
    // Get the stack trace as a string.
  public static String getStackTrace(Throwable throwable) {
    String result;
    StringWriter writer = new StringWriter();
    java.io.PrintWriter printer = new PrintWriter(writer);
    // A null throwable throws NullPointerException here.
    throwable.printStackTrace(printer);
    // Flushing before reading the StringWriter makes sure everything printed is in the result.
    printer.flush();
    result = writer.toString();
    printer.close();
    return result;
  }
  //---------------------------------------------------------------------------
  //  Logs any fatal error when thrown
  //
  private static void log(Throwable throwable) {
    PrintWriter writer = null;
    // The trace goes to standard output first, so it is still seen if the file cannot be opened.
    throwable.printStackTrace(System.out);
    try {
      // Append mode, so each fatal error adds one entry: header line, date, message and trace,
      // separated by blank lines.
      writer = new PrintWriter(new FileOutputStream(strings[1], true));
      writer.println(strings[0]);
      writer.println();
      writer.println(new Date());
      writer.println();
      writer.println(throwable.getMessage());
      writer.println();
      throwable.printStackTrace(writer);
      writer.println();
    } catch (Throwable error) {
      // A failure while writing the log goes to the aspect and is shown in a non-fatal dialog with
      // no parent; fatal still exits afterwards.
      ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(error, logJoinPoint);
      nonfatalInform(null, error);
    } finally {
      // writer stays null when the FileOutputStream could not be created; otherwise close also
      // flushes the printed entry.
      if ( writer != null) {
        writer.close();
      }
    }
  }
  
	// First step of unmasking a stored literal: short values get their
	// first character flipped.
	private static char[] strings(final java.lang.String string) {
		char[] char_array = string.toCharArray();
		if (char_array.length < 2) {
			char_array[0] ^= 37;
		}
		return char_array;
	}
	
	// Second step of unmasking: each character is xor-ed with a five-value key.
	private static java.lang.String strings(final char[] string_array) {
		int key2;
		int length = string_array.length;
		// For two or more characters decrypted starts true, and each round turns it off, xors the
		// character at index with the key for index % 5, and turns it back on; position 7, for
		// example, uses key 4. When index reaches length the interned String is returned. A single
		// character skips the first check and is xored once with 95, on top of the 37 from the
		// first step.
		boolean decrypted = length > 1;
		int index = 0;
		while (true) {
			if (decrypted) {
				if (length <= index) {
					return new java.lang.String(string_array).intern();
				} else {
					decrypted = false;
				}
			} else {
				char[] char_array = string_array;
				int i = index;
				while (true) {
					char c = char_array[i];
					switch (index % 5) {
						case 0 :
							key2 = 95;
							break;
						case 1 :
							key2 = 23;
							break;
						case 2 :
							key2 = 4;
							break;
						case 3 :
							key2 = 83;
							break;
						default  :
							key2 = 37;
							break;
					}
					char_array[i] = (char)(c ^ key2);
					index++;
					if (length == 0) {
						char_array = string_array;
						i = length;
					} else {
						decrypted = true;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * The cast to T is erased, so any throwable, checked or not, is rethrown without wrapping; the
	 * RuntimeException return type only lets callers write throw before the call.
	 */
	private static <T extends java.lang.Throwable> java.lang.RuntimeException lamdaThrow(java.lang.Throwable throwable) throws T {
		throw (T)throwable;
	}
}
