/*
 * Pairs a token with replacement text. replaceAll uses String.replaceAll, so the token is a
 * regular expression, and '$' or '\' in the value act as group references or escapes.
 */
package com.mitebex.installer.support.jdbc;

public class SQLToken {

    private String token = null;
    private String value = null;


    /**
     * SQLToken
     * @param token
     * @param value
     */
    public SQLToken( String token, String value ) {
        this.token = token;
        this.value = value;
    }


    /**
     * replaceAll
     * @param input
     * @return
     */
    public String replaceAll( String input ) {
        return input.replaceAll( token, value );
    }

    public String getToken() {
        return token;
    }

    public String getValue() {
         return value;
    }
}
