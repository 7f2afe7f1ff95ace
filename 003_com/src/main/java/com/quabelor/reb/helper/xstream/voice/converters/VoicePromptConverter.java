/*
 * Converts a VoicePrompt to and from its XStream form. When writing, the prompt's text becomes the
 * element's value and its phrase list goes to XStream as one nested object. When reading, the
 * element's text becomes the value, each say-as child becomes a SayAs, and any other child is
 * skipped.
 */
package com.quabelor.reb.helper.xstream.voice.converters;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.quabelor.reb.helper.xstream.voice.SayAs;
import com.quabelor.reb.helper.xstream.voice.VoicePrompt;

import java.util.ArrayList;
import java.util.List;

/**
 * The VoicePromptConverter object represents the converter for the prompt element in a message template.
 */
@SuppressWarnings("rawtypes")
public class VoicePromptConverter implements Converter 
{
    private static String FIELD_ATTRIBUTE_ALIAS_SAY_AS = "say-as";

	/**
	 * Uses equals rather than isAssignableFrom, so subclasses of VoicePrompt are not handled by
	 * this converter.
	 */
	public boolean canConvert(Class clazz)
	{
	    return clazz.equals(VoicePrompt.class);
	}

	public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context)
	{
        // A null prompt writes nothing, and a null text or null phrase list is left out of the
        // output.
        if (value != null)
        {
            VoicePrompt prompt = (VoicePrompt) value;

            if (prompt.getValue() != null)
            {
                writer.setValue(prompt.getValue());
            }

            if (prompt.getPhrases() != null)
            {
                // The whole list is handed to the context, so how it is written depends on the
                // converter XStream uses for the list type.
                context.convertAnother(prompt.getPhrases());
            }
        }
	}

	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
	{
        VoicePrompt prompt = new VoicePrompt();

		prompt.setValue(reader.getValue());

        List<SayAs> phrases = new ArrayList<SayAs>();

        // Every moveDown is matched by a moveUp, so the reader returns to the prompt level after
        // each child, including children that are skipped.
        while(reader.hasMoreChildren())
        {
            reader.moveDown();

            if (FIELD_ATTRIBUTE_ALIAS_SAY_AS.equals(reader.getNodeName()))
            {
                // The new prompt is passed as the parent object for the nested conversion, and the
                // result is cast to SayAs.
                SayAs sayAs = (SayAs) context.convertAnother(prompt, SayAs.class);
                phrases.add(sayAs);
            }

            reader.moveUp();
        }

        prompt.setPhrases(phrases);

        return prompt;
    }
}
