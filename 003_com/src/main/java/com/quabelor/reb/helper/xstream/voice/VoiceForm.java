/*
 * Holds the form's blocks in the order addFormBlock adds them. That method recreates the list if
 * setBlocks left it null, though getBlocks returns null until then; getBlocks returns the live
 * list, not a copy.
 */
package com.quabelor.reb.helper.xstream.voice;

import java.util.ArrayList;
import java.util.List;

/**
 * The VoiceForm object represents the form element of a message template; it holds blocks.
 */
@SuppressWarnings("UnusedDeclaration")
public class VoiceForm extends AbstractVoiceBase
{
    private List<FormBlock> blocks = new ArrayList<FormBlock>();

    public void addFormBlock(FormBlock formBlock)
    {
        if (blocks == null)
        {
            blocks = new ArrayList<FormBlock>();
        }
        blocks.add(formBlock);
    }

    public List<FormBlock> getBlocks()
    {
        return blocks;
    }

    public void setBlocks(List<FormBlock> blocks)
    {
        this.blocks = blocks;
    }
}
