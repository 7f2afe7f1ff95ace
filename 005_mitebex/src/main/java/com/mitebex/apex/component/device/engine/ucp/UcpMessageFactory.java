/*
 * Builds the outbound UCP submit message, as a send string, for one live notification.
 * createUcpMessage reads the notification's UcpServiceProvider and converts the device PIN for
 * that provider. It then picks one of three message classes by comparing the provider's command
 * level with two string-table entries, and fills in the charset, submit addresses, text and a
 * transaction reference. Any failure is passed to the ExceptionLogging before-advice and rethrown
 * as a TransportRecoverableException. The string table and the join point static part are built
 * once, at class load.
 */
package com.mitebex.apex.component.device.engine.ucp;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.misc.Converter;
import com.mitebex.apex.component.device.engine.misc.EngineAlphabetsCharSet;
import com.mitebex.apex.model.engines.providers.UcpServiceProvider;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.util.concurrent.atomic.AtomicInteger;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Factory class for UCP message.
 *
 */
public class UcpMessageFactory extends TelviRoObject {
	/**
	 * Join point static part handed to the exception-logging advice in the catch block of
	 * createUcpMessage.
	 */
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
	private static final String[] STRINGS;

	static {
		try {
			STRINGS = new String[] {
					fromMaskedChars(toMaskedChars("")),
					fromMaskedChars(toMaskedChars("")),
					fromMaskedChars(toMaskedChars("")),
					fromMaskedChars(toMaskedChars("")) };
			// Class.forName can throw ClassNotFoundException, which the catch below lets escape.
			Factory factory = new Factory(STRINGS[3], Class.forName(STRINGS[2]));
			ajc$tjp_0 = factory.makeESJP(fromMaskedChars(toMaskedChars("")),
					factory.makeMethodSig("", fromMaskedChars(toMaskedChars("")),
							STRINGS[2],
							fromMaskedChars(toMaskedChars("")),
							fromMaskedChars(toMaskedChars("")),
							"", fromMaskedChars(toMaskedChars(""))), 40);
		} catch (Throwable t) {
			// Since the initializer then fails, the JVM reports it as ExceptionInInitializerError
			// (or the Error itself), and the class cannot be used.
			throw rethrow(t);
		}
	}

	/**
	 * Factory for creation of appropriate UCP outgoing message(ucp 5.0, 3.0 or else).
	 *
	 * @param notification the notification to deliver
	 * @return UCP message
	 */
	
	public String createUcpMessage(LiveNotification notification,
			AtomicInteger transactionCounter, String activationCode) {
		String ret = "";
		AbstractUcpOutboundMessage msg = null;

		try {
			// A provider of another type raises ClassCastException, and a null notification or PIN
			// raises NullPointerException; both end up wrapped by the catch below.
			UcpServiceProvider deliveryProvider = (UcpServiceProvider) notification
					.getDeliveryProvider();
			String pinNumber = Converter.getInstance().convertPIN(
					notification.getDevicePIN().toString(), deliveryProvider);
			String ucpCmd = deliveryProvider.getCommandLevel();
			// A null or empty level becomes "", so the equals calls below cannot throw on null.
			if (StringUtility.isEmptyString(ucpCmd)){
				ucpCmd = "";
			}
			// use the GSM 7-bit alphabet when encoding is on, otherwise the default
			EngineAlphabetsCharSet charSet = EngineAlphabetsCharSet.DEFAULT_CHAR_SET;
			if (deliveryProvider.getEncoded() == 1) {
				charSet = EngineAlphabetsCharSet.GSM_7BIT_DEFAULT;
			}

			// The three branches differ only in the concrete class; each gets the same charset,
			// PIN, originator and activation text.
			if (ucpCmd.equals(STRINGS[0])) {
				msg = new Ucp50Message();
				msg.setCharSet(charSet);
				((Ucp50Message) msg).setSubmitMessage(pinNumber,
						deliveryProvider.getOriginator());
				((Ucp50Message) msg).setAlphaNumericMessage(activationCode);
			} else if (ucpCmd.equals(STRINGS[1])) {
				msg = new Ucp30Message();
				msg.setCharSet(charSet);
				((Ucp30Message) msg).setSubmitMessage(pinNumber,
						deliveryProvider.getOriginator());
				((Ucp30Message) msg).setAlphaNumericMessage(activationCode);
			} else {
				msg = new Ucp00Message();
				msg.setCharSet(charSet);
				((Ucp00Message) msg).setSubmitMessage(pinNumber,
						deliveryProvider.getOriginator());
				((Ucp00Message) msg).setAlphaNumericMessage(activationCode);
			}

			// The counter is shared and atomic, so concurrent callers each get their own
			// increment, and the modulo keeps references at 0–99 (199 → 200 → 0). After int
			// overflow the counter is negative, so the result is too: -2147483648 % 100 gives -48.
			msg.setTransactionReference(transactionCounter
					.incrementAndGet() % 100);
			ret = msg.toSendString();
		} catch (Exception e) {
			// The exception is logged first and then wrapped, so callers only ever see
			// TransportRecoverableException from this method.
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(
					e, ajc$tjp_0);
			throw new TransportRecoverableException(e);
		}
		return ret;
	}

	// first decoding step of the string table: one-character strings get an extra mask
	private static char[] toMaskedChars(String encoded) {
		// toCharArray returns a fresh array, so the in-place XOR never touches the literal.
		char[] in = encoded.toCharArray();
		if (in.length == 1) {
			// Only single-character inputs get this extra mask; longer inputs pass through
			// unchanged to the cyclic pass.
			in[0] ^= 0x65;
		}
		return in;
	}

	// second decoding step of the string table: cyclic five-value XOR
	private static String fromMaskedChars(char[] chars) {
		// The key is chosen by position modulo 5, so index 7 uses the same key as index 2, and the
		// array is changed in place.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 122;
				break;
			case 1:
				key = 35;
				break;
			case 2:
				key = 63;
				break;
			case 3:
				key = 81;
				break;
			default:
				key = 101;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return (new String(chars)).intern();
	}

	// rethrows any throwable unchanged, checked or not
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is erased and T is inferred as unchecked, so checked throwables need no throws
		// clause; the RuntimeException return type lets callers write "throw rethrow(t)", so
		// static finals stay definitely assigned.
		throw (T) thrown;
	}
}
