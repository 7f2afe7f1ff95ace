package com.quabelor.reb.services.integrations;

import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.security.permission.PermissionConstants;

/**
 * Integration endpoint passwords are stored AES-encrypted with the integration encryption key and
 * encoded as text.
 */
public class IntegrationServiceImpl implements IntegrationService {

    @Override
    public String decryptPassword(String encryptedPassword) {
        if (encryptedPassword == null || encryptedPassword.isEmpty()) {
            return null;
        }

        return StringUtility.aesDecrypt(PermissionConstants.INTEGRATION_ENCRYPTION_KEY, StringUtility.decode(encryptedPassword));
    }
}
