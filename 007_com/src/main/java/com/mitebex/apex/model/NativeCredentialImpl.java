package com.mitebex.apex.model;

import java.util.Set;
import java.util.TreeSet;

public class NativeCredentialImpl extends WebCredentialImpl implements NativeCredential {

    private Set<HistoricalCredential> historicalCredentials = null;

    public NativeCredentialImpl() {
        setType(CredentialType.NATIVE);
        historicalCredentials = new TreeSet<HistoricalCredential>();
    }

    public NativeCredentialImpl(Person user) {
        super(user);
        setType(CredentialType.NATIVE);
        historicalCredentials = new TreeSet<HistoricalCredential>();
    }

    public NativeCredentialImpl(WebCredential other) {
        super(other);        
        setType(CredentialType.NATIVE);
        historicalCredentials = new TreeSet<HistoricalCredential>();
    }

    /**
     * Gets a collection of historical credential records for this credential
     *
     * @return A collection of historical credential records for this credential
     */
    public Set<HistoricalCredential> getHistoricalCredentials() {
        if (historicalCredentials == null) {
            historicalCredentials = new TreeSet<HistoricalCredential>();
        }
        return historicalCredentials;
    }

    /**
     * Sets a collection of historical credential records for this credential
     *
     * @param historicalCredentials A collection of historical credential records for this credential
     */
    public void setHistoricalCredentials(final Set<HistoricalCredential> historicalCredentials) {
        this.historicalCredentials = historicalCredentials;
    }

    public CredentialType getType() {
        return CredentialType.NATIVE;
    }
}
