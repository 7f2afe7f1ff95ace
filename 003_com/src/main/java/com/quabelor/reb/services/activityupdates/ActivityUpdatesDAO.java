/*
 * Stores and looks up ActivityUpdates records through the Hibernate session that
 * HibernateDaoSupport provides. Writes pick insert or update from the entity's own new flag.
 * Lookups run HQL queries keyed either by panel id or by presentation id. The presentation queries
 * join ActivityUpdates to MessagePanel on the panel id and to Presentation through the panel, and
 * return either the updates or their recipients.
 */
package com.quabelor.reb.services.activityupdates;

import com.quabelor.reb.client.activityupdates.ActivityUpdates;
import com.quabelor.reb.client.activityupdates.ActivityUpdatesRecipient;

import java.util.List;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class ActivityUpdatesDAO extends HibernateDaoSupport
{
     private static final String QUERY_ACTIVITY_UPDATES_BY_PANEL_ID = "from ActivityUpdates activityUpdates where activityUpdates.panelId = :panelId";
     
     private static final String QUERY_ACT_UPDATES_BY_PRESENTATION_ID = "from ActivityUpdates updates, MessagePanel m, Presentation p "+
                                                                            "where updates.panelId = m.id and m.presentation = p and p.id = :presentationId";
     /**
      * The select clause makes each result an ActivityUpdates rather than a row holding all three
      * joined entities.
      */
     private static final String QUERY_ACTIVITY_UPDATES_BY_PRESENTATION_ID = "select updates from ActivityUpdates updates, MessagePanel m, Presentation p "+
                                                                                 "where updates.panelId = m.id and m.presentation = p and p.id = :presentationId";	  
     /**
      * Selecting the recipients collection path yields one element per recipient across all
      * matching updates, flattened into one list.
      */
     private static final String QUERY_ACT_UPDATES_RECIPIENTS_BY_PRESENTATION_ID = "select updates.recipients from ActivityUpdates updates, MessagePanel m, Presentation p "+
                                                                                 "where updates.panelId = m.id and m.presentation = p and p.id = :presentationId";

     public void createOrUpdateActivityUpdates(ActivityUpdates activityUpdates)
     {
          // The entity reports whether it has been stored yet, which decides between an insert and
          // an update of an existing row.
          if(activityUpdates.isNew())
          {
               this.getSession().save(activityUpdates);
          }
          else
          {
               this.getSession().update(activityUpdates);
          }
     }
     
     public void removeActivityUpdates(long activityUpdatesId)
     {
          ActivityUpdates activityUpdates = (ActivityUpdates) this.getSession().get(ActivityUpdates.class, activityUpdatesId);
          this.getSession().delete(activityUpdates);
     }
     
     @SuppressWarnings("unchecked")
     public ActivityUpdates retrieveActivityUpdates(long panelId)
     {
          List<ActivityUpdates> activityUpdates = this.getSession().createQuery(QUERY_ACTIVITY_UPDATES_BY_PANEL_ID).setParameter("panelId", panelId).list();
          // Null stands for both no match and more than one match, so a panel with two update
          // records reads the same as a panel with none.
          if(activityUpdates.size() != 1)
          {
               return null;
          }	
          return activityUpdates.get(0);
     } 
     
     @SuppressWarnings("unchecked")
     public List<ActivityUpdates> retrieveActivityUpdatesByPresentationId(long presentationId)
     {
          return this.getSession().createQuery(QUERY_ACTIVITY_UPDATES_BY_PRESENTATION_ID).setParameter("presentationId", presentationId).list();
     }
     
     @SuppressWarnings("unchecked")
     public List<ActivityUpdatesRecipient> retrieveActivityUpdatesRecipients(long presentationId)
     {
         return this.getSession().createQuery(QUERY_ACT_UPDATES_RECIPIENTS_BY_PRESENTATION_ID).setParameter("presentationId", presentationId).list();
    }
}
