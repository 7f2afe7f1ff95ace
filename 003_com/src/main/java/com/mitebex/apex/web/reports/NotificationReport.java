/*
 * Builds a per-recipient delivery summary from a map of report rows, where each key maps to its
 * child rows. The constructor walks every non-subscription root and its descendants depth-first.
 * Rows whose recipient type matches one stored string go to the device list, and rows matching the
 * other go to the person list. Each person row also files its recipient ID into one of five status
 * sets. After the walk the sets are pruned so that an ID appearing in several sets stays only in
 * the highest-ranked one.
 */
package com.mitebex.apex.web.reports;

import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.foundation.utility.MapNavigator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class NotificationReport {

    /**
     * Parent row to child rows. addRecursive iterates the list returned by get for every visited
     * row, so each reachable row needs a key, with an empty list for leaves. The map must also be
     * acyclic.
     */
    private final Map<NotificationReportRow, List<NotificationReportRow>> notificationTree;

    private final List<NotificationReportRow> personNotificationDetails = new ArrayList<NotificationReportRow>();
    private final List<NotificationReportRow> deviceNotificationDetails = new ArrayList<NotificationReportRow>();

    /**
     * TreeSets keep recipient IDs in ascending order and hold each ID once, even if several rows
     * name it.
     */
    private final Set<Long> pendingIds = new TreeSet<Long>();
    private final Set<Long> successOneWayIds = new TreeSet<Long>();
    private final Set<Long> successTwoWayIds = new TreeSet<Long>();
    private final Set<Long> failureIds = new TreeSet<Long>();
    private final Set<Long> notNotifiedIds = new TreeSet<Long>();

    public NotificationReport(Map<NotificationReportRow, List<NotificationReportRow>> notificationTree) {
        this.notificationTree = notificationTree;
        buildNotificationLists(notificationTree);
    }

    public Map<NotificationReportRow, List<NotificationReportRow>> getNotificationTree() {
        return notificationTree;
    }

    private void buildNotificationLists(Map<NotificationReportRow, List<NotificationReportRow>> notificationTree) {
        int flag = NotificationReportRow.z;
        // Roots are whatever MapNavigator.findRoots returns for this map.
        List<NotificationReportRow> roots = MapNavigator.findRoots(notificationTree);

        for (NotificationReportRow root : roots) {
            // Subscription roots are skipped
            if (!root.isSubscription()) {
                // Recursion starts only here, so the descendants of a subscription root are never
                // visited either.
                addRecursive(notificationTree, root);
            }
            if (flag != 0) {
                break;
            }
        }

        // Remove reported IDs from higher up ranked sets (heaviest has most precedence)
        // Example:
        //      I notify Frank but not Jim, Frank completes Jim
        //      reported: failureIDs = none, notNotifiedIds = none, pendingIds = Frank, success = Jim
        //      result: failureIDs = none, notNotifiedIds = none, pendingIds = Frank, success = Jim

        failureIds.removeAll(notNotifiedIds);
        // The order of these groups does not change the result, because each set is stripped of
        // every set ranked above it directly.
        failureIds.removeAll(pendingIds);
        failureIds.removeAll(successOneWayIds);
        // Worked case: ID 5 is FAILED on one row and RESPONDED on another, so it is removed here
        // and ends up only in successTwoWayIds.
        failureIds.removeAll(successTwoWayIds);

        notNotifiedIds.removeAll(pendingIds);
        notNotifiedIds.removeAll(successOneWayIds);
        notNotifiedIds.removeAll(successTwoWayIds);

        pendingIds.removeAll(successOneWayIds);
        pendingIds.removeAll(successTwoWayIds);

        // Two-way success (a response) outranks one-way delivery, so a recipient who both received
        // and responded counts once, as two-way.
        successOneWayIds.removeAll(successTwoWayIds);

    }

    /**
     * Records one row and then recurses into its children in list order. A row listed under two
     * parents is added to a detail list twice, but its ID still occupies each set only once.
     */
    private void addRecursive(Map<NotificationReportRow, List<NotificationReportRow>> notificationTree, NotificationReportRow root) {
        int flag = NotificationReportRow.z;

        // Device rows are those whose recipient type equals the second entry of strings. They
        // enter no status set.
        boolean deviceRow = root.getRecipientType().equals(s(1));
        if (deviceRow) {
            deviceNotificationDetails.add(root);
        }
        // Person rows match the first entry of strings. A row matching neither is only traversed.
        if ((!deviceRow || flag != 0) && root.getRecipientType().equals(s(0))) {
            personNotificationDetails.add(root);

            DeliveryStatus status = root.getStatus();
            // A status outside the five groups below leaves the row in the person list but puts
            // its ID in no set.
            if (status == DeliveryStatus.DELIVERED || status == DeliveryStatus.DEVICE_DELIVERED || status == DeliveryStatus.DEVICE_READ) {
                successOneWayIds.add(root.getRecipientId());
            }
            if (status == DeliveryStatus.RESPONDED) {
                successTwoWayIds.add(root.getRecipientId());
            }
            if (status == DeliveryStatus.NOTIFYING) {
                pendingIds.add(root.getRecipientId());
            }
            if (status == DeliveryStatus.CANCELLED || status == DeliveryStatus.HAS_REPLACEMENT || status == DeliveryStatus.NOT_DELIVERED) {
                notNotifiedIds.add(root.getRecipientId());
            }
            if (status == DeliveryStatus.FAILED) {
                failureIds.add(root.getRecipientId());
            }
        }

        List<NotificationReportRow> children = notificationTree.get(root);
        for (NotificationReportRow child : children) {
            addRecursive(notificationTree, child);
            if (flag != 0) {
                break;
            }
        }
    }

	/**
	 * Returns the GROUP grandparent when the row's parent is a TEAM and that team sits under a
	 * GROUP. Otherwise it returns the TEAM parent itself, or null for any other parent type. The
	 * row must be some key's child, since its parent is used without a null check.
	 */
	public NotificationReportRow findParentGroupDTNotification(NotificationReportRow row) {
		NotificationReportRow parent = findParentNotificationReportRow(row);
		
		if (RecipientCategory.TEAM.toString().equalsIgnoreCase(parent.getRecipientType())) {
			NotificationReportRow groupDTrow = findParentNotificationReportRow(parent);
			
			if (groupDTrow != null && RecipientCategory.GROUP.toString().equalsIgnoreCase(groupDTrow.getRecipientType())) {
				return groupDTrow;
			}
			
			return parent;
		}
		
		return null;
	}

	/**
	 * Scans every key linearly and tests containment (equals-based) in each child list. It returns
	 * the first match in the map's iteration order, or null.
	 */
	private NotificationReportRow findParentNotificationReportRow(NotificationReportRow childNotification) {
		int flag = NotificationReportRow.z;
		for (NotificationReportRow parentNotification : getNotificationTree().keySet()) {
			List<NotificationReportRow> children = getNotificationTree().get(parentNotification);
			
			if (children.contains(childNotification)) {
				return parentNotification;
			}
			if (flag != 0) {
				break;
			}
		}
		
		return null;
	}
    
    /**
     * The getters return the internal collections themselves, so a caller's changes alter this
     * report.
     */
    public List<NotificationReportRow> getPersonNotificationDetails() {
        return personNotificationDetails;
    }

    public List<NotificationReportRow> getDeviceNotificationDetails() {
        return deviceNotificationDetails;
    }

    public Set<Long> getPendingIds() {
        return pendingIds;
    }

    public Set<Long> getSuccessOneWayIds() {
        return successOneWayIds;
    }

    public Set<Long> getSuccessTwoWayIds() {
        return successTwoWayIds;
    }

    public Set<Long> getFailureIds() {
        return failureIds;
    }

    public Set<Long> getNotNotifiedIds() {
        return notNotifiedIds;
    }

    /**
     * Builds a fresh sorted union of the five pruned sets. Person rows whose status fits no group
     * do not contribute an ID.
     */
    public Set<Long> getAllIds() {
        Set<Long> allIds = new TreeSet<Long>();
        allIds.addAll(pendingIds);
        allIds.addAll(successOneWayIds);
        allIds.addAll(successTwoWayIds);
        allIds.addAll(failureIds);
        allIds.addAll(notNotifiedIds);
        return allIds;
    }

    private static final String s(int i) {
        return strings[i];
    }

    /**
     * Applies a per-character XOR, with a key that cycles through five values by position, then
     * interns the result.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 60;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {

        // Filled once at class load. Because s indexes this two-element array, only 0 and 1 are
        // valid arguments to s.
        String as[] = new String[2];
        as[0] = unmask("");
        as[1] = unmask("");
        strings = as;

    }

    private static final String strings[];

}
