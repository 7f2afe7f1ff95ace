package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.mitebex.foundation.utility.CompressionUtility;
import com.mitebex.foundation.utility.ExceptionUtility;
import com.quabelor.reb.helper.NullUtil;

import java.util.Map;

/**
 * Base class for communication messages related to Live Notifications.
 * <p>
 * The various content associated with Live Notifications is carried in a
 * {@link Map} that can optionally be compressed into a single byte array
 * and is decompressed on first access.
 * <p>
 * Also see: {@link LiveNotification}.
 *
 *
 */
public abstract class AbstractLiveNotificationMessage extends MessageBusMessageImpl {

    /** Cached protocol for the delivery provider. Sets delivery mechanism. */
    private MessageProtocol protocol;

    /** Cached copy of the ID for the Live Notification object. */
    private long liveNotificationId;

    /**  Data container for any user-specified content.  Used to allow
     *   compressing content into a single byte array. */
    private Map<String, CommodityField> transientContent = null;

    /** Serialized copy of the transient content, compressed to optimize message transport. */
    private byte[] compressedTransientContent = null;

    /**
     * Constructor to allow messages to be created from a specific Live Notification.
     * @param notification The {@link LiveNotification} intended to be delivered.
     */
    protected AbstractLiveNotificationMessage(LiveNotification notification) {
        super();
        NullUtil.assertNotNull(notification, STRINGS[0]);

        ProtocolServiceProvider provider = notification.getDeliveryProvider();

        this.protocol            = provider.getProtocolCategory();
        this.liveNotificationId  = notification.getId();

        getMessageProperties().add(
            RoutingProperty.TARGET_DESTINATION, STRINGS[1] + this.protocol.toString());

        getMessageProperties().add(RoutingProperty.JOB_SIZE, Integer.toString(provider.getSessionMaxSize()));

        getMessageProperties().add(RoutingProperty.PROVIDER_ID, Long.toString(provider.getId()));
        getMessageProperties().add(RoutingProperty.CLUSTER_ID, Long.toString(notification.getClusterId()));

        setTransient(true);  // make it transient (not persistent)
        setPriority(notification.getPriority().toPriority());
    }

    /**
     * Returns the ID for the Live Notification this message is associated to.
     * @return The ID of the Live Notification.
     */
    public long getLiveNotificationId() {
        return (liveNotificationId);
    }

    /**
     * Returns a {@link Map} of any user-specified content for
     * cross-message-bus transmission.
     * @return The transient content of the message.
     */
    public synchronized Map<String, CommodityField> getTransientContent() {

        if (compressedTransientContent != null) {
            try {
                // On demand, we decompress the content.
                transientContent = (Map<String, CommodityField>) CompressionUtility.uncompress(compressedTransientContent);
                compressedTransientContent = null;  // cleanup
            } catch (Exception e) {
                throw (ExceptionUtility.recastToRuntime(e));
            }
        }

        return (transientContent);
    }

    /**
     * Accessor method for the MessageProtocol.
     * @return The protocol value.
     */
    public MessageProtocol getProtocol() {
        return (protocol);
    }

    /**
     * Manages the type safe setting of the transient content of the message.
     * @param content A {@link Map} of data associated to this instance.
     * @param compress If <i>true</i>, the content will be compressed.
     */
    protected void setTransientContent(Map<String, CommodityField> content, boolean compress) {
        if (compress) {
            try {
                compressedTransientContent  = CompressionUtility.compress(content);
            } catch (Exception e) {
                throw (ExceptionUtility.recastToRuntime(e));
            }
        } else {
            this.transientContent = content;
            this.compressedTransientContent = null;
        }
    }

    private static final String[] STRINGS;

    static {
        {
            char[] chars = "".toCharArray();
            for (int i = 0, ct = chars.length; i < ct; ++i) {
                chars[i] = (char) (chars[i] ^ "$\u0016v\u000Fg".charAt(i % 5));
            }
            STRINGS = new String[] {(String.valueOf(chars)).intern(), null};
        }
        {
            char[] chars = "".toCharArray();
            for (int i = 0, ct = chars.length; i < ct; ++i) {
                chars[i] = (char) (chars[i] ^ "$\u0016v\u000Fg".charAt(i % 5));
            }
            STRINGS[1] = (String.valueOf(chars)).intern();
        }
    }
}
