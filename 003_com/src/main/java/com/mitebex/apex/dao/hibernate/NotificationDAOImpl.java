/*
 * Builds script interaction contexts for notifications and runs related Hibernate lookups, all
 * through the session and template inherited from GenericDAOImpl. getInteractionContext queries
 * the notification's main process and its owned script objects. getConclusionInteractionContext
 * works from values the caller supplies. Both then hand the context and process id to
 * addSharedScriptObjectsToContext, which appends the process's shared script objects and does
 * nothing when either is null. Other methods resolve conclusion keys with an archive fallback,
 * unwrap proxies into concrete notification types, count bypassphoneintro settings and clone live
 * transient content.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.broker.process.scriptObjects.impl.InteractionContext;
import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.dao.NotificationDAO;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.notifications.ConclusionNotificationContextKey;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.device.DeviceNotificationImpl;
import com.mitebex.apex.model.notifications.group.GroupNotification;
import com.mitebex.apex.model.notifications.group.GroupNotificationImpl;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.notifications.person.PersonNotificationImpl;
import com.mitebex.apex.model.notifications.team.TeamNotification;
import com.mitebex.apex.model.notifications.team.TeamNotificationImpl;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.model.scripts.invoqscript.ScriptImpl;
import com.mitebex.apex.model.scripts.invoqscript.ScriptPackageImpl;
import com.mitebex.apex.model.scripts.invoqscript.ScriptPackageVersionImpl;
import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectProxy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;

/**
 * Notification DAO keyed by Long ids; HQL queries address mapped entity classes, while the SQL
 * strings name the underlying tables directly.
 */
