package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.config.QualifiedConfigurationParameter;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.security.SymmetricCipher;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Each value is encrypted with its parameter key prepended, so decryption can cut off a prefix as
 * long as the key.
 */
public class ConfigurationCipherImpl implements ConfigurationCipher
{
	private SymmetricCipher cipher;
	private ResourceReader resourceReader;
	
	public void decrypt(Collection<QualifiedConfigurationParameter> parameters)
	{
		// Any failure stops the loop. Values already handled stay decrypted, and the rest keep
		// their cipher text.
		try
		{
			for (QualifiedConfigurationParameter parameter : parameters)
			{
				for (int i = 0; i < parameter.getValues().size(); ++i)
				{
					// An encrypted value has the parameter embedded in it,
					// which must be removed before continuing
					int prefixLength = parameter.getKey().getParameterKey().toString().length();
					String cipherText = parameter.getValues().get(i);
					String cleartext = cipher.decrypt(cipherText);
					// Example: key "db.user" (7 characters) decrypting to "db.useradmin" leaves
					// "admin".
					parameter.getValues().set(i, cleartext.substring(prefixLength));
				}
			}
		}
		catch (Exception e)
		{
			// Logged by the ExceptionLogging aspect
		}
	}
	
	public void encrypt(Collection<QualifiedConfigurationParameter> parameters)
	{
		for (QualifiedConfigurationParameter parameter : parameters)
		{
			encrypt(parameter);
		}
	}
	
	public void encrypt(QualifiedConfigurationParameter parameter)
	{
		// Any failure stops the loop. Earlier values stay encrypted, and later ones stay as clear
		// text.
		try
		{
			for (int i = 0; i < parameter.getValues().size(); ++i)
			{
				// Encrypt values by making the parameter part of the clear text
				String clearText = parameter.getKey().getParameterKey() + parameter.getValues().get(i);
				String cipherText = cipher.encrypt(clearText);
				// Values are replaced in place, so getValues() must return a modifiable list.
				parameter.getValues().set(i, cipherText);
			}
		}
		catch (Exception e)
		{
			// Logged by the ExceptionLogging aspect
		}
	}
	
	public boolean storeBootstrapProperty(String propertyFile, ConfigurationParameter value)
	{
		// The whole file is loaded, one entry is added or replaced, and the whole file is written
		// back.
		Configuration configuration = readBootstrapConfiguration(propertyFile);
		if (configuration == null)
		{
			return false;
		}
		
		configuration.put(value.getKey(), value);
		return storeBootstrapConfiguration(propertyFile, configuration);
	}
	
	public boolean isEncrypted(String propertyFile)
	{
		// Any failure to read the file as plain properties, including a missing file, counts as
		// encrypted.
		Configuration configuration = loadPropertiesAsPlaintext(propertyFile);
		if (configuration == null)
			return true;
		else
			return false;
	}
	
	public boolean storeBootstrapConfiguration(String propertyFile, Configuration configuration)
	{
		try
		{
			URL resource = getResourceReader().getResource(propertyFile);
			URI uri = new URI(resource.toString());
			
			// The format check below re-reads the current file, so it has to run before that file
			// is overwritten.
			Properties properties = buildProperties(configuration);
			
			// Determine if the property file is to be stored encrypted or unencrypted
			// Make this determination based on the properties file as they already exist
			
			if (isEncrypted(propertyFile))
			{
				getCipher().storeProperties(properties, uri.getPath());
			}
			else
			{
				properties.store(new FileOutputStream(uri.getPath()), null);
			}

			return true;
		}
		catch (Exception e)
		{
			// Logged by the ExceptionLogging aspect
			return false;
		}
	}
	
	public Configuration loadBootstrapConfiguration(String propertyFile)
	{
		// A file that cannot be read loads as an empty configuration.
		Configuration configuration = readBootstrapConfiguration(propertyFile);
		return configuration != null ? configuration : parseProperties(new Properties());
	}
	
