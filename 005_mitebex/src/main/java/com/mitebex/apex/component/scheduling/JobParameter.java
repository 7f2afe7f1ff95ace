package com.mitebex.apex.component.scheduling;

import com.mitebex.apex.exceptions.TelviRoRuntimeException;

/**
 * This is an enum for the job parameters.
 * 
 * The defaultLongValue() method is overridden where a parameter provides a default value.
 * 
 */
public enum JobParameter
{
    /**
     * The constant name returned by toString is the JobDataMap key, so renaming a constant changes
     * the key jobs look up.
     */
    BEAN_NAME,
    ARCHIVE_RUNTIME_DATA_PERIOD,
    PURGE_ARCHIVE_DATA_PERIOD,
    EXPIRED_LOW_USE_RETENTION_PERIOD
    {
        @Override
        public long defaultLongValue() 
        {
            // Default is 720 days 
            return 720L * 24L * 60L * 60L * 1000L; 
        }
    },
    
    EXPIRED_COVERAGES_RETENTION_PERIOD
    {
        @Override
        public long defaultLongValue() 
        {
            // Default is 7 days 
            return 7L * 24L * 60L * 60L * 1000L; 
        }
    },
    
    REVISION_DATA_RETENTION_PERIOD
    {
        @Override
        public long defaultLongValue() 
        {
            // Default is 365 days 
            return 365L * 24L * 60L * 60L * 1000L; 
        }
    },
    
    RECIPIENT_PERFORMANCE_RETENTION_PERIOD{
        @Override
        public long defaultLongValue() 
        {
            // Default is 365 days 
            return 365L * 24L * 60L * 60L * 1000L; 
        }
    };
    
    /**
     * BEAN_NAME, ARCHIVE_RUNTIME_DATA_PERIOD and PURGE_ARCHIVE_DATA_PERIOD reach this and throw.
     */
    public long defaultLongValue()
    {
        // Parameters without an override have no default value
        throw new TelviRoRuntimeException("Invalid Default value.");
    }
    
}
