// Stand-in for VariableAccess of the InstallAnywhere custom-code API (com.zerog.ia.api.pub), which
// no registry serves: read, write and expand installer variables.
package com.zerog.ia.api.pub;

public interface VariableAccess
{
	Object getVariable(String name);

	/** sets the variable and returns its previous value */
	Object setVariable(String name, Object value);

	/** replaces the $NAME$ references in text by the variables' values */
	String substitute(String text);
}
