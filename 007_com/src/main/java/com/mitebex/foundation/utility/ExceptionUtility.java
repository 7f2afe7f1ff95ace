package com.mitebex.foundation.utility;

import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.exceptions.FoundationRuntimeException;

import java.io.Closeable;
import java.io.IOException;

public class ExceptionUtility {
	private static final String nullArgumentMessage;
	
	// Unmask the stored message literal
	static {
		int key2;
		char[] char_array = "".toCharArray();
		int length = char_array.length;
		boolean decrypted = length > 1;
		int index = 0;
		int count_ = length;
		char[] strings = char_array;
		while (true) {
			if (decrypted) {
				if (count_ <= index) {
					break;
				} else {
					decrypted = false;
				}
			} else {
				char[] char_array1 = strings;
				int i = index;
				while (true) {
					char c = char_array1[i];
					switch (index % 5) {
						case 0 :
							key2 = 97;
							break;
						case 1 :
							key2 = 85;
							break;
						case 2 :
							key2 = 84;
							break;
						case 3 :
							key2 = 53;
							break;
						default  :
							key2 = 101;
							break;
					}
					char_array1[i] = (char)(c ^ key2);
					index++;
					if (count_ == 0) {
						char_array1 = strings;
						i = count_;
					} else {
						decrypted = true;
						break;
					}
				}
			}
		}
		nullArgumentMessage = new java.lang.String(strings).intern();
	}
	
	public static Throwable getRoot(Throwable throwable){
		if(throwable == null) {
			throw new FoundationNullArgumentException(nullArgumentMessage);
		}
		Throwable foundThrowable = throwable;
		while(foundThrowable.getCause() != null) {
			foundThrowable = foundThrowable.getCause();
		}
		return foundThrowable;
	}
	
	public static Throwable getDescriptiveRoot(Throwable throwable){
		if(throwable == null) {
			throw new FoundationNullArgumentException(nullArgumentMessage);
		}
		boolean test = true;
		Throwable currentThrowable = throwable;
		Throwable foundThrowable = null;
		if(throwable.getMessage()!=null && throwable.getMessage().trim().length() > 0) {
			foundThrowable = throwable;
		}
		while(test) {
			if(currentThrowable.getCause()  == null) {
				test = false;
				if(foundThrowable != null) {
					return foundThrowable;
				} else {
					return currentThrowable;
				}
			}
			currentThrowable = currentThrowable.getCause();
			if(currentThrowable.getMessage() != null && currentThrowable.getMessage().trim().length() >0 ) {
				foundThrowable = currentThrowable;
			}
		}
		return foundThrowable;
	}

	/**
	 * Closes the stream, reader or writer if there is one; a failure to close is ignored, as
	 * nothing more can be done with it. For use in finally blocks.
	 */
	public static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			// closing failed: the resource is given up all the same
		}
	}

	/**
	 * Returns the throwable as an unchecked exception, for {@code throw recastToRuntime(e)}: a
	 * RuntimeException as it is, an Error is thrown at once, anything else wrapped in a
	 * FoundationRuntimeException.
	 */
	public static RuntimeException recastToRuntime(Throwable throwable) {
		if (throwable == null) {
			throw new FoundationNullArgumentException(nullArgumentMessage);
		}
		if (throwable instanceof RuntimeException) {
			return (RuntimeException) throwable;
		}
		if (throwable instanceof Error) {
			throw (Error) throwable;
		}
		return new FoundationRuntimeException(throwable);
	}

	/**
	 * Throws a FoundationRuntimeException with the given message and the throwable as its cause.
	 */
	public static void rethrowAsRuntimeWithMessage(String message, Throwable throwable) {
		throw new FoundationRuntimeException(message, throwable);
	}
}
