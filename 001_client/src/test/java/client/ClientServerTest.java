/*
 * Starts real servers and clients on loopback and checks each feature end to end: connect ids,
 * TLS, text and binary over TCP and UDP, sessions, disconnects, keep-alive, status codes and frame
 * length forms, plus two hand-written fake servers. server() and connect() record every admin, so
 * release() shuts all of them down after each test. Events are read through await(), which drops
 * unrelated events until the wanted code is at the head of the queue. The caller then reads the
 * values and consumes the event with addQueueCount().
 */
package client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntSupplier;

import org.junit.After;
import org.junit.Test;

import server.SVAdmin;

/** The client library against the real server over loopback, joined as CLMain and Main join them. */
public class ClientServerTest {

	private static final String KEY = "game_test";
	private static final String STORES = "src/test/resources/";
	private static int nextPort = 22000;
	/**
	 * JUnit creates a new instance for each test, so the static counter gives every test its own
	 * ports port to port+9. The server's UDP port is tcpPort + 1, and the tests use +2, +3, +5 and
	 * +7 for TLS, client UDP and a second server.
	 */
	private final int port = nextPort += 10;
	private final List<SVAdmin> servers = new ArrayList<SVAdmin>();
	private final List<CLAdmin> clients = new ArrayList<CLAdmin>();
	private SVAdmin sv;

	private SVAdmin server(int tcpPort, int tlsPort, String p12, String jks) throws Exception {
		SVAdmin admin = new SVAdmin();
		servers.add(admin);
		if(tlsPort > 0) {
			admin.setSSLServerSetting(p12, "password", jks, "password", tlsPort);
		}
		admin.openServer(tcpPort, 10, KEY, tcpPort + 1);
		Thread.sleep(200); // the accept thread binds the port
		// sv names the latest server; every sv call in the tests goes to that one.
		return sv = admin;
	}

	/** Connects a client and takes both connect events; with a UDP port, also waits until the server knows that port. */
	private CLAdmin connect(CLAdmin client, int tcpPort, int udpPort) throws Exception {
		clients.add(client);
		client.openConnection("localhost", tcpPort, KEY, udpPort);
		// The client's connect event comes first, then the server's connect event (code 1). Both
		// are consumed, so the next await starts on fresh events.
		await(client, CLAdmin.EVEQ_CONNECT);
		client.addQueueCount();
		await(sv, 1);
		sv.addQueueCount();
		if(udpPort > 0) {
			// the reader thread announces the UDP port after the connect event: once it has read a later
			// text, the announcement is out, and the server has read it once it has the reply
			sv.sendMessage(client.getConnectionID(), "sync");
			text(client, CLAdmin.EVEQ_TEXT);
			client.sendMessage("ready");
			await(sv, 3);
			sv.addQueueCount();
		}
		return client;
	}

	@After
	public void release() {
		for(SVAdmin admin : servers) {
			admin.Release();
		}
		for(CLAdmin client : clients) {
			client.Release();
		}
	}

	static void await(SVAdmin admin, int code) throws InterruptedException {
		await(admin::getQueueCount, admin::getQueueCode, admin::addQueueCount, code);
	}

	static void await(CLAdmin admin, int code) throws InterruptedException {
		await(admin::getQueueCount, admin::getQueueCode, admin::addQueueCount, code);
	}

	/** Waits until the event at the queue's head has the code, dropping the events before it. */
	private static void await(IntSupplier count, IntSupplier head, Runnable next, int code) throws InterruptedException {
		// The deadline is three seconds per event. The matching event is left at the head so the
		// caller can read its values.
		long end = System.currentTimeMillis() + 3000;
		while(System.currentTimeMillis() < end) {
			if(count.getAsInt() == 0) {
				Thread.sleep(10);
			} else if(head.getAsInt() == code) {
				return;
			} else {
				// Any other event at the head is dropped, so a test that waits for a later code
				// loses the events queued before it.
				next.run();
			}
		}
		fail("no event " + code);
	}

	/**
	 * Reads the head event as a string and consumes it, so back-to-back calls read back-to-back
	 * messages.
	 */
	private static String text(CLAdmin client, int code) throws InterruptedException {
		await(client, code);
		String text = client.getQueueVal_str();
		client.addQueueCount();
		return text;
	}

