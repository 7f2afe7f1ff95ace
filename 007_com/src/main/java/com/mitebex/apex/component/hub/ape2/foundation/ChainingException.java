package com.mitebex.apex.component.hub.ape2.foundation;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Any exception which extends from the ChainingException is capable of
 * "chaining" another exception underneath itself as a "parent cause",
 * so that a full chain of exceptions can be printed to a User's out stream.
 * This often helps when tracing down/developing code to identify the root of the problem.
 */
public class ChainingException extends Exception
{
	/**
	 * Keep this fixed so serialized instances stay readable after changes to the class.
	 */
	private static final long serialVersionUID = -1441800661313955863L;

	/** parent exception - the root cause of why this exception was triggered.*/
	private Throwable chain;

	public static int flag;

	/**
	 * Default constructor
	 */
	public ChainingException()
	{
		super();
	}

	/**
	 * Contructor including a message
	 * @param message the detail message
	 */
	public ChainingException(String message)
	{
		super(message);
	}

	/**
	 * Constructor for this class
	 * @param cause the chained exception
	 */
	public ChainingException(Throwable cause)
	{
		super();
		this.setChain(cause);
	}

	/**
	 * Constructor for this class with a custom message
	 * @param message the detail message
	 * @param cause the chained exception
	 */
	public ChainingException(String message, Throwable cause)
	{
		super(message);
		this.setChain(cause);
	}

	/**
	 * Sets the chained cause.
	 * @param cause the chained exception
	 */
	private void setChain(Throwable cause)
	{
		// The cause is kept apart from Throwable's own cause, so getCause() does not return it and
		// only the printStackTrace overrides print it. A null cause leaves the output the same as
		// a plain Throwable's.
		chain = cause;
	}

	/**
	 * Override print to standard errorStream method
	 */
	public void printStackTrace()
	{
		// Goes through the PrintStream override so that the chained cause is printed too.
		this.printStackTrace(System.err);
	}

	/**
	 * Override the print accepting a PrintStream
	 * @param os the stream to print to
	 */
	public void printStackTrace(PrintStream os)
	{
		super.printStackTrace(os);

		// chained exception
		if (chain != null)
		{
			os.println(chain.toString());
			// When the cause is itself a ChainingException, this calls its override, so every link
			// of the chain is printed in turn.
			chain.printStackTrace(os);
		}
	}

	/**
	 * Override the print accepting a PrintWriter
	 * @param wr the writer to print to
	 */
	public void printStackTrace(PrintWriter wr)
	{
		super.printStackTrace(wr);

		// chained exception
		if (chain != null)
		{
			wr.println(chain.toString());
			chain.printStackTrace(wr);
		}
	}
}
