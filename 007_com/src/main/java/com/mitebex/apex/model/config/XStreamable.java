/*
 * One shared XStream instance serves every subclass. getValueXML writes the whole object, and
 * setValueXML fills the fields of the existing object in place rather than building a new one.
 */
package com.mitebex.apex.model.config;

import com.mitebex.apex.TelviRoObject;
import com.thoughtworks.xstream.XStream;

/**
 * Base of the configuration values that are stored as XML (phone classes, phone lines, serial
 * devices, SIP servers, socket proxies). A value is written with {@link #getValueXML()} and read
 * back into an object with {@link #setValueXML(String)} or the String constructor.
 */
public abstract class XStreamable extends TelviRoObject {

    /**
     * Static and shared, so the allowed types are set up once, when the class loads.
     */
    private static final XStream XSTREAM = createXStream();

    private static XStream createXStream() {
        XStream xstream = new XStream();
        // only the configuration classes themselves may be read back
        xstream.allowTypesByWildcard(new String[] { XStreamable.class.getPackage().getName() + ".**" });
        return xstream;
    }

    protected XStreamable() {
        super();
    }

    /**
     * Creates the value from its XML form.
     */
    protected XStreamable(String valueXML) {
        this();
        // The no-argument constructor runs first, then the XML fills this object's fields.
        setValueXML(valueXML);
    }

    protected XStream getXStream() {
        return XSTREAM;
    }

    /**
     * @return the XML form of this value
     */
    public String getValueXML() {
        return getXStream().toXML(this);
    }

    /**
     * Reads the given XML form into this object.
     */
    public void setValueXML(String valueXML) {
        getXStream().fromXML(valueXML, this);
    }
}
