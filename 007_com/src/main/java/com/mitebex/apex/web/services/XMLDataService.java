/*
 * Declares spreadsheet import of persons, groups and members, writing the import result back out,
 * and access to the services the import classes use. Callers get an ImportResult from importData
 * and can then pass it to writeToOutputStream.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.TeamService;
import com.mitebex.apex.web.xml.data.ImportResult;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Imports persons, groups and group members from an uploaded spreadsheet, and gives the import
 * classes the services they work with.
 */
public interface XMLDataService {

	/**
	 * The defaults map and current user go along with the stream; any failure surfaces as a
	 * checked Exception.
	 */
	ImportResult importData(InputStream stream, Map<String, String> defaults, Person currentUser) throws Exception;

	/**
	 * Takes the destination stream and returns an OutputStream, so callers can chain on the
	 * result.
	 */
	OutputStream writeToOutputStream(OutputStream outputStream, ImportResult importResult);

	PersonService getPersonService();

	TeamService getTeamService();

	GroupService getGroupService();

	DeviceService getDeviceService();

	OrganizationService getOrganizationService();

	ErrorMessageService getErrorMessageService();

	UserMessageService getUserMessageService();
}
