/*
 * Drives one import job through two passes over an uploaded file. start opens the file and
 * validates its header structure. processRow then handles one entry per call, validating it and
 * either removing, adding or updating a person, or saving the row's errors, until end of file sets
 * done. Along the way it fills shared sets of usernames, defined users and supervisor references,
 * which processSupervisorRow walks one reference per call until isDoneSupervisors. end records the
 * final job state and closes the file, and fail forces both passes to finish so that end records
 * PROCESSED_WITH_ERROR.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.QuotaType;
import com.mitebex.apex.model.dataimport.ImportError;
import com.mitebex.apex.model.dataimport.ImportJob;
import com.mitebex.apex.model.dataimport.JobState;
import com.mitebex.apex.model.location.OrgQuota;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.userimport.FormatValidator;
import com.mitebex.apex.services.userimport.ImportEntryMap;
import com.mitebex.apex.services.userimport.ImportFileReader;
import com.mitebex.apex.services.userimport.ImportHeader;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.foundation.log.LogProxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Helper class for processing an uploaded import file row by row.
 */
public class ImportJobProcessor
{
	private static final LogProxy LOGGER = new LogProxy(ImportJobProcessor.class);

	private final FormatValidator validator;
	private final ImportJobServiceImpl importJobService;
	private final PersonService personService;
	private final Map<String, String> countryByPhoneCodeMap;
	private final ImportJob job;

	private final Organization org;
	/**
	 * Highest active person count allowed before new users are refused. Unlimited sources map to
	 * Integer.MAX_VALUE, so the >= check in processUser cannot trip for them.
	 */
	private final int quota;

	/**
	 * done ends the row pass and doneSupervisors ends the supervisor pass; failed only selects the
	 * final state in end.
	 */
	private boolean done = false;
	private boolean doneSupervisors = false;
	private boolean failed = false;

	private ImportFileReader file;
	private List<ImportHeader> headers;
	/**
	 * Shared across calls and handed to both validateRow and validateSupervisorRow, so rows are
	 * checked against what earlier rows contributed.
	 */
	private Set<String> usernames;

	// keep track of all the defined HC users
	Set<String> definedUsers = new TreeSet<>();

	// keep track of all the supervisors which are used but not found in the organization
	Set<String> usedButNotFoundInDB = null;

	// keep track of all supervisors reference
	Set<FormatValidator.RowUserSupervisor> supervisorsUsed = new HashSet<>();
	// keep track of users that were updated by this import
	Set<Long> updatedUsers = new TreeSet<>();
	/**
	 * Created lazily on the first processSupervisorRow call, so supervisorsUsed must not change
	 * after that call or the HashSet iterator throws ConcurrentModificationException.
	 */
	Iterator<FormatValidator.RowUserSupervisor> supervisorRowIter = null;

	ImportJobProcessor(final ImportJob job, final FormatValidator validator, final ImportJobServiceImpl importJobService,
		final PersonService personService, final LicenseComponentRegistry licenseRegistry,
		Map<String, String> countryByPhoneCodeMap)
	{
		this.personService = personService;
		this.countryByPhoneCodeMap = countryByPhoneCodeMap;
		this.org = job.getCreator().getOrganization();
		this.usernames = new TreeSet<>();
		// Multi-tenant licenses take the limit from the organization's MAX_USERS quota, where a
		// missing or unlimited quota means no limit; otherwise the NUMBER_OF_USERS license value
		// is used, with -1 meaning no limit.
		if (licenseRegistry.isMultiTenantLicense())
		{
			OrgQuota quota = job.getCreator().getOrganization().getQuota(QuotaType.MAX_USERS);
			int maxUserQuota;
			if (quota == null || quota.isUnlimited())
			{
				maxUserQuota = Integer.MAX_VALUE;
			}
			else
			{
				maxUserQuota = quota.getQuotaValue();
			}
			this.quota = maxUserQuota;
		}
		else
		{
			int maxQuota = licenseRegistry.getLicense(LicensedComponent.NUMBER_OF_USERS).
				getValue();
			if (maxQuota == -1)
			{
				this.quota = Integer.MAX_VALUE;
			}
			else
			{
				this.quota = maxQuota;
			}
		}
		this.job = job;
		this.validator = validator;
		this.importJobService = importJobService;
	}

	public void start() throws IOException
	{
		// step 1 opening file
		List<ImportError> errors = new ArrayList<ImportError>();
		this.file = validator.openFile(this.job, errors);

		// A null reader means the file could not be opened, so header preparation is skipped.
		if (this.file == null)
		{
			return;
		}

		// step 2 prepare headers
		prepareHeaders();
	}

	private boolean prepareHeaders() throws IOException
	{
		List<ImportError> errors = new ArrayList<ImportError>();

		this.headers = validator.validateFileStructure(file, errors, job);
		// Null headers mean the structure is invalid; done becomes true so no rows are read, and
		// errors are saved only in that case.
		this.done = this.headers == null;
		if (done && errors.size() > 0)
		{
			importJobService.saveErrors(errors);
		}
		return done;
	}

