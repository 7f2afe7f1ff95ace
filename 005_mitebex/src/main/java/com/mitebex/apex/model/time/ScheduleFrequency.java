package com.mitebex.apex.model.time;

/*****************************************************************************
 * ENUM defining how often the schedule should be run
 */

public enum ScheduleFrequency {
    
    // VALUES
    YEARLY {
        @Override
        public String getFormattedName() {
        
            return "Year(s)";
        
        }
    },
    MONTHLY {
        @Override
        public String getFormattedName() {
        
            return "Month(s)";
        
        }
    },
    WEEKLY {
        @Override
        public String getFormattedName() {
        
            return "Week(s)";
        
        }
    },
    DAILY {
        @Override
        public String getFormattedName() {
        
            return "Day(s)";
        
        }
    },
    HOURLY {
        @Override
        public String getFormattedName() {
        
            return "Hour(s)";
        
        }
        
    },
    ONETIME {
        @Override
        public String getFormattedName() {
        
            return "One Time";
        
        }
    };
    
    /**
     * Returns the name of the constant.
     */
    @Override
    public String toString() {
    
        // Returns name(), not the formatted name, so toString output round-trips through valueOf.
        return getName();
    
    }
    
    /**
     * Returns the name associated with Enum constant.
     * 
     * @return {@link Enum#name}
     */
    
    public String getName() {
    
        return name();
    
    }
    
    /**
     * Returns the formatted String for client GUI to use.
     * 
     * @return the formatted String
     */
    public String getFormattedName() {
    
        // Every constant overrides this, so the empty string only applies to a constant added
        // without an override.
        return "";
    
    }
    
    // MEMBER VARIABLES
    private static ScheduleFrequency[] coverageValues = {MONTHLY, WEEKLY, DAILY};

    // GETTER

    /**
     * Returns the coverage frequency values.
     * 
     * @return ScheduleFrequency[]
     */

    public static ScheduleFrequency[] getCoverageValues() {

        return coverageValues;

    }
}