	@Test
	public void connectGivesTheSameIdOnBothSides() throws Exception {
		server(port, 0, "", "");
		CLAdmin client = new CLAdmin();
		clients.add(client);
		client.openConnection("localhost", port, KEY, 0);
		await(client, CLAdmin.EVEQ_CONNECT);
		// The connect event carries the new connection's id as an int at offset 0. The first user
		// gets id 0, the same id the server reports.
		assertEquals(0, client.getQueueVal_Int(0));
		assertEquals(0, client.getConnectionID());
		await(sv, 1);
		assertEquals(0, sv.getQueueConID());
		assertEquals(1, sv.getUserConnectionNum());
		assertEquals(ClientConnection.CON_INIT_WEBSOCKET, client.lastConnectionState());
	}

	@Test
	public void tlsWithKeyStoresAndWithJvmDefaults() throws Exception {
		server(port, port + 2, STORES + "test.p12", STORES + "test.jks");
		CLAdmin stores = new CLAdmin();
		stores.setSSLClientSetting(STORES + "test.p12", "password", STORES + "test.jks", "password");
		connect(stores, port + 2, 0).sendMessage("over tls");
		await(sv, 3);
		assertEquals("over tls", sv.getQueueVal_str());
		stores.Release();

		// javax.net.ssl.keyStore / trustStore are set by the build for this JVM
		server(port + 5, port + 7, "", "");
		CLAdmin defaults = new CLAdmin();
		defaults.setSSLClientSetting("", "", "", "");
		connect(defaults, port + 7, 0);
		// sv now names the second server, whose first connection has id 0.
		sv.sendMessage(0, "default tls");
		assertEquals("default tls", text(defaults, CLAdmin.EVEQ_TEXT));
	}

	@Test
	public void textOverTcpBothWays() throws Exception {
		server(port, 0, "", "");
		CLAdmin first = connect(new CLAdmin(), port, 0);
		// Ids follow connection order: first is 0 and second is 1.
		CLAdmin second = connect(new CLAdmin(), port, 0);
		first.sendMessage("hello");
		// Server event 3 is a text message over TCP, and getQueueConID names its sender.
		await(sv, 3);
		assertEquals(0, sv.getQueueConID());
		assertEquals("hello", sv.getQueueVal_str());

		sv.sendMessage(1, "to second");
		assertEquals("to second", text(second, CLAdmin.EVEQ_TEXT));
		sv.sendAllMessage("to all");
		assertEquals("to all", text(first, CLAdmin.EVEQ_TEXT));
		assertEquals("to all", text(second, CLAdmin.EVEQ_TEXT));
	}

	@Test
	public void binaryOverTcpBothWays() throws Exception {
		server(port, 0, "", "");
		CLAdmin client = connect(new CLAdmin(), port, 0);
		client.pushBinByte((byte) 7);
		client.pushBinShort((short) -2);
		client.pushBinInt(123456789);
		client.pushBinLong(-5000000000L);
		client.pushBinFloat(1.5f);
		// The double goes out as two ints, high half first. The eight big-endian bytes then match
		// putDouble's, and the server reads them back with getQueueVal_Double.
		long bits = Double.doubleToLongBits(2.25);
		client.pushBinInt((int) (bits >>> 32));
		client.pushBinInt((int) bits);
		client.sendBin();
		await(sv, 4);
		// 1 + 2 + 4 + 8 + 4 + 8 = 27 bytes. The offsets below are the running sums 0, 1, 3, 7, 15
		// and 19.
		assertEquals(27, sv.getRecieveBinSize());
		assertEquals(7, sv.getQueueVal_byte(0));
		assertEquals(-2, sv.getQueueVal_short(1));
		assertEquals(123456789, sv.getQueueVal_Int(3));
		assertEquals(-5000000000L, sv.getQueueVal_Long(7));
		assertEquals(1.5f, sv.getQueueVal_Float(15), 0f);
		assertEquals(2.25, sv.getQueueVal_Double(19), 0);

		sv.pushBinByte((byte) 1);
		sv.pushBinShort((short) 300);
		sv.pushBinInt(-70000);
		sv.pushBinLong(1L << 40);
		sv.pushBinFloat(2.75f);
		sv.sendBin(0);
		await(client, CLAdmin.EVEQ_BINARY);
		// 19 = 1 + 2 + 4 + 8 + 4, read back at the same offsets as before.
		assertEquals(19, client.getRecieveBinSize());
		assertEquals(1, client.getQueueVal_byte(0));
		assertEquals(300, client.getQueueVal_short(1));
		assertEquals(-70000, client.getQueueVal_Int(3));
		assertEquals(1L << 40, client.getQueueVal_Long(7));
		assertEquals(2.75f, client.getQueueVal_Float(15), 0f);
		// Without this, the next await would match this same event again, since it is still at the
		// head.
		client.addQueueCount();

		sv.pushBinInt(12345);
		sv.sendBinALL();
		await(client, CLAdmin.EVEQ_BINARY);
		assertEquals(12345, client.getQueueVal_Int(0));
		client.addQueueCount();
		sv.sendBin(0, ByteBuffer.allocate(8).putDouble(0.5).array());
		sv.UDP_sendBin(0, new byte[] {3, 4}); // goes over TCP
		// The two frames arrive in send order, so the double is read first.
		await(client, CLAdmin.EVEQ_BINARY);
		assertEquals(0.5, client.getQueueVal_Double(0), 0);
		client.addQueueCount();
		await(client, CLAdmin.EVEQ_BINARY);
		assertArrayEquals(new byte[] {3, 4}, client.getQueueVal_bin());
	}

