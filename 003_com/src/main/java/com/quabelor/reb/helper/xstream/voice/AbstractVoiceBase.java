package com.quabelor.reb.helper.xstream.voice;

/**
 * Common base of the voice template elements.
 */
public class AbstractVoiceBase
{
}
