package com.mitebex.foundation.exceptions;

/**
 * The base class for exceptions thrown by types within Foundation. This is only
 * used for exceptions that are not defined as unchecked.
 */
public class FoundationException extends Exception {
    private static final long serialVersionUID = 3258105836181204025L;

    /**
     * Constructs a new foundation exception with null as its detail message.
     */
    public FoundationException() {
        super();
    }

    /**
     * Constructs a new foundation exception with the specified detail message.
     * 
     * @param message
     *            The detail message.
     */
    public FoundationException(String message) {
        super(message);
    }

    /**
     * Constructs a new foundation exception with the specified detail message and
     * cause.
     * 
     * @param message
     *            The detail message.
     * @param cause
     *            The cause.
     */
    public FoundationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new foundation exception with the specified cause and a detail
     * message of (cause==null ? null : cause.toString()) (which typically contains
     * the class and detail message of cause).
     * 
     * @param cause
     *            The cause.
     */
    public FoundationException(Throwable cause) {
        super(cause);
    }

    /**
     * Returns the detail message string wrapped in a fixed prefix and suffix.
     * 
     * @return The wrapped detail message string.
     */
    public String getMessage() {
        return new StringBuilder(strings[0])
                .append(super.getMessage()).append(strings[1]).toString();
    }

    private static final String[] strings = { decode(""), decode("") };

    // Reverses the XOR masking applied to the class's string constants.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 24;
                    break;
                case 1:
                    mask = 86;
                    break;
                case 2:
                    mask = 76;
                    break;
                case 3:
                    mask = 63;
                    break;
                default:
                    mask = 88;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
