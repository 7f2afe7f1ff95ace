package com.mitebex.apex.datasynchronizer.proxyobjects;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoBadModelObjectException;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoInvalidHHmmException;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoInvalidyyyyMMddException;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoProxyException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.model.time.ScheduleFrequency;
import com.mitebex.apex.model.time.ScheduleImplUtil;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@SuppressWarnings("serial")
public class ProxyRepeatingPatternImpl extends AbstractDataSyncProxy
{
	/**
	 * Shared by every instance, so its pattern and time zone stay as the last caller left them;
	 * each use applies its pattern just before formatting.
	 */
	protected static final SimpleDateFormat formatter = new SimpleDateFormat();

	/* Field types */
	public static final String OWNING_DEVICE_TYPE = "dt_owning_device_type";
	public static final String DAY_LIST_FIELD = "day_pattern";
	public static final String START_DATE_FIELD = "start_date";
	public static final String START_TIME_FIELD = "start_time";
	public static final String DURATION_FIELD = "duration";
	public static final String RECURRENCE_END_FIELD = "recurrence_end";
	public static final String DEVICE_TIMEFRAME_NAME_FIELD = "dt_name";

	private RepeatingPattern repeatingPattern;

	private String startTime;
	private String duration;
	private String dayPattern;
	private String owningDevice;
	private String owningDeviceType;
	private String owningDeviceName;

	private Device device;
	private Person deviceOwner;

	// ===========================================================
	// Constructor: Creates a default instance of a RepeatingPattern
	// starting now, ending one day later, repeating weekly on every day.
	// ===========================================================
	public ProxyRepeatingPatternImpl() {
		this.setRepeatingPattern(new RepeatingPattern());

		Calendar cal = Calendar.getInstance();
		repeatingPattern.setInitialStartDate(cal.getTime());
		// The end is one day after the start, giving a default duration of 24 hours.
		cal.add(Calendar.DAY_OF_YEAR, 1);
		repeatingPattern.setInitialEndDate(cal.getTime());
		repeatingPattern.setFrequency(ScheduleFrequency.WEEKLY);
		repeatingPattern.setInterval(1);

		// Sunday - Saturday (java.util.Calendar compatible)

		List<Integer> dayList = new ArrayList();
		// These values match Calendar.SUNDAY (1) through Calendar.SATURDAY (7).
		dayList.add(1);
		dayList.add(2);
		dayList.add(3);
		dayList.add(4);
		dayList.add(5);
		dayList.add(6);
		dayList.add(7);
		repeatingPattern.setDayList(dayList);
	}

	// =========================================================
	// Constructor: Wraps an existing RepeatingPattern and extracts
	// its externally formatted state.
	// =========================================================
	public ProxyRepeatingPatternImpl(RepeatingPattern rp) {
		this.setRepeatingPattern(rp);
		// With no device, the start time is formatted without setting a device time zone.
		this.retrieveInternalState();
	}

	// =========================================================
	// Constructor: Wraps an existing RepeatingPattern owned by the given device
	// and extracts its externally formatted state.
	// =========================================================
	public ProxyRepeatingPatternImpl(RepeatingPattern rp, Device device) {
		this.setRepeatingPattern(rp);
		this.setDevice(device);
		// The device is dereferenced immediately, so a null device fails here.
		this.setOwningDevice(device.getNotificationTargetName());
		this.setOwningDeviceName(device.getName());
		this.setDeviceOwner(device.getOwner());
		// Get Device Type
		this.setOwningDeviceType(device.getType().toString());
		this.retrieveInternalState();
	}

	// =================================================
	// should return true if the local RepeatingPattern has an ID = 0.
	// =================================================
	public boolean isNew() {
		if (this.getRepeatingPattern().getId() == 0) {
			return true;
		} else {
			return false;
		}
	}

