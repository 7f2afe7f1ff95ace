/*
 * Declares team template persistence: get by id, merge (returning the merged instance), save or
 * update, and delete. It also counts templates overall or per person, lists a recipient's
 * templates, removes a recipient from them, and checks whether a name is in use within an
 * organization given the template id.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.TeamTemplate;
import java.util.List;

public interface TeamTemplateDAO {

    TeamTemplate getTeamTemplate(long teamTemplateId);

    TeamTemplate mergeTeamTemplate(TeamTemplate unmergedTeamTemplate);

    void saveOrUpdateTeamTemplate(TeamTemplate t);

    void deleteTeamTemplate(TeamTemplate teamTemplate);

    int getTeamTemplateCount();

    int getTeamTemplateCount(Person person);

    void removeRecipientFromTeamTemplates(GroupableRecipient recipient);

    List<TeamTemplate> getTeamTemplates(GroupableRecipient recipient);

    boolean checkIfTeamTemplateNameInUse(long teamTeamplateId, String targetName, long orgId);
}
