package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.processor.field.FieldSynchronizer;
import com.mitebex.apex.datasynchronizer.processor.field.NewOptionalStagingFieldStrategy;
import com.mitebex.apex.datasynchronizer.processor.field.OptionalStagingFieldStrategy;
import com.mitebex.apex.datasynchronizer.services.DataSyncPersonServiceImpl;
import com.mitebex.apex.model.CredentialType;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.SynchronizableModelObject;
import com.mitebex.foundation.utility.StringUtility;

/**
 * Imports a user table.
 */
public class EnterprisePersonRowSynchronizerImpl extends EnterpriseRowSynchronizerImpl { 
				
	private static final String LOGIN_TYPE_FIELD = "web_login_type";
	private static final String WEB_LOGIN_FIELD = "web_login";
	private static final String WEB_PASSWORD_FIELD = "web_password";
	private static final String PHONE_LOGIN_FIELD = "phone_login";
	private static final String PHONE_PASSWORD_FIELD = "phone_password";
	private static final String TARGET_NAME_FIELD = "user_id";
	private static final String LDAP_DOMAIN_FIELD = "ldap_domain";
	
	/**
	 * Uniqueness checks run first, so a taken value throws before any field is copied. The enable
	 * switches below must be set before super.updateFields copies staging values onto the model.
	 */
	protected void updateFields() {
		
		PersonImpl person = (PersonImpl) getPartner();
		
		//
		// Check uniqueness
		//
		checkUniqueTargetName(person);
		// These checks run before the empty-login rules below, so an empty staged login is still
		// checked unless its strategy bypasses the check.
		checkUniqueWebLogin(person);
		checkUniquePhoneLogin(person);
		

		// An empty web login means the web password is not imported either
		FieldSynchronizer wls = getFieldSynchronizers().get(WEB_LOGIN_FIELD);
		// With no staged web login, the password is always disabled. The login itself is disabled
		// only under an optional strategy; under any other strategy it stays enabled.
		if (wls != null && StringUtility.isEmptyString(wls.getStageFieldValue())) {
			
			//
			// Disable the login only if it is optional, otherwise leave it enabled
			//
			
			if((wls.getStagingFieldStrategy() instanceof OptionalStagingFieldStrategy) ||
					(wls.getStagingFieldStrategy() instanceof NewOptionalStagingFieldStrategy)){
				getFieldSynchronizers().get(WEB_LOGIN_FIELD).setEnabled(false);
			}
			
			getFieldSynchronizers().get(WEB_PASSWORD_FIELD).setEnabled(false);
		}
		
		FieldSynchronizer pls = getFieldSynchronizers().get(PHONE_LOGIN_FIELD);
		// Same rule as for the web login, applied to the phone login and password.
		if (pls != null && StringUtility.isEmptyString(pls.getStageFieldValue())) {
			
			//
			// Disable the login only if it is optional, otherwise leave it enabled
			//
			
			if((pls.getStagingFieldStrategy() instanceof OptionalStagingFieldStrategy) ||
					(pls.getStagingFieldStrategy() instanceof NewOptionalStagingFieldStrategy)){
				getFieldSynchronizers().get(PHONE_LOGIN_FIELD).setEnabled(false);
			}
			
			getFieldSynchronizers().get(PHONE_PASSWORD_FIELD).setEnabled(false);
		}
		
		FieldSynchronizer fs = getFieldSynchronizers().get(LOGIN_TYPE_FIELD);

		String loginType = fs.getStageFieldValue();
		
		// An empty staged type falls back to the field's default, so a row relying on an LDAP
		// default keeps its domain.
		if (StringUtility.isEmptyString(loginType)) {
			// default it
			loginType = fs.getFieldDefaulter().defaultValue(
					loginType);
		}

		// The match against CredentialType.LDAP.toString() is exact and case-sensitive. Any other
		// value, or none, disables the domain.
		if (StringUtility.isEmptyString(loginType)
				|| !loginType.equals(CredentialType.LDAP.toString())) {
			//
			// we're not dealing with an LDAP user, so skip the domain
			//
			getFieldSynchronizers().get(LDAP_DOMAIN_FIELD).setEnabled(false);
		}
		
		// This runs after the empty-login rules, so for an existing person both passwords stay
		// disabled whatever was staged.
		if (!person.isNew()) {
			//
			// Existing person: passwords are not overwritten by the import
			//
			final FieldSynchronizer webPass = getFieldSynchronizers().get(WEB_PASSWORD_FIELD);
			if (webPass != null) {
				webPass.setEnabled(false);
			}
			
			final FieldSynchronizer phonePass = getFieldSynchronizers().get(PHONE_PASSWORD_FIELD);
			if (phonePass != null) {
				phonePass.setEnabled(false);
			}
		}
		
		super.updateFields();
	}