	// =================================================
	// buildRepeatingPattern is used to get a RepeatingPattern that
	// is fully realized.
	// =================================================
	public RepeatingPattern buildRepeatingPattern() {

		// If we have no Device we have a problem

		Device owner = getDevice();
		// Building requires a device. A proxy made without one cannot build until setDevice is
		// called.
		if (owner == null) { 
			throw new TelviRoBadModelObjectException("Cannot build Schedule that has no owner.");
		}

		// The owner organisation's time zone is written to the pattern and used for every date
		// calculation below.
		this.getRepeatingPattern().setTimeZone(owner.getOwnerOrgTimeZone().getTimeZone());

		// This is our main timeZone object. All calculations are
		// based on this.
		TimeZone objectTimeZone = owner.getOwnerOrgTimeZone().getTimeZone();

		// Order matters: the start calendar produced from the day list and start time feeds the
		// duration step, which derives the end from it.
		RepeatingPattern rp = this.getRepeatingPattern();

		/*
		 * set dayList
		 */
		this.setDayListToObject(rp);

		/*
		 * set Start Date and start Date calendar
		 */
		Calendar initialStartDate = this.setStartDateToObject(rp, objectTimeZone);

		/*
		 * set End Date (String duration, Calendar Start)
		 */
		this.setDurationToObject(rp, initialStartDate);

		/*
		 * Clear unset optional items
		 */
		this.setRecurrenceEndToObject(rp);

		// Hand RepeatingPattern to retrieve methods
		this.setRepeatingPattern(rp);

		// return the RepeatingPattern
		return this.getRepeatingPattern();
	}

	// ===================================
	// Set the list of days the device is assigned to.
	// This allows us to parse the external day name contained in dayList.
	// Note: Specified as Sunday, Monday, Tuesday, etc.. Java implementation
	// specifies days as integers, e.g. "Sunday" == 1
	// ===================================
	@SuppressExceptionLogging
	protected void setDayListToObject(RepeatingPattern rp) {
		try {
			// Uses Util class to parse list of day names as a list of integers
			List dayList = ScheduleImplUtil.getJavaCalendarIntegerListFromWeekDayNames(this.getDayPattern(), ",");

			rp.setDayList(dayList);
		} catch (Exception e) {
			// Any parse failure is reported against the day pattern field with the raw input
			// value.
			throwProxyFieldException(DAY_LIST_FIELD, this.getDayPattern(), e.getMessage());
		}
	}

	// =================================
	// Take the external formatted duration and apply it to the repeatingPattern.
	// =================================
	@SuppressExceptionLogging
	protected void setDurationToObject(RepeatingPattern rp) {
		// This overload measures the end from the current moment rather than from the pattern's
		// start.
		try {			
			// Get a Calendar set to now
			Calendar initialEndDate = Calendar.getInstance();
			// Get the duration in milliseconds
			long durationInMillis = ScheduleImplUtil.parseHourMinute(this.getDuration());
			// Add duration in milliseconds to endCalendar
			initialEndDate.add(Calendar.MILLISECOND, (int) durationInMillis);
			// update RepeatingPattern
			rp.setInitialEndDate(initialEndDate.getTime());
		}
		// catch the exception thrown by ScheduleImplUtil.parseHourMinute(duration)
		// and rethrow as an TelviRo custom exception.
		catch (Exception e) {
			throwProxyFieldException(DURATION_FIELD, this.getDuration(), e.getMessage());
		}
	}

	// ========================================
	// Use a "yyyy/MM/dd" date and an "HH:mm" time to set a calendar
	// ========================================
	protected Calendar setDateTime(Calendar cal, String date, String time) {
		// Only the shape is checked: exactly four, two and two digits. Month and day ranges are
		// not validated here, and a lenient Calendar carries overflow forward.
		if (date.matches("[0-9]{4}/[0-9]{2}/[0-9]{2}") == false) {
			throw new TelviRoInvalidyyyyMMddException("Cannot parse date: " + date);
		}

		// Both parts need exactly two digits, so "8:30" is rejected while "08:30" passes.
		if (time.matches("[0-9]{2}:[0-9]{2}") == false) {
			throw new TelviRoInvalidHHmmException("Cannot parse time: " + time);
		}

		List<Integer> dateTime = new ArrayList<>();

		for (String dateToken : date.split("/")) {
			dateTime.add(Integer.parseInt(dateToken));
		}

		for (String timeToken : time.split(":")) {
			dateTime.add(Integer.parseInt(timeToken));
		}

		Integer year = dateTime.get(0);
		// Months are subtracted by 1 below, as 0 <= month <= 11
		Integer month = dateTime.get(1);
		Integer day = dateTime.get(2);
		Integer hour = dateTime.get(3);
		Integer minute = dateTime.get(4);
		
		// The regex admits digits only, so values are never negative and only the upper bounds
		// need checking.
		if(hour > 23) {
			throw new TelviRoInvalidHHmmException("The hour of the starting time must be a number between 0 and 23");
		}
		
		if(minute > 59) {
			throw new TelviRoInvalidHHmmException("The minute of the starting time must be a number between 0 and 59");
		}

		// Calendar months are zero-based, so a month token of "03" becomes 2. Seconds are zeroed
		// but milliseconds keep whatever the calendar held when created.
		cal.set(year, month - 1, day, hour, minute, 0);

		return cal;

	}

