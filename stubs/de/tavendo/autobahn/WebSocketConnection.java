/*
 * Stands in for Autobahn|Android's WebSocketConnection, written over Java-WebSocket's
 * WebSocketClient. Each connect opens a new client; its events reach the WebSocketHandler on the
 * main thread. A connection that fails or ends reaches onClose with Java-WebSocket's close code.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnection
{
	private final Handler main = new Handler(Looper.getMainLooper());
	private volatile WebSocketClient client;

	public void connect(String wsUri, final WebSocketHandler handler) throws WebSocketException
	{
		if (isConnected())
			throw new WebSocketException("already connected");
		try
		{
			client = new WebSocketClient(new URI(wsUri))
			{
				public void onOpen(ServerHandshake handshake)
				{
					main.post(handler::onOpen);
				}

				public void onMessage(String message)
				{
					main.post(() -> handler.onTextMessage(message));
				}

				public void onMessage(ByteBuffer bytes)
				{
					byte[] payload = new byte[bytes.remaining()];
					bytes.get(payload);
					main.post(() -> handler.onBinaryMessage(payload));
				}

				public void onClose(int code, String reason, boolean remote)
				{
					main.post(() -> handler.onClose(code, reason));
				}

				public void onError(Exception e)
				{
					Log.w("WebSocketConnection", e);
				}
			};
		}
		catch (URISyntaxException | IllegalArgumentException e)
		{
			throw new WebSocketException(e.getMessage());
		}
		client.connect();
	}

	public boolean isConnected()
	{
		WebSocketClient c = client;
		return c != null && c.isOpen();
	}

	public void sendTextMessage(String payload)
	{
		WebSocketClient c = client;
		if (c != null && c.isOpen())
			c.send(payload);
	}

	public void disconnect()
	{
		WebSocketClient c = client;
		if (c != null)
			c.close();
	}
}
