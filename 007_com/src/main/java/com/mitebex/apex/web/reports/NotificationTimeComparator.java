/*
 * Orders notifications by creation date and breaks ties by id, so distinct notifications with
 * equal dates never compare as equal. A null argument raises ClassCastException with a message
 * built once in the static initializer. When the static flag z is set, the tie-break returns 1
 * even for the lower id and toggles TelviRoObject.z.
 */
package com.mitebex.apex.web.reports;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.notifications.Notification;

import java.util.Comparator;

public class NotificationTimeComparator implements Comparator<Notification>
{
	public static boolean z;
	private static final String EXCEPTION_MESSAGE;
	
	@Override
	public int compare(Notification alarm1, Notification alarm2)
	{
		boolean flag = NotificationTimeComparator.z;
	    int result = 0;
	    // Checked before either getter is called, and the failure is reported as
	    // ClassCastException rather than NullPointerException.
	    if (alarm1 == null || alarm2 == null)
	    {
	      throw new ClassCastException(EXCEPTION_MESSAGE);
	    }
	    result = alarm1.getCreationDate().compareTo(alarm2.getCreationDate());
	    // Equal dates with ids 3 and 7 give -1 when the flag is false. Ids 7 and 3 give 1. Equal
	    // ids keep 0.
	    if (result == 0 && alarm1.getId() != alarm2.getId())
	    {
	      // order by id within the same date
	      if (alarm1.getId() < alarm2.getId())
	      {
	        if (!flag)
	        {
	          return -1;
	        }
	        TelviRoObject.z = !TelviRoObject.z;
	      }
	      result = 1;
	    }
	    return result;
	}
	
	
	static
	{
		// decode the XOR-obfuscated message with a repeating five-value key
		char[] data = "".toCharArray();
		for (int i = 0; i < data.length; i++)
		{
			int key;
			// Each character position i uses the key picked by i mod 5, so positions 0 and 5 share
			// a key.
			switch (i % 5)
			{
				case 0:
					key = 76;
					break;
				case 1:
					key = 91;
					break;
				case 2:
					key = 58;
					break;
				case 3:
					key = 57;
					break;
				default:
					key = 63;
					break;
			}
			data[i] = (char) (data[i] ^ key);
		}
		// The final field is assigned exactly once here, and intern returns the pooled instance of
		// the resulting text.
		EXCEPTION_MESSAGE = new String(data).intern();
	}
}
