/*
 * Stands in for Autobahn|Android's WebSocketHandler: the events WebSocketConnection delivers on
 * the main thread. onRawTextMessage is declared for callers that implement it; this
 * replacement hands text on through onTextMessage only.
 */
package de.tavendo.autobahn;

/**
 * Abstract here, whereas Autobahn's WebSocketHandler is a class with empty default methods.
 */
public abstract class WebSocketHandler
{
	public abstract void onOpen();

	public abstract void onTextMessage(String payload);

	public abstract void onRawTextMessage(byte[] payload);

	public abstract void onBinaryMessage(byte[] payload);

	public abstract void onClose(int code, String reason);
}
