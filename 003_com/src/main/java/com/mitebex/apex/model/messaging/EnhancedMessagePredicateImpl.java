package com.mitebex.apex.model.messaging;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoBadStateArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.PredicateListValue;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Class EnhancedMessagePredicateImpl.
 * 
 */
public class EnhancedMessagePredicateImpl extends TelviRoObject implements EnhancedMessagePredicate
{
	/** Messages, stored masked. */
	private static final String[] TEXT = {
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode("")
	};

	/** The id. */
	private long id;

	/** The enhanced message. */
	private EnhancedMessage enhancedMessage;

	/** The name. */
	private String name;

	/** The values. */
	private Set<EnhancedMessagePredicateValue> values;

	/** The ranking number. */
	private int rankingNumber;

	/** The important. */
	private boolean important;

	/**
	 * Reverses the character masking of a stored text.
	 * 
	 * @param encoded the masked text
	 * @return the plain text
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		int position = 0;
		do
		{
			chars[position] = (char) (chars[position] ^ mask(position));
			position++;
		}
		while (position < chars.length);
		return new String(chars).intern();
	}

	/**
	 * Returns the mask applied to the character at the given position.
	 * 
	 * @param position the character position
	 * @return the mask
	 */
	private static int mask(int position)
	{
		switch (position % 5)
		{
			case 0:
				return 63;
			case 1:
				return 102;
			case 2:
				return 95;
			case 3:
				return 87;
			default:
				return 61;
		}
	}

	/**
	 * Instantiates a new enhanced message predicate impl.
	 */
	public EnhancedMessagePredicateImpl() {
		super();
	}