	/**
	 * ********************************************************************************
	 * retrieveInternalState() extracts out the values that will be used internally
	 * to the Class. Retrieves only those values associated with fields that can be
	 * seen/changed by the user.
	 * ********************************************************************************
	 */
	protected void retrieveInternalState() {
		// Retrieve the start date
		Date startDate = this.getRepeatingPattern().getInitialStartDate();

		Calendar startCal;
		synchronized (formatter) {
			// The start time is formatted in the formatter's zone, not startCal's. Without a device,
			// that zone stays whatever an earlier call set.
			if (this.getDevice() != null) {
				startCal = Calendar.getInstance(this.getDevice().getOwnerOrgTimeZone().getTimeZone());
				formatter.setTimeZone(this.getDevice().getOwnerOrgTimeZone().getTimeZone());
			}
			// Device should always be set
			else {
				startCal = Calendar.getInstance();
			}

			startCal.setTime(startDate);

			// Now I parse the startDate to get the start time
			formatter.applyPattern("HH:mm");

			// Retrieve the start time
			this.setStartTime(formatter.format(startCal.getTime()));
		}

		// Retrieve the repeating pattern
		RepeatingPattern rp = this.getRepeatingPattern();

		// Retrieve the duration
		this.setDuration(rp.getInitialDurationAsHoursMinutes());

		// Retrieve day names (formatted as "Sunday,Monday,Tuesday,etc.")
		StringBuilder dayPattern = new StringBuilder();
		List<Integer> dayList = rp.getDayList();
		// An empty day list yields an empty day pattern, and the comma check never fires.
		int lastIndex = dayList.size() - 1;

		for (int i = 0; i < dayList.size(); i++) {
			dayPattern.append(ScheduleImplUtil.getWeekDayName(dayList.get(i)));
			if (i < lastIndex) {
				dayPattern.append(",");
			}
		}

		this.setDayPattern(dayPattern.toString());
	}

	// ====================
	// Called when an invalid field is encountered.
	// Throws an exception of type TelviRoProxyException
	// ====================
	@Override
	protected void throwProxyFieldException(String fieldName, String fieldValue, String message) {
		// Field name and value are set on the factory before the event is created.
		SynchronizerAuditEventFactory.setFieldName(fieldName);
		SynchronizerAuditEventFactory.setFieldValue(fieldValue);
		SynchronizerAuditEvent fieldErrorEvent = SynchronizerAuditEventFactory
				.getAuditEvent(TelviRoSyncLevelType.FIELD, TelviRoSyncAuditEventType.INVALID_VALUE,
						TelviRoSyncStatusType.FAILURE);

		fieldErrorEvent.setAuditMessage(message);

		// This method always throws, so callers never continue past it.
		throw new TelviRoProxyException(fieldErrorEvent);
	}

	public String getDayPattern() {
		return dayPattern;
	}

	public void setDayPattern(String dayPattern) {
		this.dayPattern = dayPattern;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		// Null is not accepted, because trim would throw.
		this.duration = duration.trim();
	}

	public ScheduleFrequency getFrequency() {
		return this.getRepeatingPattern().getFrequency();
	}

	public void setFrequency(ScheduleFrequency frequency) {
		this.getRepeatingPattern().setFrequency(frequency);
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		// Null is not accepted, because trim would throw.
		this.startTime = startTime.trim();
	}

	
	
	/*
	 * ---------------------------------------------------------------------------
	 * Getters/Setters for passed through attributes from RepeatingPattern
	 * ---------------------------------------------------------------------------
	 */
	public String getExternalKey() {
		return this.getRepeatingPattern().getExternalKey();
	}

	public void setExternalKey(String externalKey) {
		this.getRepeatingPattern().setExternalKey(externalKey);
	}

	public Timestamp getLastSyncDate() {
		return this.getRepeatingPattern().getLastSyncDate();
	}

	public void setLastSyncDate(Timestamp lastSyncDate) {
		this.getRepeatingPattern().setLastSyncDate(lastSyncDate);
	}

	public boolean isExternallyOwned() {
		return this.getRepeatingPattern().isExternallyOwned();
	}

	public void setExternallyOwned(boolean externallyOwned) {
		this.getRepeatingPattern().setExternallyOwned(externallyOwned);
	}

	public String getName() {
		return this.getRepeatingPattern().getDescription();
	}

	public void setName(String name) {
		this.getRepeatingPattern().setDescription(name);
	}

