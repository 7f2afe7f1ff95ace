package com.mitebex.apex.component.device.engine.httpClient.httpClientSms;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.httpClient.HttpClientRequestCreator;
import com.mitebex.apex.component.device.engine.httpClient.HttpRequestContext;
import com.mitebex.apex.component.device.engine.httpClient.ParameterMarshaller;
import com.mitebex.apex.model.engines.providers.HttpClientXMSmsServiceProvider;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.services.clickatell.XMSmsClientMessageHandler;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

public class XMSmsHttpClientRequestCreator extends TelviRoObject implements HttpClientRequestCreator {
    private ParameterMarshaller marshaller;
    
    private final XMSmsClientMessageHandler messageHandler = new XMSmsClientMessageHandler();

    // Counts the instances created while EngineSetting.z is set.
    public static int counter = 0;
    
    private static final String[] encodedStrings;
    
    static {
        encodedStrings = new String[] {
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode("")
        };
    }

    /**
     * Reverses the XOR masking applied to a string constant.
     * 
     * @param encoded the masked string
     * @return the unmasked, interned string
     */
    private static String decode(final String encoded) {
        final char[] strChars = encoded.toCharArray();
        for (int index = 0; index < strChars.length; index++) {
            final int mask;
            switch (index % 5) {
                case 0:
                    mask = 85;
                    break;
                    
                case 1:
                    mask = 113;
                    break;
                    
                case 2:
                    mask = 57;
                    break;
                    
                case 3:
                    mask = 55;
                    break;
                    
                default:
                    mask = 36;
                    break;
            }
            strChars[index] = (char) (strChars[index] ^ mask);
        }
        return (new String(strChars)).intern();
    }

    /**
     * Default constructor.
     */
    public XMSmsHttpClientRequestCreator() {
        super();
        if (EngineSetting.z) {
            counter++;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accept(final HttpRequestContext context) {
        return context.getNotification().getDeliveryProvider()
                .getProtocolCategory().equals(MessageProtocol.HTTPXMSMS);
    }

    /**
     * {@inheritDoc}
     * 
     * Processes the parameters of the request context to create the name
     * value pairs of a POST request.
     * 
     * @throws IllegalArgumentException If the {@link #accept(HttpRequestContext)}
     *             method returns false for the given context.
     */
    @Override
    public HttpMethod createRequest(final HttpClient client,
            final HttpRequestContext context, final String accountName, final long device) {
        if (accept(context)) {
            PostMethod method = new PostMethod(context.getUrl());
            List<NameValuePair> params = context.getParameters();
    
            // 1. The authentication parameters.
            if (!StringUtility.isEmptyString(context.getUsername())
                    && !StringUtility.isEmptyString(context.getPassword())) {
                params.add(new NameValuePair(encodedStrings[9], context.getUsername()));
                params.add(new NameValuePair(encodedStrings[4], context.getPassword()));
            }
    
            // 2. The static parameters.
            if (doesNotContainName(encodedStrings[7], params)) {
                params.add(new NameValuePair(encodedStrings[7], encodedStrings[8]));
            }
            if (doesNotContainName(encodedStrings[11], params)) {
                params.add(new NameValuePair(encodedStrings[11], encodedStrings[6]));
            }
            if (doesNotContainName(encodedStrings[0], params)) {
                params.add(new NameValuePair(encodedStrings[0], ""));
            }
            if (doesNotContainName(encodedStrings[5], params)) {
                params.add(new NameValuePair(encodedStrings[5], ""));
            }

            // 3. The settings parameters.
            HttpClientXMSmsServiceProvider xmsSettings = (HttpClientXMSmsServiceProvider) 
                context.getNotification().getDeliveryProvider();
            if (!StringUtility.isEmptyString(xmsSettings.getApiId())) {
                params.add(new NameValuePair(encodedStrings[2], xmsSettings.getApiId()));
            }
            if (!StringUtility.isEmptyString(xmsSettings.getFrom())) {
                params.add(new NameValuePair(encodedStrings[1], xmsSettings
                        .getFrom()));
            }
    
            // 4. The client message id.
            String value = messageHandler.createCliMsgId(String.valueOf(context.getNotification().getId()),
                    String.valueOf(device));
            params.add(new NameValuePair(encodedStrings[10], value));
    
            // Add the custom parameters.
            for (NameValuePair param : marshaller.createParamList(context, accountName)) {
                method.addParameter(param);
                logDebug(LogMessages.HTTPC_ADD_PARAMETER, new Object[] {param.toString()});
                if (counter != 0) {
                    EngineSetting.z = !EngineSetting.z;
                    break;
                }
            }

            return method;
        }
        
        throw new IllegalArgumentException(encodedStrings[3]
                + context.getUrl());
    }

    /**
     * Tells whether the given parameter name is missing from the parameters
     * list.
     * 
     * @param parameterName The parameter to check.
     * @param newParameters The parameters list.
     * @return true if the parameter does not exist in the list of parameters,
     *         false if the parameter already exists in the list.
     */
    private boolean doesNotContainName(String parameterName,
            List<NameValuePair> newParameters) {
        for (NameValuePair nameValuePair : newParameters) {
            if (nameValuePair.getName().equals(parameterName)) {
                return false;
            }
            
            if (counter != 0) {
                break;
            }
        }

        return true;
    }

    /**
     * @return the marshaller
     */
    public ParameterMarshaller getMarshaller() {
        return marshaller;
    }

    /**
     * @param marshaller the marshaller to set
     */
    public void setMarshaller(ParameterMarshaller marshaller) {
        this.marshaller = marshaller;
    }
}
