/*
 * Maps the characters that can mark a line's level in the text form of a hierarchy to constants,
 * and maps a character back to its constant.
 */
package com.quabelor.reb.client.properties;

/**
 * The characters that mark the level of a line in the text form of a hierarchy.
 */
public enum HierarchyDelimiter
{
    SPACE(' '),
    TAB('\t'),
    DASH('-');

    private final char symbol;

    private HierarchyDelimiter(char symbol)
    {
        this.symbol = symbol;
    }

    public char getSymbol()
    {
        return symbol;
    }

    /**
     * @throws IllegalArgumentException when the character is no delimiter
     */
    public static HierarchyDelimiter createFromCharValue(char symbol)
    {
        for (HierarchyDelimiter delimiter : values())
        {
            if (delimiter.symbol == symbol)
            {
                return delimiter;
            }
        }
        // Any other character, for example '.', fails here, and the message holds the character
        // itself, so a bad tab shows only as whitespace.
        throw new IllegalArgumentException("invalid delimiter " + symbol);
    }
}
