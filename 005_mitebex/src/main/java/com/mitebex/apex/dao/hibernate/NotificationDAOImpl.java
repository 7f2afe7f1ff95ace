/*
 * Builds the interaction context for a person notification and resolves notifications to their
 * concrete subtypes. getInteractionContext joins the notification to its event, to the event's
 * MAIN process and to that process's owned script objects. It then rebuilds the script package
 * version with loaded, unwrapped scripts, clones the voice content and finally adds the process's
 * shared script objects. The cast methods swap a Hibernate proxy for the loaded subclass instance,
 * and deproxy unwraps a proxy that is already initialized. The other lookups fetch a notification
 * by entity name or find the id of the node that owns its event.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.broker.process.scriptObjects.impl.InteractionContext;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.dao.NotificationDAO;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.device.DeviceNotificationImpl;
import com.mitebex.apex.model.notifications.group.GroupNotification;
import com.mitebex.apex.model.notifications.group.GroupNotificationImpl;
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

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;

public class NotificationDAOImpl extends GenericDAOImpl<Notification, Long> implements NotificationDAO {


	/**
	 * Yields one row per owned script object of the notification's MAIN process, and each row
	 * carries the same package version, notification and process id. A notification with no such
	 * process or no owned objects yields no rows.
	 */
	private static final String SELECT_CONTEXT_FOR_NOTIFICATION = 
			"select sop, e.scriptPackageVersion, n, p.id " + 
			"from com.mitebex.apex.model.notifications.person.PersonNotificationImpl as n,  " + 
			"com.mitebex.apex.model.event.EventImpl as e,  " + 
			"com.mitebex.apex.model.process.TelviRoProcessImpl as p,  " + 			
			"com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectProxy as sop  " +
			"where n.event = e " +  
			"   and p.event = e " +  
			"   and p.type = 'MAIN' " +  
			"   and sop.objectKey in elements(p.ownedScriptObjectKeys) " +
			"   and n.id = :notificationId";
	
	private static final String SELECT_SHARED_SCRIPT_OBJECTS =
			"select sop " +
			"from com.mitebex.apex.model.process.TelviRoProcessImpl as p,  "  +
			"com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectProxy as sop " +
			" where sop.objectKey in elements(p.sharedScriptObjectKeys) " +
			"   and p.id = :processId";
	
	/**
	 * Follows the chain from notification to event to node and selects only the node id.
	 */
	private static final String SELECT_NOTIFICATION_OWNER_ID =  "select node.id " +
			"from com.mitebex.apex.model.notifications.NotificationBase as n,  " + 
			"com.mitebex.apex.model.event.EventImpl as e,  " +
			"com.mitebex.apex.model.location.Node node " + 
			" where n.id = :notificationId " + 
			"   and n.event = e " +
			"   and e.node = node";

	@SuppressWarnings("unchecked")
	@Override
	public InteractionContext getInteractionContext(long notificationId) {
		
		InteractionContext context = null;
		Query query = getSession().createQuery(SELECT_CONTEXT_FOR_NOTIFICATION);
		query.setParameter("notificationId", notificationId);
		List<Object[]> queryResult = query.list();
		Long processId = null;
		// With no rows the context stays null, the shared-object step below is skipped, and null
		// is returned.
		if ( queryResult != null && !queryResult.isEmpty() ) { 
			context = new InteractionContext();
			context.setNotificationId(notificationId);

			
			// Each row rebuilds the package version and clones the content again, so the later
			// row's values replace the earlier ones, while script object proxies accumulate.
			for ( Object obj : queryResult ) { 
				Object[] objArray = (Object[]) obj; 
				
				ScriptObjectProxy scriptObjectProxy = (ScriptObjectProxy) objArray[0];
				ScriptPackageVersion scriptPackageVersion = (ScriptPackageVersion) objArray[1];
				
				
				// create a new script package based on top most type
				ScriptPackageImpl spackage = (ScriptPackageImpl) getHibernateTemplate().get(ScriptPackageImpl.class, scriptPackageVersion.getScriptPackage().getId());
				// The copy takes the package name from the ScriptPackageImpl entity, loaded by id.
				scriptPackageVersion = new ScriptPackageVersionImpl(scriptPackageVersion, spackage.getName());
				
				
				// replace the scripts with initialized, deproxied instances
				Set<Script> prototypes = scriptPackageVersion.getScripts();
				Set<Script> loadedScripts = new HashSet<Script>();
				for ( Script script : prototypes ) {
					// Initializing first means deproxy finds an initialized proxy and returns its
					// implementation rather than the proxy itself.
					getHibernateTemplate().initialize(script);
					loadedScripts.add(deproxy(script, ScriptImpl.class));
				}
				
				// The set returned by getScripts is cleared and refilled in place with the
				// unwrapped scripts.
				prototypes.clear();
				prototypes.addAll(loadedScripts);
				
				PersonNotification personNotification = (PersonNotification) objArray[2];
				processId = (Long) objArray[3];	
						
				NotificationCommodity voiceContent =  personNotification.getContent(DeviceType.VOICE);
				// The context receives a clone of the VOICE content rather than the object the
				// notification holds.
				NotificationCommodity notificationCommodity = voiceContent.clone();
				
				context.setScriptPackageVersion(scriptPackageVersion);
				if ( scriptObjectProxy != null )
					context.addScriptObjectProxy(scriptObjectProxy);
				
				context.setNotificationCommodity(notificationCommodity);
			}
		}
		
		
		// processId holds the value from the last row. That process's shared script objects are
		// appended after the owned ones, and null entries are skipped.
		if ( context != null && processId != null ) { 
			Query querySOB = getSession().createQuery(SELECT_SHARED_SCRIPT_OBJECTS);
			querySOB.setParameter("processId", processId);
			List<ScriptObjectProxy>	queryResultSOB = querySOB.list();
			if ( queryResultSOB != null && !queryResultSOB.isEmpty() )
				for ( ScriptObjectProxy obj : queryResultSOB ) {
					if ( obj != null )	
						context.addScriptObjectProxy(obj);
				}
		}
		
		return context;

	}
	
	/**
	 * A proxy is replaced by the entity loaded by id as GroupNotificationImpl, and get returns
	 * null when no such row exists. A value that is not a proxy is cast directly and throws
	 * ClassCastException if it is another subtype. The three cast methods below follow the same
	 * pattern, each with its own implementation class.
	 */
	@Override
	public GroupNotification castToGroupNotification(Notification notification) {
		if (notification instanceof HibernateProxy)
			notification = (GroupNotification) getHibernateTemplate().get(GroupNotificationImpl.class, notification.getId());

		// load the concrete entity, since a proxy would not cast to the subtype
		return (GroupNotification) notification;
	}

	@Override
	public PersonNotification castToPersonNotification(Notification notification) {
		if (notification instanceof HibernateProxy)
			notification = (PersonNotification) getHibernateTemplate().get(PersonNotificationImpl.class, notification.getId());

		// load the concrete entity, since a proxy would not cast to the subtype
		return (PersonNotification) notification;
	}

	@Override
	public TeamNotification castToTeamNotification(Notification notification) {
		if (notification instanceof HibernateProxy)
			notification = (TeamNotification) getHibernateTemplate().get(TeamNotificationImpl.class, notification.getId());

		// load the concrete entity, since a proxy would not cast to the subtype
		return (TeamNotification) notification;
	}

	@Override
	public DeviceNotification castToDeviceNotification(Notification notification) {
		if (notification instanceof HibernateProxy)
			notification = (DeviceNotification) getHibernateTemplate().get(DeviceNotificationImpl.class, notification.getId());

		// load the concrete entity, since a proxy would not cast to the subtype
		return (DeviceNotification) notification;
	}

	public void saveOrUpdateNotificationCommodity(NotificationCommodity c) {
		getHibernateTemplate().saveOrUpdate(c);
	}

	@Override
	public Notification getNotificationFromEntity(String entityName, long notificationId) {
		// Looks the notification up by Hibernate entity name instead of by class; a missing row
		// gives null.
		Notification notification = (Notification) getHibernateTemplate().get(entityName, notificationId);
		return notification;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Long getNotificationOwner(long notificationId) {
		Query querySOB = getSession().createQuery(SELECT_NOTIFICATION_OWNER_ID);
		querySOB.setParameter("notificationId", notificationId);
		List<Long> queryResultSOB = querySOB.list();
		// Only the first node id is used. The result is null when the notification, its event or
		// the event's node is missing.
		if ( queryResultSOB != null && !queryResultSOB.isEmpty() )
			return queryResultSOB.get(0);
		else 
			return null;
	}

	
	/**
	 * An uninitialized proxy, or any value that is not a proxy, is cast as it is, and a value of a
	 * different class throws ClassCastException.
	 */
	private <T> T deproxy(Object value, Class<T> entityClass) throws ClassCastException {
	    if (value instanceof HibernateProxy) {
	        LazyInitializer initializer = ((HibernateProxy) value).getHibernateLazyInitializer();
	        if (!initializer.isUninitialized())
	            return entityClass.cast(initializer.getImplementation());
	    }
	    return entityClass.cast(value);
	}
	
}
