/*
 * Describes each schedulable job as an enum constant whose body supplies its display name, group,
 * Quartz job class and bean name; PROCESS_EXPIRED_DATA also gives an enum name and a trigger name.
 * A separate static array, built once at class initialization, lists the subset exposed through
 * getSchedulableAPEJobsValues, which holds only PROCESS_EXPIRED_DATA.
 */
package com.mitebex.apex.component.scheduling;

/**
 * An enum that holds all of the logic for all of the schedulable Alarm Point Elite Jobs.
 * 
 */
public enum SchedulableAPEJobs implements JobType
{
    /**
     * The only constant that overrides getEnumName and getTriggerName; its trigger is named
     * DeleteExpiredProcessesTrigger rather than after the job.
     */
    PROCESS_EXPIRED_DATA
    {
        public String getName()
        {
            return "Process Expired Data";
        }

        public String getEnumName()
        {
            return "PROCESS_EXPIRED_DATA";
        }
        
        public String getGroup()
        {
            return "Database Maintenance";
        }
        
        public Class getJobClass()
        {
            return ProcessExpiredDataJob.class;
        }
        
        public String getBeanName()
        {
        	return "processExpiredDataJob";
        }
        
        public String getTriggerName()
        {
            return "DeleteExpiredProcessesTrigger";
        }
    },
    
    CHECK_SERVICE_PROVIDERS
    {
        public String getName()
        {
            return "Check Service Providers";
        }
        
        // Shares this group with CHECK_INTEGRATION_SERVICES, just as PROCESS_EXPIRED_DATA and
        // DELETE_EXPIRED_URL_ALIASES share Database Maintenance.
        public String getGroup()
        {
            return "Health Monitoring";
        }
        
        public Class getJobClass()
        {
            return CheckServiceProvidersJob.class;
        }
        
        public String getBeanName()
        {
        	return "checkServiceProvidersJob";
        }
    },
    
    CHECK_INTEGRATION_SERVICES
    {
        public String getName()
        {
            return "Check Integration Services";
        }
        
        public String getGroup()
        {
            return "Health Monitoring";
        }
                
        public Class getJobClass()
        {
            return CheckIntegrationServicesJob.class;
        }
        
        public String getBeanName()
        {
        	return "checkIntegrationServicesJob";
        }
    },
    
    CALENDAR_BASED_ROTATION
    {
        public String getName()
        {
            return "Calendar Based Rotation";
        }
        
        public String getGroup()
        {
            return "Team Rotation Scheduling";
        }
                
        public Class getJobClass()
        {
            return CalendarBasedRotationJob.class;
        }
        
        public String getBeanName()
        {
        	return "calendarBasedRotationJob";
        }
    },
    
    SCHEDULED_MESSAGE
    {
        // Unlike the other constants, this name and its group use the class-name style rather than
        // spaced words.
        public String getName()
        {
            return "ScheduledMessageJob";
        }
        
        public String getGroup()
        {
            return "ScheduledMessageJobs";
        }
                
        public Class getJobClass()
        {
            return ScheduledMessageJob.class;
        }
        
        public String getBeanName()
        {
        	return "scheduledMessageJob";
        }
    },
    
    DELETE_EXPIRED_URL_ALIASES
    {
        public String getName()
        {
            return "Delete Expired URL Aliases Job";
        }
        
        public String getGroup()
        {
            return "Database Maintenance";
        }
        
        public Class getJobClass()
        {
            return DeleteExpiredURLAliasesJob.class;
        }

        public String getBeanName()
        {
            return "deleteExpiredURLAliasesJob";
        }    
    };
    
    /**
     * Filled by the static block below, which runs after all enum constants are built, so the
     * constant it stores is never null.
     */
    private static SchedulableAPEJobs[] schedulableAPEJobsValues = null;
    
    // static block to initialize the static fields.
    static 
    {
        // Lists only PROCESS_EXPIRED_DATA, so the other five constants are reachable through
        // values() but not through getSchedulableAPEJobsValues.
        schedulableAPEJobsValues = new SchedulableAPEJobs[] 
        {
            PROCESS_EXPIRED_DATA
        };
    }
    
    /**
     * Returns the shared array itself rather than a copy, so writing into it changes what every
     * later caller sees.
     */
    public static SchedulableAPEJobs[] getSchedulableAPEJobsValues() 
    {
        return schedulableAPEJobsValues;
    }

}
