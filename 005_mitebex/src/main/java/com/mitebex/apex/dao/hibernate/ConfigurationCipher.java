/*
 * Declares two groups of operations: in-place encryption and decryption of configuration parameter
 * values, and loading and storing of bootstrap property files. It also declares a check for
 * whether a property file is stored encrypted. The store operations report success as a boolean.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.QualifiedConfigurationParameter;

import java.util.Collection;

public interface ConfigurationCipher
{
	void decrypt(Collection<QualifiedConfigurationParameter> parameters);
	void encrypt(Collection<QualifiedConfigurationParameter> parameters);
	void encrypt(QualifiedConfigurationParameter parameter);
	Configuration loadBootstrapConfiguration(String propertyFile);
	boolean storeBootstrapProperty(String propertyFile, ConfigurationParameter value);
	boolean isEncrypted(String propertyFile);
	boolean storeBootstrapConfiguration(String propertyFile, Configuration configuration);
}
