// Stand-in for SimpleRegistryManager of the InstallAnywhere custom-code API
// (com.zerog.ia.api.pub): the Windows registry service an installer offers to custom code.
package com.zerog.ia.api.pub;

public interface SimpleRegistryManager
{
	/** writes a value under the key; false when it cannot be written */
	boolean setRegistryKeyValue(String key, String valueName, Object value);

	/** deletes a value under the key; false when it cannot be deleted */
	boolean deleteRegistryKeyValue(String key, String valueName);
}
