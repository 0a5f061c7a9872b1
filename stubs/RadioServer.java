package com.mivorio.dev889414.app1043743;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the radio servers, which can't be had here: serves on this machine what the app
 * reads from a station. Run it with `java stubs/RadioServer.java PORT`; tests start it in-process.
 * <ul>
 * <li>/stream: an endless audio/mpeg live stream</li>
 * <li>/7.html: the station status page (SHOUTcast v1 form: current listeners, status, peak, max,
 * unique listeners, bitrate, song title)</li>
 * <li>/playlist.m3u: an M3U playlist of this server's stream and audio file</li>
 * <li>/track.mp3: an audio file; /page.html: an HTML page</li>
 * </ul>
 */
public final class RadioServer
{
	static final String STATUS_LINE = "3,1,10,100,2,128,Stand-in Artist - Stand-in Song";
	/**
	 * One silent MPEG-1 Layer III frame (128 kbit/s, 44.1 kHz): 417 bytes.
	 */
	private static final byte[] FRAME = new byte[417];
	static
	{
		FRAME[0] = (byte) 0xFF;
		FRAME[1] = (byte) 0xFB;
		FRAME[2] = (byte) 0x90;
		FRAME[3] = (byte) 0x64;
	}

	private RadioServer()
	{
	}

	public static void main(String[] args) throws IOException
	{
		start(Integer.parseInt(args[0]));
		System.out.println("RadioServer on 127.0.0.1:" + args[0]);
	}

	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", RadioServer::handle);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "RadioServer");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		try
		{
			switch ( path )
			{
			case "/stream":
				stream(exchange);
				break;
			case "/7.html":
				send(exchange, "text/html", "<html><body>" + STATUS_LINE + "</body></html>");
				break;
			case "/playlist.m3u":
				send(exchange, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Stand-in Live\n" + base + "/stream\n"
					+ "#EXTINF:1,Stand-in Track\n" + base + "/track.mp3\n");
				break;
			case "/track.mp3":
				byte[] audio = new byte[FRAME.length * 40];
				for ( int i = 0; i < 40; i++ )
				{
					System.arraycopy(FRAME, 0, audio, i * FRAME.length, FRAME.length);
				}
				send(exchange, "audio/mpeg", audio);
				break;
			case "/page.html":
				send(exchange, "text/html", "<html><body>Not audio</body></html>");
				break;
			default:
				exchange.sendResponseHeaders(404, -1);
			}
		}
		finally
		{
			exchange.close();
		}
	}

	/**
	 * Sends frames until the client goes away, for ten minutes at most.
	 */
	private static void stream(HttpExchange exchange) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.getResponseHeaders().set("icy-name", "Stand-in Radio");
		exchange.sendResponseHeaders(200, 0);
		long end = System.currentTimeMillis() + 600_000L;
		try ( OutputStream out = exchange.getResponseBody() )
		{
			while ( System.currentTimeMillis() < end )
			{
				out.write(FRAME);
				out.flush();
				Thread.sleep(26);
			}
		}
		catch ( IOException | InterruptedException e )
		{
			// The client closed the stream.
		}
	}

	private static void send(HttpExchange exchange, String type, String body) throws IOException
	{
		send(exchange, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try ( OutputStream out = exchange.getResponseBody() )
		{
			out.write(body);
		}
	}
}
