package com.mitebex.foundation.utility;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.LogMessages;

import java.util.StringTokenizer;

/**
 * The sole purpose of this utility is to facilitate the parsing of a query
 * string and extract values corresponding to the passed parameters.
 * 
 * Suppose: you have QueryString=name1=value1;name2=value2
 * 
 * An instance of this class would facilitate the retrieval of name/value pair
 * as follows.
 * 
 * getParameter("name1") would return value1
 * getParameter("name2") would return value2
 */
public class HttpRequestParser extends FoundationObject {
    // Statics //
    public static final String DEFAULT_DELIMITER = ";";
    // encoded string constant, returned when no delimiter is set
    private static final String FALLBACK_DELIMITER = decode("");
    // Instance Variables //
    private String queryString;
    private String delimiter = DEFAULT_DELIMITER;

    /**
     * Parameral constructor.
     * 
     * @param queryString the query string that we're interested in parsing.
     * @param delimiter the delimiter to use while get the query string.
     */
    public HttpRequestParser(String queryString, String delimiter) {
        this.queryString = queryString;
        this.delimiter = delimiter;
    }

    /**
     * Returns the specific value of the name/value pair corresponding to the
     * passed parameter name.
     * 
     * @param paramName the name of the parameter.
     * @return the value of the parameter, or null if it is not found.
     */
    public String getParameter(String paramName) {
        // check if the argument is valid.
        if (paramName == null) {
            throw new RuntimeException(logString(LogMessages.INVALID_PARA));
        }
        String queryString = getQueryString();

        // nothing to parse without a query string.
        if (queryString == null) {
            return null;
        }
        StringTokenizer tokenizer = new StringTokenizer(queryString, getDelimiter());

        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();

            // skip parameters without a value (nothing after the first =).
            if (token.trim().indexOf('=') == token.trim().length() - 1) {
                continue;
            }
            StringTokenizer nameValueTokenizer = new StringTokenizer(token, "=");

            // if we found a match for the parameter name.
            if (nameValueTokenizer.hasMoreTokens()
                    && nameValueTokenizer.nextToken().equals(paramName)) {
                if (!nameValueTokenizer.hasMoreTokens()) {
                    continue;
                }
                // the value is all after the first =, so any = in it (also at
                // its end, as in base64 padding) is kept in the right order.
                String value = token.substring(token.indexOf('=') + 1);

                // return the match value.
                return value;
            }
        }
        return null;
    }

    /**
     * Returns the associated query string that we're interested in parsing
     * query string.
     * 
     * @return the query string.
     */
    public String getQueryString() {
        return queryString;
    }

    /**
     * Sets the query string to be parsed in later invocation to retrieve parser
     * parameters.
     * 
     * @param queryString the query string to be parsed.
     */
    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    /**
     * Returns the associated delimiter to use while get the query string.
     * 
     * @return the delimiter.
     */
    public String getDelimiter() {
        if (delimiter == null) {
            return FALLBACK_DELIMITER;
        }
        return delimiter;
    }

    /**
     * @param delimiter the delimiter.
     */
    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    // decodes an obfuscated string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
