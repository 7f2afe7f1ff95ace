/*
 * View of an HTTP provider as a visitor reads it: the URLs, the login, the request parameters, the
 * retry count and whether simple SMS applies.
 */
package com.mitebex.apex.model.engines.providers;

import java.util.List;
import org.apache.commons.httpclient.NameValuePair;

public interface HttpClientServiceProvider {
    List<NameValuePair> getParameters();
    void accept(ProviderVisitor visitor);
    String getUrl();
    String getUsername();
    String getPassword();
    String getResponseUrl();
    boolean isSimpleSMSApplicable();
    int getRetryTimes();
}