	@Test
	public void udpBothWays() throws Exception {
		server(port, 0, "", "");
		CLAdmin client = connect(new CLAdmin(), port, port + 3);
		// State 2 on the client means its UDP receive thread is running; the server reports the
		// same value.
		assertEquals(2, client.getUDPState());
		assertEquals(2, sv.getUDPState());
		client.UDP_sendMessage("udp text");
		// Server events 5 and 6 are text and binary that came over UDP.
		await(sv, 5);
		assertEquals("udp text", sv.getQueueVal_str());
		client.pushBinInt(42);
		client.UDP_sendBin();
		await(sv, 6);
		assertEquals(42, sv.getQueueVal_Int(0));

		sv.UDP_sendMessage(0, "one");
		assertEquals("one", text(client, CLAdmin.EVEQ_TEXT));
		sv.UDP_sendAllMessage("all");
		assertEquals("all", text(client, CLAdmin.EVEQ_TEXT));
		sv.pushBinInt(43);
		sv.UDP_sendBin(0);
		await(client, CLAdmin.EVEQ_BINARY);
		assertEquals(43, client.getQueueVal_Int(0));
		client.addQueueCount();
		sv.pushBinInt(44);
		sv.UDP_sendBinALL();
		await(client, CLAdmin.EVEQ_BINARY);
		assertEquals(44, client.getQueueVal_Int(0));
	}

	@Test
	public void sessionsGroupUsers() throws Exception {
		server(port, 0, "", "");
		CLAdmin first = connect(new CLAdmin(), port, port + 3);
		CLAdmin second = connect(new CLAdmin(), port, 0);
		CLAdmin outside = connect(new CLAdmin(), port, 0);
		// Users start in session 0, so the user left out makes session 0 appear in getSessionList.
		sv.setUserSessionID(0, 5);
		sv.setUserSessionID(1, 5);
		assertEquals(5, sv.getUserSessionID(0));
		assertEquals(0, sv.getUserSessionID(2));
		assertEquals(2, sv.getSessionUserCount(5));
		assertArrayEquals(new int[] {0, 1}, sv.getSessionUserList(5));
		assertArrayEquals(new int[] {0, 5}, sv.getSessionList());

		sv.sendMessageSession(5, "room");
		sv.pushBinInt(5);
		sv.sendBinSession(5);
		sv.sendMessage(2, "direct");
		// Each client has its own queue, so reading second and outside before first does not
		// change what first sees. first still gets the text before the binary.
		assertEquals("room", text(second, CLAdmin.EVEQ_TEXT));
		assertEquals("direct", text(outside, CLAdmin.EVEQ_TEXT));
		assertEquals("room", text(first, CLAdmin.EVEQ_TEXT));
		await(first, CLAdmin.EVEQ_BINARY);
		assertEquals(5, first.getQueueVal_Int(0));
		first.addQueueCount();

		// first is the only session member with a UDP port, so these messages are read from it.
		sv.UDP_sendMessageSession(5, "udp room");
		assertEquals("udp room", text(first, CLAdmin.EVEQ_TEXT));
		sv.pushBinInt(6);
		sv.UDP_sendBinSession(5);
		await(first, CLAdmin.EVEQ_BINARY);
		assertEquals(6, first.getQueueVal_Int(0));
	}

