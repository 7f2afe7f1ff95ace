/*
 * Parses and reports the command line of the file encryption tools. parseArguments checks the
 * argument count, the mode against the tool's own list, the optional flag and that the input file
 * exists. It then builds the Mode constant from the mode name and the flag. usage prints the
 * format together with the error that parseArguments threw.
 */
package com.mitebex.foundation.security;

import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * Command line of the file encryption tools:
 * {@code <mode> [-properties] <inFile> <outFile>}.  Without {@code -properties} the whole file is
 * encrypted or decrypted; with it, only the values of a properties file.
 */
public final class ConsoleUtil
{
    private static final String PROPERTIES_OPTION = "-properties";

    /**
     * What a tool is asked to do.
     */
    public enum Mode
    {
        ENCRYPT_FILE,
        ENCRYPT_PROPERTIES,
        DECRYPT_FILE,
        DECRYPT_PROPERTIES
    }

    /**
     * A parsed command line.
     */
    public static final class Operation
    {
        public final Mode mode;
        public final String inFile;
        public final String outFile;

        Operation(Mode mode, String inFile, String outFile)
        {
            this.mode = mode;
            this.inFile = inFile;
            this.outFile = outFile;
        }

        @Override
        public String toString()
        {
            // Example output: ENCRYPT_FILE: a.txt -> b.bin
            return mode + ": " + inFile + " -> " + outFile;
        }
    }

    private ConsoleUtil()
    {
    }

    /**
     * Parses {@code <mode> [-properties] <inFile> <outFile>}.
     *
     * @param modes the modes the tool supports ("encrypt", "decrypt")
     * @param args the command line
     * @return the operation
     * @throws FoundationInvalidArgumentException if the command line is wrong or the input file
     *         does not exist
     */
    public static Operation parseArguments(String[] modes, String[] args)
    {
        // Three arguments mean mode, input and output; with four, the option can only be the
        // second.
        if (args == null || args.length < 3 || args.length > 4)
        {
            throw new FoundationInvalidArgumentException("Wrong number of arguments");
        }
        // The name is lower-cased for the lookup, so modes must list lower-case names.
        String modeName = args[0].toLowerCase(Locale.ROOT);
        if (!Arrays.asList(modes).contains(modeName))
        {
            throw new FoundationInvalidArgumentException("Unsupported mode: " + args[0]);
        }
        boolean properties = args.length == 4;
        if (properties && !PROPERTIES_OPTION.equalsIgnoreCase(args[1]))
        {
            throw new FoundationInvalidArgumentException("Unknown option: " + args[1]);
        }
        // Counting from the end picks the same two files whether or not the option is present.
        String inFile = args[args.length - 2];
        String outFile = args[args.length - 1];
        // Only the file system is checked here, not the class path, and the output file is not
        // checked at all.
        if (!new File(inFile).exists())
        {
            throw new FoundationInvalidArgumentException("Input file does not exist: " + inFile);
        }
        // Example: encrypt -PROPERTIES in out gives ENCRYPT_PROPERTIES. A listed mode other than
        // encrypt or decrypt passes the lookup but makes valueOf throw IllegalArgumentException.
        Mode mode = Mode.valueOf(modeName.toUpperCase(Locale.ROOT) + (properties ? "_PROPERTIES" : "_FILE"));
        return new Operation(mode, inFile, outFile);
    }

    /**
     * Prints the command line format and the error.
     *
     * @param modes the modes the tool supports
     * @param e the error
     */
    public static void usage(String[] modes, Exception e)
    {
        // Prints to standard output, with the modes joined by a vertical bar.
        System.out.println("Usage: <" + String.join("|", modes) + "> [" + PROPERTIES_OPTION + "] <inFile> <outFile>");
        System.out.println("  " + PROPERTIES_OPTION + "  only the values of a properties file; without it the whole file");
        System.out.println(e.getLocalizedMessage());
    }
}