	public void processRow() throws IOException, ImportFileReader.InvalidColumnCountException
	{
		List<ImportError> errors = new ArrayList<ImportError>();
		// readNextEntry returns null once the whole file is read, which ends the row pass.
		ImportEntryMap tokens = file.readNextEntry();
		// no more tokens once the entire file has been read
		if (tokens != null)
		{

			//Validation

			validator.validateRow(file.getVersionNumber(), headers, tokens, file.getCurrentLineNumber(), usernames, definedUsers, supervisorsUsed, job,
				errors);
			// Only rows with no validation errors change data: an operation of "remove", in any
			// letter case, deletes the user, and any other value adds or updates.
			if (errors.isEmpty())
			{
				// process row
				if (tokens.get(ImportHeader.HeaderType.OPERATION).equalsIgnoreCase("remove"))
				{
					deleteUser(job, tokens.get(ImportHeader.HeaderType.USER_ID));
				}
				else
				{
					processUser(tokens);
				}
			}
			else
			{
				LOGGER.logDebug(LogMessages.IMPORT_JOB_PROCESSING_ERR, this.file.getCurrentLineNumber(), this.job.getName(),
					this.job.getId());
				// write errors;
				importJobService.saveErrors(errors);
			}
		}
		else
		{
			this.done = true;
		}
	}

	public void processSupervisorRow()
	{
		// Stays -1 when no supervisor records remain.
		long currentSupervisorLine = -1;

		if (this.supervisorRowIter == null)
		{
			this.supervisorRowIter = this.supervisorsUsed.iterator();
		}

		// Computed once, on the first call, from the supervisor references the row pass gathered.
		if (this.usedButNotFoundInDB == null)
		{
			Organization org = job.getCreator().getOrganization();
			usedButNotFoundInDB = validator.findSupervisorsNotInOrganization(org, supervisorsUsed);
		}

		List<ImportError> errors = new ArrayList<ImportError>();
		if (supervisorRowIter.hasNext())
		{
			FormatValidator.RowUserSupervisor record = supervisorRowIter.next();
			currentSupervisorLine = record.getRowNumber();

			FormatValidator.SupValidationResult validation = validator.validateSupervisorRow(job, record, errors, definedUsers, usernames, usedButNotFoundInDB);

			if (errors.isEmpty())
			{
				LOGGER.logDebug(LogMessages.IMPORT_JOB_PROCESSING_ROW_SUP, currentSupervisorLine, job.getName(), job.getId(), record);
				// Receives the ids collected in updatedUsers during the row pass.
				importJobService.processUserSupervisors(job, record, validation, updatedUsers);
			}
			else
			{
				LOGGER.logDebug(LogMessages.IMPORT_JOB_PROCESSING_ERR_SUP, currentSupervisorLine, this.job.getName(), this.job.getId());
				// write errors;
				importJobService.saveErrors(errors);
			}
		}
		else
		{
			this.doneSupervisors = true;
		}
	}

	/**
	 * deletes the user with the matching id, if any, in this job's organization
	 *
	 * @param job
	 * @param username
	 */
	private void deleteUser(final ImportJob job, final String username)
	{
		this.importJobService.deleteUser(job, job.getCreator().getOrganization(), username);
	}

	/**
	 * add or update the user
	 *
	 * @param tokens
	 */
	private void processUser(ImportEntryMap tokens)
	{
		String targetName = tokens.get(ImportHeader.HeaderType.USER_ID);

		final Person person = this.personService.getPersonByTargetName(this.org, targetName);
		long currentRow = this.file.getCurrentLineNumber();
		// A new person is checked against the quota. For example, with a quota of 100 and 100
		// active persons, an error is recorded for this row and done is set, which stops the row
		// pass here. Existing persons are updated whatever the count.
		if (person == null)
		{
			if (this.importJobService.getActivePersonCount(this.org) >= this.quota)
			{

				LOGGER.logInfo(LogMessages.PROCESS_IMPORT_DATA_ERROR_USER_QUOTA_EXCEEDED, new Object[0]);
				importJobService.addError(job, this.file.getCurrentLineNumber(), LogMessages.PROCESS_IMPORT_DATA_ERROR_USER_QUOTA_EXCEEDED
					.getLogMessage(), null);
				this.done = true;
			}
			else
			{
				LOGGER.logDebug(LogMessages.IMPORT_JOB_PROCESSING_ROW, currentRow, this.job.getName(), this.job.getId());
				importJobService.addUser(headers, tokens, job, currentRow, countryByPhoneCodeMap);
			}
		}
		else if (importJobService.updateUser(person, headers, tokens, job, currentRow, countryByPhoneCodeMap))
		{
			// Only persons that updateUser reports as changed are recorded.
			this.updatedUsers.add(person.getId());
		}
	}

	public boolean isDone()
	{
		return done;
	}

	public boolean isDoneSupervisors()
	{
		return doneSupervisors;
	}

	public void end()
	{
		// The state depends only on whether fail was called.
		if (failed)
		{
			this.importJobService.transitionState(this.job.getId(), JobState.PROCESSED_WITH_ERROR);
		}
		else
		{
			this.importJobService.transitionState(this.job.getId(), JobState.PROCESSED);
		}
		this.file.close();
		LOGGER.logInfo(LogMessages.IMPORT_JOB_PROCESSED, this.job.getName(), this.job.getId());
	}

	public void fail()
	{
		// Setting both flags stops both passes, and an error is recorded at the current line.
		this.done = true;
		this.doneSupervisors = true;
		this.failed = true;
		final String msg = com.mitebex.apex.component.scheduling.LogMessages.PROCESS_IMPORT_DATA_ROW_ERROR.getLogMessage();
		importJobService.addError(job, this.file.getCurrentLineNumber(), msg, null);
	}

	public ImportJob getCurrentJob()
	{
		return this.job;
	}

	public void setDone(final boolean done)
	{
		this.done = done;
	}

	public void setDoneSupervisors(final boolean done)
	{
		this.doneSupervisors = done;
	}
}
