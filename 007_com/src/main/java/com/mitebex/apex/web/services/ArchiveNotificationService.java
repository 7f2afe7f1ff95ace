/*
 * Two paged searches return page objects, and two lookups by a primitive long id return a
 * recipient notification or a source notification.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.dao.GroupNotificationsPage;
import com.mitebex.apex.dao.PersonNotificationsPage;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.time.Group;

import java.util.List;

/**
 * Read access to past (archived) group and person notifications.
 */
public interface ArchiveNotificationService {

	/**
	 * Takes a list of SearchCriteria rather than a single one, plus a PaginationSettings and a
	 * selectFrom string, and returns one GroupNotificationsPage.
	 */
	GroupNotificationsPage findPastGroupNotifications(List<SearchCriteria> criterias,
			PaginationSettings paginationSettings, String selectFrom);

	/**
	 * Takes a single SearchCriteria and a Group as coverage, with the same paging and selectFrom
	 * arguments as the group search.
	 */
	PersonNotificationsPage findPastPersonNotifications(SearchCriteria criteria, Group coverage,
			PaginationSettings paginationSettings, String selectFrom);

	RecipientNotification getRecipientNotification(long notificationId);

	SourceNotification getSourceNotification(long notificationId);
}
