package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.time.SiteHoliday;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Array wrapper for one-time holidays. Both constructors leave a non-null array.
 */
public class SoapOneTimeHolidayList {

	SoapOneTimeHoliday[] oneTimeHoliday;
	
		public SoapOneTimeHolidayList()
		{
		   this.oneTimeHoliday = new SoapOneTimeHoliday[0];
		}
		
		/**
		 * Element order follows the iteration order of siteHolidays. A null collection throws.
		 */
		public SoapOneTimeHolidayList(Collection<SiteHoliday> siteHolidays)
		{
			Collection<SoapOneTimeHoliday> soapOneTimeHolidayList  = new ArrayList<SoapOneTimeHoliday>();
			
			for (SiteHoliday holiday : siteHolidays)
			{
				soapOneTimeHolidayList.add(new SoapOneTimeHoliday(holiday));
			}
			
			//Type Array to be filled from the returned Array list
            SoapOneTimeHoliday[] type = new SoapOneTimeHoliday[0];
			
            //store the result to be returned in the SoapOneTimeHoliday Array
			this.oneTimeHoliday = soapOneTimeHolidayList.toArray(type);
		}
		
		public SoapOneTimeHoliday[] getOneTimeHoliday() {
			return this.oneTimeHoliday;
		}
		public void setOneTimeHoliday(SoapOneTimeHoliday[] oneTimeHoliday) {
			this.oneTimeHoliday = oneTimeHoliday;
		}
}
