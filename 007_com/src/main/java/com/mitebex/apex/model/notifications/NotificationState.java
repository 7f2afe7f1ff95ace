/*
 * Base for notification states in which each state is its own class. getName, equals, hashCode and
 * toString all come from the class name after its last '$'. valueOf finds a state reflectively as
 * a static field of a given class. On failure it reports the exception to ExceptionLogging with a
 * join point prepared once in the static initializer, then wraps it.
 */
package com.mitebex.apex.model.notifications;

import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.log.ExceptionLogging;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public abstract class NotificationState<T extends NotificationState<T>> extends FoundationObject {

	/**
	 * Transient, so Java serialization leaves it out; it stays null until setAuditService is
	 * called.
	 */
	private transient AuditService auditService;

	private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;

	// masked strings describing the join point of valueOf
	private static final String[] STRINGS;

	static {
		try {
			STRINGS = new String[] { decode(unmask("")), decode(unmask("")) };
			final Factory factory = new Factory(STRINGS[1], Class.forName(STRINGS[0]));
			ajc$tjp_0 = factory.makeESJP(decode(unmask("")),
					factory.makeMethodSig("", decode(unmask("")), STRINGS[0], decode(unmask("")), decode(unmask("")), "",
							STRINGS[0]), 40);
		} catch (final Throwable t) {
			// Any failure here propagates out of the static initializer unchanged, so the class
			// fails to initialize.
			throw NotificationState.<RuntimeException> sneakyThrow(t);
		}
	}

	/**
	 * Reads the static field called name on clazz and casts its value. A missing field, an
	 * instance field (get(null) then throws) or a value of another type all end in
	 * TelviRoInvalidStateException.
	 */
	public static NotificationState valueOf(final Class clazz, final String name) {
		try {
			return (NotificationState) clazz.getDeclaredField(name).get(null);
		} catch (final Exception y) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(y, ajc$tjp_0);
			throw new TelviRoInvalidStateException(y);
		}
	}

	public final String getName() {
		String name = getClass().getName();
		// A nested class Outer$Sent is named Sent; a top-level class keeps its full
		// package-qualified name.
		if (name.lastIndexOf('$') > 0) {
			name = name.substring(name.lastIndexOf('$') + 1);
		}

		return name;
	}

	/**
	 * getName depends only on the class, so two objects of the same class always compare equal
	 * once the class check passes.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean equals(final Object o2) {
		boolean rvalue = false;

		if (this == o2) {
			rvalue = true;
		} else if ((o2 == null) || (getClass() != o2.getClass())) {
			rvalue = false;
		} else {
			final NotificationState<T> that = (NotificationState<T>) o2;
			if (this.getName().equals(that.getName())) {
				rvalue = true;
			}
		}
		return rvalue;
	}

	@Override
	public int hashCode() {
		// Hashes the same name that equals compares, which keeps the two consistent.
		return getName().hashCode();
	}

	@Override
	public final String toString() {
		return getName();
	}

	/**
	 * @return the auditService
	 */
	public AuditService getAuditService() {
		return auditService;
	}

	/**
	 * @param auditService
	 *            the auditService to set
	 */
	public void setAuditService(final AuditService auditService) {
		this.auditService = auditService;
	}

	/**
	 * Returns the characters of s; a one-character input has its character XORed with 8, and
	 * longer inputs come back unchanged.
	 */
	private static char[] unmask(final String s) {
		final char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 8;
		}
		return chars;
	}

	/**
	 * XORs each character in place with a key chosen by index modulo 5, then returns the interned
	 * string.
	 */
	private static String decode(final char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			final int key;
			switch (i % 5) {
			case 0:
				key = 31;
				break;
			case 1:
				key = 12;
				break;
			case 2:
				key = 69;
				break;
			case 3:
				key = 53;
				break;
			default:
				key = 8;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws E {
		// The cast to E is unchecked and erased, so any Throwable leaves as is; the
		// RuntimeException return type lets callers write throw before the call.
		throw (E) thrown;
	}

}
