package com.mitebex.apex.component.device.engine.misc;

import com.mitebex.apex.TelviRoObject;

public class NativeReturnedData extends TelviRoObject {
    private long     nativeErrorCode;
    private String   nativeErrorDescription;
    private String   nativeExtraInformation;
    private boolean  success;
    private long     userLongData;
    private int      userIntData;
    private Object   userObjectData;
    
	/**
	 * @return the nativeErrorCode
	 */
	public long getNativeErrorCode() {
		return nativeErrorCode;
	}
	/**
	 * @param nativeErrorCode the nativeErrorCode to set
	 */
	public void setNativeErrorCode(long nativeErrorCode) {
		this.nativeErrorCode = nativeErrorCode;
	}
	/**
	 * @return the nativeErrorDescription
	 */
	public String getNativeErrorDescription() {
		return nativeErrorDescription;
	}
	/**
	 * @param nativeErrorDescription the nativeErrorDescription to set
	 */
	public void setNativeErrorDescription(String nativeErrorDescription) {
		this.nativeErrorDescription = nativeErrorDescription;
	}
	/**
	 * @return the success
	 */
	public boolean isSuccess() {
		return success;
	}
	/**
	 * @param success the success to set
	 */
	public void setSuccess(boolean success) {
		this.success = success;
	}
	/**
	 * @return the userLongData
	 */
	public long getUserLongData() {
		return userLongData;
	}
	/**
	 * @param userLongData the userLongData to set
	 */
	public void setUserLongData(long userLongData) {
		this.userLongData = userLongData;
	}
	/**
	 * @return the userObjectData
	 */
	public Object getUserObjectData() {
		return userObjectData;
	}
	/**
	 * @param userObjectData the userObjectData to set
	 */
	public void setUserObjectData(Object userObjectData) {
		this.userObjectData = userObjectData;
	}
	/**
	 * Get User Int Data
	 * @return userIntData
	 */
	public int getUserIntData() {
		return userIntData;
	}
	/**
	 * @param userIntData the User Int Data to set
	 */
	public void setUserIntData(int userIntData) {
		this.userIntData = userIntData;
	}
	/**
	 * @return the nativeExtraInformation
	 */
	public String getNativeExtraInformation() {
		return nativeExtraInformation;
	}
	/**
	 * @param nativeExtraInformation the nativeExtraInformation to set
	 */
	public void setNativeExtraInformation(String nativeExtraInformation) {
		this.nativeExtraInformation = nativeExtraInformation;
	}
}
