package com.mitebex.apex.component.device.engine.httpClient;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.apex.model.engines.providers.HttpClientServiceProvider;
import com.mitebex.apex.model.engines.settings.HttpClientEngineSetting;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.StringUtils;

/**
 * Handles delivery of a message via HTTP.
 */
public final class HttpClientTransport extends AbstractEngineTransport {
  
  private LiveNotification notification;
  private final Collection<HttpClientRequestCreator> httpClientRequestCreators;

  public HttpClientTransport(Collection<HttpClientRequestCreator> httpClientRequestCreators) {
    this.httpClientRequestCreators = httpClientRequestCreators;
  }

  @Override
  public void connect() {
    // not used for this transport
  }

  @Override
  public void disconnect() {
    // not used for this transport
  }

  public ProcessNotificationResponseMessage sendMessage(final String message) {
    return sendHttpRequest((HttpClientServiceProvider) getServiceProvider(), message);
  }

  /**
   * This is where we send the HTTP Method to the third-party
   *
   * @param provider The current Service Provider
   * @param message  The message to send
   * @return On Failure this returns a notification event
   *         On Success this returns null as the HTTP Client Engine doesn't know if the engine was a success or not.
   */
  private ProcessNotificationResponseMessage sendHttpRequest(HttpClientServiceProvider provider, String message) {

    Node node = getDeviceEngine().getNode();
    HttpMethod httpMethod;
    HttpClient httpClient = new HttpClient();

    // Check for proxy configuration
    final HttpClientEngineSetting engineSettings = (HttpClientEngineSetting) getEngineSettings();
    if (engineSettings.hasProxy()) {
      httpClient.getHostConfiguration().setProxy(engineSettings.getProxyAddress(), engineSettings.getProxyPort());
      if (engineSettings.hasAuthentication()) {
        Credentials defaultcreds = new UsernamePasswordCredentials(engineSettings.getProxyLoginID(), engineSettings.getProxyPassword());
        AuthScope authScope = new AuthScope(engineSettings.getProxyAddress(), engineSettings.getProxyPort());
        httpClient.getState().setProxyCredentials(authScope, defaultcreds);
      }
    }

    HttpRequestContext requestContext = new HttpRequestContext(
        provider.getRetryTimes(),
        new ArrayList<NameValuePair>(provider.getParameters()),
        node.getId(),
        notification,
        provider.getUsername(),
        provider.getPassword(),
        provider.getUrl()
    );

    logDebug(LogMessages.HTTPC_DISPATCH_BEGIN);
    try {
      httpMethod = findCorrectRequestHandler(requestContext).createRequest(httpClient, requestContext, message, node.getId());

      try {
        int responseStatus = HttpStatus.SC_OK;
        for (int i = 0; i++ < provider.getRetryTimes() + 1; ) {

          logDebug(LogMessages.HTTPC_DISPATCH_MESSAGE, httpMethod.getURI().toString());
          responseStatus = httpClient.executeMethod(httpMethod);
          if ((responseStatus == HttpStatus.SC_OK ||
              responseStatus == HttpStatus.SC_ACCEPTED ||
              responseStatus == HttpStatus.SC_CREATED ||
              responseStatus == HttpStatus.SC_NO_CONTENT) && !StringUtility.isEmptyString(provider.getResponseUrl())) {
            processResponse(httpClient, provider, httpMethod.getResponseBodyAsString(), node.getId(), notification.getId());
            return null;  // we expect no return message
          }
        }

        logWarn(LogMessages.HTTPC_REQUEST_ERROR, responseStatus, httpMethod.getResponseBodyAsString());
        String detail = "".intern() + responseStatus;
        return NotificationStatusEventFactory.getInstance().createConnectionFailureNotificationEvent(notification.getId(), detail, node, false);
      }
      finally {
        httpMethod.releaseConnection();
      }
    }
    catch (TransportRecoverableException e) {
      throw e;
    }
    catch (Exception e) {
      logWarn(LogMessages.HTTPC_EXCEPTION, e.toString());
      return NotificationStatusEventFactory.getInstance().createDeliveryFailureNotificationEvent(notification.getId(), e.getLocalizedMessage(), node, true);
    }
  }

