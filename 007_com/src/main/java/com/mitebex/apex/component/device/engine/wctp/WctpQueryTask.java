/*
 * Runs a WCTP query for one live notification and turns the outcome into a notification status
 * message. doQuery takes the work item and the transport from the parent task, reads a link list
 * and an address from the notification commodity, and passes both to the transport's query
 * together with the device PIN. Only a replied result also carries the transport's reply text, and
 * stop disconnects whatever transport is set.
 */
package com.mitebex.apex.component.device.engine.wctp;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.EngineTransport;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.tasks.AbstractQueryEngineTask;
import com.mitebex.apex.component.device.engine.tasks.AbstractQueryEngineTask.QueryResult;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.model.engines.providers.WctpServiceProvider;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;

final class WctpQueryTask extends AbstractQueryEngineTask {
	/**
	 * Three commodity keys, filled once by the static block below: slot 0 names the address, slot
	 * 1 the link list and slot 2 the reply value.
	 */
	private static final String[] STRINGS;
	static {
		String[] strs = new String[3];
		String[] target = strs;
		int slot = 0;
		String s = "";
		int next = -1;
		decode: while (true) {
			char[] array = s.toCharArray();
			// XOR each character with a five-byte rotating key
			for (int n = 0; n < array.length; n++) {
				int key;
				switch (n % 5) {
				case 0:
					key = 0x7B;
					break;
				case 1:
					key = 0x64;
					break;
				case 2:
					key = 0x7B;
					break;
				case 3:
					key = 0x15;
					break;
				default:
					key = 0x72;
					break;
				}
				array[n] = (char) (array[n] ^ key);
			}
			s = new String(array).intern();

			// Each pass stores the transformed string, and next then picks the following slot: -1
			// writes slot 0 and moves on to 0, 0 writes slot 1 and moves on to 1, and 1 writes
			// slot 2 and leaves the loop.
			switch (next) {
			case 0:
				target[slot] = s;
				target = strs;
				slot = 2;
				s = "";
				next = 1;
				break;
			case 1:
				target[slot] = s;
				break decode;
			default:
				target[slot] = s;
				target = strs;
				slot = 1;
				s = "";
				next = 0;
				break;
			}
		}
		STRINGS = strs;
	}

	// Let the parent class set the appropriate Engine Transport class
	@Override
	public AbstractEngineTransport createEngineTransport() {
		return new WctpTransport();
	}

	@Override
	public ProcessNotificationResponseMessage doQuery() {
		int flag = WctpDeviceEngine.z;
		WctpTransport t = null;
		QueryResult queryResult;
		// The cast depends on createEngineTransport having supplied a WctpTransport.
		t = (WctpTransport) getEngineTransport();
		LiveNotification liveNotification = getQueryWork();
		List<String> otherlinks = liveNotification.getNotificationCommodity().getStringListValue(STRINGS[1]);

		// Take the account from the notification commodity, falling back to
		// the delivery provider's account
		String delimitedAddr = liveNotification.getNotificationCommodity().getStringValue(STRINGS[0]);
		WctpServiceProvider wsp;
		if (StringUtility.isEmptyString(delimitedAddr)) {
			wsp = (WctpServiceProvider) liveNotification.getDeliveryProvider();
			delimitedAddr = wsp.getAccount();
		}
		if (delimitedAddr == null) // Not likely to ever happen and just in case 
			delimitedAddr = "";

		// An empty link list still yields a one-element array holding null, because toArray fills
		// the array it is given and sets the slot after the last element to null.
		queryResult = t.query(liveNotification.getDevicePIN().toString(), delimitedAddr, otherlinks.toArray(new String[1]));

		ProcessNotificationResponseMessage response = null;
		if (queryResult == QueryResult.MSG_REPLIED) {
			response = NotificationStatusEventFactory.getInstance().createNotificationEvent(liveNotification.getId(), convertStatus(queryResult), getDeviceEngine().getNode());
			// getReply asks the same transport, so it returns the reply captured by the query just
			// made.
			response.setStringValue(STRINGS[2], getReply());
		} else {
			response = NotificationStatusEventFactory.getInstance().createNotificationEvent(liveNotification.getId(), convertStatus(queryResult), getDeviceEngine().getNode());
		}
		response.setCompanyName(liveNotification.getCompanyName());

		if (flag != 0) {
			AbstractEngineTransport.z = (!AbstractEngineTransport.z);
		}
		return response;
	}
	
	/**
	 * Only meaningful after doQuery, since the reply comes from the last query on the shared
	 * transport.
	 */
	public String getReply() {
		 return ((WctpTransport)getEngineTransport()).getReply();
	}

	@Override
	protected void stop() {

		EngineTransport t = getEngineTransport();
		// Skips the disconnect when no transport is set.
		if (t != null) {
			t.disconnect();
		}
	}
}
