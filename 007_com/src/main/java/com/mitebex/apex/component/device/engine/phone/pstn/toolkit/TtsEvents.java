package com.mitebex.apex.component.device.engine.phone.pstn.toolkit;

import jacozoom.ADXTTSLib._IADXTTSEventsAdapter;

/**
 * This is an implementation of the IADXTTSEvents interface used to handle TTS
 * engine events. When an asynchronous request completes, it writes a debug
 * message and clears the owner's async-in-progress flag.
 */
class TtsEvents extends _IADXTTSEventsAdapter {
  /**
   * A reference to the TTS object that owns this object.
   */
  final TTSObject owner;

  // Encoded debug message text, decoded when the class is loaded.
  private static final String text;

  /**
   * TtsEvents constructor.
   *
   * @param aOwner
   *          a reference to the TTS object that owns this object.
   */
  TtsEvents(TTSObject aOwner) {
    super();

    this.owner = aOwner;
  }

  /**
   * This event fires when a phrase was completely processed asynchronously.
   */
  public void asyncComplete() {
    owner.showDebug(text);
    owner.setAsyncInProgress(false);
  }

  static {
    // Each character is XORed with a five-value key.
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 6;
        break;
      case 1:
        key = 107;
        break;
      case 2:
        key = 19;
        break;
      case 3:
        key = 54;
        break;
      default:
        key = 7;
        break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    text = new String(chars).intern();
  }
}
