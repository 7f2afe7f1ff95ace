/*
 * Holds the configuration of a DTMF pager provider: the dial-out phone number, serial port
 * settings, timeouts, an initial string and a maximum PIN length. Each serial value passes through
 * a lazily built SerialPortParametersChecker when it is set. checkProtocolData runs the superclass
 * check and then checks data bits, stop bits, parity and baud rate again. The country supplies the
 * phone number's country code and dial code, which getPhoneNumber copies in only while the number
 * has none.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.model.devices.PhoneNumber;
import com.mitebex.apex.model.engines.SerialPortParametersChecker;
import com.mitebex.apex.model.location.Country;
import com.mitebex.foundation.utility.StringUtility;

public class DtmfServiceProvider extends PagerServiceProvider {

	/**
	 * Transient, so it is not serialized; getChecker builds it again whenever it is null.
	 */
	private transient SerialPortParametersChecker checker;
	private final int DEFAULT_NEXT_TIMEOUT = 10;
	private final int DEFAULT_WAIT_TIMEOUT = 30;
	private PhoneNumber phoneNumber = new PhoneNumber();
	/**
	 * Under the checker's code tables these defaults mean 2400 baud, 8 data bits, 1 stop bit,
	 * parity NONE and HARDWARE flow control.
	 */
	private int baudrate = 2400;
	private int databits = 8;
	private int stopbits = 1;
	private int parity = 0;
	private int flowControl = 1;
	private int waitTimeout = DEFAULT_WAIT_TIMEOUT;
	private int waitNextTimeout = DEFAULT_NEXT_TIMEOUT;
	private String initialString;
	/**
	 * A value of -1 marks the PIN length as unset.
	 */
	private int maxPINLength = 11;
	private Country country;


	public DtmfServiceProvider() {
		setProtocolCategory(MessageProtocol.DTMF);
	}


	@Override
	public int getMaxPINLength() {
		return maxPINLength;
	}


	@Override
	public boolean isMaxPINLengthSet() {
		if(maxPINLength != -1){
			return true;
		}
		return false;
	}


	@Override
	public void setMaxPINLength(int maxPINLength) {
		// Zero is stored as -1, so it reads back as unset; any other value is stored without a
		// range check.
		if (maxPINLength == 0) {
			this.maxPINLength = -1;
		} else {
			this.maxPINLength = maxPINLength;
		}
	}


	@Override
	public Integer getWebMaxPINLength() {

		if(maxPINLength == -1){
			return null;
		}
		return maxPINLength;

	}


	@Override
	public void setWebMaxPINLength(Integer webMaxPINLength) {
		// Null maps to -1, and -1 is stored without a check. Any other value must pass checkRange
		// with a lower bound of 1, so 0 is rejected here even though setMaxPINLength accepts it.
		if (webMaxPINLength == null) {
			this.maxPINLength = -1;
		} else {
			if (webMaxPINLength != -1) {
				checkRange("Maximum PIN Length", webMaxPINLength, 1, null);
			}
			this.maxPINLength = webMaxPINLength;
		}
	}


	public Country getCountry() {
		return country;
	}

	public void setCountry(Country country) {
		this.country = country;
	}
	public String getCountryCode() {
		// Returns the country's dial code. A country must be set first, because a null country
		// throws NullPointerException here.
		return country.getDialCode();
	}


	public String getAreaCode() {
		return phoneNumber.getAreaCode();
	}
	public void setAreaCode(String areaCode) {
		checkLength("Area Code", areaCode, null, 10);
		checkRegex("Area Code", areaCode, "[0-9]*");
		phoneNumber.setAreaCode(areaCode);
	}


	public String getSecondNumber() {
		return phoneNumber.getExtension();
	}
	public void setSecondNumber(String secondNumber) {
		phoneNumber.setExtension(secondNumber);
	}


	public String getNumber() {
		return phoneNumber.getNumber();
	}
	public void setNumber(String phoneNumber) {
		checkLength("Phone Number", phoneNumber, null, 30);
		// The first character must be a digit, followed by at least one digit, hyphen, period or
		// comma: "555-1234" passes, while "5" alone fails.
		checkRegex("Phone Number", phoneNumber, "[0-9]{1}[0-9-.,]+");
		this.phoneNumber.setNumber(phoneNumber);
	}


	public PhoneNumber getPhoneNumber() {
		// Fills in the country code and dial code only while the stored country code is empty, so
		// a later setCountry does not refresh values already filled in.
		if(getCountry()!=null && phoneNumber!= null && StringUtility.isEmptyString(phoneNumber.getCountryCode())){
			phoneNumber.setCountryCode(getCountry().getCountryCode());
			phoneNumber.setCountryDialCode(getCountry().getDialCode());
		}
		return phoneNumber;
	}
	public void setPhoneNumber(PhoneNumber phoneNumber) {
		// A null argument is replaced by an empty PhoneNumber, so the getters above can read the
		// field without a null check.
		if (phoneNumber == null) {
			phoneNumber = new PhoneNumber();
		}
		this.phoneNumber = phoneNumber;
	}


	public int getBaudrate() {
		return baudrate;
	}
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


	public int getWaitTimeout() {
		return waitTimeout;
	}
	public void setWaitTimeout(int waitTimeout) {
		// Both timeouts pass checkRange with a lower bound of 2 and a null upper argument.
		checkRange("Wait Timeout", waitTimeout, 2, null);
		this.waitTimeout = waitTimeout;
	}


	public int getWaitNextTimeout() {
		return waitNextTimeout;
	}
	public void setWaitNextTimeout(int waitFinishTimeout) {
		checkRange("Wait Between", waitFinishTimeout, 2, null);
		this.waitNextTimeout = waitFinishTimeout;
	}


	@Override
	public void checkProtocolData() {
		super.checkProtocolData();
		getChecker().checkDatabits(getDatabits());
		getChecker().checkStopbits(getStopbits());
		getChecker().checkParity(getParity());
		getChecker().checkBaudrate(getBaudrate());
	}

	private SerialPortParametersChecker getChecker() {
		if (checker == null) {
			checker = new SerialPortParametersChecker();
		}
		return checker;
	}


	public String getInitialString() {
		return initialString;
	}

	public void setInitialString(String initialString) {
		this.initialString = initialString;
	}

}
