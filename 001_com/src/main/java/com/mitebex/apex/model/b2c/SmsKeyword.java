/*
 * Plain serializable bean pairing a keyword with one synonym, so a keyword with several synonyms
 * needs several objects; no setter checks or changes case, so the case-insensitive uniqueness is
 * not enforced here.
 */
package com.mitebex.apex.model.b2c;

import com.quabelor.reb.helper.GwtFriendlyUuid;

import java.io.Serializable;

/**
 * An SMS keyword and one of its synonyms: a text a consumer may send instead of the keyword.
 * Synonyms are unique, ignoring case.
 */
public class SmsKeyword implements Serializable {

    /**
     * Fixed value, so serialized copies stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = -5519946385401127704L;

    private GwtFriendlyUuid uuid;
    private String keyword;
    private String synonym;

    public GwtFriendlyUuid getUuid() {
        return uuid;
    }

    public void setUuid(GwtFriendlyUuid uuid) {
        this.uuid = uuid;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getSynonym() {
        return synonym;
    }

    public void setSynonym(String synonym) {
        this.synonym = synonym;
    }
}
