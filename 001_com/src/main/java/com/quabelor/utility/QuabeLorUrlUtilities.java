package com.quabelor.utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.Assert;

/**
 * Consolidate utility methods having to do with URLs.
 */
public class QuabeLorUrlUtilities
{

    private static final String QUABELOR = "quabelor";

    /**
     * Group 2 is everything after the optional protocol up to the first slash, so any port or path
     * is dropped. An empty string does not match.
     */
    private static Pattern customerPattern = Pattern.compile("(http://|https://)?([^/]+).*"); //optional protocol, then the host part

    public static String getInstanceName( String webServerUrl )
    {

        Matcher m = customerPattern.matcher( webServerUrl );

        if ( m.matches() ) {
            return resolveCustomerFromDomain( m.group( 2 ) ); //host part without protocol or path
        } else {
            return resolveCustomerFromDomain( webServerUrl );
        }
    }

    /**
     * Percent-encode using UTF-8
     *
     * @param s URL string to encode
     * @return percent-encoded string
     */
    public static String encode( String s )
    {
        try {
            // URLEncoder does form encoding and turns spaces into '+'. A literal '+' has already
            // become %2B, so this replace only changes spaces.
            return URLEncoder.encode( s, "UTF-8" ).replace( "+", "%20" );
        } catch ( UnsupportedEncodingException e ) {
            throw new RuntimeException( "Missing UTF-8 encoding", e );
        }
    }

    /**
     * @param domain - the domain of the webserver (no protocol) ie sales-cs3.quabelor.com
     *
     * @return the customer name eg sales-cs3.quabelor.com returns sales-cs3
     */
    private static String resolveCustomerFromDomain( String domain )
    {

        Assert.notNull( domain, "[Assertion failed] - this argument is required; it must not be null" );
        Stack<String> parts = new Stack<String>();
        parts.addAll( Arrays.asList( domain.split( "\\.") ) );

        String customer;

        if ( parts.lastIndexOf( QUABELOR ) > 0 )
            {
                // The top of the stack is the last label. Popping works leftward to the "quabelor"
                // label, so "sales-cs3.hosted.quabelor.com" pops "com" and then "quabelor".
                while ( !parts.peek().equals( QUABELOR ) )
                    {
                        parts.pop();
                    }
                parts.pop();
                final List<String>
                        popTheseIfInFrontOfQuabelor =
                        Arrays.asList( "hosted", "hosted-dev", "shared-dev", "tst" );
                // This drops one environment label, such as "hosted", so the label before it
                // becomes the customer.
                if ( parts.size() > 1 && popTheseIfInFrontOfQuabelor.contains( parts.peek() ) )
                    {
                        parts.pop();
                    }
                customer = parts.pop();
            }
        else
            {
                // Without a "quabelor" label after another label, the first label is the customer.
                customer = parts.elementAt( 0 );
            }

        // cs1 on a .com.au domain is the cs1au instance
        if ( customer.equals( "cs1" ) && domain.endsWith( ".com.au" ) )
            {
                customer = "cs1au";
            }

        return customer;
    }

}
