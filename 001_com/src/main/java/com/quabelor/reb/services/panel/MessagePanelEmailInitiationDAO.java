/*
 * Loads and stores email-initiation records for message panels through the current Hibernate
 * session. Records can be looked up by their string uuid, by panel id through HQL, or by panel
 * code within an org through native SQL. In the last case the numeric id found is converted to the
 * uuid key and then loaded by primary key.
 */
package com.quabelor.reb.services.panel;

import com.mitebex.apex.dao.hibernate.GenericDAOImpl;
import com.mitebex.apex.database.HibernateCastUtil;
import com.quabelor.reb.client.panel.MessagePanelEmailInitiation;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import com.quabelor.reb.services.hibernate.GwtFriendlyUuidServerSideHelper;

import java.math.BigInteger;
import java.util.List;

import org.hibernate.Query;

public class MessagePanelEmailInitiationDAO extends GenericDAOImpl {
    
    /**
     * Both sides are lowered, so the panel code matches regardless of case.
     */
    private final static String SQL_GET_FROM_INITIATION_ID_BY_CODE_AND_ORG = "" +
        "SELECT " +
        "m.form_email_initiation_id " +
        "FROM " +
        "FORM_EMAIL_INITIATION m " +
        "INNER JOIN MESSAGE_PANEL MP " +
        "ON M.MESSAGE_PANEL_ID = MP.MESSAGE_PANEL_ID " +
        "INNER JOIN APPLICATION APP " +
        "ON APP.APPLICATION_ID = MP.APPLICATION_ID " +
        "WHERE " +
            " lower(MESSAGE_PANEL_CODE) = lower(:formCode) AND ORG_ID = :orgId ";


    public void saveMessagePanelEmailInitiation(MessagePanelEmailInitiation panelEmailInitiation){
        // Loading first decides between save and merge. When a row exists, this get has put it
        // into the session, so merge copies the caller's state onto that instance instead of
        // attaching a second object with the same id. The caller's object itself stays detached.
        Object loaded = getSession().get(MessagePanelEmailInitiation.class, panelEmailInitiation.getUuid());
        if (loaded == null) {
            getSession().save(panelEmailInitiation);
        } else {
            getSession().merge(panelEmailInitiation);
        }
        
    }
    
    public MessagePanelEmailInitiation getEmailInitiationByPanelId(long messagePanelId){
        Query query = getSession().createQuery("from MessagePanelEmailInitiation where messagePanel.id = :messageId").setParameter("messageId", messagePanelId).setFetchSize(1).setMaxResults(1);
        return (MessagePanelEmailInitiation) HibernateCastUtil.listFirst(query, null);
    }

    public MessagePanelEmailInitiation getEmailInitiationByPanelCode(String messagePanelCode, long orgId) {
        Query query = getSession().createSQLQuery(SQL_GET_FROM_INITIATION_ID_BY_CODE_AND_ORG);
        query.setParameter("formCode", messagePanelCode);
        query.setParameter("orgId", orgId);
        List<Number> formInitiationIds = HibernateCastUtil.<Number>list(query);
        if (formInitiationIds != null && !formInitiationIds.isEmpty()) {
            // The driver may return the id as any Number type, so it is rebuilt from its text: a
            // Long 42 becomes the BigInteger 42. Only the first matching id is used.
            BigInteger value = new BigInteger(String.valueOf(formInitiationIds.get(0)));
            GwtFriendlyUuid uuid = GwtFriendlyUuidServerSideHelper.convertToGwtFriendlyUuid(value);
            return (MessagePanelEmailInitiation) getSession().get(MessagePanelEmailInitiation.class, uuid);
        }
        return null;
    }

    public MessagePanelEmailInitiation getEmailInitiationById(String uuidString) {
        GwtFriendlyUuid uuid = new GwtFriendlyUuid(uuidString);
        return (MessagePanelEmailInitiation) getSession().get(MessagePanelEmailInitiation.class, uuid);
    }

}