	public EnhancedMessagePredicateImpl(EnhancedMessage enhancedMessage, ScenarioPredicate scenarioPredicate) {
		this();

		setEnhancedMessage(enhancedMessage);
		setImportant(scenarioPredicate.isImportant());
		setRankingNumber(scenarioPredicate.getRankingNumber());
		setName(scenarioPredicate.getName());

		getActualValues();
		for (ScenarioPredicateListValue value : scenarioPredicate.getSelectedListValues())
		{
			addValue(value.getValue());
		}
		for (ScenarioPredicateTextValue value : scenarioPredicate.getSelectedTextValues())
		{
			addValue(value.getTextValue());
		}
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.TelviRoObject#getId()
	 */
	@Override
	public long getId() {
		return id;
	}

	/**
	 * Sets the id.
	 * 
	 * @param id the new id
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Returns the enhanced message for this predicate.
	 * 
	 * @return the enhanced message
	 */
	public EnhancedMessage getEnhancedMessage() {
		return enhancedMessage;
	}

	/**
	 * Sets the enhanced message.
	 * 
	 * @param enhancedMessage the new enhanced message
	 */
	public void setEnhancedMessage(EnhancedMessage enhancedMessage) {
		this.enhancedMessage = enhancedMessage;
	}

	@Override
	public boolean isNew()
	{
		return getId() == 0;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.messaging.EnhancedMessagePredicate#setName(java.lang.String)
	 */
	public void setName(String name) {
		this.name = name;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.messaging.EnhancedMessagePredicate#getName()
	 */
	public String getName() {
		return this.name;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.messaging.EnhancedMessagePredicate#getActualValues()
	 */
	public Set<EnhancedMessagePredicateValue> getActualValues() {
		if (values == null)
			setActualValues(new HashSet<EnhancedMessagePredicateValue>());
		return values;
	}

	/**
	 * Sets the collection of values associated with this predicate.
	 * 
	 * @param values the new actual values
	 */
	public void setActualValues(Set<EnhancedMessagePredicateValue> values)
	{
		this.values = values;
	}

	/**
	 * Sets the modified collection of values associated with this predicate.
	 * 
	 * @param values the new modified actual values
	 */
	public void setModifiedActualValues(Set<EnhancedMessagePredicateValue> values)
	{
		getActualValues().retainAll(values);
		getActualValues().addAll(values);
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.messaging.EnhancedMessagePredicate#getValues()
	 */
	public Collection<String> getValues()
	{
		Collection<String> values = new HashSet<String>();
		for (EnhancedMessagePredicateValue empValue : getActualValues())
			values.add(empValue.getValue());
		return values;
	}

	/**
	 * Gets the value.
	 * 
	 * @return the value
	 */
	public String getValue()
	{
		String[] values = getValues().toArray(new String[0]);
		return values.length > 0 ? values[0] : null;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.messaging.EnhancedMessagePredicate#getDisplayValues()
	 */
	public String getDisplayValues() {
		StringBuffer newValues = new StringBuffer();
		for (String value : getValues())
		{
			if (newValues.length() != 0)
				newValues.append(TEXT[1]);
			newValues.append(value);
		}
		return newValues.toString();
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.messaging.EnhancedMessagePredicate#setValues(java.util.Collection)
	 */
	public void setValues(Collection<String> newValues) {
		Set<EnhancedMessagePredicateValue> values = new HashSet<EnhancedMessagePredicateValue>();
		for (String value : newValues)
		{
			EnhancedMessagePredicateValue empValue = new EnhancedMessagePredicateValueImpl(this, value);
			values.add(empValue);
		}
		setModifiedActualValues(values);
		values.clear();
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.messaging.EnhancedMessagePredicate#addValue(java.lang.String)
	 */
	public void addValue(String value)
	{
		getActualValues().add(new EnhancedMessagePredicateValueImpl(this, value));
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.messaging.EnhancedMessagePredicate#removeValue(java.lang.String)
	 */
	public void removeValue(String value)
	{
		getActualValues().remove(new EnhancedMessagePredicateValueImpl(this, value));
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.messaging.EnhancedMessagePredicate#getListValues()
	 */
	public Set<PredicateListValue> getListValues() {
		throw new TelviRoBadStateArgumentException(TEXT[9] + this.getClass().getCanonicalName());
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.messaging.EnhancedMessagePredicate#setListValues(java.util.Set)
	 */
	public void setListValues(Set<PredicateListValue> values) {
		throw new TelviRoBadStateArgumentException(TEXT[0] + this.getClass().getCanonicalName());
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.messaging.EnhancedMessagePredicate#setModifiedListValues(java.util.Set)
	 */
	public void setModifiedListValues(Set<PredicateListValue> values) {
		throw new TelviRoBadStateArgumentException(TEXT[0] + this.getClass().getCanonicalName());
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.messaging.EnhancedMessagePredicate#addListValue(com.mitebex.apex.model.PredicateListValue)
	 */
	public void addListValue(PredicateListValue value) {
		throw new TelviRoBadStateArgumentException(TEXT[6] + this.getClass().getCanonicalName());
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.messaging.EnhancedMessagePredicate#removeListValue(com.mitebex.apex.model.PredicateListValue)
	 */
	public void removeListValue(PredicateListValue value) {
		throw new TelviRoBadStateArgumentException(TEXT[5] + this.getClass().getCanonicalName());
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#getType()
	 */
	public CustomType getType() {
		return CustomType.STRING;
	}

	/**
	 * Returns type of predicate. There are only two types of predicates:
	 * <br>text
	 * <br>list
	 * <br>Text predicate type should be TRUE for this implementation.
	 * 
	 * @return TRUE
	 */
	public boolean isTextPredicate() {
		return true;
	}

	/**
	 * Returns type of predicate. There are only two types of predicates:
	 * <br>text
	 * <br>list
	 * <br>List predicate type should be FALSE for this implementation.
	 * 
	 * @return FALSE
	 */
	public boolean isListPredicate() {
		return false;
	}

	/**
	 * Set custom type. EnhancedMessagePredicate has no custom type.
	 * 
	 * @param predicateType the new type
	 */
	public void setType(CustomType predicateType) {
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#isRequired()
	 */
	public boolean isRequired() {
		return false;
	}

	public void setRequired(boolean isRequired) {}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#isValidateValues()
	 */
	public boolean isValidateValues() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#setValidateValues(boolean)
	 */
	public void setValidateValues(boolean validate) {}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#getValidateRegularExpression()
	 */
	public String getValidateRegularExpression() {
		return "";
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#setValidateRegularExpression(java.lang.String)
	 */
	public void setValidateRegularExpression(String expression) {}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.Predicate#getTypeDescription()
	 */
	public String getTypeDescription() {
		return CustomType.STRING.getDescription();
	}

	public int getRankingNumber()
	{
		return rankingNumber;
	}

	public void setRankingNumber(int rankingNumber)
	{
		this.rankingNumber = rankingNumber;
	}

	/**
	 * A predicate is ranked when it is important.
	 * 
	 * @return whether this predicate is ranked
	 */
	public boolean isRanked()
	{
		return isImportant();
	}

	public boolean isImportant()
	{
		return important;
	}

	public void setImportant(boolean important)
	{
		this.important = important;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.TelviRoObject#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Object obj) {
		if (! (obj instanceof EnhancedMessagePredicate))
			throw new TelviRoInvalidArgumentException(TEXT[7] + this.getClass().getCanonicalName()
					+ TEXT[8] + obj.getClass().getCanonicalName());

		EnhancedMessagePredicate predicate = (EnhancedMessagePredicate) obj;
		int compare = getEnhancedMessage().compareTo(predicate.getEnhancedMessage());
		if (compare == 0)
			compare = getName().compareTo(predicate.getName());
		return compare;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.messaging.EnhancedMessagePredicate#sync(com.mitebex.apex.model.Predicate)
	 */
	@Override
	public void sync(Predicate predicate)
	{
		if (this.equals(predicate))
		{
			EnhancedMessagePredicateImpl empImpl = (EnhancedMessagePredicateImpl) predicate;
			setType(empImpl.getType());
			setModifiedActualValues(empImpl.getActualValues());
			setRankingNumber(empImpl.getRankingNumber());
		}
		else
			throw new TelviRoInvalidArgumentException(TEXT[3] + this.getName() + TEXT[4]
					+ this.getEnhancedMessage().getName() + TEXT[2]);
	}

	public List<Object> registerMyEquates()
	{
		Object[] equates = new Object[2];
		equates[0] = getEnhancedMessage();
		equates[1] = getName();
		return createEquatesList(equates);
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.TelviRoObject#registerRequired()
	 */
	protected List<Object> registerRequired()
	{
		Object[] required = new Object[3];
		required[0] = getEnhancedMessage();
		required[1] = getName();
		required[2] = getType();
		return createRequiredList(required);
	}
}
