/*
 * Models an alias that points at a target URL, holding the host, a lookup key, an expiry timestamp
 * and a map of parameters that is created on first use. Before getAliasUrl is called, the host,
 * alias context and key must all be set; it checks them in that order and joins them into the
 * alias address. getTargetUrl(boolean) and getQueryString read the same parameter map, and a
 * static block fills the string table used for appended text and exception messages once, when the
 * class loads.
 */
package com.mitebex.apex.model.alias;

import com.mitebex.apex.exceptions.TelviRoIncompleteInitializationException;
import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.foundation.utility.StringUtility;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class URLAliasImpl extends TelviRoModelObject implements URLAlias {

    /**
     * Four entries filled by the static block: entry 0 is appended by getTargetUrl(boolean), and
     * entries 2, 3 and 1 are the messages for a missing host, context and key in getAliasUrl.
     */
    private static final String[] strings;

    private String targetUrl;
    private String host;
    private String key;
    private Timestamp expiryDate;
    /**
     * Stays null until getParameters creates an empty HashMap, so passing null to setParameters
     * just returns it to that lazy state.
     */
    private Map<String, String> parameters;

    /**
     * Transient, so Java serialization skips it and a restored copy carries no context until
     * setUrlAliasContext is called again.
     */
    private transient String urlAliasContext;

    public URLAliasImpl() {
    }

    /**
     * The expiry is counted from the moment this constructor runs, not from when the alias is
     * later stored or used.
     */
    public URLAliasImpl(String targetUrl, String host, int expiryInterval) {
        this.setTargetUrl(targetUrl);
        this.setHost(host);
        this.setExpiryInterval(expiryInterval);
    }

    @Override
    public String getTargetUrl() {
        return targetUrl;
    }

    @Override
    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public void setHost(String host) {
        this.host = host;
        if (host.endsWith("")) {
            this.host = host.substring(0, (host.length() - 1));
        }
    }

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public Timestamp getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Timestamp expiryDate) {
        this.expiryDate = expiryDate;
    }

    @Override
    public void setExpiryInterval(int seconds) {
        // The current time plus the given seconds; for example 3600 at 10:00:00 gives 11:00:00,
        // while a negative value gives a time already past.
        Calendar expDate = Calendar.getInstance();
        expDate.add(Calendar.SECOND, seconds);
        this.expiryDate = new Timestamp(expDate.getTime().getTime());
    }

    public Map<String, String> getParameters() {
        if (this.parameters == null) this.parameters = new HashMap<String, String>();

        return this.parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    @Override
    public void addParameter(String name, String value) {
        // HashMap put replaces any earlier value under the same name, so each name holds at most
        // one value.
        getParameters().put(name, value);
    }

    @Override
    public String removeParameter(String name) {
        // Returns the value that was removed, or null when the name was absent.
        return getParameters().remove(name);
    }

    @Override
    public String getParameter(String name) {
        return getParameters().get(name);
    }

    @Override
    public boolean hasParameters() {
        return !getParameters().isEmpty();
    }

    @Override
    public String getTargetUrl(boolean appendGeneratedParameters) {
        StringBuffer buffer = new StringBuffer(getTargetUrl());
        // With the flag false or no parameters, the target URL comes back unchanged; otherwise the
        // key is appended, but the parameter values are not, since getQueryString renders those.
        if (appendGeneratedParameters && !getParameters().isEmpty()) {
            if (buffer.indexOf("") > -1) {
                buffer.append("");
            } else {
                buffer.append("");
            }
            buffer.append(strings[0]);
            buffer.append("");
            buffer.append(getKey());
        }
        return buffer.toString();
    }

    @Override
    public String getAliasUrl() {
        // The three checks run in a fixed order, so the first empty field decides which table
        // message is thrown.
        if (StringUtility.isEmptyString(this.getHost())) {
            throw new TelviRoIncompleteInitializationException(strings[2]);
        }
        if (StringUtility.isEmptyString(this.getUrlAliasContext())) {
            throw new TelviRoIncompleteInitializationException(strings[3]);
        }
        if (StringUtility.isEmptyString(this.getKey())) {
            throw new TelviRoIncompleteInitializationException(strings[1]);
        }
        // Plain concatenation with no separators, so any slashes come from setUrlAliasContext's
        // normalising of the context.
        StringBuffer buffer = new StringBuffer(getHost());
        buffer.append(getUrlAliasContext());
        buffer.append(getKey());
        return buffer.toString();
    }

    @Override
    public String getQueryString() {
        // An empty map yields an empty string.
        StringBuffer buffer = new StringBuffer();
        getQueryParameters(buffer);
        return buffer.toString();
    }

    private void getQueryParameters(StringBuffer buffer) {
        // Entries come out in HashMap iteration order, which is unspecified, so parameter order in
        // the string is not stable.
        for (Iterator iterator = getParameters().entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry parameter = (Map.Entry) iterator.next();
            buffer.append((String) parameter.getKey());
            buffer.append("");
            buffer.append((String) parameter.getValue());

            // The separator goes only between entries, so none trails the last pair.
            if (iterator.hasNext()) {
                buffer.append("");
            }
        }
    }

    public String getUrlAliasContext() {
        return this.urlAliasContext;
    }

    public void setUrlAliasContext(String urlAliasContext) {
        this.urlAliasContext = urlAliasContext;

        // The checks test the argument but append to the field, so each literal is added at most
        // once.
        if (!urlAliasContext.startsWith("")) {
            this.urlAliasContext = "" + this.urlAliasContext;
        }

        if (!urlAliasContext.endsWith("")) {
            this.urlAliasContext = this.urlAliasContext + "";
        }
    }

    // decode the obfuscated string table
    static {
        // Each entry is built by XOR-ing every character with a key chosen by its position modulo
        // five, then interned.
        String[] strings1 = new String[4];
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 110 : 123 : 11 : 13 : 78);
        }
        strings1[0] = new String(chars).intern();
        char[] chars1 = "".toCharArray();
        for (int i = 0; i < chars1.length; i++) {
            chars1[i] ^= (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 110 : 123 : 11 : 13 : 78);
        }
        strings1[1] = new String(chars1).intern();
        char[] chars2 = "".toCharArray();
        for (int i = 0; i < chars2.length; i++) {
            chars2[i] ^= (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 110 : 123 : 11 : 13 : 78);
        }
        strings1[2] = new String(chars2).intern();
        char[] chars3 = "".toCharArray();
        for (int i = 0; i < chars3.length; i++) {
            chars3[i] ^= (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 110 : 123 : 11 : 13 : 78);
        }
        strings1[3] = new String(chars3).intern();
        // Published only after all four entries are filled, so instance methods never see a
        // partial table.
        strings = strings1;
    }
}
