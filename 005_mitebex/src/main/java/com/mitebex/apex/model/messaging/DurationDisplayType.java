package com.mitebex.apex.model.messaging;

/**
 * Units for showing a duration. Each constant gives its length in seconds by building on the
 * smaller unit: MINUTES 60, HOURS 60 × 60 = 3600 and DAYS 3600 × 24 = 86400.
 */
public enum DurationDisplayType
{	
	MINUTES
	{
		public int getSecondsMultiplier()
		{
			return 60;
		}
	},
	HOURS
	{
		public int getSecondsMultiplier()
		{
			return MINUTES.getSecondsMultiplier() * 60;
		}		
	},
	DAYS
	{
		public int getSecondsMultiplier()
		{
			return HOURS.getSecondsMultiplier() * 24;
		}

	};
	
	public String getName() 
	{
		return name();
	}
	
	public int getSecondsMultiplier()
	{
		return 1;
	}
	
	public String getFormattedName ()
	{
		StringBuffer name = new StringBuffer(getName());
		boolean needToCapitalize = false;
		
		// Starts at index 1 so the first letter keeps its case: "DAYS" becomes "Days", and a name
		// such as "ONE_DAY" would become "One Day".
		for (int i = 1; i < name.length(); i++)
		{
			char character = name.charAt(i);
		
			if (character == '_')
			{
				name.setCharAt(i, ' ');
				needToCapitalize = true;
			}
			else if (needToCapitalize)
			{
				name.setCharAt(i, Character.toUpperCase(character));
				needToCapitalize = false;
			}
			else
			{
				name.setCharAt(i, Character.toLowerCase(character));
			}
		}
		
		return name.toString();
	}
}
