/*
 * Keeps an SMPP transport connected in a polling loop. Each pass asks subclasses, through
 * pollMessage, for received DeliverSM and DataSM PDUs, and turns their text into delivery status
 * updates or notification replies. processMessages sets up the transport from the resource and
 * server setting. Each pass reconnects when needed, polls, and on failure disconnects and pauses,
 * then hands each message to processReceivedMessage. That method first tries processStatusReport,
 * which parses receipt fields with getStringPortion. Repeated failures use up an error budget,
 * which removes the resources from the resource manager until a pass succeeds.
 */
package com.mitebex.apex.component.device.engine.smpp;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.SessionUtility;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.misc.InboundMessageProcessor;
import com.mitebex.apex.component.device.engine.tasks.AbstractEngineTask;
import com.mitebex.apex.model.engines.settings.SmppServerSetting;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;
import org.smpp.pdu.DataSM;
import org.smpp.pdu.DeliverSM;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public abstract class AbstractSmppInboundTask extends AbstractEngineTask {

	/**
	 * Error budget for the polling loop: each exception caught in a pass counts it down, and it is
	 * reset after any pass whose connection is found valid.
	 */
	private static final int DEFAULT_MAX_ERRORS = 10;
	/**
	 * Filled once at class load by decode. Entry 1 is the key for the server setting read in
	 * processMessages, entry 0 is logged when closing the connection fails, and entry 2 is the
	 * user-string key used when a reply has no response text.
	 */
	private static final String[] STRINGS = {
			decode(""),
			decode(""),
			decode("")
	};
	private final SessionUtility sessionUtility;
	private final InboundMessageProcessor processor;

	/**
	 * Each task instance gets its own session tracker and reply parser.
	 */
	public AbstractSmppInboundTask() {
		super();
		sessionUtility = new SessionUtility();
		processor = new InboundMessageProcessor();
	}

	/**
	 * Subclasses add received PDUs to the two lists. It is called only after the connection was
	 * found valid, and the lists are empty on entry; whatever is added is handled and then cleared
	 * in the same pass.
	 */
	protected abstract void pollMessage(List<DeliverSM> messages, List<DataSM> dataMessages);

	@Override
	@SuppressExceptionLogging
	public void processMessages() {
		Properties props = getEnvironment();
		// Throws before any connection attempt when the resource has no SMPP server setting.
		SmppServerSetting server = (SmppServerSetting) getResource().getSetting(STRINGS[1]);
		if (server == null) {
			throw new TransportRecoverableException(logString(LogMessages.SMPP_MISSING_SETTINGS));
		}
		SmppServiceProviderSupportEncoding providerEncoding = ((SmppDeviceEngine) getDeviceEngine())
				.getSmppServiceProviderSupportEncoding();
		AbstractSmppInboundTransport transport = (AbstractSmppInboundTransport) getEngineTransport();
		transport.setEngineSettings(getDeviceEngine().getEngineSettings());
		transport.setEnvironment(props);
		transport.setResource(getResource());
		transport.setServer(server);
		// error records whether the current pass failed and carries into the next pass and past
		// shutdown. removed tracks whether this task took the resources out, so they are added
		// back only once.
		boolean error = false;
		boolean removed = false;
		List<DeliverSM> inBounds = new ArrayList<DeliverSM>();
		List<DataSM> dataInBounds = new ArrayList<DataSM>();
		int allowedErrors = DEFAULT_MAX_ERRORS;
		while (!isShutdown()) {
			// After the eleventh consecutive counted failure the budget reaches -1, and the
			// resources are removed on every pass. The next successful pass resets the budget, and
			// the pass after it adds this task's resource back once.
			if (allowedErrors < 0) {
				getResourceManager().removeAllResourceTillNextAdd();
				removed = true;
			} else if (removed) {
				getResourceManager().addResource(getResource());
				removed = false;
			}
			try {
				// Reconnects when the link is down or the session has timed out. The link is down
				// after every failed pass, because the finally block disconnects. A fresh
				// connection clears the error flag.
				if (!transport.isConnected() || getSessionUtility().isSessionTimeout(getResource())) {
					transport.connect();
					getSessionUtility().startSession(getResource());
					error = false;
				}
				// An invalid connection fails the pass without using up the budget, so polling is
				// skipped, the link is closed and a one-second pause follows.
				if (transport.isConnectionValid()) {
					allowedErrors = DEFAULT_MAX_ERRORS;
				} else {
					error = true;
				}
				if (!error) {
					pollMessage(inBounds, dataInBounds);
					allowedErrors = DEFAULT_MAX_ERRORS;
				}
			} catch (TransportRecoverableException e) {
				error = true;
				allowedErrors--;
				// Only the failure that brings the budget exactly to zero is logged as
				// non-recoverable; earlier ones are logged at info level.
				if (allowedErrors == 0) {
					logError(LogMessages.NONRECOVERABLE_FAILURE_ERROR, new Object[] {
							getDeviceEngine().getProtocol().toString(), e });
				} else {
					logInfo(LogMessages.RECOVERABLE_FAILED, new Object[] {
							getDeviceEngine().getProtocol().toString(), e });
				}
			} catch (Exception e) {
				error = true;
				logError(LogMessages.UNHANDLED_EXCEPTION, new Object[] {
						getDeviceEngine().getProtocol().toString(), e });
				allowedErrors--;
			} finally {
				// Disconnecting on error or timeout makes the next pass reconnect and restart the
				// session. A failing close is logged rather than thrown, so the loop keeps
				// running.
				if (error || getSessionUtility().isSessionTimeout(getResource())) {
					try {
						transport.disconnect();
						getSessionUtility().resetSession(getResource());
					} catch (Exception e) {
						logError(LogMessages.CONNECTION_CLOSE_FAILED, new Object[] { STRINGS[0], e });
					}
				}
				if (error) {
					try {
						// One-second pause between failed passes; an interruption is only logged
						// and the loop continues.
						Thread.sleep(1000);
					} catch (Exception e) {
						logError(LogMessages.THREAD_INTERRUPTED_WHILE_SLEEP);
					}
				}
			}
			// Messages are passed on only after a clean pass; after a failed pass, anything polled
			// is dropped by the clear below.
			if (!error) {
				for (DeliverSM deliverSM : inBounds) {
					if (deliverSM != null && !StringUtility.isEmptyString(deliverSM.getShortMessage())) {
						processReceivedMessage(deliverSM.getSourceAddr().getAddress(), server, deliverSM.getShortMessage());
					}
				}
				for (DataSM dataSM : dataInBounds) {
					try {
						// DataSM text is decoded with the charset that the provider encoding maps
						// to the PDU's data-coding byte. A decoding failure is logged and skips
						// only that message.
						if (dataSM != null && dataSM.getData() != null && dataSM.getData().length() > 0) {
							byte dataCoding = dataSM.getDataCoding();
							String message = new String(dataSM.getData().getBuffer(), providerEncoding.getCharsetString(dataCoding));
							processReceivedMessage(dataSM.getSourceAddr().getAddress(), server, message);
						}
					} catch (Exception e) {
						logError(LogMessages.SMPP_CODEC_PROBLEM, new Object[] { e.getMessage() });
					}
				}
			}
			inBounds.clear();
			dataInBounds.clear();
		}
		// After shutdown the connection and session are closed, the resources stay removed if the
		// last pass failed, and the task releases its resource.
		transport.disconnect();
		getSessionUtility().resetSession(getResource());
		if (error) {
			getResourceManager().removeAllResourceTillNextAdd();
		}
		setResource(null);
	}

	/**
	 * Text accepted by processStatusReport is never treated as a reply. A missing source address
	 * only causes a warning, and the message is still handled. Replies go through an
	 * SmppResponseTask on the engine's pool, so the poll loop does not wait for them. Exceptions
	 * are logged, so one bad message does not end the loop.
	 */
	private void processReceivedMessage(String address, SmppServerSetting server, String inBound) {
		if (StringUtility.isEmptyString(inBound)) {
			logWarn(LogMessages.SMPP_EMPTY_INBOUND);
			return;
		}
		try {
			if (processStatusReport(server, inBound)) {
				return;
			}
			if (StringUtility.isEmptyString(address)) {
				logWarn(LogMessages.SMPP_EMPTY_SOURCE_ADDR);
			}
			if (getProcessor().isAPEReplyMessag(inBound, server.getNotificationKey(), ' ')) {
				long notificationId = getProcessor().extractNotifiationId(inBound, server.getNotificationKey(),
						' ');
				String response = getProcessor().extractResponse(inBound, server.getResponseKey(),
						server.getResponseMessage());
				if (StringUtility.isEmptyString(response)) {
					// A reply that carries a notification id but no response text gets a default
					// response from the engine's user strings.
					response = getDeviceEngine().getUserStrings().getString(STRINGS[2]);
				}
				ProcessNotificationResponseMessage event = NotificationStatusEventFactory
						.getInstance().createResponseEvent(notificationId,
								getDeviceEngine().getNode(), "",
								response, address);
				SmppDeviceEngine engine = (SmppDeviceEngine) getDeviceEngine();
				SmppResponseTask task = new SmppResponseTask();
				task.setDeviceEngine(engine);
				task.setEvent(event);
				engine.getEngineThreadPool().submit(task);
			}
		} catch (Exception e) {
			logError(LogMessages.UNHANDLED_EXCEPTION, new Object[] {
					getDeviceEngine().getProtocol().toString(), e });
		}
	}

	/**
	 * Returns true when all three receipt fields are present and the message id maps to a stored
	 * notification id, even if the status matches none of the configured values. A false result
	 * leaves the text to the reply path. Delivered is checked before read, and read before failed.
	 */
	private boolean processStatusReport(SmppServerSetting server, String inBound) {
		boolean processed = false;
		if (!server.isSupportDeliverReceipt()) {
			return processed;
		}
		String deliverId = getStringPortion(server.getStatusReportMsgId(), inBound);
		String status = getStringPortion(server.getStatusReportStatus(), inBound);
		String error = getStringPortion(server.getStatusReportErrorCode(), inBound);
		if (StringUtility.isEmptyString(deliverId) || StringUtility.isEmptyString(status) || StringUtility.isEmptyString(error)) {
			return processed;
		}
		SmppDeviceEngine engine = (SmppDeviceEngine) getDeviceEngine();
		try {
			Long secondaryId = engine.getLocalStorage().get(deliverId);
			// A decimal id that is not stored is retried in hex, for example "255" is looked up as
			// "ff".
			if (secondaryId == null && StringUtility.isDigits(deliverId)) {
				try {
					long id = Long.parseLong(deliverId);
					String newId = Long.toHexString(id);
					secondaryId = engine.getLocalStorage().get(newId);
				} catch (Exception e) {
					logError(LogMessages.SMPP_SEARCH_DATABASE_FAILED, new Object[] { e.getMessage() });
				}
			}
			if (secondaryId != null) {
				String readReport = server.getStatusReportRead();
				String delivered = server.getStatusReportDeliver();
				logWarn(LogMessages.SMPP_DELIVER_REPORT, new Object[] {
						deliverId, secondaryId, status, error });
				if (!StringUtility.isEmptyString(delivered) && status.equalsIgnoreCase(delivered)) {
					ProcessNotificationResponseMessage event = NotificationStatusEventFactory
							.getInstance().createDeviceDeliveredEvent(secondaryId,
									getDeviceEngine().getNode());
					getDeviceEngine().updateEvent(event);
				} else if (!StringUtility.isEmptyString(readReport) && status.equalsIgnoreCase(readReport)) {
					ProcessNotificationResponseMessage event = NotificationStatusEventFactory
							.getInstance().createNotificationEvent(secondaryId,
									NotificationEventStatus.DEVICE_READ,
									getDeviceEngine().getNode());
					getDeviceEngine().updateEvent(event);
				} else if (isErrorStatus(server, status)) {
					ProcessNotificationResponseMessage event = NotificationStatusEventFactory
							.getInstance().createDeliveryFailureNotificationEvent(
									secondaryId, status, getDeviceEngine().getNode(),
									true);
					getDeviceEngine().updateEvent(event);
				}
				processed = true;
			}
		} catch (Exception e) {
			logError(LogMessages.LOCAL_CANNOT_GET_DATA, new Object[] {
					engine.getProtocol().toString(), deliverId, e.getMessage() });
		}
		return processed;
	}

	// Extracts a field from the report either by fixed offset and length, or by the text following a keyword.
	private String getStringPortion(String[] expression, String body) {
		// Both forms need an empty first element. The offset form {"", "5", "3"} takes three
		// characters from index 5, only when the body is longer than 8. The keyword form {"",
		// "id:"} on "ID:ab12 stat:OK" matches ignoring case and returns "ab12", the text up to the
		// next space. A null result means the field is absent; parse errors are logged and also
		// give null.
		String value = null;
		try {
			if (expression[0].equals("") && expression.length == 3) {
				int start = Integer.parseInt(expression[1]);
				int end = Integer.parseInt(expression[2]);
				if (body.length() > start + end) {
					return body.substring(start, start + end);
				}
			}
			if (!expression[0].equals("") || expression.length < 2) {
				return value;
			}
			int first = body.toLowerCase().indexOf(expression[1].toLowerCase());
			if (first < 0) {
				return value;
			}
			String temp = body.substring(first + expression[1].length());
			if (expression.length == 3) {
				return temp.substring(0, Integer.parseInt(expression[2])).trim();
			}
			int secondSpace = temp.indexOf(' ');
			if (secondSpace > 0) {
				temp = temp.substring(0, secondSpace);
			}
			temp = temp.trim();
			value = temp;
			return value;
		} catch (Exception e) {
			logError(LogMessages.SMPP_DELIVER_REPORT_PARES_ERROR, new Object[] { e
					.getMessage() });
		}
		return null;
	}

	/**
	 * Compares the status with each non-empty piece of the split failure setting, ignoring case
	 * and surrounding spaces.
	 */
	private boolean isErrorStatus(SmppServerSetting server, String status) {
		String[] fail = server.getStatusReportFailed().split("");
		for (String string : fail) {
			if (!StringUtility.isEmptyString(string)
					&& string.trim().equalsIgnoreCase(status.trim())) {
				return true;
			}
		}
		return false;
	}

	private SessionUtility getSessionUtility() {
		return sessionUtility;
	}

	private InboundMessageProcessor getProcessor() {
		return processor;
	}

	// Reverses the XOR masking applied to the string table.
	private static String decode(String encoded) {
		// Each character is XORed with a mask picked by its position modulo 5, cycling 92, 41, 54,
		// 49, 72. A one-character input is first XORed with 0x48. The result is interned.
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x48;
		}
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 92;
				break;
			case 1:
				mask = 41;
				break;
			case 2:
				mask = 54;
				break;
			case 3:
				mask = 49;
				break;
			default:
				mask = 72;
				break;
			}
			chars[i] ^= mask;
		}
		return new String(chars).intern();
	}
}
