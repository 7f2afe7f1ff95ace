package com.mitebex.apex.services;

import com.mitebex.apex.model.messaging.NotificationDeliveryMessageImpl;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.javabean.JavaBeanConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;
import com.quabelor.reb.client.panel.ResponseChoice;

public class PresentationXStreamNullifyConverter extends JavaBeanConverter
{
    /**
     * Applies only to NotificationDeliveryMessageImpl, the type handed to the superclass.
     */
    public PresentationXStreamNullifyConverter(Mapper mapper)
    {
        super(mapper, NotificationDeliveryMessageImpl.class);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context)
    {
        //Set the presentation of the ResponseChoices to null for serialization.
        //If necessary deserialize the xml and set the presentation at that time. 
        NotificationDeliveryMessageImpl impl = (NotificationDeliveryMessageImpl)source;
        // This changes the message itself, not just its XML: once marshalled, every ResponseChoice
        // keeps a null presentation.
        for (ResponseChoice choice : impl.getResponseChoices())
        {
            choice.setPresentation(null);
        }
        super.marshal(source, writer, context);
    }

}
