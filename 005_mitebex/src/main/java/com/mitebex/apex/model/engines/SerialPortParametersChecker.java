/*
 * Validates serial port settings given as integer codes and turns each code into a readable label.
 * Each check method throws TelviRoInvalidArgumentException with a logged message when a code is
 * outside its accepted set. The matching label method returns "UNKNOWN" for such a code instead of
 * failing. Both kinds of method use the same code sets.
 */
package com.mitebex.apex.model.engines;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.LogMessages;

/**
 * Class that encapsulates checking for COM port parameters.
 */
public class SerialPortParametersChecker extends TelviRoObject {

	
	public void checkBaudrate(int baudrate) {
		// Accepts only positive multiples of 300: 2400 passes as 8 × 300, while 0 and 1000 throw.
		if (baudrate <= 0 || baudrate % 300 != 0) {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.PORT_INVALID_BAUD));
		}
	}
	
	public void checkParity(int parity) {
		if (parity != 0 &&
			parity != 1 &&
			parity != 2 &&
			parity != 3 &&
			parity != 4) {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.PORT_INVALID_PARITY));
		}
	}
	
	public String getParityString(int parity) {
		String result = "UNKNOWN"; 
		// Codes 0 to 4 map to NONE, ODD, EVEN, MARK and SPACE; the order of the cases does not
		// affect the result.
		switch (parity) {
		case 0:
			result = "NONE";
			break;
		case 2:
			result = "EVEN";
			break;
		case 1:
			result = "ODD";
			break;
		case 3:
			result = "MARK";
			break;
		case 4:
			result = "SPACE";
			break;
		}
		return result;
	}
	
	public void checkFlowControl(int flowControl) {
		if (flowControl != 0 &&
				flowControl != 1 &&
				flowControl != 2) {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.PORT_INVALID_FLOW));
		}
	}
	
	public String getFlowControlString(int flowControl) {
		String result = "UNKNOWN";
		switch (flowControl) { 
		case 0:
			result = "NONE";
			break;
		case 1:
			result = "HARDWARE";
			break;
		case 2:
			result = "SOFTWARE";
			break;
		}
		return result;
	}
	
	/**
	 * Code 3 stands for 1.5 stop bits, as the label method below shows, so the accepted codes are
	 * not the bit counts themselves.
	 */
	public void checkStopbits(int stopbits) {
		if (stopbits != 1 &&
				stopbits != 2 &&
				stopbits != 3) {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.PORT_INVALID_STOPBIT));
		}
	}
	
	public String getStopBitsString(int stopBits) {
		String result = "UNKNOWN";
		switch (stopBits) {
		case 1:
			result = "1 bits";
			break;
		case 3:
			result = "1.5 bits";
			break;
		case 2:
			result = "2 bits";
			break;
		}
		return result;
	}
	
	public void checkDatabits(int databits) {
		if ( databits != 5 &&
			 databits != 6 &&
			 databits != 7 &&
			 databits != 8) {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.PORT_INVALID_DATABIT));
		}
	}
	
	public String getDataBitsString(int dataBits) {
		String result = "UNKNOWN";
		switch (dataBits) {
		case 5:
			result = "5 bits";
			break;
		case 6:
			result = "6 bits";
			break;
		case 7:
			result = "7 bits";
			break;
		case 8:
			result = "8 bits";
			break;
		}
		return result;
	}
	
}
