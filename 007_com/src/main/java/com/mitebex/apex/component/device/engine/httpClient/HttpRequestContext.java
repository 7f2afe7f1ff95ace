/*
 * Holds the per-request settings that HttpClientTransport builds from the service provider and
 * passes to each request creator's accept() and createRequest(). All fields are final and are set
 * once in the constructor, but the parameter list is kept by reference. The constructor rejects a
 * null parameter list, a null notification or an empty URL by throwing IllegalStateException.
 * Username and password may be null or empty.
 */
package com.mitebex.apex.component.device.engine.httpClient;

import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;

import org.apache.commons.httpclient.NameValuePair;

/**
 * The following class is used to keep the context about the HttpRequest together in one object
 */
public class HttpRequestContext {

  private final int retryTimes;
  private final List<NameValuePair> parameters;
  private final long nodeId;
  private final LiveNotification notification;
  private final String username;
  private final String password;
  private final String url;


  public HttpRequestContext(int retryTimes, List<NameValuePair> parameters, long nodeId, LiveNotification notification, String username, String password, String url) {
    // A null parameters, a null notification or an empty url throws at construction, so the
    // getters for these values never return null.
    if (null == parameters || null == notification || StringUtility.isEmptyString(url)) {
      throw new IllegalStateException("".intern());
    }

    this.retryTimes = retryTimes;
    // The list is stored as given, so later changes the caller makes to it show through
    // getParameters().
    this.parameters = parameters;
    this.nodeId = nodeId;
    this.notification = notification;
    this.username = username;
    this.password = password;
    this.url = url;
  }


  public int getRetryTimes() {
    return retryTimes;
  }

  public List<NameValuePair> getParameters() {
    return parameters;
  }

  public long getNodeId() {
    return nodeId;
  }

  public LiveNotification getNotification() {
    return notification;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public String getUrl() {
    return url;
  }

  /**
   * A null password prints as null and any other value prints as four asterisks.
   */
  @Override
  public String toString() {
    // The password is masked since this text can end up in log output
    return "".intern() + retryTimes + "".intern() + parameters + "".intern() + nodeId + "".intern() + notification + "".intern() + username + '\'' + "".intern() + (password == null ? null : "****") + '\'' + "".intern() + url + '\'' + '}';
  }
  public static int guard;
  public static int counter;
  public static boolean z;
}
