package com.mitebex.apex.model.dataimport;

import com.mitebex.apex.model.TelviRoModelObject;

import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Import Error reference
 * <p>
 * Represents one row of error associated with an import job.
 */
public class ImportError
		extends TelviRoModelObject
		implements Comparable<ImportError> {
	private static final long serialVersionUID = -3598591141087817028L;
	private ImportJob parent;
	private Long row;
	private String error;
	private String fieldName;
	private JobState state;
	private ErrorClassification classification;
	private Date created;
	
	/** XOR key for the encoded text; must be initialized before SUFFIX. */
	private static final int[] STRING_KEY = {90, 120, 50, 34, 37};
	
	/** Encoded text appended to truncated values, decoded when the class loads. */
	private static final String SUFFIX = decode("", STRING_KEY);
	
	private static String decode(String text, int[] key) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % key.length]);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Default constructor
	 */
	public ImportError() {
		/* NO-OP */
	}
	
	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param row
	 * @param error
	 * @param fieldName
	 * @param state
	 */
	public ImportError(ImportJob parent, Long row, String error, String fieldName, JobState state) {
		this.parent = parent;
		this.row = row;
		this.error = error;
		this.fieldName = fieldName;
		this.state = state;
	}
	
	/**
	 * @return the parent
	 */
	public ImportJob getParent() {
		return parent;
	}
	
	/**
	 * @param parent the parent to set
	 */
	public void setParent(ImportJob parent) {
		this.parent = parent;
	}
	
	/**
	 * @return the row
	 */
	public Long getRow() {
		return row;
	}
	
	/**
	 * @param row the row to set
	 */
	public void setRow(Long row) {
		this.row = row;
	}
	
	/**
	 * @return the error
	 */
	public String getError() {
		return error;
	}
	
	/**
	 * @param rawError the error to set
	 */
	public void setError(String rawError) {
		if(rawError != null && rawError.length() > 200) {
			this.error = rawError.substring(0, 197) + SUFFIX;
		} else {
			this.error = rawError;
		}
	}
	
	/**
	 * @return the field name
	 */
	public String getFieldName() {
		return fieldName;
	}
	
	/**
	 * @param name the field name to set
	 */
	public void setFieldName(String name) {
		if(name != null && name.length() > 100) {
			this.fieldName = name.substring(0, 97) + SUFFIX;
		} else {
			this.fieldName = name;
		}
	}
	
	/**
	 * @return the state
	 */
	public JobState getState() {
		return state;
	}
	
	/**
	 * @param state the state to set
	 */
	public void setState(JobState state) {
		this.state = state;
	}
	
	/**
	 * @return the classification
	 */
	public ErrorClassification getClassification() {
		return classification;
	}
	
	/**
	 * @param classification the classification to set
	 */
	public void setClassification(ErrorClassification classification) {
		this.classification = classification;
	}
	
	/** {@inheritDoc} */
	@Override
	public int compareTo(ImportError other) {
		int result = this.getParent().compareTo(other.getParent());
		if(result != 0) {
			return result;
		} else {
			return this.getRow().compareTo(other.getRow());
		}
	}
	
	public Date getCreated() {
		return created;
	}
	
	public void setCreated(Date created) {
		this.created = created;
	}
	
	/** {@inheritDoc} */
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
