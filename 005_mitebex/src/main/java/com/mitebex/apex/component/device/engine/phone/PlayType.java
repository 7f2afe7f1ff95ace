/*
 * The kinds of content a phone engine can play back.
 */
package com.mitebex.apex.component.device.engine.phone;

public enum PlayType { PHRASE, NAME, MESSAGE, CHARACTERS, NUMBER, MONEY, ORDINAL, DATE, DTMF, TTS }
