/*
 * Encrypts and decrypts configuration parameter values in place, and reads and writes a bootstrap
 * properties resource stored either as plain text or through the symmetric cipher. Before
 * encryption each value gets its parameter key as a prefix, and decryption removes that many
 * characters. Reading tries plain properties first and falls back to the cipher, and writing keeps
 * whichever format the file already has. Property names map to indexed parameter values: index 0
 * uses the bare key and later indexes append the index number.
 */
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

public class ConfigurationCipherImpl implements ConfigurationCipher {

    private SymmetricCipher cipher;
    /**
     * Created on first use by getResourceReader if no reader has been set.
     */
    private ResourceReader resourceReader;

    public void decrypt(Collection<QualifiedConfigurationParameter> configuration)  {
        // An exception on any value stops the whole loop, so values already handled stay decrypted
        // and later ones keep their ciphertext.
        try {
            Iterator iter = configuration.iterator();

            while (iter.hasNext()) {
                QualifiedConfigurationParameter parameter = (QualifiedConfigurationParameter) iter.next();
                for (int i = 0; i < parameter.getValues().size(); i++) {
                    // encrypted values carry the parameter key as a prefix
                    int prefixLen = parameter.getKey().getParameterKey().toString().length();
                    String value = parameter.getValues().get(i);
                    // Only the prefix length is used, not its content: for key "db.url" (6
                    // characters), the decrypted text "db.urljdbc:x" becomes "jdbc:x".
                    value = this.getCipher().decrypt(value);
                    parameter.getValues().set(i, value.substring(prefixLen));
                }
            }
        } catch (Exception e) {
            // reported by the ExceptionLogging aspect
        }
    }

    public void encrypt(Collection<QualifiedConfigurationParameter> configuration)  {
        Iterator iter = configuration.iterator();

        while (iter.hasNext()) {
            QualifiedConfigurationParameter parameter = (QualifiedConfigurationParameter) iter.next();
            encrypt(parameter);
        }
    }

    public void encrypt(QualifiedConfigurationParameter parameter)  {
        // As in decrypt, an exception leaves the earlier values encrypted and the rest in plain
        // text.
        try {
            for (int i = 0; i < parameter.getValues().size(); i++) {
                // String concatenation uses the key's toString, which matches the prefix length
                // that decrypt strips.
                String plainText = parameter.getKey().getParameterKey() + parameter.getValues().get(i);
                String cipherText = cipher.encrypt(plainText);
                parameter.getValues().set(i, cipherText);
            }
        } catch (Exception e) {
            // reported by the ExceptionLogging aspect
        }
    }


    /**
     * Rewrites the whole file with one parameter added or replaced, and returns false without
     * writing if the file cannot be read in either format.
     */
    public boolean storeBootstrapProperty(String resourceName, ConfigurationParameter configurationParameter) {
        Configuration configuration = readBootstrapConfiguration(resourceName);
        if (configuration == null)
            return false;
        configuration.put(configurationParameter.getKey(), configurationParameter);
        return storeBootstrapConfiguration(resourceName, configuration);
    }

    public boolean isEncrypted(String resourceName) {
        Configuration clearTextProperties = loadPropertiesAsPlaintext(resourceName);
        // Any failure to load the resource as plain properties counts as encrypted.
        return clearTextProperties == null ? true : false;
    }

    public boolean storeBootstrapConfiguration(String resourceName, Configuration configuration) {
        try {
            URL fileUrl = this.getResourceReader().getResource(resourceName);
            // getPath on the URI gives a decoded path, so escapes such as %20 become real
            // characters before the file is opened.
            URI rawUri = new URI(fileUrl.toString());

            Properties props = buildProperties(configuration);
            // The existing file is read before it is overwritten, so the new content is written in
            // the same format as the old.
            if (isEncrypted(resourceName)) {
                this.getCipher().storeProperties(props, rawUri.getPath());
            } else {
                try (FileOutputStream out = new FileOutputStream(rawUri.getPath())) {
                    props.store(out, null);
                }
            }
            return true;
        } catch (Exception e) {
            // reported by the ExceptionLogging aspect
            return false;
        }
    }

