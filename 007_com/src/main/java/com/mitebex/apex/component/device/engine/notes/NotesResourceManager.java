/*
 * Sets up the Notes engine's resource manager to use the SMTP message protocol.
 */
package com.mitebex.apex.component.device.engine.notes;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.engine.ResourceManager;

final class NotesResourceManager extends ResourceManager
{
    public NotesResourceManager()
    {
        setProtocol(MessageProtocol.SMTP);
    }
}
