package com.quabelor.reb.services.reportstatus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mitebex.apex.audit.StatusCallbackAuditEvent;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.webservices.HttpReportStatusDTO;

import java.net.URI;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * This class has all common logic used to implement HTTP reporting status.
 * The subclasses of this class has to implement the callback Audit methods
 * also pay-load data is totally responsibility of subclasses
 * 
 */
public abstract class AbstractHttpReportStatusSender extends FoundationObject {

    /**
     * Message for the exception raised when the callback URL's user info does not split into
     * exactly a user and a password.
     */
    private static final String INVALID_USER_INFO = "The supplied credential is invalid.";
    protected static final String CONTENT_TYPE_JSON = "application/json";
    protected static final String CHARSET_UTF8 = "UTF-8";

    /**
     * Not set by the constructor; setAuditService must be called before audit() runs, because
     * audit() uses this field directly.
     */
    private AuditService auditService;
    private final HttpReportStatusDTO model;
    private final HttpClient httpClient;

    /**
     * doPost registers credentials from the callback URL on this client's state and does not
     * remove them afterwards.
     */
    public AbstractHttpReportStatusSender(HttpReportStatusDTO model, HttpClient httpClient) {
        super();
        this.model = model;
        this.httpClient = httpClient;
    }

    /**
     * Gets the data that needs to be sent over to the client application. The subclasses
     * need to define the data to be sent
     * 
     * @return the content or payload to be sent over
     * @throws Exception
     */
    protected RequestEntity getContent() throws Exception {
        //Serialize nulls and leave HTML characters unescaped.
        Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

        //Serialize DTO to JSON
        String jsonStr = gson.toJson(getModel());

        //Round-trip the payload through UTF-8.
        jsonStr = new String(jsonStr.getBytes(CHARSET_UTF8), CHARSET_UTF8);

        // The string is encoded as UTF-8 when sent, and the request is labelled as JSON.
        return new StringRequestEntity(jsonStr, CONTENT_TYPE_JSON, CHARSET_UTF8);
    }

    /**
     * doPost calls this for a non-2xx response and for any exception thrown in its try block;
     * implementations build the audit text and pass it to audit().
     */
    public abstract void auditError(String errMsg);

    /**
     * doPost calls this only for a 2xx response.
     */
    public abstract void auditSuccess();

