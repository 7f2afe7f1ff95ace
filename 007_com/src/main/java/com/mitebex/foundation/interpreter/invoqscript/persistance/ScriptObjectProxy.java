package com.mitebex.foundation.interpreter.invoqscript.persistance;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectImpl;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectXmlStreamFactory;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.InvalidScriptVariableException;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptFactoryImpl;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;
import com.mitebex.foundation.interpreter.sablecc.node.Node;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.thoughtworks.xstream.XStream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class ScriptObjectProxy extends FoundationObject {

    private long id;
    private String objectKey;
    private String name;
    private String objectXmlString;
    private String classPath;
    private boolean sharable;
    
    private Map<String, ScriptVariable> variableContainer = new HashMap<String, ScriptVariable>();

    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
    private static final String[] strings;

    static {
		try {
			strings = new String[] { decodeString(decodeChars("")), decodeString(decodeChars("")) };
			Factory factory = new Factory(strings[0], Class.forName(strings[1]));
			ajc$tjp_0 = factory.makeESJP(decodeString(decodeChars("")),
					factory.makeMethodSig("", decodeString(decodeChars("")),
					strings[1], "", "", "",
					decodeString(decodeChars(""))),
					53);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

    /** 
     * Recreates the ScriptObject from its class path and object XML.
     */
    @SuppressExceptionLogging
    public ScriptObject createScriptObject() 
    {
        ScriptObjectImpl script = null;
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        Class classObject;
        boolean bProcess = false;
        Object theObj = null;

    	try {
            classObject = cl.loadClass(getClassPath());
            script = (ScriptObjectImpl) classObject.newInstance();
        } catch (Exception e) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
            throw new InvalidScriptVariableException(e);
        }
    	
    	try {
        	theObj = this.getXStream().fromXML(getObjectXmlString());
    	}
        catch (Exception e) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
            bProcess = true;
        }
        
        if(bProcess)
        {
        	//fall back to the raw XML when XStream cannot read it
        	script.setObject(getObjectXmlString());
        }
        if(!bProcess || ScriptPersistanceService.flag != 0)
        {
	        if (theObj instanceof ScriptObjectImpl){
	        	script = (ScriptObjectImpl)theObj;
	        }
	        
	        //normal object hydration
	        
        	script.setObject(theObj);
        }
        
        script.setProxy(this);
        script.load(objectXmlString);
        script.hydrate(ScriptFactoryImpl.getHydraControllers());
        return script;
    }

    /**
     * Getter for the composite objectId
     * 
     * @hibernate.component
     */
    public ScriptObjectId getObjectId() {
        ScriptObjectId id = new ScriptObjectId();
        id.setName(getName());
        id.setObjectKey(getObjectKey());
        return id;
    }

    /**
     * Setter for the composite objectId
     * @hibernate.component
     */
    public void setObjectId(ScriptObjectId id) {
        setName(id.getName());
        setObjectKey(id.getObjectKey());
    }

    /**
     * Getter for the XML string.
     * @hibernate.property type="text"
     */
    public String getObjectXmlString() {
        return objectXmlString;
    }

    /**
     * Setter for the XML string of this ScriptObject.
     */
    public void setObjectXmlString(String xml) {
        objectXmlString = xml;
    }

    /**
     * Container for ScriptVariables. Each Script object will have a varaible container for housing
     * the ScriptVariables to be persisted.
     * @hibernate.map lazy="true"
     * @hibernate.collection-key column="variableContainerId"
     * @hibernate.collection-one-to-many class="com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable"
     * @hibernate.collection-index column="scriptVariableKey" type="string"
     */
    public Map<String, ScriptVariable> getVariableContainer() {
        return variableContainer;
    }

    public void setVariableContainer(Map<String, ScriptVariable> variableContainer) {
        this.variableContainer = variableContainer;
    }

    /**
     * XStream used to read the object XML.
     * 
     * @return the shared XStream
     */
    public XStream getXStream() {
        return ScriptObjectXmlStreamFactory.getXStream();
    }

    /**
     * Getter for the hibenrnate id.
     * 
     * @hibernate.id generator-class="native"
     * @return the HB id.
     */
    public long getId() {
        return id;
    }

    /**
     * Setter for the hibernate id.
     * 
     */
    public void setId(long id) {
        this.id = id;
    }

    /** 
     * 
     * @return classpath.
     * @hibernate.property
     */
    public String getClassPath() {
        return classPath;
    }

    /**
     * @param claspath.
     */
    public void setClassPath(String claspath) {
        this.classPath = claspath;
    }


    /**
     * Copies the name, objectKey, class path and XML string, and a copy of each variable.
     */
    public ScriptObjectProxy makeCopy() {
    	int who = ScriptPersistanceService.flag;
        ScriptObjectProxy out = new ScriptObjectProxy();
        out.setName(this.getName());
        out.setObjectKey(this.getObjectKey());
        out.setClassPath(this.getClassPath());
        out.setObjectXmlString(this.getObjectXmlString());
        Map<String, ScriptVariable> vCopy = new HashMap<String, ScriptVariable>();
        Iterator<ScriptVariable> iter = this.getVariableContainer().values().iterator();
       	boolean bWhat = false;
        if (who != 0)
        {
            Node.z = ! Node.z;
            bWhat = true;
        }
        while (bWhat || iter.hasNext())
        {
            ScriptVariable obj = iter.next();
            vCopy.put(obj.getName(), obj.makeCopy());
            
            bWhat = false;

        }
        out.setVariableContainer(vCopy);
        return out;
    }

    /**
     * Getter for the sharable flag.  When true, this object can be shared among interpreters.
     * @hibernate.property
     */
    public boolean isSharable() {
        return sharable;
    }

    /**
     * Flag to indicate that this object can be shared among context.
     */
    public void setSharable(boolean b) {
        sharable = b;
    }




    /**
     * Getter for the name/zclass type.
     * 
     * @return  name/zclass type
     */
    public String getName() {
        return name;
    }

    /**
     * Setter for the zclass type.
     * 
     */
    public void setName(String string) {
        name = string;
    }

    /**
     * Getter for the object key.
     * 
     * @return objectKey
     */
    public String getObjectKey() {
        return objectKey;
    }

    /**
     * Setter for the the objectKey.
     * 
     * @param string objectKey.
     */
    public void setObjectKey(String string) {
        objectKey = string;
    }

    @SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    	throw (T) t;
	}

	/**
	 * A single character gets an extra XOR before the key is applied.
	 */
	private static char[] decodeChars(String x) {
		char[] c = x.toCharArray();
		if (c.length == 1) {
			c[0] ^= 5;
		}
		return c;
	}

	/**
	 * XORs each character with a rotating five-value key.
	 */
	private static String decodeString(char[] c) {
		for (int i = 0; i < c.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 122;
					break;
				case 1:
					key = 86;
					break;
				case 2:
					key = 8;
					break;
				case 3:
					key = 76;
					break;
				default:
					key = 5;
					break;
			}
			c[i] = (char) (c[i] ^ key);
		}
		return (new String(c)).intern();
	}
}
