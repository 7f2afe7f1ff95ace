/*
 * Builds the request parameter list for a Voxeo HTTP provider and marks each entry whose lowercase
 * name is a key in a static table with a system flag. getParametersAndSystemFlags reads the
 * inherited parameters. When there are none, it returns the table's own entries, all flagged;
 * otherwise it copies each parameter in order and flags it only the first time its table name
 * appears. The table is filled once, at class load, by passing each literal through xorChars and
 * then decodeString. The token id is held and returned as is.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.model.engines.providers.parameter.CustomNameValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.NameValuePair;

/**
 * VoxeoServiceProvider
 * provider class for Voxeo
 */
public class VoxeoServiceProvider extends HttpClientDefaultServiceProvider {
    /**************************************************************
     * Variables
     *************************************************************/
    private static final long serialVersionUID = -3565091916097814337L;
    
    /**
     * Lookups use the parameter name in lowercase, so only keys stored in lowercase can ever
     * match.
     */
    private static Map<String, String> SYSTEM_PARAMETERS = new HashMap<String, String>();
    static {
        SYSTEM_PARAMETERS.put(decodeString(xorChars("")), decodeString(xorChars("")));
        SYSTEM_PARAMETERS.put(decodeString(xorChars("")), decodeString(xorChars("")));
    }

    private String tokenId;
    
    public VoxeoServiceProvider() {
        setProtocolCategory(MessageProtocol.VOXEO);
    }
    
    /**************************************************************
     * Public Methods
     *************************************************************/
    /**
     * getParametersAndSystemFlags
     * returns the parameters, flagging the Voxeo system parameters
     * @return a list of parameter objects
     */
    public List<CustomNameValuePair> getParametersAndSystemFlags() {
        List<CustomNameValuePair> params = new ArrayList<CustomNameValuePair>();
        List<NameValuePair> superParams = super.getParameters();
        // A null list and an empty list both produce the table defaults, so a provider with no
        // configured parameters still gets every system entry.
        if (superParams == null || superParams.isEmpty()) {
            if (superParams == null) {
                superParams = new ArrayList<NameValuePair>();
            }
            Set<Map.Entry<String, String>> defParams = SYSTEM_PARAMETERS.entrySet();
            for (Map.Entry<String, String> sysParam : defParams) {
                params.add(new CustomNameValuePair(sysParam.getKey(), 
                    sysParam.getValue(), true));
            }
        } else {
            // setNames holds lowercase names that have already been flagged. For example, if "Abc"
            // and then "ABC" both match the key "abc", the first is flagged and the second is
            // still added, but through the unflagged constructor rather than being dropped.
            Set<String> setNames = new HashSet<String>();
            for (NameValuePair dataParam : superParams) {
                if (SYSTEM_PARAMETERS.containsKey(dataParam.getName().toLowerCase())
                    && !setNames.contains(dataParam.getName().toLowerCase())) {
                    params.add(new CustomNameValuePair(dataParam.getName(), 
                        dataParam.getValue(), true));
                    setNames.add(dataParam.getName().toLowerCase());
                } else {
                    params.add(new CustomNameValuePair(dataParam.getName(), 
                        dataParam.getValue()));
                }
            }
        }
        return params;
    }
   
    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }
    
    // first decoding step of the obfuscated strings: single chars get an extra xor
    private static char[] xorChars(String str) {
        char[] strChars = str.toCharArray();
        // Only a one-character input gets this extra xor with 0x7e; longer inputs pass through
        // unchanged before decodeString applies its key.
        if (strChars.length == 1) {
            strChars[0] ^= 0x7e;
        }
        return strChars;
    }
    
    private static String decodeString(char[] str) {
        // Each char is xored with the key char at index i mod 5, so index 7 uses keyChars[2];
        // intern returns the canonical shared instance.
        final char[] keyChars = {65, 59, 1, 117, 126};
        int keySize = keyChars.length;
        for (int i = 0, max = str.length; i < max; i++) {
            str[i] = (char) (str[i] ^ keyChars[i % keySize]);
        }
        return (new String(str)).intern();
    }
}
