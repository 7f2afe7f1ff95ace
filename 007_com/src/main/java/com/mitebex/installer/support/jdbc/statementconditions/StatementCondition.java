package com.mitebex.installer.support.jdbc.statementconditions;

import com.mitebex.installer.support.jdbc.SQLConnection;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Base class for Statement Conditions.
 *
 */
public abstract class StatementCondition {
	/**
	 * INVERSE constant.
	 */
	protected final static String INVERSE_ATTRIBUTE = "inverse";

	/**
	 * DESCRIPTION attribute.
	 */
	protected final static String DESCRIPTION_ATTRIBUTE = "description";

	/**
	 * Internal storage for satisfied state.
	 */
	private boolean isSatisfied = false;

	/**
	 * Internal storage for statement description.
	 */
	private String description;

	/**
	 * Internal storage for inverse state.
	 */
	private boolean isInverse = false;

	/**
	 * Parse the generic StatementCondition attributes inverse and description.
	 *
	 * @param sc Generic StatementCondition instance.
	 * @param conditionElm XML Element to parse for data.
	 * @return Instance of StatementCondition with attributes from XML populated.
	 */
	protected static StatementCondition parseGenericAttributes(StatementCondition sc, Element conditionElm) {
		// Absent attributes leave the defaults in place: the subclass's description and inverse
		// false.
		Attribute descriptionAttr = conditionElm.getAttribute(DESCRIPTION_ATTRIBUTE);
		if (descriptionAttr != null && descriptionAttr.getValue() != null) {
			sc.setDescription(descriptionAttr.getValue());
		}

		Attribute inverseAttr = conditionElm.getAttribute(INVERSE_ATTRIBUTE);
		if(inverseAttr != null && inverseAttr.getValue() != null) {
			// Boolean.parseBoolean gives true only for "true" in any letter case. "yes", "1" or a
			// misspelling all give false.
			sc.setInverse(Boolean.parseBoolean(inverseAttr.getValue()));
		}

		// Returns the same instance it was given, so callers may ignore the result.
		return sc;
	}

	/**
	 * Evaluation of the StatementCondition.
	 *
	 * @param connection The SQLConnection to use during evaluation.
	 * @param connectionType The connection type to use when accessing the SQLConnection.
	 * @return True if the StatementCondition was satisfied.
	 * @throws Exception If there was an error during evaluation or invalid parameters were provided.
	 */
	public abstract boolean evaluate( SQLConnection connection, SQLConnection.ConnectionType connectionType ) throws Exception;

	/**
	 * Get the description of this StatementCondition.
	 * @return Statement Condition description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Set the Statement Condition description.
	 * @param description Statement Condition description.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Get the inverse state.
	 * @return True if this StatementCondition is inverted.
	 */
	public boolean isInverse() {
		// Inverse is only stored here. Each evaluate implementation must apply the inversion
		// itself, as ExistsCondition does after running its query.
		return isInverse;
	}

	/**
	 * Set the inverse state.
	 * @param isInverse Set to 'true' to make this StatementCondition the inverse of its condition.
	 */
	public void setInverse(boolean isInverse) {
		this.isInverse = isInverse;
	}

	/**
	 * Get the satisfied state.
	 * @return True if the condition has been satisfied.
	 */
	public boolean isSatisfied() {
		// Holds the outcome of the latest evaluate call, with inversion included. It is false
		// before any evaluation.
		return isSatisfied;
	}

	/**
	 * Set the satisfied state.
	 * @param isSatisfied Set to 'true' to set this StatementCondition satisfied state.
	 */
	public void setSatisfied(boolean isSatisfied) {
		this.isSatisfied = isSatisfied;
	}

}
