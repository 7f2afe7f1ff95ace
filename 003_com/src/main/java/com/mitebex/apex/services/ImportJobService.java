/*
 * Declares the contract for import jobs: creating and loading jobs, storing uploaded content,
 * moving jobs between states, validating format, reading errors and statistics, and the per-row
 * add, update, error and supervisor operations that ImportJobProcessor calls. The string fragments
 * below are composed into shared patterns for email, phone, SMS and pager values.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.dao.hibernate.ImportErrorPage;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.dataimport.ImportError;
import com.mitebex.apex.model.dataimport.ImportJob;
import com.mitebex.apex.model.dataimport.JobState;
import com.mitebex.apex.services.userimport.ImportEntryMap;
import com.mitebex.apex.services.userimport.ImportHeader;
import com.mitebex.foundation.component.communication.MessageBus;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Service for the import/export of data into the system using flat files.
 */
public interface ImportJobService
{
	/**
	 * An optional "+" with one to three digits and trailing whitespace, for example "+44 ".
	 */
	String OPTIONAL_COUNTRY_CODE = "(\\+\\d{1,3}\\s+)?";
	/**
	 * One to four digits, captured, optionally in parentheses and followed by whitespace, for
	 * example "(555) ".
	 */
	String AREA_CODE_W_OPTIONAL_PARENS = "(?:\\(?(\\d{1,4})\\)?\\s+)";
	/**
	 * One to nineteen characters drawn from digits, dash, dot, parentheses and space, captured,
	 * for example "123-4567".
	 */
	String NUMBER_WITH_MISC_CHARS = "([-.0-9\\(\\) ]{1,19})";
	/**
	 * An optional whitespace character, "ext:" and up to ten captured digits, for example " ext:
	 * 89".
	 */
	String OPTIONAL_EXTENSION = "(?:\\sext:\\s*(\\d{0,10}))?";
	/**
	 * Optional provider text, captured and ending in a non-space character, followed by a dash
	 * with spaces on both sides.
	 */
	String OPTIONAL_PROVIDER = "(?:(.*\\S+) +- +)?";
	/**
	 * One to nineteen digits, captured.
	 */
	String PIN_NUMBER = "([0-9]{1,19})";

	/**
	 * Valid email address has allowed local-part characters, followed by @ sign, followed by domain characters
	 */
	Pattern EMAIL_PATTERN = Pattern.compile("[\\p{L}\\p{N}\\.\\-_'\\+!#\\$%&'\\*/=\\?\\^_'\\{\\}\\|~`]+@[\\p{L}\\p{N}\\.\\-_\\+]+");
	/**
	 * Allows a trailing space-separated digit group, for example "+1 555 1234567 89": "555 " is
	 * the area part, "1234567" the number and " 89" the extension.
	 */
	Pattern PHONE_PATTERN_EXT = Pattern.compile(OPTIONAL_COUNTRY_CODE + "(\\d{1,4}\\s+)(\\d{1,10})(\\s\\d{1,10})?");
	Pattern PHONE_PATTERN_W_AREA_PARENS = Pattern.compile(OPTIONAL_COUNTRY_CODE + AREA_CODE_W_OPTIONAL_PARENS + NUMBER_WITH_MISC_CHARS);
	/**
	 * Extends the parenthesised-area form with an explicit extension, for example "(555) 123-4567
	 * ext: 89".
	 */
	Pattern PHONE_PATTERN_EXPLICIT_EXT = Pattern.compile(OPTIONAL_COUNTRY_CODE + AREA_CODE_W_OPTIONAL_PARENS + NUMBER_WITH_MISC_CHARS + OPTIONAL_EXTENSION);
	Pattern PHONE_PATTERN = Pattern.compile(OPTIONAL_COUNTRY_CODE + "(\\d{1,4}\\s+)(\\d{1,10})");
	/**
	 * The number cannot start with zero, for example "+1 5551234".
	 */
	Pattern SMS_PATTERN = Pattern.compile(OPTIONAL_COUNTRY_CODE + "([1-9][0-9]{0,19})");
	/**
	 * Needs the literal "PIN " prefix, for example "PIN 12345".
	 */
	Pattern NUMPAGER_PIN_PATTERN = Pattern.compile("PIN " + PIN_NUMBER);
	/**
	 * Allows an optional provider, for example "provider - 12345" or just "12345".
	 */
	Pattern TEXTPAGER_PATTERN = Pattern.compile(OPTIONAL_PROVIDER + PIN_NUMBER);

	String IJ_DISABLING_KEYWORD = "User Supervisor";

	ImportJob add(Person creator, String filename);

	void deleteContent(Long jobId);

	ImportJob load(Long jobId);

	void saveContent(Long jobId, InputStream content) throws IOException;

	void transitionState(Long jobId, JobState state);

	void validateFormat(Long jobId) throws IOException;

	List<ImportError> retrieveErrors(Long jobId, JobState state);

	ImportErrorPage retrievePageOfErrors(Long jobId, JobState state, int start, int max);

	List<ImportResult> getStatistics(Long jobId);

	LinkedHashMap<String, Long> getBlankItems(Long jobId);

	long getErrorCount(Long jobId, JobState state);

	ImportJobProcessor retrieveNextJobProcessor();

	void addError(final ImportJob job, final long currentLine, final String line, final String data);

	void addUser(final List<ImportHeader> headers, final ImportEntryMap tokens, final ImportJob job, final long currentRow,
		final Map<String, String> countryByPhoneCodeMap);

	/**
	 * A true result makes ImportJobProcessor record the person's id in its set of updated users.
	 */
	boolean updateUser(final Person person, final List<ImportHeader> headers, final ImportEntryMap tokens, final ImportJob job,
		final long currentRow, final Map<String, String> countryByPhoneCodeMap);

	void update(final ImportJob job);

	void saveErrors(List<ImportError> errors);

	void processRow(ImportJobProcessor jobProcessor, final MessageBus messageBus);

	void processSupervisorRow(ImportJobProcessor jobProcessor, final MessageBus messageBus);

	Set<String> getImportedUserIds(long currentOrgId);

	void startProcessing(ImportJobProcessor jobProcessor) throws IOException;

	List<ImportJob> getJobsByOrgId(long orgId);

	List<ImportJob> getJobsByUserId(long userId);

	void deleteJobs(List<Long> jobIds, long orgId);
}
