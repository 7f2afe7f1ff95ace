package com.mitebex.apex.services.properties.client;

/**
 * 
 * This exception is an Internationalized version of a {@link RuntimeException}.
 * 
 * 
 */
public class InternationalizedRuntimeException extends RuntimeException implements InternationalizedException
{
    private static final long serialVersionUID = 1586612812582194569L;

    private InternationalizedMessage i15dMessage = null;

    /**
     * Not to be used: the only constructors that should be used have a key argument, so the key is traceable.
     */
    @SuppressWarnings("unused")
    private InternationalizedRuntimeException()
    {
        // nop
    }

    /**
     * @param key
     *            - log message key
     * @param details
     *            - log message details
     */
    public InternationalizedRuntimeException(String key, String details)
    {
        super(details);
        i15dMessage = new InternationalizedMessage(key, this);
    }

    /**
     * @param key
     *            - logging key
     * @param details
     *            - logging details
     * @param cause
     *            - causing exception.
     */
    public InternationalizedRuntimeException(String key, String details, Throwable cause)
    {
        super(details, cause);
        i15dMessage = new InternationalizedMessage(key, this);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.mitebex.apex.services.properties.client.InternationalizedException#getLocalizedMessage()
     */
    @Override
    public String getLocalizedMessage()
    {
        return i15dMessage.getLocalizedMessage();
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.mitebex.apex.services.properties.client.InternationalizedException#getTechinicalMessage()
     */
    @Override
    public String getTechinicalMessage()
    {
        return i15dMessage.getTechinicalMessage();
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.mitebex.apex.services.properties.client.InternationalizedException#getUserMessageKey()
     */
    @Override
    public String getUserMessageKey()
    {
        return i15dMessage.getUserMessageKey();
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.mitebex.apex.services.properties.client.InternationalizedException#setLocalizedMessage(String localizedMsg)
     */
    @Override
    public void setLocalizedMessage(String localizedMsg)
    {
        i15dMessage.setLocalizedMessage(localizedMsg);
    }
}
