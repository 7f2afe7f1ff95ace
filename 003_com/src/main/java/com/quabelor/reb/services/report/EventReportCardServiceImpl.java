/*
 * Assembles an event report card and device-failure summaries from tracking audit data.
 * getEventReportCardDTO fills four sections in turn: delivery details, person totals, the
 * pass/fail result and device totals. The person delivery stats are fetched once and reused by
 * both the person total and the result section. Both collaborators are injected through setters
 * and must be set before the methods that dereference them run, since none of them checks for
 * null.
 */
package com.quabelor.reb.services.report;

import com.mitebex.apex.model.CompanyConstant;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.services.view.CompanyConstantService;
import com.quabelor.reb.client.reporting.EventPersonDeliveryStats;
import com.quabelor.reb.client.reporting.eventreportcard.DeviceFailureAuditData;
import com.quabelor.reb.client.reporting.eventreportcard.DeviceFailureDTO;
import com.quabelor.reb.client.reporting.eventreportcard.DeviceFailureDetailsDTO;
import com.quabelor.reb.client.reporting.eventreportcard.DeviceTotalAuditData;
import com.quabelor.reb.client.reporting.eventreportcard.DeviceTotalDTO;
import com.quabelor.reb.client.reporting.eventreportcard.EventDeliveryDetailsAuditData;
import com.quabelor.reb.client.reporting.eventreportcard.EventDeliveryDetailsDTO;
import com.quabelor.reb.client.reporting.eventreportcard.EventDeliveryResultDTO;
import com.quabelor.reb.client.reporting.eventreportcard.EventReportCardDTO;
import com.quabelor.reb.client.reporting.eventreportcard.PersonTotalDTO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class EventReportCardServiceImpl implements EventReportCardService
{
	private TrackingReportDAO trackingReportDAO;
	private CompanyConstantService companyConstantService;
	
	/**
	 * Each section is built independently; a missing event yields an empty delivery details DTO
	 * rather than null, while the other sections are built straight from DAO results.
	 */
	@Override		
	public EventReportCardDTO getEventReportCardDTO(TimeZone timeZone, Locale locale, long eventId, long orgId)
	{
		EventReportCardDTO eventReportCardDTO = new EventReportCardDTO();
		
		// Event Delivery Details
		eventReportCardDTO.setEventDeliveryDetailsDTO( buildEventDeliveryDetailsDTO( timeZone, locale, eventId, orgId) );
		
		// Person Total
		EventPersonDeliveryStats deliveryStats = new EventPersonDeliveryStats(trackingReportDAO.getPersonDeliveryStats(eventId));
		// Counts are passed in the order responded, delivered, pending, failed.
		eventReportCardDTO.setPersonTotalDTO(new PersonTotalDTO(deliveryStats.getRespondedCount(),deliveryStats.getDeliveredCount(),deliveryStats.getPendingCount(),deliveryStats.getFailedCount()));
		
		// Event Delivery Result
		eventReportCardDTO.setEventDeliveryResultDTO( buildEventDeliveryResultDTO( eventId, deliveryStats, orgId) );
			
		// Device Total
		eventReportCardDTO.setDeviceTotalDTO( buildDeviceTotalDTO( eventId ) );
					
		return eventReportCardDTO;
	}

	@Override
	public DeviceFailureDTO getDeviceFailureDTO(long eventId)
	{
		DeviceFailureDTO deviceFailureDTO = new DeviceFailureDTO();
		
		List<DeviceFailureDetailsDTO> details = getDeviceFailureDetailsDTO( eventId );
		// Sets drop duplicates, so a default device shared by several failing targets appears
		// once; defaultEmails holds only those whose default type matches EMAIL ignoring case, so
		// a type of "email" still counts.
		Set<String> defaultEmails = new HashSet<String>();
		Set<String> defaultDevices = new HashSet<String>();
				
		for ( DeviceFailureDetailsDTO d : details )
		{
			defaultDevices.add( d.getDefaultDeviceDetails() );
			
			if (DeviceType.EMAIL.name().equalsIgnoreCase( d.getDefaultDeviceType() ) )
			{
				defaultEmails.add( d.getDefaultDeviceDetails() );
			}			
		}
		
		deviceFailureDTO.setDeviceFailureDetails( details );
		deviceFailureDTO.setDeviceFailureDefaultEmails( defaultEmails );
		deviceFailureDTO.setDeviceFailureDefaultDevices( defaultDevices );
		return deviceFailureDTO;
	}
	
	@Override
	public List<DeviceFailureDetailsDTO> getDeviceFailureDetailsDTO(long eventId)
	{
		// Returns an empty list, never null, when the DAO gives null or no rows; each audit row
		// maps to exactly one details DTO.
		List<DeviceFailureDetailsDTO> deviceFailureDetails = new ArrayList<DeviceFailureDetailsDTO>();
		
		List<DeviceFailureAuditData> auditData = trackingReportDAO.getDeviceFailureAuditData( eventId );
		if ( auditData != null && !auditData.isEmpty() )
		{
			for ( DeviceFailureAuditData d : auditData )
			{
				deviceFailureDetails.add(new DeviceFailureDetailsDTO( d.getTargetName(), d.getDefaultDeviceType(), d.getDefaultDeviceName(),
						d.getDefaultDeviceDetails(), d.getFailureDeviceType(), d.getFailureDeviceName(),
						d.getFailureDeviceDetails())); 
			}
		}
		
		return deviceFailureDetails;
	}

	@Override
	public boolean hasFailedDevices(long eventId)
	{
		Long failedCount = trackingReportDAO.getFailedDeviceCount( eventId );
		// A null count from the DAO is treated as no failures.
		return (failedCount != null && failedCount > 0) ? true : false;
	}
	
	private DeviceTotalDTO buildDeviceTotalDTO(long eventId)
	{
		DeviceTotalDTO deviceTotalDTO = new DeviceTotalDTO();
		
		List<DeviceTotalAuditData> deviceTotalData = trackingReportDAO.getTotalDeviceCountGroupByName(eventId);
		if ( deviceTotalData != null && !deviceTotalData.isEmpty() )
		{
			for ( DeviceTotalAuditData d : deviceTotalData )
			{
				deviceTotalDTO.addDeviceTotals( d.getDeviceName(), d.getCount() );
			}	
		}
		
		// Runs after every total has been added so percentages cover the full set; it is called
		// even when there are no rows.
		deviceTotalDTO.populateDeviceTotalPercentage();	
		
		return deviceTotalDTO;
	}
	
	private EventDeliveryResultDTO buildEventDeliveryResultDTO(long eventId,
																															EventPersonDeliveryStats deliveryStats,
																															long orgId)
	{
		EventDeliveryResultDTO eventDeliveryResultDTO = null;
		// The threshold stays 100 when REPORT_CARD_PASS_PERCENT is missing, has no value or does
		// not parse; parsed negatives are clamped to 0, so "85" gives 85, "-5" gives 0 and "abc"
		// leaves 100.
		float percentageRequiredForPass = 100;
		
		CompanyConstant percentage = companyConstantService.getCompanyConstant("REPORT_CARD_PASS_PERCENT", orgId);
		if (percentage != null && percentage.getValue() != null)
		{
			try
			{
				float passPercentage = Float.parseFloat(percentage.getValue());
				percentageRequiredForPass =  (passPercentage>=0) ? passPercentage : 0;
			}
			catch (NumberFormatException e)
			{
				//ignore and moving along with the default value of 100 for passPercentage
			}
		}

		// The event counts as concluded once the DAO reports a termination time for it.
		boolean eventConcluded = (trackingReportDAO.getEventTerminationTime(eventId) != null);

		// Responded people are added to delivered people for the success count, so 40 delivered
		// and 10 responded give 50 against the threshold.
		eventDeliveryResultDTO = new EventDeliveryResultDTO( percentageRequiredForPass, (deliveryStats.getDeliveredCount() + deliveryStats.getRespondedCount()), deliveryStats.getFailedCount(), deliveryStats.getUserCount(), eventConcluded);
		
		return eventDeliveryResultDTO;
	}
	
	private EventDeliveryDetailsDTO buildEventDeliveryDetailsDTO(TimeZone timeZone, Locale locale, long eventId, long orgId)
	{
		EventDeliveryDetailsDTO eventDeliveryDetailsDTO = null; 
		
		EventDeliveryDetailsAuditData eventDeliveryDetails = trackingReportDAO.getEventDeliveryDetails(eventId, orgId);
		if (eventDeliveryDetails != null)
		{
			// A null first or last name shows up as the text "null" through string concatenation.
			String initiatorName = eventDeliveryDetails.getInitiatorFirstName() + ' ' + eventDeliveryDetails.getInitiatorLastName();
			Date startDateTime = new Date( eventDeliveryDetails.getCreationTime() );
			String startDate = "";
	    String starttime = "";
	    // The zone id defaults to UTC; a supplied time zone replaces it and is also applied to
	    // both formatters.
	    String loginUserTimeZoneId = TimeZone.getTimeZone("UTC").getID();
	    if(startDateTime != null)
	    {
	    	// The date is rendered as full month name, two-digit day and four-digit year, and the
	    	// time as 24-hour hours and minutes, both in the given locale.
	    	SimpleDateFormat dateFormat=  new SimpleDateFormat("MMMM dd, yyyy", locale);
				SimpleDateFormat timeFormat=  new SimpleDateFormat("HH:mm", locale);
				if( timeZone != null)
				{
					dateFormat.setTimeZone(timeZone);
					timeFormat.setTimeZone(timeZone);
					loginUserTimeZoneId = timeZone.getID();
				}	
				startDate = dateFormat.format(startDateTime);
				starttime = timeFormat.format(startDateTime);
	    }
	    
	    long durationInMinutes = eventDeliveryDetails.getDuration()/60;
	    // Elapsed minutes since creation are capped at the duration: with a duration of 3600 (60
	    // minutes) and creation 90 minutes ago, elapsed becomes 60.
	    long timeElapsedInMinutes = (System.currentTimeMillis() - eventDeliveryDetails.getCreationTime())/60000;
	    timeElapsedInMinutes =  (timeElapsedInMinutes < durationInMinutes) ? timeElapsedInMinutes : durationInMinutes; 

			Date lastDeviceContactTime = trackingReportDAO.getLastDeviceContactTime(eventId);			
			// -1 marks that no device contact time exists; otherwise this is the minutes from
			// creation to last contact, capped at the duration like the elapsed time.
			long deliveryTimeTakenInMinutes = -1;
			
			if( lastDeviceContactTime != null)
			    {
					deliveryTimeTakenInMinutes = (lastDeviceContactTime.getTime() - eventDeliveryDetails.getCreationTime())/60000;
					deliveryTimeTakenInMinutes = (deliveryTimeTakenInMinutes < durationInMinutes) ? deliveryTimeTakenInMinutes : durationInMinutes; 
			    }			
			eventDeliveryDetailsDTO = new EventDeliveryDetailsDTO(loginUserTimeZoneId, initiatorName, startDateTime, startDate, starttime, timeElapsedInMinutes, durationInMinutes, deliveryTimeTakenInMinutes);
		}
		else
		{
			// No delivery details for this event and org yields a default-constructed DTO instead
			// of null.
			eventDeliveryDetailsDTO =  new EventDeliveryDetailsDTO();
		}
		
		return eventDeliveryDetailsDTO;
	}
	
	/**
	 * @param trackingReportDAO the trackingReportDAO to set
	 */
	public void setTrackingReportDAO(TrackingReportDAO trackingReportDAO)
	{
		this.trackingReportDAO = trackingReportDAO;
	}

	/**
	 * @param companyConstantService the companyConstantService to set
	 */
	public void setCompanyConstantService(CompanyConstantService companyConstantService)
	{
		this.companyConstantService = companyConstantService;
	}
}
