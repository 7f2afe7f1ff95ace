/*
 * Declares exporting an integration to a string, validating an integration file, and importing
 * from a stream, each for one organization.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.model.location.Organization;
import java.io.FileInputStream;
import java.io.InputStream;

public interface EventDomainService {

    String exportIntegrationToString(long id, Organization org);

    void validateIntegrationFile(FileInputStream fileInput, Organization org);

    void importIntegration(InputStream fileInput, Organization org);
}
