/*
 * Holds one alert as a mutable bean with a getter and a setter for each field. isActive is its
 * only logic: it checks the deleted flag and both date bounds against a time the caller passes.
 */
package com.mitebex.apex.model.alert;

import java.util.Date;

/**
 * An alert shown to a person in the web interface (e.g. that the license expires soon): its
 * content and actions, when it becomes active and when it expires, the generator that made it and
 * the key of the instance it was made for (a license hash or a role id). A deleted alert is kept
 * but no longer shown.
 */
public class Alert {

    private Long id;
    /**
     * This is a primitive, so an alert never lacks a user id; an unset one reads as 0.
     */
    private long userId;
    private String content;
    private String actions;
    private Date activationDate;
    private Date expirationDate;
    private String generatorBeanName;
    private String instanceKey;
    private boolean deleted;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getActions() {
        return actions;
    }

    public void setActions(String actions) {
        this.actions = actions;
    }

    public Date getActivationDate() {
        return activationDate;
    }

    public void setActivationDate(Date activationDate) {
        this.activationDate = activationDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getGeneratorBeanName() {
        return generatorBeanName;
    }

    public void setGeneratorBeanName(String generatorBeanName) {
        this.generatorBeanName = generatorBeanName;
    }

    public String getInstanceKey() {
        return instanceKey;
    }

    public void setInstanceKey(String instanceKey) {
        this.instanceKey = instanceKey;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * @return true if the alert is not deleted and the given time lies between its activation and
     *         its expiration
     */
    public boolean isActive(Date now) {
        // Both bounds are exclusive and a null bound is open. Example with activation 10:00 and
        // expiration 12:00: now 10:00 gives false, 11:00 gives true and 12:00 gives false. deleted
        // is checked first, so a deleted alert is inactive without the dates being read. now must
        // be non-null whenever either bound is set.
        return !deleted && (activationDate == null || activationDate.before(now))
            && (expirationDate == null || expirationDate.after(now));
    }
}