	// Sets the start Date for the RepeatingPattern, and returns a "StartDate"
	// calendar (used
	// for end date calculations);
	@SuppressExceptionLogging
	protected Calendar setStartDateToObject(RepeatingPattern rp, TimeZone objectTimeZone) {
		try {
			Calendar initialStartDate = Calendar.getInstance(objectTimeZone);

			Calendar today = Calendar.getInstance(objectTimeZone);
			today.setTime(new Date());

			String startDate;
			synchronized (formatter) {
				formatter.setTimeZone(objectTimeZone);
				formatter.applyPattern("yyyy/MM/dd");
				startDate = formatter.format(today.getTime()).trim();
			}
			// The date part is always today in the owner's time zone; only the time of day comes
			// from startTime, so any stored start date is replaced on every build.
			initialStartDate = this.setDateTime(initialStartDate, startDate, this.getStartTime());

			rp.setInitialStartDate(initialStartDate.getTime());

			return initialStartDate;
		}

		catch (Exception e) {

			// The date here is generated internally, so the reported value is the literal label
			// rather than user input.
			if (e instanceof TelviRoInvalidyyyyMMddException) {
				throwProxyFieldException(START_DATE_FIELD, "Start Date", e.getMessage());
			}

			else if (e instanceof TelviRoInvalidHHmmException) {
				throwProxyFieldException(START_TIME_FIELD, this.getStartTime(), e.getMessage());
			}

			return null;
		}
	}

	// Set the end date which is used to determine the duration of the repeating
	// pattern.
	@SuppressExceptionLogging
	protected void setDurationToObject(RepeatingPattern rp, Calendar initialStartDate) {
		try {
			// Now we have starts and end. We don't want to connect the start and end as
			// calendar references inside repeatingPattern to prevent
			// Misconfiguration.
			Calendar initialEndDate = (Calendar) initialStartDate.clone();

			// Get the duration in milliseconds
			long durationInMillis = ScheduleImplUtil.parseHourMinute(this.getDuration());
			// Add the duration to the startDate
			initialEndDate.add(Calendar.MILLISECOND, (int) durationInMillis);

			// Assign the endDate to repeatingPattern.
			rp.setInitialEndDate(initialEndDate.getTime());
		}
		
		// Catch the exception thrown by ScheduleImplUtil.parseHourMinute(duration)
		// and rethrow as an TelviRo custom exception.
		catch (Exception e) {
			throwProxyFieldException(DURATION_FIELD, this.getDuration(), e.getMessage());
		}

	}

	protected void setRecurrenceEndToObject(RepeatingPattern rp) {
		// Clear the recurrence end (count and until date)
		rp.setCount(null);
		// Any count or until date on the wrapped pattern is dropped on every build.
		rp.setUntil(null);
	}

	public boolean isExcludeHolidays() {
		return this.getRepeatingPattern().isExcludeHolidays();
	}

	public void setExcludeHolidays(boolean excludeHolidays) {
		this.getRepeatingPattern().setExcludeHolidays(excludeHolidays);
	}

	public String getOwningDeviceType() {
		return owningDeviceType;
	}

	// =============================================
	// Ensures that the Device type matches
	// one of the Device Types in the application.
	// =============================================
	@SuppressExceptionLogging
	public void setOwningDeviceType(String owningDeviceType) {
		// valueOf requires an exact, case-sensitive match to a constant name. A null argument
		// throws NullPointerException, which is caught and reported the same way. On failure, the
		// stored type is left unchanged.
		try {
			// Should throw if there is no DeviceType enum value matching the
			// incoming owningDeviceType
			DeviceType.valueOf(owningDeviceType);
			// assign the internal owningDeviceType
			this.owningDeviceType = owningDeviceType;
		} catch (Exception e) {
			throwProxyFieldException(OWNING_DEVICE_TYPE, owningDeviceType,
					"The Device Type entered does not match any of the avaliable Device Types");
		}
	}

	public String getOwningDevice() {
		return owningDevice;
	}

	public void setOwningDevice(String owningDevice) {
		this.owningDevice = owningDevice;
	}

	public RepeatingPattern getRepeatingPattern() {
		return repeatingPattern;
	}

	public void setRepeatingPattern(RepeatingPattern repeatingPattern) {
		this.repeatingPattern = repeatingPattern;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public String getOwningDeviceName() {
		return owningDeviceName;
	}

	public void setOwningDeviceName(String owningDeviceName) {
		this.owningDeviceName = owningDeviceName;
	}

	public Person getDeviceOwner() {
		return deviceOwner;
	}

	public void setDeviceOwner(Person deviceOwner) {
		this.deviceOwner = deviceOwner;
	}
}
