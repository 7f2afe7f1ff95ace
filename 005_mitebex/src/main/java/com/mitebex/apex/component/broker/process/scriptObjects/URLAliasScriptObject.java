/*
 * Builds a URL alias: target, host, a timeout in minutes and named parameters are set, then
 * activate returns a String.
 */
package com.mitebex.apex.component.broker.process.scriptObjects;

import com.mitebex.apex.services.alias.URLAliasService;

public interface URLAliasScriptObject extends TelviRoScriptObject{
    public void setTarget(String target);
    public void setHost(String host);
    public void setTimeout (int timeOutInMin);
    public void setParameter(String paramName, String paramValue);
    public String activate();

    public void setUrlAliasService(URLAliasService urlAliasService);


}
