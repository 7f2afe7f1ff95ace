/*
 * Lets scripts build a URL alias and publish it. Each setter changes one lazily created alias held
 * in memory, and activate() saves that alias through the alias service and returns its alias URL.
 */
package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.component.broker.process.scriptObjects.URLAliasScriptObject;
import com.mitebex.apex.model.alias.URLAlias;
import com.mitebex.apex.model.alias.URLAliasImpl;
import com.mitebex.apex.services.alias.URLAliasService;
import com.mitebex.foundation.interpreter.invoqscript.InterpreterAccessable;

/**
 * Script object to interact with URL Alias
 */
public class URLAliasScriptObjectImpl extends TelviRoScriptObjectImpl implements
        URLAliasScriptObject
{
    
    public static final String OBJECT_NAME = "urlalias";
    
    /**
     * Transient, so the alias being built is not part of the object's serialized state.
     */
    private transient URLAlias alias;

    private transient URLAliasService urlAliasService;
    
    @InterpreterAccessable
    public void setTarget(String targetUrl)
    {
        getAlias().setTargetUrl(targetUrl);
    }
    
    @InterpreterAccessable
    public void setHost(String host)
    {
        getAlias().setHost(host);
    }
    
    @Override
    @InterpreterAccessable
    public void setTimeout(int duration)
    {
        getAlias().setExpiryInterval(duration);
    }
    
    @InterpreterAccessable
    public void setParameter(String key, String value)
    {
        getAlias().addParameter(key, value);
    }
    
    @InterpreterAccessable
    public String activate()
    {
        // Saving happens on every call, so activating twice saves the same alias object again.
        getUrlAliasService().saveOrUpdateURLAlias(getAlias());
        return getAlias().getAliasUrl();
    }

    private URLAlias getAlias()
    {
        // Created on first use, so setters can be called in any order before activate.
        if (alias == null)
        {
            alias = new URLAliasImpl();
        }

        return alias;
    }

    public URLAliasService getUrlAliasService()
    {
        return urlAliasService;
    }

    @Override
    public void setUrlAliasService(URLAliasService urlAliasService)
    {
        this.urlAliasService = urlAliasService;
    }

}
