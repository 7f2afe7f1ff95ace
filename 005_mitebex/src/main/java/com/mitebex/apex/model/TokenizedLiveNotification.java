package com.mitebex.apex.model;

/**
 * This model object represents the relationship between a LiveNotification and it's unique token that can be used
 * to retrieve the LiveNotification
 * 
 */
public class TokenizedLiveNotification {

    private long id;
    private long liveNotificationId;
    private String token;
    private static final String TOKEN_DELIMITER = decode("");

    public TokenizedLiveNotification() {
    }

    /**
     * Construct a TokenizedLiveNotification with a unique token for a given LiveNotification id
     * 
     * @param liveNotificationId The id of the live notification for which token is being generated 
     * @param token The unique token that can be used to retrieve the live notification
     */
    public TokenizedLiveNotification(long liveNotificationId, String token) {
        this.liveNotificationId = liveNotificationId;
        this.token = token;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getLiveNotificationId() {
        return liveNotificationId;
    }

    public void setLiveNotificationId(long liveNotificationId) {
        this.liveNotificationId = liveNotificationId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
    
    /**
     * Utility function that constructs a token from a worker id and an alert id 
     *  
     * @param workerId The worker id associated with this live notification
     * @param alertId The alert id associated with this live notification
     * 
     * @return The tokenized string
     */
    public static String constructToken(String workerId, String alertId) {
        return (workerId + TOKEN_DELIMITER + alertId);
    }

    // Decodes the XOR-masked string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 122;
                break;
            case 1:
                mask = 80;
                break;
            case 2:
                mask = 110;
                break;
            case 3:
                mask = 43;
                break;
            default:
                mask = 57;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
