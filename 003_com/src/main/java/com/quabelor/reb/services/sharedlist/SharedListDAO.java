/*
 * Stores, changes, deletes and reads shared lists and their values through the Hibernate session
 * that HibernateDaoSupport supplies. Values are separate rows linked to their list by
 * sharedListId. Before it saves the current values or deletes the list, any write that touches
 * values first bulk-deletes that list's existing value rows. Summary reads return thin DTOs with
 * id, company, name and description but no values, and updateSharedListSummary changes only those
 * fields.
 */
package com.quabelor.reb.services.sharedlist;

import com.quabelor.reb.client.sharedlists.SharedList;
import com.quabelor.reb.client.sharedlists.SharedListThinDTO;
import com.quabelor.reb.client.sharedlists.SharedListValue;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class SharedListDAO extends HibernateDaoSupport
{
	private static final String QUERY_SHARED_LIST_SUMMARIES = "from SharedList sharedList where sharedList.companyId = :companyId order by name";
	
	private static final String DELETE_SHARED_LIST_VALUES = "delete from SharedListValue values where values.sharedListId = :sharedListId ";
	
	/**
	 * Replaces the list's values as a whole: it removes the old rows for this id, saves the list,
	 * then saves each value in the list's collection with the list's id set on it.
	 */
	public void createOrUpdateSharedList(SharedList sharedList)
	{
		Collection<SharedListValue> values = sharedList.getValues();
		
		getSession().createQuery(DELETE_SHARED_LIST_VALUES).setParameter("sharedListId", sharedList.getId()).executeUpdate();
		
		// The list is saved before the loop so each value is tagged with the id the list holds
		// after saveOrUpdate.
		getSession().saveOrUpdate(sharedList);
		
		for (SharedListValue value : values)
		{
			value.setSharedListId(sharedList.getId());
			getSession().saveOrUpdate(value);
		}
	}
	
	public void updateSharedListSummary(SharedListThinDTO dto)
	{
		// Only company, name and description are overwritten; the stored values are left as they
		// are.
		SharedList sharedList = (SharedList)getSession().get(SharedList.class, dto.getId());
		sharedList.setCompanyId(dto.getCompanyId());
		sharedList.setName(dto.getName());
		sharedList.setDescription(dto.getDescription());
		getSession().update(sharedList);
	}
	
	public void removeSharedList(long sharedListId)
	{
		// Value rows are removed first, so no SharedListValue row with this sharedListId is left
		// behind once the list is gone.
		getSession().createQuery(DELETE_SHARED_LIST_VALUES).setParameter("sharedListId", sharedListId).executeUpdate();
		
		SharedList sharedList = (SharedList)getSession().get(SharedList.class, sharedListId);
		getSession().delete(sharedList);
	}
	
	public SharedList retrieveSharedListById(long sharedListId)
	{
		SharedList sharedList = (SharedList)getSession().get(SharedList.class, sharedListId);
		// Building an ArrayList from the collection reads every value now, inside the session, and
		// gives callers a plain ArrayList instead of the collection the session returned.
		sharedList.setValues(new ArrayList<SharedListValue>(sharedList.getValues()));
		return sharedList;
	}
	
	/**
	 * The query sorts by name, and each list becomes a DTO without values; a company with no lists
	 * gives an empty collection.
	 */
	public Collection<SharedListThinDTO> retrieveSharedListSummaries(long companyId)
	{
		@SuppressWarnings("unchecked")
		Collection<SharedList> sharedLists = getSession().createQuery(QUERY_SHARED_LIST_SUMMARIES).setParameter("companyId", companyId).list();
		Collection<SharedListThinDTO> result = new ArrayList<SharedListThinDTO>();
		
		for (SharedList sharedList : sharedLists)
		{
			SharedListThinDTO dto = new SharedListThinDTO();
			dto.setId(sharedList.getId());
			dto.setCompanyId(sharedList.getCompanyId());
			dto.setName(sharedList.getName());
			dto.setDescription(sharedList.getDescription());
			result.add(dto);
		}
		
		return result;
	}
}
