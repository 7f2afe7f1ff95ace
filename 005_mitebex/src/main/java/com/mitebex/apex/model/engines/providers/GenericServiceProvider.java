/*
 * Describes a provider that runs an external executable with a list of arguments, a wait time and
 * an optional message split size. Split size uses -1 for unset, which web callers see as null.
 * checkProtocolData demands only a non-empty executable path and does not call the superclass
 * check.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;

public class GenericServiceProvider extends PagerServiceProvider { 

	private String exePath;
	private List<String> arguments;
	private int waitTime;
	private int splitSize = -1;
	
	public GenericServiceProvider() {
		setProtocolCategory(MessageProtocol.GEN);
	}

    @Override
    public int getSplitSize() {
    	return splitSize;
    }

    @Override
    public Integer getWebSplitSize() {
    	if(splitSize == -1){
    		return null;
    	}
    	return splitSize;
    }
    
    @Override
    public void setWebSplitSize(Integer webSplitSize) {
		// Null becomes -1, and -1 is kept without a check. Any other value must pass checkRange
		// with a lower bound of 10, so 5 is rejected and 160 is accepted.
		if (webSplitSize == null) {
    		this.splitSize = -1;
    	}
		else{
			if (webSplitSize != -1) {
				checkRange("Split Size", webSplitSize, 10, null);
			}
	        this.splitSize = webSplitSize;
		}
    }
    
    @Override
    public void setSplitSize(int splitSize) {
    	// Both 0 and -1 store -1, so zero reads back as unset and getWebSplitSize returns null for
    	// it.
    	if (splitSize == 0 || splitSize == -1) {
    		this.splitSize = -1;
    	} else {
	        if (splitSize != -1) {
				checkRange("Split Size", splitSize, 10, null);
			}
	        this.splitSize = splitSize;
		}
    }
    
    
	public String getExePath() {
		return exePath;
	}
	public void setExePath(String exePath) {
		this.exePath = exePath;
	}
	
	@Override
	public void checkProtocolData() {
		if (StringUtility.isEmptyString(getExePath())) {
			throw new TelviRoInvalidDataException(logString(com.mitebex.apex.model.LogMessages.GEN_EMPTY_EXE_PATH));
		}
	}


	public int getWaitTime() {
		return waitTime;
	}


	public void setWaitTime(int waitTime) {
		this.waitTime = waitTime;
	}


	public List<String> getArguments() {
		return arguments;
	}


	public void setArguments(List<String> arguments) {
		// Stores the caller's own list, so later changes to that list show through here.
		this.arguments = arguments;
	}
	
}
