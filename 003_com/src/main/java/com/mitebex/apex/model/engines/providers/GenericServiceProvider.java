/*
 * Provider that runs an external program. It holds the executable path, an argument list, a wait
 * time and a message split size. Split size uses -1 for no splitting, shown as null to the web
 * side, and any real size must be at least 10. checkProtocolData only requires a non-empty
 * executable path.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;

public class GenericServiceProvider extends PagerServiceProvider {

    private static final long serialVersionUID = -2291034595257055970L;
    
    private String exePath;
    private List<String> arguments;
    private int waitTime;
    /**
     * -1 means messages are not split.
     */
    private int splitSize = -1;

    public GenericServiceProvider() {
        super();
        setProtocolCategory(MessageProtocol.GEN);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSplitSize() {
        return splitSize;
    }

    @Override
    public Integer getWebSplitSize() {
        // -1 maps to null for the web side.
        if (splitSize == -1) {
            return null;
        } else {
            return splitSize;
        }
    }

    @Override
    public void setWebSplitSize(Integer webSplitSize) {
        // Null maps to -1. -1 passes without a range check. Any other value must be at least 10,
        // so 5 is rejected and 160 is stored.
        if (webSplitSize == null) {
            splitSize = -1;
        } else {
            if (webSplitSize != -1) {
                checkRange("Split Size", webSplitSize, 10, null);
            }

            splitSize = webSplitSize;
        }
    }

    @Override
    public void setSplitSize(int splitSize) {
        // Both 0 and -1 mean no splitting. Values from 1 to 9, and negatives other than -1, fail
        // the range check.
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
    public void checkProtocolData(){
        // Does not call the parent's check, so the executable path is the only thing validated.
        if (StringUtility.isEmptyString(getExePath())){
            throw new TelviRoInvalidDataException(logString(LogMessages.GEN_EMPTY_EXE_PATH));
        }
    }

    public int getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(int waitTime) {
        // Stored without any range check.
        this.waitTime = waitTime;
    }

    public List<String> getArguments() {
        return arguments;
    }

    public void setArguments(List<String> arguments) {
        this.arguments = arguments;
    }
}
