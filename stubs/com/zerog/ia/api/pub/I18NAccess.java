// Stand-in for I18NAccess of the InstallAnywhere custom-code API (com.zerog.ia.api.pub): the
// installer's localized texts.
package com.zerog.ia.api.pub;

public interface I18NAccess
{
	/** the localized text for key, or null when there is none */
	String getValue(String key);
}