    public AuditService getAuditService() {
        return auditService;
    }

    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }

    public HttpReportStatusDTO getModel() {
        return model;
    }

    /**
     * Posts the HTTP request headers and data. It also sends a status audit event to Apex
     * based on success or failure of this call
     *
     * @return whether the callback was delivered (a 2xx response)
     */
    public boolean doPost() {
        // Failures inside the try block are logged and audited, not rethrown; the connection is
        // released and timing is logged on every path.
        long startTime = System.currentTimeMillis();
        String reportDetail = null;
        PostMethod method = null;
        try {
            // Read first so the catch and finally blocks can log it even when URL parsing fails;
            // it stays null if getDetailInfo itself throws.
            reportDetail = model.getDetailInfo();
            String callbackUrl = model.getCallbackUrl();
            // A malformed or null URL throws here and is handled by the catch block as a failed
            // send.
            URI uri = new URI(callbackUrl);
            //Get the basic authentication credentials form the url, if any.
            UsernamePasswordCredentials credentials = getCredentials(uri.getUserInfo());
            // Without user info nothing is registered and the post carries no credentials. When
            // the URL has no explicit port, getPort() returns -1, which AuthScope treats as any
            // port on that host.
            if (credentials != null) {
                //Register the credentials for the callback host and port.
                httpClient.getState().setCredentials(new AuthScope(uri.getHost(), uri.getPort(), AuthScope.ANY_REALM),
                        credentials);
            }

            method = new PostMethod(callbackUrl);
            // Lets the client answer an authentication challenge with the registered credentials
            // instead of returning the 401 as the result.
            method.setDoAuthentication(true);

            method.setRequestEntity(getContent());
            // Asks the server to close the connection after this response, so it is not kept alive
            // between callbacks.
            method.addRequestHeader("Connection", "close");

            int returnCode = httpClient.executeMethod(method);

            // Only 2xx counts as delivered; 3xx, 4xx and 5xx all take the failure path.
            if (returnCode >= 200 && returnCode < 300) {
                logDebug(LogMessages.SEND_STATUS_UPDATE_SUCCESSFUL, reportDetail);
                auditSuccess();
                return true;
            } else {
                //Report the error!
                if (reportDetail != null) {
                    // The response body is read and logged only when there is detail info to log
                    // it against; the audit below happens either way.
                    logError(LogMessages.SEND_STATUS_UPDATE_FAILED, reportDetail, returnCode, method.getResponseBodyAsString());
                }
                //The REB Status callback audit
                String auditErrMsg = "HTTP status code " + method.getStatusCode()
                        + " - " + method.getStatusText();
                // Example audit text: "HTTP status code 503 - Service Unavailable".
                auditError(auditErrMsg);
            }
        } catch (Exception ex) {
            logThrowable(ex, LogMessages.SEND_STATUS_UPDATE_EXCEPTION, reportDetail);
            // The exception's toString, so the audit shows the exception class as well as its
            // message.
            auditError(ex.toString());
        } finally {
            if (method != null) {
                // Runs on every path once the method exists, so the connection returns to the pool
                // even when executing or auditing throws.
                method.releaseConnection();//Release the pooled connection.
            }
            // Elapsed time covers URL parsing, the request and auditing, on success and on
            // failure.
            logDebug(LogMessages.JOB_TIMING_LOG, reportDetail, System.currentTimeMillis() - startTime);
        }
        return false;
    }

    /**
     * This method will get the credentials in URL. This will be used to create a basic
     * authentication object.
     *
     * @param userInfo
     * @return Credentials if any available in URL
     * @throws Exception
     */
    private UsernamePasswordCredentials getCredentials(String userInfo) throws Exception {
        // Returns null for null or empty user info. Otherwise it must split on ':' into exactly
        // two parts: "alice:secret" gives user "alice" and password "secret", while "alice",
        // "alice:" and "a:b:c" throw, and doPost audits that as a failure.
        UsernamePasswordCredentials creds = null;
        if (!StringUtility.isEmptyString(userInfo)) {
            String[] split = userInfo.split(":");
            if (split.length != 2) {
                // The message does not include the user info, so the credentials stay out of logs
                // and audits.
                throw new RuntimeException(String.format(INVALID_USER_INFO, model.getDetailInfo()));
            }
            creds = new UsernamePasswordCredentials(split[0], split[1]);
        }
        return creds;
    }

    /**
     * Send an audit message with operation specific msg. i.e. Callback Status
     *
     * @param auditMsg
     */
    protected void audit(String auditMsg) {
        // The event carries the model's event, notification, audit event and organization ids.
        StatusCallbackAuditEvent auditEvent = new StatusCallbackAuditEvent(model.getEventId(), model.getNotificationId(), model.getAuditEventId(), model.getOrgId());
        auditEvent.setAuditMessage(auditMsg);

        getAuditService().saveOrUpdateAuditEvent(auditEvent);
    }

    /**
     * Gets the callback url with the basic authentication credentials removed if present.
     *
     * @return the url
     */
    protected String getSanitizedCallbackUrl() {
        String callbackUrl = getModel().getCallbackUrl();
        if (!StringUtility.isEmptyString(callbackUrl)) {
            try {
                URI uri = new URI(callbackUrl);
                String userInfo = uri.getRawUserInfo();
                if (!StringUtility.isEmptyString(userInfo)) {
                    // Pattern.quote makes the user info match literally, so regex characters in a
                    // password do not change the match.
                    callbackUrl = callbackUrl.replaceFirst(Pattern.quote(userInfo + "@"), "");
                }
            } catch (Exception e) {
                //Invalid URI; the url is returned unchanged.
            }
        }
        return callbackUrl;
    }
}
