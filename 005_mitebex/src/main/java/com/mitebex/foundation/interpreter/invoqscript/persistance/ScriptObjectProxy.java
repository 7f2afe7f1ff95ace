/*
 * Holds the persisted form of a script object: its identity, implementation class name, variables
 * and an XML snapshot, from which createScriptObject rebuilds a live ScriptObjectImpl. Rebuilding
 * first instantiates the named class, then tries to read the XML with the shared XStream.
 * Whichever instance results is given the object, linked back to this proxy, loaded from the XML
 * and hydrated, in that order. getObjectId and setObjectId move identity to and from a separate
 * ScriptObjectId value. makeCopy duplicates the proxy with copied variables.
 */
package com.mitebex.foundation.interpreter.invoqscript.persistance;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectImpl;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectXmlStreamFactory;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.InvalidScriptVariableException;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptFactoryImpl;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.thoughtworks.xstream.XStream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ScriptObjectProxy extends FoundationObject
{
    private String objectKey;

    private String name;
    private boolean sharable;
    private long id;
    private String classPath;
    /**
     * Keyed by variable name; the getter hands out this map itself, so a caller that changes it
     * changes the proxy.
     */
    private Map<String, ScriptVariable> variableContainer = new HashMap<String, ScriptVariable>();

    // XML representation of the ScriptObject
    private String objectXmlString;

    @SuppressExceptionLogging
    public ScriptObject createScriptObject()
    {
        ScriptObjectImpl scriptObjectImpl = null;
        Object object = null;

        try
        {
            // Uses the system class loader and the no-argument constructor; any failure, including
            // a class that is not a ScriptObjectImpl, is rethrown as
            // InvalidScriptVariableException.
            scriptObjectImpl = (ScriptObjectImpl) ClassLoader.getSystemClassLoader().loadClass(this.getClassPath()).newInstance();
        }
        catch (Exception e)
        {
            throw new InvalidScriptVariableException(e);
        }

        boolean exception = false;

        // A failed XML read is not treated as an error: the flag sends control to the fallback
        // below instead.
        try
        {
            object = getXStream().fromXML(this.getObjectXmlString());
        }
        catch (Exception e)
        {
            exception = true;
        }

        if(exception)
        {
            // On the fallback path the raw XML text itself becomes the held object, and then the
            // same proxy, load and hydrate steps run as on success.
            scriptObjectImpl.setObject(this.getObjectXmlString());
            scriptObjectImpl.setProxy(this);
            scriptObjectImpl.load(this.objectXmlString);
            scriptObjectImpl.hydrate(ScriptFactoryImpl.getHydraControllers());
            return scriptObjectImpl;
        }


        // When the XML holds a complete ScriptObjectImpl, that object replaces the freshly built
        // instance, which is then dropped; any other result is wrapped by the fresh instance.
        if (object instanceof ScriptObjectImpl)
        {
            scriptObjectImpl = (ScriptObjectImpl) object;
        }

        scriptObjectImpl.setObject(object);
        scriptObjectImpl.setProxy(this);
        scriptObjectImpl.load(this.objectXmlString);
        // Hydration runs last, after load has seen the XML, using the controllers held by
        // ScriptFactoryImpl.
        scriptObjectImpl.hydrate(ScriptFactoryImpl.getHydraControllers());

        return scriptObjectImpl;
    }

    /**
     * @return the object id built from name and objectKey
     */
    public ScriptObjectId getObjectId()
    {
        // Each call builds a new id from the current fields, so later changes to the returned id
        // do not touch this proxy.
        ScriptObjectId scriptObjectId = new ScriptObjectId();

        scriptObjectId.setName(getName());
        scriptObjectId.setObjectKey(getObjectKey());

        return scriptObjectId;
    }

    /**
     * @param objectId
     */
    public void setObjectId(ScriptObjectId objectId)
    {
        // objectId must not be null; only its name and key are taken.
        this.setName(objectId.getName());
        this.setObjectKey(objectId.getObjectKey());
    }

    /**
     * @return the objectXmlString
     */
    public String getObjectXmlString()
    {
        return objectXmlString;
    }

    /**
     * @param objectXmlString the objectXmlString to set
     */
    public void setObjectXmlString(String objectXmlString)
    {
        this.objectXmlString = objectXmlString;
    }

    /**
     * @return the variableContainer
     */
    public Map<String, ScriptVariable> getVariableContainer()
    {
        return variableContainer;
    }

    /**
     * @param variableContainer the variableContainer to set
     */
    public void setVariableContainer(Map<String, ScriptVariable> variableContainer)
    {
        this.variableContainer = variableContainer;
    }

    /**
     *
     * @return the XStream used for script objects.
     */
    public XStream getXStream()
    {
        return ScriptObjectXmlStreamFactory.getXStream();
    }

    /**
     * Will return this object's unique identifier.
     *
     * @return the unique id as a long.
     */
    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    /**
     * @return the classPath
     */
    public String getClassPath()
    {
        return classPath;
    }

    /**
     * @param classPath the classPath to set
     */
    public void setClassPath(String classPath)
    {
        this.classPath = classPath;
    }

    public ScriptObjectProxy makeCopy()
    {
       	// id and sharable are not copied, so the copy starts with id 0 and sharable false.
       	ScriptObjectProxy proxy = new ScriptObjectProxy();
       	proxy.setName(this.getName());
       	proxy.setObjectKey(this.getObjectKey());
       	proxy.setClassPath(this.getClassPath());
       	proxy.setObjectXmlString(this.getObjectXmlString());
       	
       	Map<String, ScriptVariable> copyVariableList = new HashMap<String, ScriptVariable>();
       	// Each variable is copied with its own makeCopy and keyed again by its name, so the copy
       	// shares no ScriptVariable with this proxy; two entries whose variables report the same
       	// name end up as one.
       	Iterator<ScriptVariable> iterator = this.getVariableContainer().values().iterator();

    	while (iterator.hasNext())
    	{
   			ScriptVariable var = iterator.next();
   			copyVariableList.put(var.getName(), var.makeCopy());	
    	}
       	
    	proxy.setVariableContainer(copyVariableList);
    	return proxy;
    }
    
	/**
	 * @return the sharable
	 */
	public boolean isSharable()
	{
		return sharable;
	}

	/**
	 * @param sharable the sharable to set
	 */
	public void setSharable(boolean sharable)
	{
		this.sharable = sharable;
	}

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return the objectKey
     */
    public String getObjectKey()
    {
        return objectKey;
    }

    /**
     * @param objectKey the objectKey to set
     */
    public void setObjectKey(String objectKey)
    {
        this.objectKey = objectKey;
    }
}
