/*
 * Stands in for the game's chat server, for runs and tests on this machine only: a WebSocket
 * server (Java-WebSocket) on 127.0.0.1 that relays each text message it gets to all connected
 * clients and records it in received. Any path is accepted (iglChatManager asks for /websocket).
 * Run alone: java server.ChatServer [port]
 */
package server;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class ChatServer extends WebSocketServer
{
	/** The text messages received, in order. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final CountDownLatch started = new CountDownLatch(1);
	private volatile Exception failure;

	/** A server for 127.0.0.1 at port (0: a free port); launch starts it. */
	public ChatServer(int port)
	{
		super(new InetSocketAddress("127.0.0.1", port));
		setReuseAddr(true);
	}

	/** Starts a server and waits up to 5 s until it listens; getPort() then gives its port. */
	public static ChatServer launch(int port) throws InterruptedException
	{
		ChatServer s = new ChatServer(port);
		s.start();
		if (!s.started.await(5, TimeUnit.SECONDS) || s.failure != null)
		{
			s.stop(1000);
			throw new IllegalStateException("chat server did not start", s.failure);
		}
		return s;
	}

	/** Closes every connection and stops, waiting at most 2 s. */
	public void shutdown() throws InterruptedException
	{
		stop(2000);
	}

	public void onStart()
	{
		started.countDown();
	}

	public void onOpen(WebSocket conn, ClientHandshake handshake)
	{
		System.err.println("chat server: open " + conn.getRemoteSocketAddress());
	}

	public void onMessage(WebSocket conn, String message)
	{
		received.add(message);
		broadcast(message);
	}

	public void onClose(WebSocket conn, int code, String reason, boolean remote)
	{
		System.err.println("chat server: close " + code + " " + reason);
	}

	public void onError(WebSocket conn, Exception e)
	{
		// Without a connection the server itself failed (e.g. the port is taken).
		if (conn == null)
		{
			failure = e;
			started.countDown();
		}
		System.err.println("chat server: error " + e);
	}

	public static void main(String[] args) throws InterruptedException
	{
		ChatServer s = launch(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("chat server on 127.0.0.1:" + s.getPort());
	}
}