public class NotificationDAOImpl extends GenericDAOImpl<Notification, Long> implements
		NotificationDAO {

	/**
	 * HQL query to fetch all the info required to build an InteractionContext.
	 * Returns 4 objects: ScriptObjectProxy, ScriptPackageVersion, PersonNotificationImpl and
	 * Process.ID of the main process of the notification being processed.
	 */
	private static final String SELECT_CONTEXT_FOR_NOTIFICATION =
		  "select sop, e.scriptPackageVersion, n, p.id "
		+ "from com.mitebex.apex.model.notifications.person.PersonNotificationImpl as n, "
		+ " com.mitebex.apex.model.event.EventImpl as e, "
		+ " com.mitebex.apex.model.process.TelviRoProcessImpl as p, "
		+ " com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectProxy as sop "
		+ " where n.event = e "
		+ "   and p.event = e "
		+ "   and p.type = 'MAIN' "
		+ "   and sop.objectKey in elements(p.ownedScriptObjectKeys) "
		+ "   and n.id = :notificationId";

	/**
	 * HQL query to fetch all the Scripts Objects shared by the given process.
	 */
	private static final String SELECT_SHARED_SCRIPT_OBJECTS =
		  "select sop "
		+ "from com.mitebex.apex.model.process.TelviRoProcessImpl as p, "
		+ " com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectProxy as sop "
		+ " where sop.objectKey in elements(p.sharedScriptObjectKeys) "
		+ "   and p.id = :processId";

	/**
	 * HQL query to find out the node id of the event tied to a notification
	 */
	private static final String SELECT_NOTIFICATION_OWNER_ID =
		  "select node.id "
		+ "from com.mitebex.apex.model.notifications.NotificationBase as n, "
		+ " com.mitebex.apex.model.event.EventImpl as e, "
		+ " com.mitebex.apex.model.location.Node node "
		+ " where n.id = :notificationId "
		+ "   and n.event = e "
		+ "   and e.node = node";

	/**
	 * Query to fetch all the ids needed for conclusion signal interaction context keys.
	 */
	private static final String QUERY_CONTEXT_KEYS_FOR_CONCLUSION_NOTIFICATION = 
		"SELECT proc.PROC_ID, sp.ID, so.OBJ_NAME, so.OBJ_KEY "
			+ "FROM  "
		+ " NTFN nt, "
		+ "EVS ev INNER JOIN SCR_PKG_VERS sp ON ev.SCR_VPKG_ID = sp.ID, "
		+ " PROCES proc, "
		+ " SCR_OBJS so "
		+ " WHERE "
		+ " nt.EV_ID = ev.EV_ID "
		+ " AND proc.EV_ID = ev.EV_ID "
		+ " AND proc.PROC_TYPE = 'MAIN' "
		+ " AND so.OBJ_KEY IN (SELECT po.SCR_OBJ_KEY FROM POS_OBJS po WHERE po.PROC_ID = proc.PROC_ID) "
		+ " AND nt.NTFN_ID = :notificationId";

	/**
	 * Query to fetch all the ids needed for conclusion signal interaction context keys,
	 * looking up the process in the archive table.
	 */
	private static final String QUERY_CONTEXT_KEYS_FOR_CONCLUSION_NOTIFICATION_IN_ARC =
		"SELECT proc.PROC_ID, sp.ID, so.OBJ_NAME, so.OBJ_KEY "
			+ "FROM  "
		+ " NTFN nt, "
		+ "EVS ev INNER JOIN SCR_PKG_VERS sp ON ev.SCR_VPKG_ID = sp.ID, "
		+ " PROCES_ARC proc, "
		+ " SCR_OBJS so "
		+ " WHERE "
		+ " nt.EV_ID = ev.EV_ID "
		+ " AND proc.EV_ID = ev.EV_ID "
		+ " AND proc.PROC_TYPE = 'MAIN' "
		+ " AND so.OBJ_KEY IN (SELECT po.SCR_OBJ_KEY FROM POS_OBJS po WHERE po.PROC_ID = proc.PROC_ID) "
		+ " AND nt.NTFN_ID = :notificationId";

	/**
	 * Query to find out if the bypassphoneintro event commodity field is set for the given notifications.
	 */
	private static final String QUERY_IS_EVS_BYPASS_PHONE_INTRO_SET =
		  "SELECT count(*) "
		+ "FROM NotificationBase as ntfn, EventImpl as evs "
		+ "  INNER JOIN evs.eventCommodity as comm "
		+ "  INNER JOIN comm.data as comm_flds WITH comm_flds.name='bypassphoneintro'"
		+ " WHERE ntfn.event = evs "
		+ "  AND ntfn.id in (:ntfnIds)";
	
	/**
	 * Raw SQL Query for checking if bypassphoneintro commodity value is set to true.
	 */
	private static final String QUERY_IS_EVS_BYPASS_PHONE_INTRO =
			"select count(*) \n" + 
			"from ntfn \n" +
			"  inner join evs on evs.ev_id = ntfn.ev_id \n" +
			"  inner join comm on comm.comm_ev_id = evs.ev_id \n" +
			"  inner join comm_flds on comm_flds.comm_id = comm.comm_id \n" +
			"  inner join comm_values on comm_flds.comm_fld_id = comm_values.comm_fld_id\n" +
			"where lower(comm_flds.name) = 'bypassphoneintro'\n" +
			"  and lower(comm_values.value) = 'true'\n" + 
			"  and ntfn.ntfn_id in (:ntfnIds)";

	/**
	 * Raw SQL Query for checking if bypass phone intro constant is set to true.
	 */
	private static final String QUERY_IS_EVS_BYPASS_PHONE_INTRO_CONST = 
			"select count(*) \n" + 
			"from ntfn \n" + 
			"    inner join evs on evs.ev_id = ntfn.ev_id \n" + 
			"    inner join ev_dmn on ev_dmn.ev_dmn_id = evs.ev_dmn_id \n" + 
			"    inner join ev_dmn_const on ev_dmn_const.ev_dmn_id = ev_dmn.ev_dmn_id \n" + 
			"where lower(ev_dmn_const.name) = 'bypassphoneintro' \n" + 
			"  and lower(ev_dmn_const.value) = 'true' \n" + 
			"  and ntfn.ntfn_id in (:ntfnIds) ";
	
	/**
	 * Returns null when the context query finds no row. Otherwise it returns one context holding a
	 * proxy from every row. The package version, commodity and process id come from the last row,
	 * since each row overwrites them.
	 */
	@Override
	public InteractionContext getInteractionContext(long notificationId) {
		InteractionContext context = null;
		// get script object proxy, package version, notification and "main" process id for this notification id
		Query query = getSession().createQuery(SELECT_CONTEXT_FOR_NOTIFICATION);
		query.setParameter("notificationId", notificationId);
		List queryResult = query.list();
		Long processId = null;
		// With no rows, context and processId both stay null, so the shared-object step below
		// returns at once.
		if(queryResult != null && queryResult.isEmpty() == false) {
			// we have the result
			context = new InteractionContext();
			context.setNotificationId(notificationId);
			// The query yields one row per script object key owned by the MAIN process. If that
			// process owns three objects, there are three rows: all three proxies are added, while
			// the same version and notification repeat in each row.
			for(Object obj : queryResult) {
				Object[] objArray = (Object[]) obj;
				ScriptObjectProxy scriptObjectProxy = (ScriptObjectProxy) objArray[0];
				// in theory we've got the scriptpackageversion here. But we only need the id and name which we grab from the package
				ScriptPackageVersion scriptPackageVersion = (ScriptPackageVersion) objArray[1];
				// The package is loaded by id only to obtain its name. The queried version is then
				// replaced by a new ScriptPackageVersionImpl built with that name.
				ScriptPackageImpl spackage = (ScriptPackageImpl) getHibernateTemplate().get(ScriptPackageImpl.class,
						scriptPackageVersion.getScriptPackage().getId());
				scriptPackageVersion = new ScriptPackageVersionImpl(scriptPackageVersion, spackage.getName());
				// Each script in the version's set is initialized and unwrapped. The results are
				// gathered in a separate set and swapped in after the loop, so the set is not
				// changed while it is being iterated.
				Set<Script> prototypes = scriptPackageVersion.getScripts();
				Set<Script> loadedScripts = new HashSet<Script>();
				for(Script script : prototypes) {
					getHibernateTemplate().initialize(script);
					// Because initialize ran just before, deproxy finds the proxy initialized and
					// returns the real object; anything that is not a ScriptImpl fails the cast
					// with ClassCastException.
					loadedScripts.add(deproxy(script, ScriptImpl.class));
				}
				prototypes.clear();
				prototypes.addAll(loadedScripts);

				PersonNotification personNotification = (PersonNotification) objArray[2];
				// Keeps the MAIN process id for the shared-object lookup after the loop; with
				// several rows, the last one's value is used.
				processId = (Long) objArray[3];
				// The context receives a clone of the notification's VOICE content, not the object
				// returned by getContent.
				NotificationCommodity voiceContent = personNotification.getContent(DeviceType.VOICE);
				NotificationCommodity clonedContent = voiceContent.clone();
				context.setScriptPackageVersion(scriptPackageVersion);
				if(scriptObjectProxy != null) {
					context.addScriptObjectProxy(scriptObjectProxy);
				}
				context.setNotificationCommodity(clonedContent);
			}
		}

		// Runs even when context is null; the helper guards against that and against a null
		// processId.
		addSharedScriptObjectsToContext(context, processId);
		return context;
	}

	/**
	 * prepareConclusionInteractionContextKeys
	 * 
	 * @param notificationId the notification id
	 * @return ConclusionNotificationContextKey notification context key object
	 */
	@Override
	public ConclusionNotificationContextKey prepareConclusionInteractionContextKeys(long notificationId) {
		// Returns null when neither query finds a row. Only the first row is passed to
		// ConclusionNotificationContextKey. If the main process owns several script objects, the
		// other rows (one per object) are ignored.
		ConclusionNotificationContextKey result = null;
		Query query = getSession().createSQLQuery(QUERY_CONTEXT_KEYS_FOR_CONCLUSION_NOTIFICATION);
		query.setParameter("notificationId", notificationId);
		List<Object[]> queryResult = query.list();
		// The live PROCES table is tried first. Only when it gives no row is the same lookup
		// repeated against PROCES_ARC, so a process already moved to the archive is still found.
		if(queryResult == null || queryResult.isEmpty() == true) {
			// fallback to query on arc
			query = getSession().createSQLQuery(QUERY_CONTEXT_KEYS_FOR_CONCLUSION_NOTIFICATION_IN_ARC);
			query.setParameter("notificationId", notificationId);
			queryResult = query.list();
		}
		if(queryResult != null && queryResult.isEmpty() == false) {
			result = new ConclusionNotificationContextKey(queryResult.get(0));
		}
		return result;
	}

	/**
	 * @param notification the notification
	 * @param scriptObjectProxy the ScriptObjectProxy
	 * @param scriptPackageVersion the ScriptPackageVersion
	 * @param processId the processId
	 * @return the built InteractionContext. Watch out for possible null
	 */
	@Override
	public InteractionContext getConclusionInteractionContext(PersonNotification notification, ScriptObjectProxy scriptObjectProxy, ScriptPackageVersion scriptPackageVersion, Long processId) {
		// Returns null unless all four arguments are non-null. It then repeats the package, script
		// and VOICE content steps of getInteractionContext, but uses the single proxy and process
		// id given by the caller.
		InteractionContext context = null;
		if(notification == null || scriptObjectProxy == null || scriptPackageVersion == null || processId == null) {
			return context;
		}

		context = new InteractionContext();
		context.setNotificationId(notification.getId());

		// Reloads the script package only to read its name for the new ScriptPackageVersionImpl
		// wrapper.
		ScriptPackageImpl spackage = (ScriptPackageImpl) getHibernateTemplate().get(ScriptPackageImpl.class, scriptPackageVersion.getScriptPackage().getId());
		scriptPackageVersion = new ScriptPackageVersionImpl(scriptPackageVersion, spackage.getName());
		Set<Script> prototypes = scriptPackageVersion.getScripts();
		Set<Script> loadedScripts = new HashSet<Script>();
		for(Script script : prototypes) {
			getHibernateTemplate().initialize(script);
			loadedScripts.add(deproxy(script, ScriptImpl.class));
		}
		// The initialized, unwrapped scripts replace the originals only after iteration ends,
		// keeping the set unmodified during the loop.
		prototypes.clear();
		prototypes.addAll(loadedScripts);
		NotificationCommodity voiceContent = notification.getContent(DeviceType.VOICE);
		NotificationCommodity clonedContent = voiceContent.clone();
		context.setScriptPackageVersion(scriptPackageVersion);
		if(scriptObjectProxy != null) {
			context.addScriptObjectProxy(scriptObjectProxy);
		}
		context.setNotificationCommodity(clonedContent);


		// finally add shared script objects
		addSharedScriptObjectsToContext(context, processId);

		return context;
	}

	// private methods
	@SuppressWarnings("unchecked")
	private void addSharedScriptObjectsToContext(InteractionContext context, Long processId) {
		// A null context (nothing found) or a null process id leaves nothing to extend, so no
		// query is run.
		if(context == null || processId == null) {
			return;
		}
		// query to get shared scriptobjects from the process
		Query querySOB = getSession().createQuery(SELECT_SHARED_SCRIPT_OBJECTS);
		querySOB.setParameter("processId", processId);
		List queryResultSOB = querySOB.list();
		if(queryResultSOB != null && queryResultSOB.isEmpty() == false) {
			// The query selects only sop, so every element is a ScriptObjectProxy; null entries
			// are still skipped.
			List<ScriptObjectProxy> objs = (List<ScriptObjectProxy>) queryResultSOB;
			for(ScriptObjectProxy obj: objs) {
				if(obj != null) {
					context.addScriptObjectProxy(obj);
				}
			}
		}
	}
	
	// Notification casting convenience methods
	@Override
	public GroupNotification castToGroupNotification(Notification notification) {
		// A Hibernate proxy of the base Notification type need not implement the subtype
		// interface. The entity is therefore fetched again by id as GroupNotificationImpl. If no
		// row of that class exists, get yields null and null is returned. A non-proxy is cast
		// directly, which throws ClassCastException for another notification type.
		if(notification instanceof HibernateProxy) {
			notification = (GroupNotification) getHibernateTemplate().get(GroupNotificationImpl.class, 
					notification.getId());
		}
		return (GroupNotification) notification;
	}

	@Override
	public PersonNotification castToPersonNotification(Notification notification) {
		// Same unwrapping as castToGroupNotification, loading PersonNotificationImpl by the
		// proxy's id.
		if(notification instanceof HibernateProxy) {
			notification = (PersonNotification) getHibernateTemplate().get(PersonNotificationImpl.class, 
					notification.getId());

		}
		return (PersonNotification) notification;
	}

	@Override
	public TeamNotification castToTeamNotification(Notification notification) {
		// Same unwrapping as castToGroupNotification, loading TeamNotificationImpl by the proxy's
		// id.
		if(notification instanceof HibernateProxy) {
			notification = (TeamNotification) getHibernateTemplate().get(TeamNotificationImpl.class, 
					notification.getId());
		}
		return (TeamNotification) notification;
	}

	@Override
	public DeviceNotification castToDeviceNotification(Notification notification) {
		// Same unwrapping as castToGroupNotification, loading DeviceNotificationImpl by the
		// proxy's id.
		if(notification instanceof HibernateProxy) {
			notification = (DeviceNotification) getHibernateTemplate().get(DeviceNotificationImpl.class, 
					notification.getId());
		}
		return (DeviceNotification) notification;
	}

	@Override
	public Notification getNotificationFromEntity(String entityName, long notificationId) {
		// Loads by Hibernate entity name rather than class, so the caller picks the mapping;
		// Hibernate's get yields null when no such row exists.
		return (Notification) getHibernateTemplate().get(entityName, notificationId);
	}
	
	/**
	 * @param notificationId id of the notification
	 * @return the node id of the event tied to the notification
	 */
	@Override
	public Long getNotificationOwner(long notificationId) {
		// Follows notification to event to node. The first node id is returned, or null when the
		// notification or its event node is not found.
		Query query = getSession().createQuery(SELECT_NOTIFICATION_OWNER_ID);
		query.setParameter("notificationId", notificationId);
		List queryResult = query.list();
		if(queryResult != null && queryResult.isEmpty() == false) {
			return (Long) queryResult.get(0);
		}
		return null;
	}

	/**
	 * Only an initialized proxy is replaced by its implementation. An uninitialized proxy, or a
	 * plain object, is passed to the cast unchanged, and a value not of entityClass fails with
	 * ClassCastException.
	 */
	private <T> T deproxy(Object value, Class<T> entityClass) throws ClassCastException {
		if(value instanceof HibernateProxy) {
			// see if we can deproxy it
			LazyInitializer initializer = 
				((HibernateProxy)value).getHibernateLazyInitializer();
			if(initializer.isUninitialized() == false) {
				return entityClass.cast(initializer.getImplementation());
			}
		}
		return entityClass.cast(value);
	}


	/* ---------------- Bypass Phone Intro ---------------------------------------------------------------------- */
	@Override
	public boolean isNotificationBypassPhoneIntroSet (List<Long> notificationIds) {
		
		// Counts joined rows for the given ids whose event commodity has a field named
		// bypassphoneintro; the field's value is not examined. For ids [5, 6] where only event 6
		// has the field, the count is 1 and the result is true. HQL count returns a Long, so the
		// direct cast holds.
		Query q = getSession().createQuery(QUERY_IS_EVS_BYPASS_PHONE_INTRO_SET);
		q.setParameterList("ntfnIds", notificationIds);
		return (Long)q.uniqueResult() > 0; 
	}	
	
	@Override
	public boolean isNotificationBypassPhoneIntro (List<Long> notificationIds) {
		
		// Native SQL count comes back as a driver-dependent numeric type, hence the Number
		// conversion. Name and value are both lowercased, so a field "BypassPhoneIntro" with value
		// "TRUE" is counted. Any value other than true, such as "yes", is not.
		Query q = getSession().createSQLQuery(QUERY_IS_EVS_BYPASS_PHONE_INTRO);
		q.setParameterList("ntfnIds", notificationIds);
		return ((Number)q.uniqueResult()).longValue() > 0; 
	}
	
	@Override
	public boolean isNotificationBypassPhoneIntroConst (List<Long> notificationIds) {
		
		// Same test as isNotificationBypassPhoneIntro, but reads the event domain's constants
		// instead of commodity field values. It also compares name and value case-insensitively.
		Query q = getSession().createSQLQuery(QUERY_IS_EVS_BYPASS_PHONE_INTRO_CONST);
		q.setParameterList("ntfnIds", notificationIds);
		return ((Number)q.uniqueResult()).longValue() > 0; 
	}	
	
	@Override
	@SuppressWarnings("deprecation")
	public Map<String, CommodityField> getSerializableTransientContent(LiveNotification live) {
		// A null transient map is passed back as null. Otherwise a new map sized to the original
		// is filled with clones of each field. Null field values stay under their keys as null
		// entries.
		Map<String, CommodityField> content = live.getTransientContent();
		if (content == null) {
			return null;
		}
		
		Map<String, CommodityField> clonedContent = new HashMap<String,CommodityField>(content.size());
		for(Map.Entry<String, CommodityField> entry : content.entrySet()) {
			CommodityField field = entry.getValue();
			clonedContent.put(entry.getKey(), (field != null)?field.clone():null);
		}
		return clonedContent;
	}
}
