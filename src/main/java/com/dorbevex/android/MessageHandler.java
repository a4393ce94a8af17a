package com.dorbevex.android;

/**
 * Handles the SDK's push messages. An app may name its own subclass in the manifest meta-data
 * "com.followanalytics.deeplinking.handler"; it needs a public no-arg constructor.
 */
public class MessageHandler {
}
