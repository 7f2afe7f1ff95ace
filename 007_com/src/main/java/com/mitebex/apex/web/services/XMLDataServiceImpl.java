/*
 * Imports person, group and membership data from a spreadsheet read from a stream. importData
 * passes the workbook, the defaults and this service to three importers. It runs adding passes for
 * persons, groups and members, then removal passes for groups and persons, all writing into one
 * message list. Parse, I/O and other failures become one localized message and mark the document
 * invalid. When processing left messages on a valid document, the workbook is written back out as
 * bytes for the result. writeToOutputStream copies those bytes to a caller's stream.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.TeamService;
import com.mitebex.apex.web.xml.data.ImportGroupMembers;
import com.mitebex.apex.web.xml.data.ImportGroups;
import com.mitebex.apex.web.xml.data.ImportPersons;
import com.mitebex.apex.web.xml.data.ImportResult;
import com.mitebex.apex.web.xml.data.ResultCount;
import com.mitebex.apex.web.xml.data.Spreadsheet;
import com.mitebex.apex.web.xml.data.exception.ImportProcessingException;
import com.mitebex.apex.web.xml.data.exception.InvalidFileHandleException;
import com.mitebex.apex.web.xml.data.exception.InvalidXmlDataFormatException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.input.JDOMParseException;
import org.xml.sax.SAXParseException;

public class XMLDataServiceImpl implements XMLDataService {
	private PersonService personService;
	private GroupService groupService;
	private TeamService teamService;
	private DeviceService deviceService;
	private OrganizationService organizationService;
	private ErrorMessageService errorMessageService;
	private UserMessageService userMessageService;
	
	public PersonService getPersonService() {
		return personService;
	}

	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}

	public TeamService getTeamService() {
		return teamService;
	}

	public void setTeamService(TeamService teamService) {
		this.teamService = teamService;
	}

	public GroupService getGroupService() {
		return groupService;
	}

	public void setGroupService(GroupService groupService) {
		this.groupService = groupService;
	}

	public DeviceService getDeviceService() {
		return deviceService;
	}

	public void setDeviceService(DeviceService deviceService) {
		this.deviceService = deviceService;
	}
	
	public OrganizationService getOrganizationService() {
		return organizationService;
	}

	public void setOrganizationService(OrganizationService organizationService) {
		this.organizationService = organizationService;
	}

	
	public ErrorMessageService getErrorMessageService() {
		return errorMessageService;
	}

	public void setErrorMessageService(ErrorMessageService errorMessageService) {
		this.errorMessageService = errorMessageService;
	}

	/**
	 * The returned ImportResult carries workbook bytes only when a valid document produced
	 * messages, and an error message only when the document was invalid. Counts from passes that
	 * never ran stay null.
	 */
	public ImportResult importData(InputStream stream, Map<String, String> defaults, Person currentUser) throws Exception {
		Spreadsheet workbook = null;
		List<String> messages = new ArrayList<String>();
		ResultCount personAddCount = null;
		ResultCount groupAddCount = null;
		ResultCount memberAddCount = null;
		ResultCount personRemoveCount = null;
		ResultCount groupRemoveCount = null;
		
		boolean documentInvalid = false;
		
		try {
		    workbook = new Spreadsheet(stream);
			ImportPersons persons = new ImportPersons(this, currentUser, workbook, defaults);
			ImportGroups groups = new ImportGroups(this, currentUser, workbook, defaults);
			ImportGroupMembers members = new ImportGroupMembers(this, currentUser, workbook, defaults);
			
			// provision
			personAddCount = persons.processData(messages, false);
			groupAddCount = groups.processData(messages, false);
			memberAddCount = members.processData(messages, false);
			
			// teardown
			groupRemoveCount = groups.processData(messages, true);
			// Group removal runs before person removal.
			personRemoveCount = persons.processData(messages, true);
		} catch (UTFDataFormatException utfEx) {
		    // Character encoding errors and both kinds of XML parse failure map to the same
		    // invalid-format message.
		    messages.add(new InvalidXmlDataFormatException(getErrorMessageService()).getLocalizedMessage());
		    documentInvalid = true;
		} catch (JDOMParseException jdomEx) {
            	    messages.add(new InvalidXmlDataFormatException(getErrorMessageService()).getLocalizedMessage());
                    documentInvalid = true;
		} catch (SAXParseException saxEx) {
		  	messages.add(new InvalidXmlDataFormatException(getErrorMessageService()).getLocalizedMessage());
		  	documentInvalid = true;
		}

		catch (IOException ioEx) {
			// UTFDataFormatException is a subclass of IOException and is caught above, so only
			// other I/O failures reach this handler.
			messages.add(new InvalidFileHandleException(errorMessageService).getLocalizedMessage());
			documentInvalid = true;
		}
		catch (Exception ex){
			// Any other failure gives a generic processing message. Counts from passes that
			// already finished stay set.
			messages.add(new ImportProcessingException(getErrorMessageService()).getLocalizedMessage());
			
			documentInvalid = true;
		}
			
		ByteArrayOutputStream results = null;	
		
		// Every catch sets documentInvalid, so the write is skipped whenever the workbook may be
		// null. For example, three importer messages with no exception produce bytes, while no
		// messages produce a null byte array.
		if( messages.size() > 0 && !documentInvalid ) {
			results = new ByteArrayOutputStream();
			workbook.write(results);
		}
			
		
		// When the document is invalid, the error text is the first message collected, which may
		// come from an importer pass that ran before the failure.
		return new ImportResult(
				(results == null) ? null : results.toByteArray(), 
				personAddCount,
				personRemoveCount,
				groupAddCount, 
				groupRemoveCount,
				memberAddCount,
				documentInvalid ? messages.get(0) : null 
				);
	}
		
	/**
	 * An IOException is only printed, not rethrown. The same stream is returned without being
	 * flushed or closed.
	 */
	public OutputStream writeToOutputStream(OutputStream outputStream, ImportResult importResult) {
		try {
			outputStream.write(importResult.getResults());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return outputStream;
	}

	public UserMessageService getUserMessageService() {
		return userMessageService;
	}

	public void setUserMessageService(UserMessageService userMessageService) {
		this.userMessageService = userMessageService;
	}
}
