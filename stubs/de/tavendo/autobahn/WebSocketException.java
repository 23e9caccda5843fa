/*
 * Stands in for Autobahn|Android's WebSocketException: thrown by WebSocketConnection.connect when
 * it cannot start a connection.
 */
package de.tavendo.autobahn;

public class WebSocketException extends Exception
{
	public WebSocketException(String message)
	{
		super(message);
	}
}
