/*
 * Carries a request to an external service: a commodity, provider, service name, incident ID and a
 * request ID that ties replies back to it. Like the plain external service message, its provider
 * and name setters also fill the routing properties that scoreSubscriber ranks subscribers by.
 * toAPMessage converts the fields into an APMessage and adds the request ID. If the bus cannot
 * deliver the message, deliveryFailed turns it into an unsuccessful response that carries the same
 * request ID.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.communication.Commodity;
import com.mitebex.apex.component.hub.ExternalServiceProviderList;
import com.mitebex.apex.component.hub.ape2.foundation.APMessage;
import com.mitebex.foundation.component.communication.MessageBusMessage;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.mitebex.foundation.type.ID;

public class ExternalServiceRequestMessage
    extends MessageBusMessageImpl
{
  private Commodity commodity;
  private String serviceProvider;
  private String serviceName;
  private String incidentId;
  /**
   * Must be set before toAPMessage, which calls toString on it. It is also copied into the failure
   * response.
   */
  private ID requestId;

  public ExternalServiceRequestMessage()
  {
    // Each request starts with a time-to-live of 10000.
    setTimeToLive(10000);
  }

    /**
     * Scores 2 for a subscriber offering this provider's service, 1 for one offering the service at all.
     */
    public int scoreSubscriber(RoutingCriteria routingCriteria)
    {
        // Provider and name come from the message properties, not from the fields, so an unset
        // property is looked up as whatever the getter returns for an absent key. A subscriber
        // offering this exact provider's service scores 2. One offering only the service name
        // under another provider scores 1.
        ExternalServiceProviderList serviceProviderList = ExternalServiceProviderList.fromRoutingString((String)routingCriteria.get(RoutingProperty.EXTERNAL_SERVICE_PROVIDERS));
        String provider = (String) getMessageProperties().get(RoutingProperty.EXTERNAL_SERVICE_PROVIDER);
        String serviceName = (String) getMessageProperties().get(RoutingProperty.EXTERNAL_SERVICE_NAME);

        if(serviceProviderList.containsService(provider, serviceName))
        {
            return 2;
        }
        else if(serviceProviderList.containsService(serviceName))
        {
            return 1;
        }

        // No listed provider offers this service name, so the subscriber scores lowest.
        return 0;
    }

  public Commodity getCommodity()
  {
    return commodity;
  }

  public String getServiceName()
  {
    return serviceName;
  }

  public void setServiceName(String serviceName)
  {
    // Keeps the routing property and the field equal. Setting only the field would leave scoring
    // unaware of the change.
    this.getMessageProperties().put(RoutingProperty.EXTERNAL_SERVICE_NAME, serviceName);
    this.serviceName = serviceName;
  }

  public String getServiceProvider()
  {
    return serviceProvider;
  }

  public void setServiceProvider(String serviceProvider)
  {
    this.getMessageProperties().put(RoutingProperty.EXTERNAL_SERVICE_PROVIDER, serviceProvider);
    this.serviceProvider = serviceProvider;
  }

  public ID getRequestId()
  {
    return requestId;
  }

  public void setRequestId(ID requestId)
  {
    this.requestId = requestId;
  }

    public String getIncidentId()
  {
    return incidentId;
  }

  public void setIncidentId(String incidentId)
  {
    // The incident ID is only written into the APMessage and plays no part in routing.
    this.incidentId = incidentId;
  }

  public void setCommodity(Commodity commodity)
  {
    this.commodity = commodity;
  }

  /**
   * @return whether the message should be posted immediately
   */
  public boolean isImmediatePost()
  {
    return true;
  }

  /**
   * @return <code>true</code>, as this {@link MessageBusMessage} is an
   * {@link ExternalServiceRequestMessage}
   */
  public boolean isExternalServiceRequest()
  {
    return true;
  }

    @Override
    public MessageBusMessage deliveryFailed()
    {
        // The response is marked unsuccessful and given this request's ID, so the failure can be
        // matched to the request that was not delivered.
        ExternalServiceResponseMessage result = new ExternalServiceResponseMessage();
    result.setWasSuccessful(false);
    result.setRequestID(getRequestId());
    return result;
    }

    public APMessage toAPMessage()
  {
        Commodity commodity = getCommodity();

        APMessage APMessage = new APMessage();
      APMessage.setMethod(METHOD_NAME);

      // Copies each commodity field that exists and has a non-null string value. The commodity
      // must be set first.
      for(String fieldName : commodity.getData().keySet())
      {
          if(commodity.fieldExists(fieldName))
          {
            String value = commodity.getStringValue(fieldName);

            if(value != null)
            {
                APMessage.setDataTag(fieldName, value);
            }
          }
       }

      // The fixed tags are added after the commodity fields. The request ID is stored as its
      // string form.
      APMessage.setDataTag(SERVICE_PROVIDER_TAG, getServiceProvider());
      APMessage.setDataTag(SERVICE_NAME_TAG, getServiceName());
      APMessage.setDataTag(INCIDENT_ID_TAG, getIncidentId());
      APMessage.setDataTag(REQUEST_ID_TAG,getRequestId().toString());

       return APMessage;
  }

    /**
     * Decodes a stored string by XOR-ing each character with a rotating five-value key.
     */
    private static String decode(String encoded)
    {
        // The key cycles through five values by position. Characters at indexes 0, 5, 10 and so on
        // all use the first key.
        char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 86;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded names share one instance.
        return new String(chars).intern();
    }

    /**
     * All five names are decoded once when the class initializes.
     */
    private static final String REQUEST_ID_TAG = decode("");
    private static final String METHOD_NAME = decode("");
    private static final String SERVICE_PROVIDER_TAG = decode("");
    private static final String SERVICE_NAME_TAG = decode("");
    private static final String INCIDENT_ID_TAG = decode("");

}
