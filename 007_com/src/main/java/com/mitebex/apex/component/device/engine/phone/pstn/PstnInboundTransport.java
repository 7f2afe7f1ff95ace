/*
 * Inbound PSTN phone transport. connect takes the LineWrapper stored on the resource under
 * PHONE_LINE_WRAPPER_OBJ as the phone call service, and disconnect clears it to null. To pick the
 * call-in script, it reads the resource's PhoneLineSetting and looks up the script package version
 * by the lowercased package name within the line's company, or within the default organization's
 * name when no company is set. The contact script name comes from that same setting.
 */
package com.mitebex.apex.component.device.engine.phone.pstn;

import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.phone.AbstractInboundPhoneTransport;
import com.mitebex.apex.component.device.engine.phone.AbstractPhoneDeviceEngine;
import com.mitebex.apex.model.engines.settings.PhoneLineSetting;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;

public class PstnInboundTransport extends AbstractInboundPhoneTransport {

	@Override
	public void connect() throws TransportRecoverableException {
		setPhoneCallService((LineWrapper) getResource().getSetting(
				PstnResourceKey.PHONE_LINE_WRAPPER_OBJ.toString()));
	}

	@Override
	public void disconnect() {
		setPhoneCallService(null);
	}

	@Override
	protected ScriptPackageVersion getScriptPackageVersion() {
		// The cast assumes the device engine extends AbstractPhoneDeviceEngine, whose organization
		// and script services supply the lookup.
		AbstractPhoneDeviceEngine engine = (AbstractPhoneDeviceEngine) getDeviceEngine();
		// toLowerCase needs a non-null call-in package name in the line setting, or it throws
		// NullPointerException.
		String pkgName = getCallinPackageName().toLowerCase();
		// If no company name is set then use the default organization's name
		String companyName = getCompanyName();
		if (companyName == null || companyName.length() <= 0) {
			companyName = engine.getOrganizationService().getDefaultOrganization().getName();
		}
		return engine.getBusinessScriptService().getScriptPackageVersionInOrgByName(companyName, pkgName);
	}

	@Override
	protected String getScriptName(ScriptPackageVersion pkgVer) {
		return ((PhoneLineSetting) getResource().getSetting(PstnResourceKey.PHONE_LINE_SETTING.toString()))
				.getCallinContactScript();
	}

	private String getCompanyName() {
		PhoneLineSetting settings = (PhoneLineSetting) getResource().getSetting(
				PstnResourceKey.PHONE_LINE_SETTING.toString());
		return settings.getCompany();
	}

	private String getCallinPackageName() {
		PhoneLineSetting settings = (PhoneLineSetting) getResource().getSetting(
				PstnResourceKey.PHONE_LINE_SETTING.toString());
		return settings.getCallinScriptPackage();
	}
}
