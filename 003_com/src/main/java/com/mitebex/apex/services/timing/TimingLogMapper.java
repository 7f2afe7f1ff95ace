/*
 * Turns one timing-log row from a JDBC query into a TimingLog. Its event, node, notification and
 * parent are placeholder objects holding only their ids, read from the EV_ID, NODE_ID, NTFN_ID and
 * PARENT_NTFN_ID columns. The nullable id columns are read as BigDecimal, so a SQL NULL yields a
 * null reference rather than an object with id 0.
 */
package com.mitebex.apex.services.timing;

import com.mitebex.apex.model.event.EventImpl;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.location.NodeImpl;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationBase;
import com.mitebex.apex.model.notifications.NotificationEvent;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import org.springframework.jdbc.core.RowMapper;

/**
 * Timing log row mapper
 */
public class TimingLogMapper implements RowMapper {

    /**
     * Calendar for the zone named "GMT". Each row reads CREATE_DATE with its own copy of it, so
     * CREATE_DATE is read as GMT time.
     */
    private final static Calendar GMT = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    public Object mapRow(ResultSet rs, int i) throws SQLException {
        BigDecimal nodeId = rs.getBigDecimal("NODE_ID");
        Node node;
        if (nodeId == null) {
            node = null;
        } else {
            // The empty anonymous subclass serves only to carry the id.
            node = new NodeImpl() {
            };
            node.setId(nodeId.longValue());
        }

        BigDecimal notificationId = rs.getBigDecimal("NTFN_ID");
        Notification notification;
        if (notificationId == null) {
            notification = null;
        } else {
            // In this anonymous NotificationBase, process and terminate do nothing, publish
            // returns null and all three status checks answer false, so the object serves only as
            // an id holder.
            notification = new NotificationBase() {
                public void process(NotificationEvent notificationEvent) {
                }

                public Set<Notification> publish(NotificationEvent notificationEvent) {
                    return null;
                }

                public boolean isActiveState() {
                    return false;
                }

                public boolean isCompleted() {
                    return false;
                }

                public boolean isTerminated() {
                    return false;
                }

                public void terminate() {
                    // not implemented
                }
            };
            notification.setId(notificationId.longValue());
        }

        BigDecimal parentId = rs.getBigDecimal("PARENT_NTFN_ID");
        Notification parent;
        if (parentId == null) {
            parent = null;
        } else {
            // This is the same id-only placeholder as the notification above, built for the parent
            // column.
            parent = new NotificationBase() {
                public void process(NotificationEvent notificationEvent) {
                }

                public Set<Notification> publish(NotificationEvent notificationEvent) {
                    return null;
                }

                public boolean isActiveState() {
                    return false;
                }

                public boolean isCompleted() {
                    return false;
                }

                public boolean isTerminated() {
                    return false;
                }

                public void terminate() {
                    // not implemented
                }
            };
            parent.setId(parentId.longValue());
        }

        EventImpl event = new EventImpl();
        // getLong returns 0 when EV_ID is NULL, so in that case the event still exists, with id 0.
        event.setId(rs.getLong("EV_ID"));

        // The duration is read as BigDecimal so that a NULL duration maps to a null Long rather
        // than 0.
        BigDecimal delay = rs.getBigDecimal("DURATION_MS");

        // TIM_EV_ID becomes the log id. CREATE_DATE must be non-null, since getTime is called on
        // the Timestamp, and the result is copied into a plain Date with the same milliseconds.
        return new TimingLog(rs.getLong("TIM_EV_ID"),
                rs.getString("TYPE"),
                event,
                new Date(rs.getTimestamp("CREATE_DATE", (Calendar) GMT.clone()).getTime()),
                node,
                delay == null ? null : delay.longValue(),
                notification,
                parent);
    }
}
