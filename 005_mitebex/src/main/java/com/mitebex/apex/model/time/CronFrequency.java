package com.mitebex.apex.model.time;

/**
 * Each constant supplies its own display name.
 */
@SuppressWarnings({"unused"})
public enum CronFrequency {
    YEARLY{
    	@Override
    	public String getFormattedName() {
    		return "Yearly";
    	}
    },
    MONTHLY{
    	@Override
    	public String getFormattedName() {
    		return "Monthly";
    	}
    },
    WEEKLY{
		@Override
		public String getFormattedName() {
			return "Weekly";
		}
    },
    DAILY{
		@Override
		public String getFormattedName() {
			return "Daily";
		}
    },
    HOURLY{
		@Override
		public String getFormattedName() {
			return "Hourly";
		}
    },
    ONETIME{
		@Override
		public String getFormattedName() {
			return "One Time";
		}
    };

    // Only these three are offered as cron frequencies. The array itself is returned, so a
    // caller's change is seen by every later caller.
    private static CronFrequency[] cronValues = {WEEKLY, DAILY, HOURLY};

    // Messaging leaves out DAILY and lists the values in this order.
    private static CronFrequency[] scheduleMessaging = {ONETIME, HOURLY, WEEKLY, MONTHLY, YEARLY};


    // Gives the constant name, e.g. "ONETIME", not the formatted "One Time".
    @Override
	public String toString(){
        return getName();
    }

	public String getName(){
		return name();
	}

	/**
	 * Returns the human readable version of the the enum name
	 * @return String
	 */
	public String getFormattedName(){
		// Every constant overrides this, so the base result is only reached by a new constant
		// without an override.
		return "";
	}

	/**
	 * Returns an array of values that can be used as cron frequencies.
	 *
	 * @return CronFrequency[]
	 */
	public static CronFrequency[] getCronValues() {
		return cronValues;
	}

	/**
	 * Returns an array of values that should be used for the schedule
	 * activation messaging.
	 *
	 * @return CronFrequency[]
	 */
	public static CronFrequency[] getScheduleMessagingValues() {
		return scheduleMessaging;
	}
}