	@Test
	public void usersAreCountedAndClosedFromEitherSide() throws Exception {
		server(port, 0, "", "");
		CLAdmin dropped = connect(new CLAdmin(), port, 0);
		CLAdmin leaving = connect(new CLAdmin(), port, 0);
		assertEquals(2, sv.getUserConnectionNum());
		assertTrue(sv.checkUserConnection(1));
		assertFalse(sv.checkUserConnection(2));
		assertEquals("127.0.0.1", sv.getUserIP(0));

		sv.userDisconnect(0);
		// A drop from the server side reaches the client as a disconnect event with an int of 0 at
		// offset 0. The server also queues its own event 2 for the same id.
		await(dropped, CLAdmin.EVEQ_DISCONNECT);
		assertEquals(0, dropped.getQueueVal_Int(0));
		await(sv, 2);
		assertEquals(0, sv.getQueueConID());
		sv.addQueueCount();
		assertFalse(sv.checkUserConnection(0));

		// Closing from the client side gives the server event 2 for id 1 and leaves the client in
		// CON_CLOSE.
		leaving.closeConnection();
		await(leaving, CLAdmin.EVEQ_DISCONNECT);
		await(sv, 2);
		assertEquals(1, sv.getQueueConID());
		assertEquals(0, sv.getUserConnectionNum());
		assertEquals(ClientConnection.CON_CLOSE, leaving.lastConnectionState());
	}

	@Test
	public void idleClientKeepsItselfAlive() throws Exception {
		server(port, 0, "", "");
		connect(new CLAdmin(), port, 0);
		// The server's activity time for id 0 must move forward by more than 4 s. So a packet has
		// to arrive during the sleep with no call from the test.
		long before = sv.netServer.connections[0].lastActivity;
		Thread.sleep(6000); // the client sends an empty packet after 5 s idle
		assertTrue(sv.netServer.connections[0].lastActivity > before + 4000);
	}

	@Test
	public void statusReportsConnectionAndUdp() throws Exception {
		CLAdmin refused = new CLAdmin();
		clients.add(refused);
		// Nothing listens on port yet, so the connect fails at once with state -1 and an error
		// check of 1.
		refused.openConnection("localhost", port, KEY, 0);
		assertEquals(-1, refused.lastConnectionState());
		assertEquals(1, refused.clientErrorCheck());

		server(port, 0, "", "");
		CLAdmin client = new CLAdmin();
		client.openConnection("localhost", port, KEY, port + 1); // the server's own UDP port
		clients.add(client);
		await(client, CLAdmin.EVEQ_CONNECT);
		assertEquals(0, client.clientErrorCheck());
		// Binding the port the server already holds fails, so the client's UDP state is -1 while
		// its TCP connection still works.
		assertEquals(-1, client.getUDPState());
		assertEquals(CLAdmin.getLocalIP(), java.net.InetAddress.getLocalHost().getHostAddress());
		client.closeConnection();
		// After closeConnection the error check turns to 1, and the await below checks that the
		// server saw the disconnect.
		assertEquals(1, client.clientErrorCheck());
		await(sv, 2);
	}

	@Test
	public void frameLengthsAroundTheLengthFormsBothWays() throws Exception {
		server(port, 0, "", "");
		CLAdmin client = connect(new CLAdmin(), port, 0);
		for(int length : new int[] {124, 125, 65534, 65535}) { // payloads with the op byte: 125 | 126, 65535 | 65536
			char[] chars = new char[length];
			Arrays.fill(chars, 'x');
			String msg = new String(chars);
			client.sendMessage(msg);
			await(sv, 3);
			assertEquals(msg, sv.getQueueVal_str());
			// Each size is checked in both directions before the next one. The server's event is
			// consumed so that await finds the new message.
			sv.addQueueCount();
			sv.sendMessage(0, msg);
			assertEquals(msg, text(client, CLAdmin.EVEQ_TEXT));
		}
	}

