/*
 * Loads notification data through Hibernate for the interaction layer. getInteractionContext runs
 * a query keyed by notification id and builds an InteractionContext from its first row. That row
 * supplies the script package version with its scripts unwrapped from proxies, the voice content
 * and any script object proxy. A second query then adds the script objects of a shared context.
 * The cast helpers reload proxied notifications as concrete classes, and all queries use string
 * constants that are decoded once when the class loads.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.broker.process.scriptObjects.impl.InteractionContext;
import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.dao.NotificationDAO;
import com.mitebex.apex.model.devices.DeviceType;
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

public class NotificationDAOImpl extends GenericDAOImpl<Notification, Long>
		implements NotificationDAO {
	
	/**
	 * Query text whose rows hold, in order, a script object proxy (may be null), a script package
	 * version, a person notification and a shared interaction context id (may be null).
	 */
	private static final String SELECT_CONTEXT_FOR_NOTIFICATION;
	
	/**
	 * Query returning the script object proxies bound to a shared interaction context id, passed
	 * under QUERY_KEYS[1].
	 */
	private static final String SELECT_SHARED_SCRIPT_OBJECTS;
	
	/**
	 * Query returning owner ids as Long for the notification id bound under QUERY_KEYS[0].
	 */
	private static final String SELECT_NOTIFICATION_OWNER_ID;
	
	// Query parameter names and the commodity data key used below
	private static final String[] QUERY_KEYS;
	
	static {
		// All constants are set once at class load, before any query method can run.
		SELECT_SHARED_SCRIPT_OBJECTS = decode("");
		SELECT_NOTIFICATION_OWNER_ID = decode("");
		SELECT_CONTEXT_FOR_NOTIFICATION = decode("");
		QUERY_KEYS = new String[] { decode(""), decode(""), decode("") };
	}
	
	/**
	 * Reverses the XOR encoding of the string constants.
	 */
	private static String decode(String encoded) {
		// Each character is XORed with a key chosen by its index modulo 5, so index 7 uses the
		// case 2 key, 35. Running the same pass twice restores the input.
		char[] chars = encoded.toCharArray();
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 45;
				break;
			case 1:
				key = 117;
				break;
			case 2:
				key = 35;
				break;
			case 3:
				key = 85;
				break;
			default:
				key = 72;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

	/**
	 * Returns null when the first query finds no rows.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public InteractionContext getInteractionContext(long notificationId) {
		InteractionContext ic = null;
		Query query = getSession().createQuery(SELECT_CONTEXT_FOR_NOTIFICATION);
		query.setParameter(QUERY_KEYS[0], Long.valueOf(notificationId));
		List<Object []> result = query.list();
		Long sharedInteractionContextId = null;
		if(result!=null && !result.isEmpty()){
			ic=new InteractionContext();
			ic.setNotificationId(notificationId);
			for(Object[] row:result) {
				ScriptObjectProxy  sop = (ScriptObjectProxy)row[0];
				ScriptPackageVersion spv = (ScriptPackageVersion)row[1];
				// The package is loaded by id so that its name can be passed into the new
				// ScriptPackageVersionImpl built around the row's version.
				ScriptPackageImpl scriptPackage = getHibernateTemplate().get(ScriptPackageImpl.class, spv.getScriptPackage().getId());
				spv = new ScriptPackageVersionImpl(spv, scriptPackage.getName());
				Set<Script> scripts = spv.getScripts();
				Set<Script> copyScripts = new HashSet<Script>();
				// Each script is initialized first, so deproxy can unwrap it to its ScriptImpl.
				// The set from getScripts is then cleared and refilled in place, so it holds only
				// the unwrapped scripts.
				for (Script script: scripts){
					getHibernateTemplate().initialize(script);
					script = deproxy(script, ScriptImpl.class);
					copyScripts.add(script);
				}
				scripts.clear();
				scripts.addAll(copyScripts);
				PersonNotification pn = (PersonNotification)row[2];
				sharedInteractionContextId = (Long)row[3];
				// Only the person notification's VOICE content becomes the context's commodity.
				NotificationCommodity commodity = pn.getContent(DeviceType.VOICE);

				commodity.getData().containsKey(QUERY_KEYS[2]);
				ic.setScriptPackageVersion(spv);
				// A row with no script object proxy adds nothing here.
				if(sop!=null) {
					ic.addScriptObjectProxy(sop);
				}
				ic.setNotificationCommodity(commodity);	
				// Only the first row is used; any later rows are ignored.
				break;
			}
		}
		// Shared script objects are added only when a context was built and that row carried a
		// shared context id. Null entries from the query are skipped.
		if(ic!=null && sharedInteractionContextId!=null){
			Query innerQuery = getSession().createQuery(SELECT_SHARED_SCRIPT_OBJECTS);
			innerQuery.setParameter(QUERY_KEYS[1], sharedInteractionContextId);
			List<Object> results = innerQuery.list();
			if(results!=null && !results.isEmpty()){
				for (Object resultObject : results) {
					ScriptObjectProxy scriptObject = (ScriptObjectProxy)resultObject;
					if(scriptObject!=null) {
						ic.addScriptObjectProxy(scriptObject);
					}
				}
			}
			
		}
		return ic;
	}
	
	@Override
	public GroupNotification castToGroupNotification(Notification notification) {
		// A Hibernate proxy cannot be cast to the subtype directly, so it is reloaded by id as the
		// concrete class; HibernateTemplate.get gives null if no such row exists. A non-proxy is
		// cast as is and throws ClassCastException if it is another subtype.
		if (notification instanceof HibernateProxy){
			notification = getHibernateTemplate().get(GroupNotificationImpl.class, notification.getId());
		}
		return (GroupNotification)notification;
	}
	
	@Override
	public PersonNotification castToPersonNotification(Notification notification) {
		if (notification instanceof HibernateProxy){
			// Same reload-by-id pattern as castToGroupNotification, using PersonNotificationImpl.
			notification = getHibernateTemplate().get(PersonNotificationImpl.class, notification.getId());
		}
		return (PersonNotification)notification;
	}
	
	@Override
	public TeamNotification castToTeamNotification(Notification notification) {
		if (notification instanceof HibernateProxy){
			// Same reload-by-id pattern, using TeamNotificationImpl.
			notification = getHibernateTemplate().get(TeamNotificationImpl.class, notification.getId());
		}
		return (TeamNotification)notification;
	}
	
	@Override
	public DeviceNotification castToDeviceNotification(Notification notification) {
		if (notification instanceof HibernateProxy){
			// Same reload-by-id pattern, using DeviceNotificationImpl.
			notification = getHibernateTemplate().get(DeviceNotificationImpl.class, notification.getId());
		}
		return (DeviceNotification)notification;
	}
	
	public void saveOrUpdateNotificationCommodity(NotificationCommodity notificationCommodity){
		getHibernateTemplate().saveOrUpdate(notificationCommodity);
	}

	@Override
	public Notification getNotificationFromEntity(final String clazz, final long id) {
		// clazz is used as the entity name for HibernateTemplate.get, and the loaded object is
		// cast to Notification.
		return (Notification)getHibernateTemplate().get(clazz, id);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Long getNotificationOwner(long notificationId) {
		// Returns the first owner id found, or null when the query returns no rows.
		Query query = getSession().createQuery(SELECT_NOTIFICATION_OWNER_ID);
		query.setParameter(QUERY_KEYS[0], Long.valueOf(notificationId));
		List<Long> result = query.list();
		if(result!=null && !result.isEmpty()){
			return result.get(0);
		}
		return null;
	}
	
	@Override
	public Map<String, CommodityField> getSerializableTransientContent(LiveNotification live) {
		// Returns null when the live notification has no transient content. Otherwise it builds a
		// new map with the same keys, each holding clone() of the field.
		Map<String, CommodityField> content = live.getTransientContent();
		if (content == null) {
			return null;
		}
		// Each field is cloned; null values stay null under their keys.
		Map<String, CommodityField> clonedContent = new HashMap<String, CommodityField>(content.size());
		for (Map.Entry<String, CommodityField> entry : content.entrySet()) {
			CommodityField field = entry.getValue();
			clonedContent.put(entry.getKey(), (field != null) ? field.clone() : null);
		}
		return clonedContent;
	}

	/**
	 * An initialized proxy yields its underlying implementation cast to klass. An uninitialized
	 * proxy or a plain object is cast unchanged, which throws ClassCastException on a type
	 * mismatch.
	 */
	private <T> T deproxy (Object object, Class<T> klass) throws ClassCastException {
		if (object instanceof HibernateProxy){
			LazyInitializer li = ((HibernateProxy)object).getHibernateLazyInitializer();
			if (!li.isUninitialized())
				return klass.cast(li.getImplementation());
		}
		return klass.cast(object);  
	}
}
