/*
 * Creates, stores and resolves URL aliases. Plain aliases are persisted through URLAliasDAO. Two
 * other kinds put their data inside the key or URL itself: the text is encrypted with the injected
 * SymmetricCipher, URL-encoded, and can have a checksum appended after a ';'.
 * getURLAliasByKeyForREB reverses this. It checks the checksum, decodes and decrypts, splits out
 * the notification ID and response choice, and then uses NotificationService to confirm that the
 * notification, its device and the device owner exist. The cipher and notification service must be
 * set before any of the encrypting or resolving methods run.
 */
package com.mitebex.apex.services.alias;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.URLAliasDAO;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.alias.URLAlias;
import com.mitebex.apex.model.alias.URLAliasImpl;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.services.LogMessages;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.foundation.security.SymmetricCipher;
import com.mitebex.foundation.security.SymmetricCipherException;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.helper.NullUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

public class URLAliasServiceImpl extends TelviRoObject implements URLAliasService {

  /**
   * Used for two things: inside the plaintext it separates the notification ID from the response
   * choice, and in the finished key it separates the encoded payload from the checksum.
   */
  private static char REB_PARAMETER_DELIMITER = ';';
  private static String CHECKSUM_ENCODING = "UTF-8";
  private static String URL_ENCODING = "UTF-8";

  private URLAliasDAO urlAliasDAO;

  private SymmetricCipher cipher;

  private NotificationService notificationService;

  /**
   * Defaults to true; when false, keys are built with no ';' suffix and the lookups skip the
   * checksum check.
   */
  private boolean addChecksum = true;

  public URLAliasDAO getUrlAliasDAO() {
    return urlAliasDAO;
  }

  public void setUrlAliasDAO(URLAliasDAO urlAliasDAO) {
    this.urlAliasDAO = urlAliasDAO;
  }

  /**
   * Unlike the REB and response builders, both createURLAlias overloads save the alias before
   * returning it.
   */
  @Override
  public URLAlias createURLAlias(String targetUrl, String host, int timeoutInSeconds) {
    URLAlias alias = new URLAliasImpl(targetUrl, host, timeoutInSeconds);
    saveOrUpdateURLAlias(alias);
    return alias;
  }

  @Override
  public URLAlias createURLAlias(String targetUrl, String host, int timeoutInSeconds,
                                 String urlContext, Map<String, String> parameters) {
    URLAlias alias = new URLAliasImpl(targetUrl, host, timeoutInSeconds);
    alias.setUrlAliasContext(urlContext);
    // A null parameter map is allowed, and entries whose key StringUtility reports as empty are
    // skipped.
    if (parameters != null) {
      for (Map.Entry<String, String> param : parameters.entrySet()) {
        if (!StringUtility.isEmptyString(param.getKey()))
          alias.addParameter(param.getKey(), param.getValue());
      }
    }
    saveOrUpdateURLAlias(alias);
    return alias;
  }

