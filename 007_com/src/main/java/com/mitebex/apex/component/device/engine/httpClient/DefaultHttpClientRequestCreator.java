/*
 * Builds the HTTP POST request for notifications whose delivery provider has the HTTPC or
 * HTTPCONFERENCE protocol category. accept() makes that check, and createRequest() repeats it
 * before doing any work. It then sets client-wide credentials when the context has them and adds
 * the parameters produced by the marshaller. The marshaller must be set through setMarshaller()
 * before createRequest() is called.
 */
package com.mitebex.apex.component.device.engine.httpClient;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Creates an HTTP Method to send to the third-party.
 */
public class DefaultHttpClientRequestCreator extends TelviRoObject implements HttpClientRequestCreator {

  private ParameterMarshaller marshaller;
  private static final String errorPrefix = "".intern();

  @Override
  public boolean accept(HttpRequestContext context) {
    return context.getNotification().getDeliveryProvider().getProtocolCategory().equals(MessageProtocol.HTTPC) ||
        context.getNotification().getDeliveryProvider().getProtocolCategory().equals(MessageProtocol.HTTPCONFERENCE);
  }

  @Override
  public HttpMethod createRequest(HttpClient httpClient, HttpRequestContext context, String message, long nodeId) {
    // Guards against callers that skip accept(), so an unsupported context fails here instead of
    // producing a request.
    if (!accept(context)) {
      throw new IllegalArgumentException(errorPrefix + context.getUrl());
    }

    // Configure Credentials if needed
    if (!StringUtility.isEmptyString(context.getUsername()) && !StringUtility.isEmptyString(context.getPassword())) {
      Credentials defaultCreds = new UsernamePasswordCredentials(context.getUsername(), context.getPassword());
      // AuthScope.ANY stores these credentials in the client state for every host, so later
      // requests made with this same HttpClient also offer them.
      httpClient.getState().setCredentials(AuthScope.ANY, defaultCreds);
    }

    // Add parameters to the HTTP Method
    PostMethod method = new PostMethod(context.getUrl());
    // Parameters are added in the order the marshaller returns them, and each one is logged at
    // debug level.
    for (NameValuePair nvp : marshaller.createParamList(context, message)) {
      method.addParameter(nvp);
      logDebug(LogMessages.HTTPC_ADD_PARAMETER, nvp.toString());
    }
    // The caller executes the returned method and must release its connection afterwards.
    return method;
  }

  public ParameterMarshaller getMarshaller() {
    return marshaller;
  }

  public void setMarshaller(ParameterMarshaller marshaller) {
    this.marshaller = marshaller;
  }
}
