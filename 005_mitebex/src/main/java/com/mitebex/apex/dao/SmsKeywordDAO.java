/*
 * Declares SMS keyword storage: a save that returns the stored keyword, a uniqueness check, a
 * listing, and a delete by a list of ids.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.b2c.SmsKeyword;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import java.util.List;

public interface SmsKeywordDAO {

    SmsKeyword saveOrUpdate(SmsKeyword keyword);

    boolean isUnique(SmsKeyword keyword);

    void delete(List<GwtFriendlyUuid> ids);

    List<SmsKeyword> getKeywords();
}