  @Override
  public URLAlias createURLAliasForREB(String host, long notificationId,
                                       String responseChoice) {
    URLAliasImpl alias = new URLAliasImpl();
    alias.setHost(host);

    // Parameterize the URLAlias, encrypt the result, and url-encode it
    try {
      // For example, notification 42 with choice "yes" gives the plaintext "42;yes".
      String unEncryptedParams = String.valueOf(notificationId) + REB_PARAMETER_DELIMITER + responseChoice;
      String encryptedParams = getCipher().encrypt(unEncryptedParams);
      // URLEncoder turns any ';' in the ciphertext into %3B, so the only raw ';' left in the key
      // is the checksum separator that the lookup finds with lastIndexOf.
      String encodedParams = URLEncoder.encode(encryptedParams, URL_ENCODING);

      if (isAddChecksum()) {
        String checksum = StringUtility.getChecksum(encodedParams, CHECKSUM_ENCODING);
        // The finished key is the encoded ciphertext, then ';', then a checksum computed over that
        // encoded text.
        encodedParams = encodedParams + REB_PARAMETER_DELIMITER + checksum;
      }
      // The alias carries only host and key and is returned without being saved.
      alias.setKey(encodedParams);
      return alias;
    } catch (SymmetricCipherException ex) {
      // Cipher and encoding failures are rethrown unchecked, so callers see a RuntimeException.
      throw new RuntimeException(ex);
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public URLAlias createURLAliasForResponse(String url, String responseKey, String userResponse) {
    URLAliasImpl alias = new URLAliasImpl();

    try {

      StringBuffer targetUrl = new StringBuffer(url);
      String encryptedParams = getCipher().encrypt(userResponse);
      String encodedParams = URLEncoder.encode(encryptedParams, URL_ENCODING);

      if (isAddChecksum()) {
        // This checksum is computed over the encrypted text before URL encoding.
        String checksum = StringUtility.getChecksum(encryptedParams, CHECKSUM_ENCODING);
        encodedParams = encodedParams + REB_PARAMETER_DELIMITER + checksum;
      }
      // The result is url + "?" + responseKey + "=" + encoded ciphertext, with the optional
      // ";checksum" suffix.
      targetUrl.append("?").append(responseKey).append("=").append(encodedParams);

      alias.setTargetUrl(targetUrl.toString());
      return alias;
    } catch (SymmetricCipherException ex) {
      throw new RuntimeException(ex);
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public URLAlias getURLAlias(Long id) {
    return getUrlAliasDAO().getURLAlias(id);
  }

  @Override
  public URLAlias getURLAliasByKey(String key) {
    return getUrlAliasDAO().getURLAlias(key);
  }

  /**
   * Reverses createURLAliasForREB step by step: checksum, URL decoding, decryption, and then the
   * split at the first ';'.
   */
  @Override
  public URLAlias getURLAliasByKeyForREB(String key) {
    NullUtil.assertNotNull(key, "key");
    try {
      // The last ';' marks the checksum; a key with no ';' is treated as a payload with no
      // checksum and is not verified.
      int delimPos = key.lastIndexOf(REB_PARAMETER_DELIMITER);
      String encodedParams = delimPos != -1 ? key.substring(0, delimPos) : key;

      // Check for checksum!
      if (delimPos != -1) {
        String checksum = key.substring(delimPos + 1);
        if (!StringUtility.isValidChecksum(encodedParams, CHECKSUM_ENCODING, checksum)) {
          String logMessage = logString(LogMessages.URLALIAS_CHECKSUM_FAILED, new Object[]{key});
          throw new IllegalArgumentException(logMessage);
        }
      }
      
      // Decoding must come before decryption, because the key was encrypted first and URL-encoded
      // second.
      String decodedParams = URLDecoder.decode(encodedParams, URL_ENCODING);
      String decryptedParams = getCipher().decrypt(decodedParams);
      // The first ';' splits the plaintext, so a choice that contains ';' stays whole: "42;a;b"
      // gives ID "42" and choice "a;b".
      delimPos = decryptedParams.indexOf(REB_PARAMETER_DELIMITER);
      if (delimPos == -1) {
        String[] params
            = decryptedParams.split(String.valueOf(REB_PARAMETER_DELIMITER), 2);
        String logMessage = logString(LogMessages.URLALIAS_INCORRECT_ENCODING, new Object[]{key, decryptedParams});
        throw new IllegalArgumentException(logMessage);
      }
      String notificationId = decryptedParams.substring(0, delimPos);
      String responseChoice = decryptedParams.substring(delimPos + 1);
      URLAlias alias = new URLAliasImpl();
      alias.addParameter("notificationId", notificationId);
      alias.addParameter("responseChoice", responseChoice);

      // Make sure this is a valid notificationId
      DeviceNotification ntfn = getNotificationService().getDeviceNotification(Long.parseLong(notificationId));
      // Each link (notification, its device, the device's owner) must exist; a missing one fails
      // with IllegalArgumentException carrying the logged message.
      if (ntfn == null) {
        String logMessage = logString(LogMessages.URLALIAS_UNKNOWN_NOTIFICATION, new Object[]{key, decryptedParams});
        throw new IllegalArgumentException(logMessage);
      }
      Device dvc = ntfn.getDevice();
      if (dvc == null) {
        String logMessage = logString(LogMessages.URLALIAS_NO_DEVICE, new Object[]{key, decryptedParams});
        throw new IllegalArgumentException(logMessage);
      }
      Recipient person = dvc.getOwner();
      if (person == null) {
        String logMessage = logString(LogMessages.URLALIAS_NO_OWNER, new Object[]{key, decryptedParams});
        throw new IllegalArgumentException(logMessage);
      }
      // Adds caller context taken from the notification and owner: company, owner target name,
      // owner ID and device type.
      alias.addParameter("company", ntfn.getCompanyName());
      alias.addParameter("username", person.getTargetName());
      alias.addParameter("userId", String.valueOf(person.getId()));
      alias.addParameter("deviceType", ntfn.getDevice().getType().toString());

      return alias;

    }
    catch (UnsupportedEncodingException ex) {
      throw new RuntimeException(ex);
    }
    catch (SymmetricCipherException ex) {
      throw new RuntimeException(ex);
    }


  }

  /**
   * Verifies the checksum the same way as the REB lookup, then decrypts the payload directly
   * without URL decoding and returns it as the single "response" parameter.
   */
  @Override
  public URLAlias getResponseURLAliasByKey(String key) {
    NullUtil.assertNotNull(key, "key");
    try {
      int delimPos = key.lastIndexOf(REB_PARAMETER_DELIMITER);
      String encodedParams = delimPos != -1 ? key.substring(0, delimPos) : key;

      // Check for checksum!
      if (delimPos != -1) {
        String checksum = key.substring(delimPos + 1);
        if (!StringUtility.isValidChecksum(encodedParams, CHECKSUM_ENCODING, checksum)) {
          String logMessage = logString(LogMessages.URLALIAS_CHECKSUM_FAILED, new Object[]{key});
          throw new IllegalArgumentException(logMessage);
        }
      }
      
      String decryptedParams = getCipher().decrypt(encodedParams);
      URLAlias alias = new URLAliasImpl();
      alias.addParameter("response", decryptedParams);
      return alias;
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException(ex);
    } catch (SymmetricCipherException ex) {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public void saveOrUpdateURLAlias(URLAlias urlAlias) {
    getUrlAliasDAO().saveOrUpdate(urlAlias);
  }

  @Override
  public boolean isURLAliasKeyUnique(String key, Long urlAliasId) {
    return getUrlAliasDAO().isURLAliasKeyUnique(key, urlAliasId);
  }

  @Override
  public void deleteExpiredAliases() {
    logDebug(LogMessages.DELETE_EXPIRED_ALIAS, new Object[0]);
    getUrlAliasDAO().deleteExpiredAliases();
  }

  public void setCipher(SymmetricCipher cipher) {
    NullUtil.assertNotNull(cipher, "cipher");
    this.cipher = cipher;
  }

  /**
   * The assert is checked only when JVM assertions are enabled; otherwise an unset cipher shows up
   * as a NullPointerException at the first encrypt or decrypt.
   */
  private SymmetricCipher getCipher() {
    assert cipher != null;
    return cipher;
  }

  public void setNotificationService(NotificationService notificationService) {
    NullUtil.assertNotNull(notificationService, "notificationService");
    this.notificationService = notificationService;
  }

  private NotificationService getNotificationService() {
    assert notificationService != null;
    return notificationService;
  }

  /**
   * Affects only keys built after the change; the lookups decide from the key itself whether a
   * checksum is present.
   */
  public void setAddChecksum(boolean addChecksum) {
    this.addChecksum = addChecksum;
  }

  private boolean isAddChecksum() {
    return addChecksum;
  }

}
