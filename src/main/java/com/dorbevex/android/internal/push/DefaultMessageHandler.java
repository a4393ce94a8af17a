package com.dorbevex.android.internal.push;

import com.dorbevex.android.MessageHandler;

/**
 * The message handler used when the app names none in its manifest meta-data, or when the one it
 * names cannot be created.
 */
public class DefaultMessageHandler extends MessageHandler {
}
