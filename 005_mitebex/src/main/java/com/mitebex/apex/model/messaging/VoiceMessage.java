package com.mitebex.apex.model.messaging;

/**
 * The accessor names use the spelling "Dependecy", and implementations must match it exactly.
 */
public interface VoiceMessage {

	public long getId();

	public void setId(long id);

	public String getPhrase();

	public void setPhrase(String phrase);

	public String getDomain();

	public void setDomain(String domain);

	public String getLanguage();

	public void setLanguage(String language);

	public String getDependecyType();

	public void setDependecyType(String dependecyType);

	public long getDependecyId();

	public void setDependecyId(long dependecyId);

	/** Same as setDependecyType, under the spelling some callers use. */
	public default void setDependencyType(String dependencyType) {
		setDependecyType(dependencyType);
	}

	/** Same as setDependecyId, under the spelling some callers use. */
	public default void setDependencyId(long dependencyId) {
		setDependecyId(dependencyId);
	}
}
