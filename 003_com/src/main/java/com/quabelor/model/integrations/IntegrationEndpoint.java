/*
 * A serializable bean for one integration endpoint. Every field starts as null or zero and is
 * filled through its setter; nothing here checks the values. OAuthValidationRequest copies the
 * uuid, url, username and password from it.
 */
package com.quabelor.model.integrations;

import java.io.Serializable;
import java.util.UUID;

/**
 * An outside system an application's integrations call: its address and the credentials to log in
 * with. The password is stored encrypted (see IntegrationService.decryptPassword).
 */
public class IntegrationEndpoint implements Serializable {

    private static final long serialVersionUID = 7429120377917353470L;

    /**
     * Boxed, so it can stay null until a value is set, unlike the primitive applicationId, which
     * starts at 0.
     */
    private Long id;
    /**
     * Passed on as text by OAuthValidationRequest, which turns a null uuid into a null
     * endpointUuid.
     */
    private UUID uuid;
    private long applicationId;
    private String name;
    private String url;
    private String username;
    /**
     * The value is held as given; OAuthValidationRequest passes it on unchanged.
     */
    private String password;

    public IntegrationEndpoint() {
        super();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(long applicationId) {
        this.applicationId = applicationId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * The encrypted password.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
