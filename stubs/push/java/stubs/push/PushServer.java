/*
 * Stand-in for the push server behind org.elderen.client (NotificationService), written for this
 * project: it keeps the clients' TCP connections and sends each notification it is given to all of
 * them, in the client's line protocol (the client's first line is its login name, then each line
 * from the server is the text of one notification).
 */
package stubs.push;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The server on 127.0.0.1: {@link #send} writes a notification to every connected client,
 * {@link #nextClient} waits for the next client to log in. Its threads are named "push ...", so
 * that the phone stand-in does not wait for them.
 */
public class PushServer {

	private final ServerSocket serverSocket;
	private final List<Client> clients = new CopyOnWriteArrayList<Client>();
	private final BlockingQueue<String> connected = new LinkedBlockingQueue<String>();
	/** Tells of clients coming and going (the program). */
	private boolean verbose;

	/** One connected client and its login name. */
	private class Client extends Thread {
		final Socket socket;
		String loginName;

		Client(Socket socket) {
			super("push client");
			this.socket = socket;
			setDaemon(true);
		}

		/** Reads the login name, then waits until the client goes. */
		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				loginName = in.readLine();
				if (loginName != null) {
					clients.add(this);
					connected.add(loginName);
					say("connected: " + loginName);
					while (in.readLine() != null) {
						// the client sends nothing more
					}
				}
			} catch (IOException e) {
				// gone
			}
			clients.remove(this);
			close(socket);
			say("gone: " + loginName);
		}
	}

	private PushServer(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread("push accept") {
			public void run() {
				try {
					while (true) {
						new Client(serverSocket.accept()).start();
					}
				} catch (IOException e) {
					// stopped
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
	}

	/** Starts a stand-in on the port (the push.port of the settings). */
	public static PushServer start(int port) {
		try {
			return new PushServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("push stand-in cannot listen on " + port + ": " + e.getMessage(), e);
		}
	}

	/** Sends one notification to every connected client; returns how many it reached. */
	public int send(String text) {
		int sent = 0;
		for (Client c : clients) {
			try {
				Writer out = new OutputStreamWriter(c.socket.getOutputStream(), StandardCharsets.UTF_8);
				out.write(text + "\n");
				out.flush();
				sent++;
			} catch (IOException e) {
				clients.remove(c);
			}
		}
		return sent;
	}

	/** The login name of the next client to connect, waiting up to ten seconds; null if none came. */
	public String nextClient() {
		try {
			return connected.poll(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/** Closes the server and its connections. */
	public void stop() {
		close(serverSocket);
		for (Client c : clients) {
			close(c.socket);
		}
	}

	private static void close(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private void say(String s) {
		if (verbose) {
			System.out.println(s);
		}
	}

	/** Runs the stand-in: java stubs.push.PushServer [port], default 5222; each line typed is sent as a notification. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5222;
		PushServer server = start(port);
		server.verbose = true;
		System.out.println("push stand-in listening on 127.0.0.1:" + port + "; type a notification a line");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (!line.isEmpty()) {
				System.out.println("sent to " + server.send(line) + " client(s)");
			}
		}
	}
}
