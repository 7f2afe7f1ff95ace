package com.mitebex.foundation.interpreter.invoqscript.exceptions;

/**
 * Base class for script exceptions.
 */
public class ScriptException extends Exception {
    private static final long serialVersionUID = 3257289110652923953L;

    /**
     * Text placed after the message.
     */
    private static final String MESSAGE_SUFFIX = decode( "" );

    /**
     * Text placed before the message.
     */
    private static final String MESSAGE_PREFIX = decode( "" );

    /**
     * Default constructor
     */
    public ScriptException() {
    }

    /**
     * Constructor with a message
     *
     * @param message The message
     */
    public ScriptException(String message) {
        super(message);
    }

    /**
     * Constructor with a message
     *
     * @param message The message
     * @param cause   Cause of exception
     */
    public ScriptException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor with a cause
     *
     * @param cause Cause of exception
     */
    public ScriptException(Throwable cause) {
        super(cause);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage() {
        return ( MESSAGE_PREFIX + super.getMessage() + MESSAGE_SUFFIX );
    }

    /**
     * Unscrambles a stored string constant.
     *
     * @param text The scrambled text
     * @return The plain text
     */
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

}