	@Test
	public void utf8TextWithConversionFlag() throws Exception {
		server(port, 0, "", "");
		// With 1 as the second argument, the server receives the raw UTF-8 bytes of the text.
		CLAdmin client = connect(new CLAdmin(false, 1), port, 0);
		String text = "日本語のテキスト";
		client.sendMessage(text);
		await(sv, 3);
		assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), sv.getQueueVal_bin());
		// Op 20 is the text op, so the client decodes the UTF-8 bytes back into the same string.
		sv.netServer.sendTo(0, (byte) 20, text.getBytes(StandardCharsets.UTF_8));
		assertEquals(text, text(client, CLAdmin.EVEQ_TEXT));
	}

	/** A peer that answers the handshake with the given head, then writes the given frames in one piece. */
	private void fakeServer(final String answer, final byte[] frames) throws Exception {
		final ServerSocket listener = new ServerSocket(port);
		new Thread() {
			public void run() {
				try {
					Socket socket = listener.accept();
					// The request is read once and not parsed, so any answer can be scripted.
					socket.getInputStream().read(new byte[1024]);
					OutputStream out = socket.getOutputStream();
					out.write(answer.getBytes());
					// The pause lets the client read the handshake answer before the frames, which
					// then arrive in a single write.
					Thread.sleep(100);
					out.write(frames);
					// The socket stays open long enough for the test's asserts, so a close does
					// not race the frames.
					Thread.sleep(2000);
					socket.close();
					listener.close();
				} catch(Exception e) {
				}
			}
		}.start();
	}

	@Test
	public void refusedHandshakeLeavesStateFailed() throws Exception {
		fakeServer("HTTP/1.1 400 Bad Request\r\n\r\n", new byte[0]);
		CLAdmin client = new CLAdmin();
		clients.add(client);
		client.openConnection("localhost", port, "", 0);
		// openConnection has returned by now. A non-101 answer leaves the state at CON_INIT_TCP
		// instead of CON_INIT_WEBSOCKET.
		assertEquals(ClientConnection.CON_INIT_TCP, client.lastConnectionState());
	}

	@Test
	public void framesArrivingInOneReadAreAllQueued() throws Exception {
		// The connect payload is op 2 followed by a big-endian int id of 3. Ops 20 and 21 carry
		// text and binary, and all three frames use opcode 2.
		byte[] connect = BinPack.buildFrame(new byte[] {2, 0, 0, 0, 3}, (byte) 2);
		byte[] text = BinPack.buildFrame(new byte[] {20, 'a'}, (byte) 2);
		byte[] bin = BinPack.buildFrame(new byte[] {21, 'b'}, (byte) 2);
		fakeServer("HTTP/1.1 101 Switching Protocols\r\n\r\n", BinPack.concat(BinPack.concat(connect, text), bin));
		CLAdmin client = new CLAdmin();
		clients.add(client);
		client.openConnection("localhost", port, "", 0); // no keyword: frames go unkeyed
		await(client, CLAdmin.EVEQ_CONNECT);
		assertEquals(3, client.getConnectionID());
		assertEquals("a", text(client, CLAdmin.EVEQ_TEXT));
		assertEquals("b", text(client, CLAdmin.EVEQ_BINARY));
	}

	@Test
	public void keywordCipherIsSharedByBothParts() {
		byte[] data = "a message longer than its key".getBytes();
		byte[] keyed = data.clone();
		BinPack.applyKey(keyed, KEY.getBytes());
		assertFalse(Arrays.equals(data, keyed));
		// The key's first byte is 'g', so the first byte becomes 'a' ^ 'g'.
		assertEquals('a' ^ 'g', keyed[0]);
		// The server's crypt with the same key restores the data, so the two parts share one
		// cipher.
		server.BinPack.crypt(keyed, KEY.getBytes());
		assertArrayEquals(data, keyed);
	}

	@Test
	public void debugFlagSendsOutputToClientLog() throws Exception {
		PrintStream out = System.out;
		File log = new File("client_debug.log");
		// The log is deleted first so that output from an earlier run cannot pass the check.
		log.delete();
		try {
			CLAdmin client = new CLAdmin(true, 0);
			clients.add(client);
			System.out.println("debug line");
		} finally {
			// The debug constructor redirects System.out; it is restored here so that later tests
			// print normally.
			System.setOut(out);
		}
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("debug line"));
	}
}
