package com.mitebex.apex.services;

import com.mitebex.apex.model.messaging.NotificationDeliveryMessageImpl;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.javabean.JavaBeanConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;
import com.quabelor.reb.client.panel.Presentation;
import com.quabelor.reb.client.panel.ResponseChoice;
import java.util.ArrayList;
import java.util.List;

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
        // The presentations are nulled only while marshalling and are restored afterwards.
        List<Presentation> presentations = new ArrayList<Presentation>();
        for (ResponseChoice choice : impl.getResponseChoices())
        {
            presentations.add(choice.getPresentation());
            choice.setPresentation(null);
        }
        try
        {
            super.marshal(source, writer, context);
        }
        finally
        {
            for (int i = 0; i < presentations.size(); i++)
            {
                impl.getResponseChoices().get(i).setPresentation(presentations.get(i));
            }
        }
    }

}
