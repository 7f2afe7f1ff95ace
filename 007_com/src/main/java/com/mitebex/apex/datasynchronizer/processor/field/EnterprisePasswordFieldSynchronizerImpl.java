/*
 * Decides whether a person's web or phone password counts as new, choosing between them by the
 * configured type. isNew needs a Person model object and a type that matches one of the two
 * constants, ignoring case. A credential counts as new when the credential object is missing or
 * its credential string is empty.
 */
package com.mitebex.apex.datasynchronizer.processor.field;

import com.mitebex.apex.datasynchronizer.exceptions.TelviRoBadModelObjectException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PhoneCredential;
import com.mitebex.apex.model.WebCredential;
import com.mitebex.foundation.utility.StringUtility;

/**
 * Handles if a password is new or not.
 */
public class EnterprisePasswordFieldSynchronizerImpl extends EnterpriseFieldSynchronizerImpl {

    /**
     * Must be set through setType before isNew is called, because a null type fails at
     * equalsIgnoreCase.
     */
    private String type;

    private static final String WEB = "webPassword";
    private static final String PHONE = "phonePassword";

    @Override
    public boolean isNew() {
        if (this.getModelObject() instanceof Person) {
            final Person p = (Person) this.getModelObject();

            // The comparison ignores case, so "WebPassword" selects the web credential.
            if (this.getType().equalsIgnoreCase(WEB)) {
                final WebCredential webCred = p.getWebCredential();
                // A stored non-empty credential means the password is not new.
                return (webCred == null || StringUtility.isEmptyString(webCred.getCredential()));
            } else if (this.getType().equalsIgnoreCase(PHONE)) {
                final PhoneCredential phoneCred = p.getPhoneCredential();
                return (phoneCred == null || StringUtility.isEmptyString(phoneCred.getCredential()));
            } else {
                // Any type other than the two constants is rejected.
                throw new TelviRoBadModelObjectException("Wrong type passed in for processing: " + this.getType() + " when expecting: " + WEB + " or " + PHONE + ".");
            }

        } else {
            // A model object that is not a Person is rejected without an audit event.
            throw new TelviRoBadModelObjectException("Wrong class of object received for processing: "
                + this.getModelObject().getClass().toString()
                + " when expecting: "
                + Person.class.toString());
        }
    }
    /**
     * @return the type
     */
    public String getType() {
        return this.type;
    }

    /**
     * @param type the type to set
     */
    public void setType(final String type) {
        this.type = type;
    }

}
