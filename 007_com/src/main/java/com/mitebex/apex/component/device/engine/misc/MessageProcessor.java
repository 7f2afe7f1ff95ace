/*
 * Declares shared constants and one mutable static value, and has no behavior of its own. The
 * setting keys name stored defaults for email and GSM messages, and the percent-delimited tokens
 * mark places in message templates. The static flag is shared by every reader; the outbound email
 * processor takes alternate branches whenever it is nonzero.
 */
package com.mitebex.apex.component.device.engine.misc;

import com.mitebex.apex.TelviRoObject;

public class MessageProcessor extends TelviRoObject {

    // DEFAULT SETTING KEYS
    public static final String DEFAULT_EMAIL_NOTIFICATION_MESSAGE          = "DEFAULT_EMAIL_NOTIFICATION_MESSAGE";
    /**
     * Each key constant's value is identical to its own name, so the constant and the stored
     * setting key read the same.
     */
    public static final String DEFAULT_EMAIL_RESPONSE_KEY                  = "DEFAULT_EMAIL_RESPONSE_KEY";
    public static final String DEFAULT_EMAIL_DEFAULT_MESSAGE               = "DEFAULT_EMAIL_DEFAULT_MESSAGE";
    public static final String DEFAULT_EMAIL_DEFAULT_CHOICE                = "DEFAULT_EMAIL_DEFAULT_CHOICE";
    public static final String DEFAULT_EMAIL_RESPONSE_MESSAGE              = "DEFAULT_EMAIL_RESPONSE_MESSAGE";
    public static final String DEFAULT_GSM_NOTIFICATION_MESSAGE            = "DEFAULT_GSM_NOTIFICATION_MESSAGE";
    public static final String DEFAULT_GSM_DEFAULT_MESSAGE                 = "DEFAULT_GSM_DEFAULT_MESSAGE";
    public static final String DEFAULT_GSM_DEFAULT_CHOICE                  = "DEFAULT_GSM_DEFAULT_CHOICE";

    //Special tokens to be replaced
    public static final String NOTIFICATION_KEY_TOKEN                      = "%notification key%";
    /**
     * The callback token joins its words with an underscore, while the other three tokens use a
     * space, so templates must spell each one exactly as written here.
     */
    public static final String CALL_BACK_KEY_TOKEN                         = "%callback_number%";
    public static final String RESPONSE_KEY_TOKEN                          = "%response key%";
    public static final String RESPONSE_CHOICES_TOKEN                      = "%response choices%";

    // control-flow flag read by the message processors
    public static int flag;
}
