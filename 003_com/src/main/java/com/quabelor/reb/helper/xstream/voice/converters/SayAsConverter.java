/*
 * Lets XStream write and read SayAs in its own XML layout. marshal writes the play type and
 * language as attributes and the phrase as the element text, and unmarshal reads them back the
 * same way. It takes effect only once registered with the XStream instance, and canConvert claims
 * only the exact SayAs class.
 */
package com.quabelor.reb.helper.xstream.voice.converters;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.quabelor.reb.helper.xstream.voice.SayAs;

/**
 * The SayAsConverter object represents the converter for the say-as element in a message
 * template: the play type and language are attributes, the phrase is the element text.
 */
@SuppressWarnings("rawtypes")
public class SayAsConverter implements Converter
{
    private static final String ATTRIBUTE_PLAY_TYPE = "type";
    private static final String ATTRIBUTE_LANGUAGE = "language";

    public boolean canConvert(Class clazz)
    {
        // Uses equals rather than isAssignableFrom, so subclasses of SayAs fall to other
        // converters.
        return clazz.equals(SayAs.class);
    }

    public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context)
    {
        if (value != null)
        {
            SayAs sayAs = (SayAs) value;

            // Attributes are written before setValue, since XStream writers expect an element's
            // attributes before its text. Null fields are skipped, so no empty attribute is
            // written.
            if (sayAs.getPlayType() != null)
            {
                writer.addAttribute(ATTRIBUTE_PLAY_TYPE, sayAs.getPlayType());
            }

            if (sayAs.getLanguage() != null)
            {
                writer.addAttribute(ATTRIBUTE_LANGUAGE, sayAs.getLanguage());
            }

            if (sayAs.getValue() != null)
            {
                writer.setValue(sayAs.getValue());
            }
        }
    }

    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        SayAs sayAs = new SayAs();
        sayAs.setPlayType(reader.getAttribute(ATTRIBUTE_PLAY_TYPE));
        sayAs.setLanguage(reader.getAttribute(ATTRIBUTE_LANGUAGE));
        // An absent attribute reads back as null, and the element text becomes the value exactly
        // as read.
        sayAs.setValue(reader.getValue());
        return sayAs;
    }
}
