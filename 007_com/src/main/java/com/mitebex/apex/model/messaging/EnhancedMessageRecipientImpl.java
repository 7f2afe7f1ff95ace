/*
 * Links one recipient to an enhanced message and carries a fill count for that pairing. The
 * message and recipient form both identity and the required fields. So sync only accepts an equal
 * instance, copies its fill count and throws otherwise. getRecipientCount expands the recipient by
 * its category into a head count. A nested comparator sorts these links by recipient display name
 * and then target name.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.time.Group;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;
import java.util.List;

public class EnhancedMessageRecipientImpl extends TelviRoModelObject implements EnhancedMessageRecipient {

	// --------------------------------------------------------------------------------------------
	//
	// Attributes
	//
	// --------------------------------------------------------------------------------------------

	private EnhancedMessage enhancedMessage;
	private Recipient recipient;
	/**
	 * Left at 0 when the two-argument constructor is used.
	 */
	private int fillCount;

	// --------------------------------------------------------------------------------------------
	//
	// Constructors
	//
	// --------------------------------------------------------------------------------------------

	public EnhancedMessageRecipientImpl() {
		super();
	}

	/**
	 * Delegates with a fill count of 0.
	 */
	public EnhancedMessageRecipientImpl(EnhancedMessage enhancedMessage, Recipient recipient) {
		this(enhancedMessage, recipient, 0);
	}

	public EnhancedMessageRecipientImpl(EnhancedMessage enhancedMessage, Recipient recipient, int fillCount) {
		this();
		setEnhancedMessage(enhancedMessage);
		setRecipient(recipient);
		setFillCount(fillCount);
	}

	// --------------------------------------------------------------------------------------------
	//
	// Accessors
	//
	// --------------------------------------------------------------------------------------------

	public EnhancedMessage getEnhancedMessage() {
		return enhancedMessage;
	}

	public void setEnhancedMessage(EnhancedMessage enhancedMessage) {
		this.enhancedMessage = enhancedMessage;
	}

	public Recipient getRecipient() {
		return recipient;
	}

	public void setRecipient(Recipient recipient) {
		this.recipient = recipient;
	}

	public int getFillCount() {
		return fillCount;
	}

	public void setFillCount(int fillCount) {
		this.fillCount = fillCount;
	}

	// --------------------------------------------------------------------------------------------
	//
	// Public methods
	//
	// --------------------------------------------------------------------------------------------

	public int getRecipientCount() {
		// Starts at 1 so a category not matched by any branch below still counts as one recipient.
		int result = 1;

		Recipient thisRecipient = getRecipient();

		// The category alone picks the cast below, so the recipient object must really be of the
		// matching type or the cast throws ClassCastException.
		if (thisRecipient.getCategory() == RecipientCategory.PERSON
				|| thisRecipient.getCategory() == RecipientCategory.DEVICE) {
			result = 1;
		} else if (thisRecipient.getCategory() == RecipientCategory.GROUP) {
			// A group counts the size of its workers list, e.g. 4 workers gives 4; an empty group
			// gives 0.
			result = ((Group) thisRecipient).getWorkers().size();
		} else if (thisRecipient.getCategory() == RecipientCategory.DYNAMIC_TEAM) {
			// A dynamic team reports its own member count rather than a list size.
			result = ((DynamicTeam) thisRecipient).getNumberOfMembers();
		}

		return result;
	}

	public List<Object> registerMyEquates() {
		return createEquatesList(getEnhancedMessage(), getRecipient());
	}

	protected List<Object> registerRequired() {
		return createRequiredList(getEnhancedMessage(), getRecipient());
	}

	public void sync(EnhancedMessageRecipient enhancedMessageRecipient) {
		// Equality comes from the message-and-recipient equates, so only the same pairing may be
		// synced; the error names this message and this recipient.
		if (!equals(enhancedMessageRecipient)) {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.EMSG_SYNC, getEnhancedMessage().getName(), getRecipient().getDisplayName()));
		}

		// Only the fill count is copied; message and recipient form the identity and stay as they
		// are.
		setFillCount(enhancedMessageRecipient.getFillCount());
	}

	/**
	 * Returns a new comparator instance on each call.
	 */
	public static Comparator<EnhancedMessageRecipient> getDefaultEnhancedMessageRecipientComparator() {
		return new DefaultEnhancedMessageRecipientComparator();
	}

	// --------------------------------------------------------------------------------------------
	//
	// Nested classes
	//
	// --------------------------------------------------------------------------------------------

	/**
	 * Orders recipients by display name, then by target name, ignoring case.
	 */
	public static class DefaultEnhancedMessageRecipientComparator implements Comparator<EnhancedMessageRecipient> {

		public int compare(EnhancedMessageRecipient o1, EnhancedMessageRecipient o2) {

			// A null on either side is rejected with ClassCastException instead of being ordered
			// first or last.
			if (o1 == null || o2 == null) {
				throw new ClassCastException(new LogProxy(DefaultEnhancedMessageRecipientComparator.class).logString(LogMessages.INVALID_PER_NULL_COMPARE));

			}
			// Names compare case-insensitively, so "alice" sorts before "Bob", and "ALICE" ties
			// with "alice" and falls through to the target name.
			int result = o1.getRecipient().getDisplayName().compareToIgnoreCase(o2.getRecipient().getDisplayName());
			if (0 == result) {
				// If target names also match ignoring case, 0 is returned, so two links to such
				// recipients sort as equal here.
				result = o1.getRecipient().getTargetName().compareToIgnoreCase(o2.getRecipient().getTargetName());
			}

			return result;
		}

	}

}