	/**
	 * If web credentials are incomplete, do not set them.
	 * If phone_password is null or empty, call setPhonePassword(phone_login, true)
	 */
	@Override
	public void commitResults() {
		
		// Credentials are adjusted before super.commitResults saves the partner. NATIVE needs both
		// login and password, and LDAP needs a login; otherwise the whole web credential is
		// cleared. An LDAP login with no password gets an empty password. Only null counts as
		// missing here, so an empty login still passes.
		Person person = (Person)getPartner();
		
		CredentialType type = person.getWebCredentialType(); 
		String webLogin = person.getWebLogin();
		String webPassword = person.getWebPassword();
		String phonePassword = person.getPhonePassword();
		
		boolean valid = true;
		if (type != null) {
			if (type == CredentialType.NATIVE && (webLogin == null || webPassword == null)) {
				valid = false;
			} else if (type == CredentialType.LDAP && webLogin == null) {
				valid = false;
			} else if (type == CredentialType.LDAP && webLogin != null && webPassword == null) {
				person.setWebPassword("");
			}
		}
		
		if (!valid) {
			person.setWebCredential(null);
		}
		
		// A phone credential whose password is null or empty gets its phone login as the password.
		if (person.getPhoneCredential() != null && StringUtility.isEmptyString(phonePassword) ) {
			//
			// make sure the password is set
			//
			person.setPhonePassword(person.getPhoneLogin(), true);
		}
		
		super.commitResults();
	}

	/**
	 * Throws if another person in the org already uses the staged target name.
	 */
	protected void checkUniqueTargetName(Person p) {
		
		FieldSynchronizer fs = getFieldSynchronizers().get(TARGET_NAME_FIELD);
		if (fs == null || shouldBypassCheck(fs, (SynchronizableModelObject) p)) {
			return;
		}
		
		String attemptedTargetName = fs.getStageFieldValue();
		// The audit context names this field before the lookup, so it is in place if the lookup or
		// the throw below fails.
		SynchronizerAuditEventFactory.setFieldName(fs.getModelPropertyName());
		SynchronizerAuditEventFactory.setFieldValue(attemptedTargetName);
		DataSyncPersonServiceImpl dsps = (DataSyncPersonServiceImpl)getDataSynchronizationService();
		boolean targetNameTaken = dsps.checkIfTargetNameExistsForOrg(
				attemptedTargetName, getOrgId(), p.getId());
		
		if (targetNameTaken) {
			throw buildTargetNameTakenException(attemptedTargetName);
		}
	}

	protected void checkUniqueWebLogin(Person p) {
		FieldSynchronizer fs = getFieldSynchronizers().get(WEB_LOGIN_FIELD);
		
		if (fs == null || shouldBypassCheck(fs, (SynchronizableModelObject) p)) {
			return;
		}
		
		SynchronizerAuditEventFactory.setFieldName(fs.getModelPropertyName());
		SynchronizerAuditEventFactory.setFieldValue(fs.getStageFieldValue());
		
		String attemptedWebLogin = fs.getStageFieldValue();
		DataSyncPersonServiceImpl dsps = (DataSyncPersonServiceImpl)getDataSynchronizationService();
		boolean taken = dsps.checkIfWebLoginExistsForOrg(attemptedWebLogin, getOrgId(), p.getId());
		if (taken) {
			throw buildWebLoginTakenException(attemptedWebLogin);
		}
	}

	protected void checkUniquePhoneLogin(Person p) {
		FieldSynchronizer fs = getFieldSynchronizers().get(PHONE_LOGIN_FIELD);
		
		if (fs == null || shouldBypassCheck(fs, (SynchronizableModelObject) p)) {
			return;
		}
		
		SynchronizerAuditEventFactory.setFieldName(fs.getModelPropertyName());
		SynchronizerAuditEventFactory.setFieldValue(fs.getStageFieldValue());
		
		String attemptedPhoneLogin = fs.getStageFieldValue();
		DataSyncPersonServiceImpl dsps = (DataSyncPersonServiceImpl)getDataSynchronizationService();
		boolean taken = dsps.checkIfPhoneLoginExistsForOrg(attemptedPhoneLogin, getOrgId(), p.getId());
		if (taken) {
			throw buildPhoneLoginTakenException(attemptedPhoneLogin);
		}
	}
	
	/**
	 * Method to abstract bypassing checks either because they were disabled via the strategy,
	 * or because the field synchronizer is not available.
	 * @param fs the field synchronizer to check
	 * @param modelObject the model object being synchronized
	 * @return true if the unique check should be skipped
	 */
	protected boolean shouldBypassCheck(FieldSynchronizer fs, SynchronizableModelObject modelObject){
		
		// A missing synchronizer counts as bypassed.
		if (fs == null) {
			return true;
		}
		
		// The staging strategy decides whether the unique check applies to this model object.
		return !fs.getStagingFieldStrategy().shouldPerformUniqueCheck(fs, modelObject);
	}
}