  /**
   * Strategy Pattern for deciding which RequestCreator implementation to apply.
   *
   * @param requestContext The HttpRequestContext
   * @see {@link DefaultHttpClientRequestCreator}
   */
  private HttpClientRequestCreator findCorrectRequestHandler(HttpRequestContext requestContext) {
    for (HttpClientRequestCreator requestCreator : httpClientRequestCreators) {
      if (requestCreator.accept(requestContext)) {
        return requestCreator;
      }
    }
    throw new IllegalStateException("".intern() + requestContext.toString());
  }

  /**
   * This submits the third-party response back to the configured response url.
   *
   * @param httpClient The client used to post the response
   * @param provider   The service provider to post the response to
   * @param body       The message to post to TelviRo
   * @param nodeId     The node id
   * @param ntfnId     The notification id
   * @throws TransportRecoverableException for any network transport exception
   */
  private void processResponse(HttpClient httpClient, HttpClientServiceProvider provider, String body, long nodeId, long ntfnId) {
    logDebug(LogMessages.HTTPC_RESPONSE_BEGIN);
    String responseUrl = provider.getResponseUrl();

    if (StringUtils.isBlank(responseUrl)) {
      throw new TelviRoRuntimeException(logString(LogMessages.HTTPC_EMPTY_RESPONSE_URL));
    }
    if (isDebugLoggingEnabled()) {
      logDebug(LogMessages.HTTPC_SUBMIT_TO_RESPONSE_URL, responseUrl.replaceAll("".intern(), "".intern()));
    }

    // Create an authenticated POST method with the response body
    PostMethod postMethod = new PostMethod(responseUrl);
    NameValuePair[] parameters = {
        new NameValuePair("".intern(), body),
        new NameValuePair("".intern(), Long.toString(nodeId)),
        new NameValuePair("".intern(), Long.toString(ntfnId))
    };

    // Add each parameter to the postMethod
    for (NameValuePair parameter : parameters) {
      logDebug(LogMessages.HTTPC_ADD_PARAMETER, parameter.toString());
      postMethod.addParameter(parameter);
    }

   try {
     if (responseUrl != null && !responseUrl.isEmpty()) {
       URI uri = new URI(responseUrl);
       String userinfo = uri.getUserInfo();
       if (userinfo != null && !userinfo.isEmpty()) {
         String[] usrpwd = userinfo.split("".intern());
         if (usrpwd.length != 2) {
           throw new TelviRoRuntimeException("".intern() + responseUrl);
         }
         Credentials defaultCreds = new UsernamePasswordCredentials(usrpwd[0], usrpwd[1]);
         httpClient.getState().setCredentials(AuthScope.ANY, defaultCreds);
       }
     }
    }catch(URISyntaxException e){
      throw new TelviRoRuntimeException("".intern() + responseUrl);
    }

    // Submit the POST method to the specified URI
    try {
      int statusCode = httpClient.executeMethod(postMethod);
      logDebug(LogMessages.HTTPC_RESPONSE_FROM_RESPONSE_URL, statusCode, postMethod.getResponseBodyAsString());
    }
    catch (IOException e) {
      logWarn(LogMessages.HTTPC_ERROR_FROM_RESPONSE_URL, e.getMessage());
      throw new TransportRecoverableException(logString(LogMessages.HTTPC_ERROR_FROM_RESPONSE_URL, e.getClass().getName() + "".intern() + e.getMessage()));
    }finally {
      postMethod.releaseConnection();
    }
  }

  public void setNotification(LiveNotification notification) {
      this.notification = notification;
  }

  public static final String RESPONSE_BODY = "".intern();
  public static final String NTFN_ID = "".intern();
  public static final String NODE_ID = "".intern();
}
