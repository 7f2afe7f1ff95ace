/*
 * Declares persistence for Group objects, which the methods call coverages, together with their
 * schedules and CoverageVacationReplacement records. Groups are loaded by id, by target name or
 * name within an organization, or by site, supervisor or member. Writes come as attach, persist,
 * merge, saveOrUpdate and delete. Org-wide scans return bare ids, while the paged search returns
 * CoveragePage.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.CoverageTimeframeImpl;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * GroupDAO.java
 *
 * DAO for Groups and their timeframes
 *
 */
public interface GroupDAO {

  /**
   * attachCoverage and mergeCoverage return a Group, unlike persistCoverage and saveOrUpdate, so
   * callers must use the returned reference.
   */
  public Group attachCoverage(final Group coverage);

  public void persistCoverage(final Group coverage);

  public Group getCoverage(final long id);

  public Group getCoverageByTargetName(final Organization organization, final String targetName);

  public Group getCoverageByOrgName(final long organizationId, final String name);

  /**
   * Returns the concrete CoverageTimeframeImpl rather than the CoverageTimeframe interface.
   */
  public CoverageTimeframeImpl getScheduleByOrgName(final long organizationId, final String name);

  /**
   * These four org-wide methods return only ids, not loaded groups.
   */
  public Collection<Long> getAllCoverageIDsInOrg(final long organizationId);

  public Collection<Long> getAllScheduleIDsInOrg(final long organizationId);

  public Collection<Long> getAllRecurringScheduleIDsInOrg(final long organizationId);

  public Collection<Long> getAllHolidayScheduleIDsInOrg(final long organizationId);

  public Group mergeCoverage(final Group coverage);

  public void saveOrUpdate(final Group coverage);

  public void deleteCoverage(final Group coverage);

  public List<Group> filterCoverages(final Organization organization, final SearchCriteria searchCriteria);

  /**
   * Adds a second SearchCriteria for supervisors to the two-argument overload.
   */
  public List<Group> filterCoverages(final Organization organization, 
		final SearchCriteria searchCriteria, final SearchCriteria supervisorCriteria);

  public Collection<Group> getCoverages(final Collection<String> names);

  public Collection<Group> getCoverages(final Organization organization);

  public Collection<Group> getSupervisedCoverages(final Person person);

  public Collection<Group> getGroupsInSite(final Site site);

  public Collection<CoverageVacationReplacement> getCoverageVacationReplacements(final Person person);

  public CoverageVacationReplacement getCoverageVacationReplacementById(final long id);

  /**
   * Same lookup as the long overload but keyed by a String id.
   */
  public CoverageVacationReplacement getCoverageVacationReplacementById(final String id);

  public void saveOrUpdateCoverageVacation(final CoverageVacationReplacement coverageVacationReplacement);

  public CoverageVacationReplacement mergeVacationReplacement(final Person person);

  /**
   * Takes boxed org and schedule ids, so either may be passed as null.
   */
  public boolean checkIfScheduleNameExists(final String name, final Long orgId, final Long scheduleId);

  public Collection<CoverageTimeframe> getSchedulesByTeam(Team team);

  public boolean checkIfTargetNameExistsForOrg(final String targetName, final long organizationId, final long groupId);

  public int getSystemActiveGroupCount();
  
  public Collection<Group> getCoveragesIBelongTo(final GroupableRecipient recipient);

  /**
   * Returns a map whose keys and values are both Group.
   */
  public Map<Group, Group> getCoveragesIIndirectlyBelongTo(final GroupableRecipient recipient);
  
  /**
   * Pages by pageNumber and pageSize and sorts with a Comparator of Group, unlike the List of
   * sorts used by the event paging.
   */
  public CoveragePage getPageOfCoverages(final Person person,final Organization organization,
			final SearchCriteria criteria,final Collection<String> domainList,
			final boolean isOrganizationAdministrator,final boolean isSystemAdministrator,
			final int pageNumber,final int pageSize,final Comparator<Group> sorts, 
			final String searchText);
  
  /**
   * Same as the previous overload plus an ignoreFolders flag.
   */
  public CoveragePage getPageOfCoverages(final Person person,final Organization organization,
			final SearchCriteria criteria,final Collection<String> domainList,
			final boolean isOrganizationAdministrator,final boolean isSystemAdministrator,
			final int pageNumber,final int pageSize,final Comparator<Group> sorts, 
			final String searchText, boolean ignoreFolders); 
    
  public boolean isOwnedTeamsEmpty(final Group coverage);

  public boolean checkIfHolidaySchedulesExists(final long organizationId);
  
  public int getActiveGroupCountByOrg(final Organization organization);

  /**
   * Takes only a DateRange, with no group or organization.
   */
  public void delinkOneTimeExclusion(final DateRange dateRange);

}
