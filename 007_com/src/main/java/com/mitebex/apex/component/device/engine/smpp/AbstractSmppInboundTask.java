/*
 * Runs a long-lived polling loop for inbound SMPP traffic. processMessages configures the
 * transport from the resource's server setting, connects or reconnects as the session requires,
 * and asks the subclass's pollMessage to fill two lists with DeliverSM and DataSM PDUs. Each
 * received text goes to processReceivedMessage. That method first tries to match it as a delivery
 * status report against locally stored message ids. Otherwise, if the text carries the configured
 * notification key, it builds a response event for an SmppResponseTask on the engine's thread
 * pool. An error counter kept across iterations decides when the resource leaves and rejoins the
 * ready pool.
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
	 * Starting value of the error budget maxRetries; a valid connection or a successful poll
	 * restores it to this value.
	 */
	private static final int DEFAULT_MAX_ERRORS = 10;

	// obfuscated string table, decoded at class load
	private static final String[] STRINGS = new String[] { decode(toChars("")), decode(toChars("")),
			decode(toChars("")) };

	/**
	 * Tracks session start and timeout per resource; the loop starts a session after each connect
	 * and resets it after each disconnect.
	 */
	private final SessionUtility sessionUtility = new SessionUtility();
	private final InboundMessageProcessor processor = new InboundMessageProcessor();

	/**
	 * Subclass hook called once per iteration while connected; it appends received PDUs to the
	 * given lists, which the caller processes and then clears.
	 */
	protected abstract void pollMessage(final List<DeliverSM> deliverMessages, final List<DataSM> dataMessages);

	@Override
	@SuppressExceptionLogging
	public void processMessages() {

		final Properties environment = this.getEnvironment();
		final SmppServerSetting smppServer = (SmppServerSetting) this.getResource().getSetting(STRINGS[1]);

		// Without a server setting nothing can be configured, so the task fails with a recoverable
		// exception before touching the transport.
		if (smppServer == null) {
			throw new TransportRecoverableException(this.logString(LogMessages.SMPP_MISSING_SETTINGS));

		}

		// used to decode inbound message
		final SmppServiceProviderSupportEncoding decoder = ((SmppDeviceEngine) this.getDeviceEngine())
				.getSmppServiceProviderSupportEncoding();

		// The transport needs its settings, environment, resource and server before the first
		// connect in the loop.
		final AbstractSmppInboundTransport transport = (AbstractSmppInboundTransport) this.getEngineTransport();
		// set transport configuration information
		transport.setEngineSettings(this.getDeviceEngine().getEngineSettings());
		transport.setEnvironment(environment);
		transport.setResource(this.getResource());
		transport.setServer(smppServer);

		List<DeliverSM> deliverMessages = new ArrayList<DeliverSM>();
		List<DataSM> dataMessages = new ArrayList<DataSM>();

		// retry marks an iteration that failed or found an invalid connection: it skips polling
		// and processing, forces a disconnect and a one-second pause. maxRetries counts down on
		// failures, and readdFlag remembers that resources were pulled from the pool so this one
		// is added back later.
		boolean retry = false;
		int maxRetries = DEFAULT_MAX_ERRORS;
		boolean readdFlag = false;

		// we need to determine if it is ok to continue pulling messages
		while (!this.isShutdown()) {

			// Once the budget is below zero, resources are removed on every iteration until a
			// valid connection resets maxRetries; the following iteration adds this resource back.
			// Example: from 10, eleven consecutive generic exceptions reach -1.
			if (maxRetries < 0) {
				// too many errors - take the resources out of the ready pool
				this.getResourceManager().removeAllResourceTillNextAdd();
				readdFlag = true;
			} else if (readdFlag) {
				// add resource back - add device back to ready pool
				this.getResourceManager().addResource(this.getResource());

				readdFlag = false;
			}

			try {

				// (re)connect when not connected or the session has timed out
				if (!transport.isConnected()
						|| this.getSessionUtility().isSessionTimeout(this.getResource())) {

					// Connecting clears retry, so a fresh session can be polled in the same
					// iteration if the connection proves valid.
					transport.connect();
					this.getSessionUtility().startSession(this.getResource());
					// reset
					retry = false;
				}

				if (transport.isConnectionValid()) {
					// valid connection - reset the error counter
					maxRetries = DEFAULT_MAX_ERRORS;
				} else {
					// An invalid connection leaves the counter unchanged but skips polling; the
					// finally block then disconnects so the next iteration reconnects.
					retry = true;
				}

				if (!retry) {

					this.pollMessage(deliverMessages, dataMessages);

					// reset
					maxRetries = DEFAULT_MAX_ERRORS;

				}
			} catch (TransportRecoverableException e) {
				retry = true;
				// determine if we exceeded max tries
				if (--maxRetries == 0) {
					this.logError(LogMessages.NONRECOVERABLE_FAILURE_ERROR, this.getDeviceEngine().getProtocol()
							.toString(), e);
				} else {
					this.logInfo(LogMessages.RECOVERABLE_FAILED, this.getDeviceEngine().getProtocol().toString(), e);
				}
			} catch (Exception e) {
				// Any other exception also costs one unit of the budget and is logged as
				// unhandled.
				retry = true;
				this.logError(LogMessages.UNHANDLED_EXCEPTION, this.getDeviceEngine().getProtocol().toString(), e);
				maxRetries -= 1;

			} finally {
				// close the connection if an error occurred or the session timed out
				if (retry || this.getSessionUtility().isSessionTimeout(this.getResource())) {
					try {
						transport.disconnect();
						this.getSessionUtility().resetSession(this.getResource());
					} catch (Exception ioe) {

						this.logError(LogMessages.CONNECTION_CLOSE_FAILED, STRINGS[2], ioe);
					}
				}

				if (retry) {
					// wait a second before trying again
					try {
						Thread.sleep(1 * 1000);
					} catch (Exception e1) {
						this.logError(LogMessages.THREAD_INTERRUPTED_WHILE_SLEEP);
					}
				}
			}

			// Messages are processed only after a successful poll; after a failed iteration the
			// lists are cleared unprocessed.
			if (!retry) {

				// process the received messages
				for (DeliverSM deliverMessage : deliverMessages) {
					// DeliverSM text is used as-is; null PDUs and empty texts are skipped.
					if (deliverMessage != null
							&& !StringUtility.isEmptyString(deliverMessage.getShortMessage())) {
						this.processReceivedMessage(deliverMessage.getSourceAddr().getAddress(), smppServer,
								deliverMessage.getShortMessage());
					}
				}

				for (DataSM dataSM : dataMessages) {
					try {
						if (dataSM != null && dataSM.getData() != null && dataSM.getData().length() > 0) {
							// DataSM payloads are raw bytes, decoded with the charset the provider
							// mapping gives for the PDU's data coding. Any failure is logged per
							// message and does not stop the remaining ones.
							final String charSetString = decoder.getCharsetString(dataSM.getDataCoding());
							String decodedMessage = new String(dataSM.getData().getBuffer(), charSetString);
							this.processReceivedMessage(dataSM.getSourceAddr().getAddress(), smppServer,
									decodedMessage);
						}
					} catch (Exception e) {
						this.logError(LogMessages.SMPP_CODEC_PROBLEM, e.getMessage());
					}
				}
			}

			// empty our messages - get ready for next set
			deliverMessages.clear();
			dataMessages.clear();

		}

		// shutting down - release the connection and the resource
		transport.disconnect();
		this.getSessionUtility().resetSession(this.getResource());

		// If the last iteration failed, the resources are also taken out of the pool on shutdown;
		// the task then drops its resource.
		if (retry) {
			this.getResourceManager().removeAllResourceTillNextAdd();
		}

		this.setResource(null);
	}

	/**
	 * Routes one inbound text. Status reports are consumed first. Otherwise a text recognised as a
	 * reply by the notification key, with space as separator, yields a notification id and
	 * response code, which become an event handled asynchronously by an SmppResponseTask.
	 * Exceptions are logged, so one bad message does not end the polling loop.
	 */
	private void processReceivedMessage(final String sourceAddr, final SmppServerSetting smppServer, final String shortMessage) {

		if (StringUtility.isEmptyString(shortMessage)) {
			this.logWarn(LogMessages.SMPP_EMPTY_INBOUND);
			return;
		}

		try {
			if (this.processStatusReport(smppServer, shortMessage) != true) {

				// An empty source address only triggers a warning; the reply is still processed
				// with it.
				if (StringUtility.isEmptyString(sourceAddr)) {
					this.logWarn(LogMessages.SMPP_EMPTY_SOURCE_ADDR);
				}

				if (this.getProcessor().isAPEReplyMessag(shortMessage, smppServer.getNotificationKey(), ' ')) {

					final long notificationId = this.getProcessor().extractNotifiationId(shortMessage,
							smppServer.getNotificationKey(), ' ');
					String responseCode = this.getProcessor()
							.extractResponse(shortMessage, smppServer.getResponseKey(),
									smppServer.getResponseMessage());

					// When no response code can be extracted, a user string from the engine is
					// used instead.
					if (StringUtility.isEmptyString(responseCode)) {
						responseCode = this.getDeviceEngine().getUserStrings().getString(STRINGS[0]);
					}

					final ProcessNotificationResponseMessage event = NotificationStatusEventFactory
							.getInstance().createResponseEvent(notificationId,
									this.getDeviceEngine().getNode(),
									"",
									responseCode,
									sourceAddr);

					final SmppDeviceEngine engine = (SmppDeviceEngine) this.getDeviceEngine();

					SmppResponseTask task = new SmppResponseTask();
					task.setDeviceEngine(engine);
					task.setEvent(event);

					engine.getEngineThreadPool().submit(task);
				}
			}
		} catch (Exception e) {
			this.logError(LogMessages.UNHANDLED_EXCEPTION, this.getDeviceEngine().getProtocol().toString(), e);
		}
	}

	/**
	 * Process a status message. If the message has been processed, true will be
	 * returned; otherwise false.
	 */
	private boolean processStatusReport(SmppServerSetting smppServer,
			String message) {
		// Returns false early when delivery receipts are unsupported or any of the id, status or
		// error code portions is missing, letting the caller treat the text as a reply.
		boolean processed = false;
		if (!smppServer.isSupportDeliverReceipt()) {
			return processed;
		}

		String messageId = this.getStringPortion(smppServer.getStatusReportMsgId(), message);
		String status = this.getStringPortion(smppServer.getStatusReportStatus(), message);
		String errorCode = this.getStringPortion(smppServer.getStatusReportErrorCode(), message);

		if (StringUtility.isEmptyString(messageId)
				|| StringUtility.isEmptyString(status)
				|| StringUtility.isEmptyString(errorCode)) {
			return processed;
		}

		final SmppDeviceEngine engine = (SmppDeviceEngine) this.getDeviceEngine();

		try {

			// The report's message id is looked up in the engine's local storage to find the
			// stored notification id.
			Long storeId = engine.getLocalStorage().get(messageId);

			if (storeId == null && StringUtility.isDigits(messageId)) {
				// the id may have been stored as a hex value
				try {
					// A decimal id is converted to hexadecimal and looked up again; for example
					// 255 becomes ff.
					String hexMessageId = Long.toHexString(Long.parseLong(messageId));
					storeId = engine.getLocalStorage().get(hexMessageId);
				} catch (Exception e) {
					this.logError(LogMessages.SMPP_SEARCH_DATABASE_FAILED, e.getMessage());
				}
			}

			// A report with a known id counts as processed even if its status matches none of the
			// delivered, read or failed values. Delivered is checked before read, and read before
			// failure.
			if (storeId != null) {
				String read = smppServer.getStatusReportRead();

				String delivered = smppServer.getStatusReportDeliver();

				this.logWarn(LogMessages.SMPP_DELIVER_REPORT, messageId, storeId, status, errorCode);

				if (!StringUtility.isEmptyString(delivered) && status.equalsIgnoreCase(delivered)) {

					final ProcessNotificationResponseMessage event = NotificationStatusEventFactory
							.getInstance()
							.createDeviceDeliveredEvent(storeId, this.getDeviceEngine().getNode());
					this.getDeviceEngine().updateEvent(event);

				} else if (!StringUtility.isEmptyString(read) && status.equalsIgnoreCase(read)) {

					final ProcessNotificationResponseMessage event = NotificationStatusEventFactory
							.getInstance().createNotificationEvent(storeId, NotificationEventStatus.DEVICE_READ, this
									.getDeviceEngine()
									.getNode());
					this.getDeviceEngine().updateEvent(event);

				} else if (this.isErrorStatus(smppServer, status)) {

					final ProcessNotificationResponseMessage event = NotificationStatusEventFactory
							.getInstance().createDeliveryFailureNotificationEvent(storeId, status,
									this.getDeviceEngine().getNode());
					this.getDeviceEngine().updateEvent(event);
				}

				processed = true;
			}
		} catch (Exception e) {
			this.logError(LogMessages.LOCAL_CANNOT_GET_DATA, engine.getProtocol().toString(), messageId, e.getMessage());
		}
		return processed;
	}

	/**
	 * Extracts one report field using a setting array. With three elements, the second and third
	 * can give a fixed position and length, used only when the text is longer than their sum.
	 * Otherwise the field is the text after a case-insensitive match of the second element, cut to
	 * the third element's length if present or at the next space. Returns null when nothing
	 * matches or parsing fails.
	 */
	private String getStringPortion(String[] info, String message) {
		try {
			if (info[0].equals("") && info.length == 3) {
				int pos = Integer.parseInt(info[1]);
				int len = Integer.parseInt(info[2]);

				if (message.length() > pos + len)
					return message.substring(pos, pos + len);
			}

			if (info[0].equals("") && info.length >= 2) {
				int n = message.toLowerCase().indexOf(info[1].toLowerCase());

				if (n < 0) {
					return null;
				}

				// Drop everything up to and including the marker; for example marker stat: in id:1
				// stat:DELIVRD err:0 leaves DELIVRD err:0, and the space rule then returns
				// DELIVRD.
				message = message.substring(n + info[1].length());

				if (info.length == 3) {
					return message.substring(0, Integer.parseInt(info[2])).trim();
				}

				int v = message.indexOf(' ');
				if (v > 0) {
					return message.substring(0, v).trim();
				}

				return message.trim();
			}
		} catch (Exception e) {
			this.logError(LogMessages.SMPP_DELIVER_REPORT_PARES_ERROR, e.getMessage());
		}

		return null;
	}

	private boolean isErrorStatus(SmppServerSetting server, String status) {
		String[] errors = server.getStatusReportFailed().split("");

		for (String error : errors) {
			// The status is compared, trimmed and case-insensitively, to each non-empty piece of
			// the configured failed-status setting.
			if (!StringUtility.isEmptyString(error) && error.trim().equalsIgnoreCase(status.trim())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @return the sessionUtility
	 */
	private SessionUtility getSessionUtility() {
		return sessionUtility;
	}

	/**
	 * @return the processor
	 */
	private InboundMessageProcessor getProcessor() {
		return processor;
	}

	// first step of the string table decoding: single characters are masked separately
	private static char[] toChars(String value) {
		char[] chars = value.toCharArray();
		// Only a one-character input is masked here; longer inputs pass through unchanged.
		if (chars.length == 1) {
			chars[0] ^= 0x71;
		}
		return chars;
	}

	// second step of the string table decoding: rotating five-key xor
	private static String decode(char[] chars) {
		for (int index = 0; index < chars.length; index++) {
			int key;
			// The key rotates with the index modulo 5, so positions 0, 5, 10 share a key; the
			// resulting string is interned.
			switch (index % 5) {
			case 0:
				key = 99;
				break;
			case 1:
				key = 36;
				break;
			case 2:
				key = 10;
				break;
			case 3:
				key = 16;
				break;
			default:
				key = 113;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

}
