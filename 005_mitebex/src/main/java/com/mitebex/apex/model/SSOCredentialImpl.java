/*
 * Web credential fixed to the SSO type: each constructor sets SSO after the superclass
 * constructor, and getType returns SSO regardless of the stored type.
 */
package com.mitebex.apex.model;

public class SSOCredentialImpl extends WebCredentialImpl implements SSOCredential
{
    public SSOCredentialImpl()
    {
        super();
        setType( CredentialType.SSO );
    }

    public SSOCredentialImpl( Person person )
    {
        super( person );
        setType( CredentialType.SSO );
    }

    public SSOCredentialImpl( WebCredential copyCredential )
    {
        super( copyCredential );
        setType( CredentialType.SSO );
    }

    @Override
    public CredentialType getType()
    {
        return CredentialType.SSO;
    }

}
