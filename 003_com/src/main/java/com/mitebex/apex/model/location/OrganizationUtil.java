package com.mitebex.apex.model.location;

import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.helper.NullUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OrganizationUtil {
    
    private OrganizationUtil()
    {
        // utility class
        return;
    }

    private static final String IP_ADDRESS_REGEX;
    private static final char SEGMENT_SEPARATOR = '.';
    private static final String URL_PREFIX_WWW;
    private static final String URL_PREFIX_HTTP;

    private static final Log logger = LogFactory.getLog(OrganizationUtil.class);
    private static final String NOT_NULL_MESSAGE;
    static {
        NOT_NULL_MESSAGE = decode("");
        IP_ADDRESS_REGEX = decode("");
        URL_PREFIX_WWW = decode("");
        URL_PREFIX_HTTP = decode("");
    }

    // Strings are stored masked with a repeating five-value XOR key
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int j = 0; j < chars.length; j++)
        {
            int key;
            switch (j % 5) {
            case 0:
                key = 0x50;
                break;
            case 1:
                key = 0x6F;
                break;
            case 2:
                key = 0x3C;
                break;
            case 3:
                key = 0x26;
                break;
            default:
                key = 0x2D;
                break;
            }
            chars[j] = (char) (chars[j] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Manipulates the hostName based on a set of rules... a hostName that is
     * an IP address yields an empty string; If the hostName has only its
     * current domain name attached (e.g., google.com, google.ca) this routine
     * will return an empty string; for a hostName with sub-domain(s) and a domain
     * name, such as www.example.google.com, this method will return the part
     * before the first separator, "www"
     */
    public static String retrieveHostnamePrefixFromHostName(String hostName)
    {
    	
        String retrievedSubDomain = "";
        final int minimumNumberOfSegments = 3;
        // Validate
        if (hostName == null || hostName.matches(IP_ADDRESS_REGEX))
        {
            return retrievedSubDomain;
        }
        // analyze
        int numberOfSegments = calcNumberOfSegments(hostName);
        
        if (numberOfSegments >= minimumNumberOfSegments)
        { // retrieve
            
            int segmentSeparatorIndex = hostName.indexOf(SEGMENT_SEPARATOR) ;
          
            retrievedSubDomain = hostName.substring(0, segmentSeparatorIndex);
        }
        return retrievedSubDomain;

    }

    
    
    /**
     * This method takes a requestUrl e.g: 'http://host.example/report-runner/report.action'
     * and returns only its leading part up to the third occurrence of the
     * separator, or "" if there is none
     */
    public static String retrieveHostnameWithProtocolPort(String requestUrl)
    {
        String hostNameWithProtocolPort = "";
        if (StringUtils.isEmpty(requestUrl) == false) {
            int idx = StringUtils.ordinalIndexOf(requestUrl, "", 3);
            if (idx > 0) {
                hostNameWithProtocolPort = requestUrl.substring(0, idx);
            }
        }
        return hostNameWithProtocolPort;
    }

    
    
    /**
     * This method takes a requestUrl e.g: 'http://subdomain.host.example:port/report-runner/report.action'
     * and splits it into the protocol, hostName and port parts of a
     * three-element array.
     * All values will be "" if the url is invalid 
     */
    public static String[] splitUrlToProtocolHostnamePort(String requestUrl)
    {
        String [] retVal = new String[] { "", "", "" };
        if (StringUtils.isEmpty(requestUrl) == false && 
            requestUrl.toLowerCase().startsWith(URL_PREFIX_HTTP)) {
            
            int atProtocolIdx = StringUtils.ordinalIndexOf(requestUrl, "", 2);
            int atPortIdx = StringUtils.ordinalIndexOf(requestUrl, "", 2);
            if (atProtocolIdx > 1 && 
                atPortIdx > 0 && 
                atProtocolIdx < atPortIdx) {
                retVal[0] = requestUrl.substring(0, atProtocolIdx -2);
                retVal[1] = requestUrl.substring(atProtocolIdx + 1, atPortIdx);
                retVal[2] = requestUrl.substring(atPortIdx + 1, requestUrl.length());
            }
            else if (atProtocolIdx > 0) {
                retVal[0] = requestUrl.substring(0, atProtocolIdx -2);
                retVal[1] = requestUrl.substring(atProtocolIdx + 1, requestUrl.length());
            }
        }
        return retVal;
    }

    private static int calcNumberOfSegments(String input)
    {
        NullUtil.assertNotNull(input, NOT_NULL_MESSAGE);
        int count = 1;
        for (int i = 0; i < input.length(); i++)
        {
            if (input.charAt(i) == SEGMENT_SEPARATOR)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * 
     * This will parse out the domain name (doesn't consider hostname) e.g. example.com
     * "google.com" ==> "google.com"
     * "www.example.com" ==> "example.com"
     * "www.example.co" ==> "example.co" //not considering valid TLD here
     * 
     * @param hostName the host name to parse
     * 
     * @return String domain name from param, no check of valid TLD is done, 
     * 
     * (google.example.com) ==> example.com
     */
    public static String domainNameOnly(String hostName) {
        
        String domainNameOnly = "";
        // Validate
        if (hostName == null || hostName.matches(IP_ADDRESS_REGEX))
        {
            return domainNameOnly;
        }
        // analyze
        int numberOfSegments = calcNumberOfSegments(hostName);
        final int mindomainNameSegments = 2;
        if (numberOfSegments >= mindomainNameSegments)
        { // retrieve

            int domainNameStartIndex = hostName.length();
            int matchcount = 0;
            while (domainNameStartIndex > 0 && matchcount < 2)
            {
                --domainNameStartIndex;
                if (hostName.charAt(domainNameStartIndex) == '.')
                {
                    matchcount++;
                }
            }

            if (domainNameStartIndex > 0)
            {
                // startIndex incremented to account for leading string
                // delimiter when not whole domain e.g example.com
                domainNameStartIndex++;
            }
            domainNameOnly = hostName.substring(domainNameStartIndex, hostName
                    .length());
        }
        return domainNameOnly;
    }
    
    /**
     * Utility method to insert a subdomain into a hostname on the url 
     * Replaces URL_PREFIX_WWW in the url with the organization's hostname prefix
     * @param organization
     * @param url
     */
    public static String insertHostnamePrefix(Organization organization, String url) {
        String returnUrl = url;
        if (organization != null) {
            String subDomain = organization.getHostnamePrefix();
            if (StringUtility.isEmptyString(subDomain) == false)
            {
                returnUrl = url.replace(URL_PREFIX_WWW, subDomain);
            }
        }
        return returnUrl;
    }
}
