package com.mitebex.foundation.exceptions;

/**
 * The base class for exceptions thrown by types within Foundation. This is only
 * used for exceptions that are defined as unchecked.
 */
public class FoundationRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 3546922472181413680L;

    /**
     * Creates a new runtime exception. The exception is created without a detail message.
     */
    public FoundationRuntimeException() {
        super();
    }

    /**
     * Creates a new runtime exception. The exception is created with the detail message
     * supplied.
     * 
     * @param message
     *            The detail message.
     */
    public FoundationRuntimeException(String message) {
        super(message);
    }
    
    /**
     * Creates a new runtime exception. The exception is created with the root
     * cause.
     * 
     * @param cause
     *            The cause.
     */
    public FoundationRuntimeException(Throwable cause) {
        super(cause);
    }

    /**
     * Creates a new runtime exception. The exception is created with the detail
     * message and root cause supplied.
     * 
     * @param message
     *            The detail message.
     * @param cause
     *            The cause.
     */
    public FoundationRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
    
    /**
     * Returns the detail message wrapped in a fixed prefix and suffix.
     * 
     * @return The wrapped detail message.
     */
    public String getMessage() {
        return new StringBuilder(strings[0]).append(super.getMessage()).append(strings[1]).toString();
    }
    
    public String getRawMessage() {
        return super.getMessage();
    }

    /** Flags the obfuscated classes read and write only in branches that never run; they stay 0/false. */
    public static int z;
    public static boolean flag;
    public static int counter;

    private static final String[] strings = { decode(""), decode("") };

    // Reverses the XOR masking applied to the class's string constants.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 20;
                    break;
                case 1:
                    mask = 68;
                    break;
                case 2:
                    mask = 75;
                    break;
                case 3:
                    mask = 95;
                    break;
                default:
                    mask = 35;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