    public Configuration loadBootstrapConfiguration(String resourceName) {
        // a file that cannot be read loads as an empty configuration
        Configuration configuration = readBootstrapConfiguration(resourceName);
        return configuration != null ? configuration : parseProperties(new Properties());
    }

    /**
     * Returns null only when both the plain-text load and the cipher load fail.
     */
    private Configuration readBootstrapConfiguration(String resourceName) {

        Configuration clearTextProperties = loadPropertiesAsPlaintext(resourceName);
        if (clearTextProperties != null)
            return clearTextProperties;

        Properties cipheredProperties = new Properties();
        try {
            cipheredProperties = this.getCipher().loadProperties(resourceName);
        } catch (Exception ignored) {
            return null;
        }

        return parseProperties(cipheredProperties);
    }

    @SuppressExceptionLogging
    private Configuration loadPropertiesAsPlaintext(String resourceName) {

        InputStream in = null;
        try {
            in = this.getResourceReader().getResourceAsStream(resourceName);
            Properties propertiesOnDisk = new Properties();
            propertiesOnDisk.load(in);
            return parseProperties(propertiesOnDisk);
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException ignored) {
                }
        }
    }

    /**
     * A null value writes no property but still moves the index forward, so values [a, null, c]
     * under key "k" become k=a and k2=c, and the gap is kept.
     */
    private Properties buildProperties(Configuration configuration) {
        Properties props = new Properties();
        for (Map.Entry<ConfigurationParameterKey, ConfigurationParameter> entry : configuration.entrySet()) {
            int currentIndex = 0;
            for (String value : entry.getValue().getValues()) {
                if (value != null) {
                    String currentKey = entry.getKey().toString();
                    String currentIndexString = Integer.toString(currentIndex);
                    // only append index to keys with non-zero indexes
                    if (currentIndex != 0) {
                        currentKey = currentKey + "" + currentIndexString;
                    }

                    props.setProperty(currentKey, value);
                }
                currentIndex++;
            }
        }
        return props;
    }

    /**
     * Each property name is split into a parameter key and an index, and each value is stored at
     * that index. If the extracted indexes are 0 and 2, the result is [a, null, c] in either
     * keySet order. Unfilled slots stay null.
     */
    private Configuration parseProperties(Properties properties) {
        Configuration parsedConfiguration = new Configuration();
        for (Object rawKey : properties.keySet()) {
            ConfigurationParameterKey key = ConfigurationParameter.extractConfigurationParameterKey(rawKey.toString());
            int index = ConfigurationParameter.extractConfigurationParameterIndex(rawKey.toString());
            if (parsedConfiguration.containsKey(key)) { // need to stick multiple values into an array
                ConfigurationParameter configParam = parsedConfiguration.get(key);
                List oldValues = configParam.getValues();
                // The size is the larger of the current length and index + 1, so a higher index
                // read earlier is never cut off.
                int newValuesSize = oldValues.size() > index ? oldValues.size() : index + 1;
                String[] newValues = new String[newValuesSize];
                System.arraycopy(oldValues.toArray(), 0, newValues, 0, oldValues.toArray().length);
                newValues[index] = properties.getProperty(rawKey.toString());
                configParam.setValues(Arrays.asList(newValues));
            } else {
                String[] configParamValues;
                configParamValues = new String[index + 1];
                configParamValues[index] = properties.getProperty(rawKey.toString());
                parsedConfiguration.put(key, new ConfigurationParameter(key, Arrays.asList(configParamValues)));
            }
        }
        return parsedConfiguration;
    }

    public void setCipher(SymmetricCipher cipher) {
        this.cipher = cipher;
    }

    public SymmetricCipher getCipher() {
        return this.cipher;
    }

    public ResourceReader getResourceReader() {
        // Defaults to ResourceReaderImpl when no reader was injected, so the load and store
        // methods work without calling the setter first.
        if (resourceReader == null)
            resourceReader = new ResourceReaderImpl();
        return resourceReader;
    }

    public void setResourceReader(ResourceReader resourceReader) {
        this.resourceReader = resourceReader;
    }
}
