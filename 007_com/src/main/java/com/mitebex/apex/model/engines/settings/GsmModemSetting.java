/*
 * Holds one GSM modem's serial line parameters, SIM PIN, mode, polling interval and message texts,
 * and renders them as text. Serial parameters go through a lazily created
 * SerialPortParametersChecker, which validates values in the setters and turns codes into display
 * strings in toFormatString. setMode and setPollInterval apply their own rules: a mode with
 * neither low bit set is rejected, and a poll interval below 10 is logged and replaced by 30.
 * checkData adds the poll interval rule to the superclass checks.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.engines.SerialPortParametersChecker;

public class GsmModemSetting extends SerialPortSetting {

	
    private static final long serialVersionUID = 1884551705768343432L;

    /**
     * Serves both as the initial poll interval and as the replacement for any value below
     * MIN_POLL_INTERVAL.
     */
    private static final int DEFAULT_POLL_INTERVAL = 30;
    
    private static final int MIN_POLL_INTERVAL = 10;
    
    
	//Modem parameters
	private int baudrate;
	  
	private int databits;
	 
	private int stopbits;
	 
	private int parity;
	 
	private int flowControl;
	 
	private String simPIN;
	
	/**
	 * The default is 2. toFormatString shows labels[2] only for exactly 2, and labels[0] for any
	 * other accepted mode, such as 1 or 3.
	 */
	private int mode = 2;
	
	private int pollFrequency = DEFAULT_POLL_INTERVAL;

	private String notificationKey = "";
	
	private String responseKey;
	
	private String defaultMessage;
	
	private String responseMessage;
	
	private String choiceMessage;
   
    /**
     * Stays -1 until setSessionTimeout is called, which GsmEngineSetting does only when
     * GSM_SESSION_TIMEOUT is configured.
     */
    private int sessionTimeout = -1;
    
    /**
     * Transient, so it is null after deserialization, and getChecker then creates a new checker on
     * first use.
     */
    private transient SerialPortParametersChecker checker;

    
	
	//Access methods
	public int getBaudrate() {
		return baudrate;
	}
	/**
	 * The value is stored only after the checker's check returns, and the other serial setters
	 * keep the same order.
	 */
	public void setBaudrate(int baudrate) {
      getChecker().checkBaudrate(baudrate);
			this.baudrate = baudrate;
	}

	public int getParity() {
		return parity;
	}
	public void setParity(int parity) {
      getChecker().checkParity(parity);
      this.parity = parity;
	}

	public int getFlowControl() {
		return flowControl;
	}
	public void setFlowControl(int flowControl) {
      getChecker().checkFlowControl(flowControl);
			this.flowControl = flowControl;
	}

	public int getStopbits() {
		return stopbits;
	}
	public void setStopbits(int stopbits) {
      getChecker().checkStopbits(stopbits);
			this.stopbits = stopbits;
	}

	public int getDatabits() {
		return databits;
	}
	public void setDatabits(int databits) {
      getChecker().checkDatabits(databits);
			this.databits = databits;
	}
		
	public String getSimPIN() {
		return simPIN;
	}
	public void setSimPIN(String simPIN) {
		this.simPIN = simPIN;
	}
	
	
	public int getMode() {
	    return mode;
	}
	/**
	 * Only the bits with values 1 and 2 are tested: 1, 2 and 3 pass, and so does 6 because its 2
	 * bit is set, while 0, 4 or 8 throw.
	 */
	public void setMode(int mode) {
	    if (((mode & 2) == 0) && ((mode & 1) == 0)) {
	        throw new TelviRoInvalidArgumentException(logString(LogMessages.GSM_UNKNOWN_MODE));
	    }
	    
        this.mode = mode;
	}
	
    public String getNotificationKey() {
        return notificationKey;
    }
    public void setNotificationKey(String notificationKey) {
        this.notificationKey = notificationKey;
    }

    public String getResponseKey() {
        return responseKey;
    }
    public void setResponseKey(String responseKey) {
        this.responseKey = responseKey;
    }
	
    public String getChoiceMessage() {
        return choiceMessage;
    }
    public void setChoiceMessage(String choiceMessage) {
        this.choiceMessage = choiceMessage;
    }
    
    public String getDefaultMessage() {
        return defaultMessage;
    }
    public void setDefaultMessage(String defaultMessage) {
        this.defaultMessage = defaultMessage;
    }
    
    public String getResponseMessage() {
        return responseMessage;
    }
    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }
    
    public int getPollInterval() {
        return pollFrequency;
    }
    /**
     * Values below MIN_POLL_INTERVAL are logged together with the minimum and the default and then
     * replaced, so 5 becomes 30 while 10 is kept. No upper bound is applied.
     */
    public void setPollInterval(int pollInterval) {
        if (pollInterval < MIN_POLL_INTERVAL) {
            logError(LogMessages.GEN_INVALID_POLL_INTERVAL_ERROR, new Object[] {pollInterval, MIN_POLL_INTERVAL, DEFAULT_POLL_INTERVAL});
            pollInterval = DEFAULT_POLL_INTERVAL;
        }
        
        pollFrequency = pollInterval;
    }

    /**
     * Runs the superclass checks first, then resets any poll interval below MIN_POLL_INTERVAL to
     * the default.
     */
    @Override
    public void checkData() throws TelviRoInvalidDataException {
        super.checkData();
        if (getPollInterval() < MIN_POLL_INTERVAL) {
            setPollInterval(DEFAULT_POLL_INTERVAL);
            logError(LogMessages.GEN_INVALID_POLL_INTERVAL_ERROR, new Object[] {getPollInterval(), MIN_POLL_INTERVAL, DEFAULT_POLL_INTERVAL});
        }
    }
    
    public int getSessionTimeout() {
        return sessionTimeout;
    }
    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }
    
    private SerialPortParametersChecker getChecker() {
      if (checker == null) {
        checker = new SerialPortParametersChecker();
      }

      return checker;
}

    /**
     * Builds one labelled line per field in a fixed order: baud rate, parity, data bits, stop
     * bits, flow control, poll interval, SIM PIN and mode, followed by each initial string on its
     * own line. Parity, data bits, stop bits and flow control are shown through the checker's
     * display strings rather than as raw codes.
     */
    public String toFormatString() {
		StringBuffer buffer = new StringBuffer();

        buffer.append(labels[1] + getBaudrate() + "\n");
        buffer.append(labels[4] + getChecker().getParityString(getParity()) + "\n");
        buffer.append(labels[9] + getChecker().getDataBitsString(getDatabits()) + "\n");
        buffer.append(labels[7] + getChecker().getStopBitsString(getStopbits()) + "\n");
        buffer.append(labels[8] + getChecker().getFlowControlString(getFlowControl()) + "\n");
        // No newline is appended here, so labels[3] closes the poll interval line.
        buffer.append(labels[6] + getPollInterval() + labels[3]);
        // A SIM PIN that was never set prints as the text null, through string concatenation.
        buffer.append(labels[5] + getSimPIN() + "\n");
        buffer.append(labels[11]);
        if (getMode() == 2) {
            buffer.append(labels[2]);
        } else {
            buffer.append(labels[0]);
        }
        buffer.append("\n");
		    buffer.append(labels[10]);
        for (final String initString : getInitialStrings()) {
            buffer.append(initString);
            buffer.append("\n");
        }
		
		return buffer.toString();
    }
	
	  //Format strings
    private static final String[] labels =
    {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
    };

    // Each character is XORed with a repeating five-value key.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 65;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes identical decoded labels share one String instance.
        return new String(chars).intern();
    }

}