	private Configuration readBootstrapConfiguration(String propertyFile)
	{
		Configuration configuration = loadPropertiesAsPlaintext(propertyFile);
		if (configuration != null)
		{
			return configuration;
		}

		// The property file should be encrypted if the plaintext version couldn't be loaded. Decrypt
		// the property file in memory, and return a copy to the caller.
		Properties properties = new Properties();
		try
		{
			// If this throws, null is returned so that storeBootstrapProperty does not treat the file as empty.
			properties = getCipher().loadProperties(propertyFile);
		}
		catch (Exception e)
		{
			// Logged by the ExceptionLogging aspect
			return null;
		}
		
		return parseProperties(properties);
	}
	
	/**
	 * Failure is expected here for encrypted files. Exceptions are therefore not logged, and null
	 * is returned to signal it.
	 */
	@SuppressExceptionLogging
	private Configuration loadPropertiesAsPlaintext(String propertyFile)
	{
		InputStream inputStream = null;
		
		try
		{
			inputStream = getResourceReader().getResourceAsStream(propertyFile);
			Properties properties = new Properties();
			properties.load(inputStream);
			return parseProperties(properties);
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}
	
	private Properties buildProperties(Configuration configuration)
	{
		Properties properties = new Properties();
		
		for (Map.Entry<ConfigurationParameterKey, ConfigurationParameter> entry:  configuration.entrySet())
		{
			// Store parameters for each value
			int index = 0;
			for (String value : entry.getValue().getValues())
			{
				if (value != null)
				{
					String keyString = ((ConfigurationParameterKey) entry.getKey()).toString();
					String indexString = Integer.toString(index);
					// Value 0 is stored under the bare key and later values under key.N. Nulls are
					// skipped but still advance the index, so [a, null, c] under x gives x=a and
					// x.2=c.
					String propertyKey = (index == 0) ? keyString : (keyString + "." + indexString);
					properties.setProperty(propertyKey, value);
				}
				++index;
			}
		}
		return properties;
	}
	
	private Configuration parseProperties(Properties properties)
	{
		Configuration parameters = new Configuration();
		
		// Property keys come back in no fixed order, so a higher index can arrive before a lower
		// one.
		Iterator<Object> iterator = properties.keySet().iterator();
		while (iterator.hasNext())
		{
			Object object = iterator.next();
			ConfigurationParameterKey key = ConfigurationParameter.extractConfigurationParameterKey(object.toString());
			// Get the indexed value of the parameter
			int index = ConfigurationParameter.extractConfigurationParameterIndex(object.toString());
			// If the parameter was previously loaded, add the next value
			if (parameters.containsKey(key))
			{
				ConfigurationParameter parameter = parameters.get(key);
				// Get previous values and append or a new value to the end of the values array
				List<String> value = parameter.getValues();
				int size = value.size();
				// Grows the array to index + 1 when needed and keeps earlier values. Example: x.2
				// seen first gives [null, null, c]; x then fills slot 0 and the size stays 3.
				if (value.size() <= index)
				{					
					size = index + 1;
				}
				// Create a new array with the new value, and add it to the parameter
				String[] newValues = new String[size];
				System.arraycopy(value.toArray(), 0, newValues, 0, value.toArray().length);
				newValues[index] = properties.getProperty(object.toString());
				parameter.setValues(Arrays.asList(newValues));
				
			}
			// Otherwise add the new value to a new list and add it to the parameters mapping
			else
			{
				String[] values = new String[index + 1];
				values[index] = properties.getProperty(object.toString());
				
				ConfigurationParameter parameter = new ConfigurationParameter(key, Arrays.asList(values));
				parameters.put(key, parameter);
			}
		}
		return parameters;
	}

	public void setCipher(SymmetricCipher cipher)
	{
		this.cipher = cipher;
	}

	public SymmetricCipher getCipher()
	{
		return cipher;
	}
	
	public ResourceReader getResourceReader()
	{
		if (resourceReader == null)
		{
			// Create the default when not specified explicitly
			resourceReader = new ResourceReaderImpl();
		}
		return resourceReader;
	}
	
	public void setResourceReader(ResourceReader resourceReader)
	{
		this.resourceReader = resourceReader;
	}
}
