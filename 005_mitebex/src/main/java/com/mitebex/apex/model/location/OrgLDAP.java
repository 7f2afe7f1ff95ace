/*
 * Declares one organization's LDAP settings and the validateLDAP check that uses them. The
 * settings cover the primary and secondary servers with their ports and secure flags, the
 * templates and type that decide how a user's DN is found, the search credentials, and a ranking
 * number.
 */
package com.mitebex.apex.model.location;

public interface OrgLDAP extends Comparable
{
    /**
     * Placeholder that OrgLDAPImpl replaces with the escaped user ID in DN and filter templates,
     * matched through String.replaceAll.
     */
    public static final String UID_REGEX = "%UID%";
    /**
     * Placeholder in a user search filter marking where the built per-user filter is inserted.
     */
    public static final String TMPL_REGEX = "%TMPL%";

    public long getId();

    public void setId(long id);

    public Organization getOrganization();

    public void setOrganization(Organization organization);

    public String getPrimaryHost();

    public void setPrimaryHost(String primaryHost);

    public long getPrimaryPort();

    public void setPrimaryPort(long primaryPort);

    public boolean isPrimarySecure();

    public void setPrimarySecure(boolean primarySecure);

    public String getSecondaryHost();

    public void setSecondaryHost(String secondaryHost);

    /**
     * Boxed so it can be null, in which case the secure flag picks 389 or 636.
     */
    public Long getSecondaryPort();

    public void setSecondaryPort(Long secondaryPort);

    public boolean isSecondarySecure();

    public void setSecondarySecure(boolean secondarySecure);

    /**
     * Returns whether uid and pwd bind. Throws TelviRoNetworkException when the connect fails and
     * no secondary host remains to try.
     */
    public boolean validateLDAP(String company, String uid, String pwd);

    public boolean hasLDAP();

    public String getName();

    public void setName(String name);

    public String getDescription();

    public void setDescription(String description);

    public LdapType getType();

    public void setType(LdapType type);

    public String getBaseDn();

    public void setBaseDn(String baseDn);

    public String getSearchFilter();

    public void setSearchFilter(String searchFilter);

    public String getBindDn();

    public void setBindDn(String bindDn);

    public String getBindPassword();

    public void setBindPassword(String bindPassword);

    public int getRankingNumber();

    public void setRankingNumber(int rankingNumber);
}
