/*
 * A system health notification that the active node licensing limit has been exceeded, tied to the
 * node concerned. The constructor fixes the notification type, marks the message transient and
 * stores the node. The stored node is used only to build the amplifying info text.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.monitor.health.HealthNotificationType;
import com.mitebex.apex.model.location.Node;

public class NodeLicensingExceededMessage extends SystemHealthMessage
{
    private Node node;

    public NodeLicensingExceededMessage(Node node)
    {
        // The health type is fixed here, so every instance reports the same notification type.
        super(HealthNotificationType.ACTIVE_NODE_LICENSING_EXCEEDED);
        setTransient(true);
        this.setNode(node);
    }

    /**
     * @see SystemHealthMessage#getAmplifyingInfo()
     */
    @Override
    public String[] getAmplifyingInfo()
    {
        // Returns one element: the node name, the separator, the host IP, then a closing
        // parenthesis. The node passed to the constructor must be non-null, or this call fails.
        return new String[] { getNode().getName() + separator + getNode().getHostIP() + ")" };
    }

    private Node getNode()
    {
        return this.node;
    }

    private void setNode(Node node)
    {
        this.node = node;
    }

    /**
     * Decodes a stored string by XOR-ing each character with a rotating five-value key.
     */
    private static String decode(String encoded)
    {
        // Each character is XOR-ed with one of five keys picked by position modulo 5. For example,
        // index 6 uses the second key.
        char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 113;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Decoded once at class initialization and reused for every message.
     */
    private static final String separator = decode("");

}
