/*
 * Picks out, from a list of recipient notifications, the earlier entries that form the escalation
 * chain leading up to one chosen entry. The single method reads the list backwards from that entry
 * and compares escalation types and levels against both the chosen entry and the list's first
 * element.
 */
package com.mitebex.apex.model.notifications.team;

import com.mitebex.apex.model.TeamEscalationType;
import com.mitebex.apex.model.notifications.RecipientNotification;

import java.util.ArrayList;
import java.util.List;

public class TeamNotificationStatsUtility {


  /**
   * Walks backwards from the notification at the given index and collects the earlier
   * notifications that belong to its escalation chain.
   */
  public List<RecipientNotification> propagateEscalation(List<RecipientNotification> notifications, int index){
    List<RecipientNotification> list = new ArrayList<>();

    if ( index <= 0 ){
      return list;
    }

    if ( notifications.isEmpty() || index >= notifications.size() ){
      return list;
    }

    RecipientNotification currentRN = notifications.get(index);
    if ( currentRN.getEscalationType() == TeamEscalationType.None ){
      return list;
    }

    RecipientNotification finalNotification = notifications.get(0);
    Integer escalationLevel = null;

    // Example: levels [0, 1 unescalated, 1, 2] with index 3 collects the entry at 2 (level 1),
    // skips index 1 as unescalated at a level other than 0, then stops at index 0 because 0 is
    // below 1.
    for ( int i = index - 1; i >= 0; i-- ){

      RecipientNotification rn = notifications.get(i);

      if ( escalationLevel == null ) {
        if (
            rn.getEscalationType() == TeamEscalationType.None &&
                (
                    rn.getEscalationType() != TeamEscalationType.None ||
                        rn.getEscalationLevel() != finalNotification.getEscalationLevel()
                )
            ){
          continue;
        }

        if ( rn.getEscalationLevel() >= currentRN.getEscalationLevel() ){
          return list;
        }

        escalationLevel = rn.getEscalationLevel();
        list.add(rn);
      }
      else {
        // escalationLevel is fixed by the first collected entry and never updated, so every later
        // entry is compared against that one level.
        if ( rn.getEscalationLevel() < escalationLevel  ){
          // No need to continue.
          return list;
        }

        // Escalated notifications are always kept.
       if ( rn.getEscalationType() != TeamEscalationType.None ){
          list.add(rn);
        }
        // Unescalated ones only when they are at the final notification's level.
        else if (
            rn.getEscalationType() == TeamEscalationType.None &&
              rn.getEscalationLevel() == finalNotification.getEscalationLevel()
            ){
          list.add(rn);
        }

      }
    }

    return list;
  }
}
