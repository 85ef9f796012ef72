/*
 * Drives the server with hand-made peers over real sockets. Raw speaks RFC 6455 framing, limited
 * to short unmasked frames, and the draft helpers use draft-76's 0x00 ... 0xFF framing. Every
 * payload starts with an op byte and is keyed with xor(). The tests cover the handshake answers,
 * the keyword check, splitting frames that arrive together, pings, close requests, idle drops,
 * shutdown and debug logging.
 */
package server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** The server seen from the wire: a peer written by hand from the two WebSocket drafts. */
public class ServerWireTest
{
	private static final String KEY = "game_test";
	private static int nextPort = 21000;
	/**
	 * Port blocks start at 21000, apart from the client tests' range; the server's UDP port is
	 * port + 1.
	 */
	private final int port = nextPort += 10;
	private SVAdmin sv;

	private SVAdmin open(SVAdmin admin) throws Exception
	{
		sv = admin;
		sv.openServer(port, 10, KEY, port + 1);
		Thread.sleep(200); // the accept thread binds the port
		return sv;
	}

	@After
	public void release()
	{
		if(sv != null)
			sv.Release();
	}

	/**
	 * The same XOR as BinPack.crypt, done in place and returned; applying it again restores the
	 * data.
	 */
	static byte[] xor(byte[] data, String key)
	{
		for(int i = 0; i < data.length; i++)
			data[i] ^= key.getBytes()[i % key.length()];
		return data;
	}

	static byte[] message(int op, String text)
	{
		// Example: op 20 and "one" become 4 bytes, all XORed with the key starting from its first
		// byte.
		return xor(BinPack.concat(new byte[] {(byte) op}, text.getBytes()), KEY);
	}

	static void awaitEvent(SVAdmin sv, int code, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		// Events before the wanted one are dropped; the wanted one stays at the head for the
		// caller to read.
		while(System.currentTimeMillis() < end)
		{
			if(sv.getQueueCount() == 0)
				Thread.sleep(10);
			else if(sv.getQueueCode() == code)
				return;
			else
				sv.addQueueCount();
		}
		fail("no event " + code);
	}

	/** RFC 6455 peer: handshake, keyword token, unmasked frames with 7-bit lengths. */
	static final class Raw
	{
		final Socket socket;
		final DataInputStream in;
		final OutputStream out;

		Raw(int port, String keyword) throws IOException
		{
			socket = new Socket("localhost", port);
			socket.setSoTimeout(20000);
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			out.write(("GET /game HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Version: 13\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n").getBytes());
			assertTrue(header(in).contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
			// The keyword-encrypted token is the first frame after the handshake. The server
			// answers it with an op-2 connect message, or with op 4 and a close.
			out.write(frame(xor("YOUR_HANDSHAKE_TOKEN".getBytes(), keyword)));
		}

		static byte[] frame(byte[] payload)
		{
			// Only the 7-bit length form is used, so payloads must stay under 126 bytes. 0x82 is
			// FIN plus the binary opcode, with no mask.
			return BinPack.concat(new byte[] {(byte) 0x82, (byte) payload.length}, payload);
		}

		void send(int op, String text) throws IOException
		{
			out.write(frame(message(op, text)));
		}

		byte[] read() throws IOException
		{
			// Server frames are expected in the same short form; a longer one fails here.
			assertEquals(0x82, in.readUnsignedByte());
			byte[] payload = new byte[in.readUnsignedByte()];
			in.readFully(payload);
			return xor(payload, KEY);
		}
	}

	static String header(DataInputStream in) throws IOException
	{
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		// Reading one byte at a time stops exactly at the blank line, so bytes after the header
		// stay in the stream, such as the draft-76 challenge.
		while(!head.toString().endsWith("\r\n\r\n"))
			head.write(in.readUnsignedByte());
		return head.toString();
	}

	static byte[] draftFrame(byte[] payload)
	{
		// A draft-76 frame is 0x00, the payload, then 0xFF (-1 as a byte).
		return BinPack.concat(BinPack.concat(new byte[] {0}, payload), new byte[] {-1});
	}

	static byte[] readDraftFrame(DataInputStream in, int length) throws IOException
	{
		assertEquals(0, in.readByte());
		byte[] payload = new byte[length];
		in.readFully(payload);
		assertEquals(-1, in.readByte());
		return xor(payload, KEY);
	}

	@Test
	public void draft76HandshakeChallengeAndFraming() throws Exception
	{
		open(new SVAdmin());
		Socket s = new Socket("localhost", port);
		s.setSoTimeout(5000);
		DataInputStream in = new DataInputStream(s.getInputStream());
		// the example handshake of draft-76, whose answer is 8jKS'y:G*Co,Wxa-
		s.getOutputStream().write(("GET /demo HTTP/1.1\r\nHost: example.com\r\nConnection: Upgrade\r\n"
				+ "Sec-WebSocket-Key2: 12998 5 Y3 1  .P00\r\nSec-WebSocket-Protocol: sample\r\nUpgrade: WebSocket\r\n"
				+ "Sec-WebSocket-Key1: 4 @1  46546xW%0l 1 5\r\nOrigin: http://example.com\r\n\r\n^n:ds[4U").getBytes());
		String head = header(in);
		assertTrue(head, head.startsWith("HTTP/1.1 101 "));
		assertTrue(head, head.contains("Sec-WebSocket-Origin: http://example.com\r\n"));
		assertTrue(head, head.contains("Sec-WebSocket-Location: ws://example.com/demo\r\n"));
		byte[] challenge = new byte[16];
		in.readFully(challenge);
		assertEquals("8jKS'y:G*Co,Wxa-", new String(challenge));

		s.getOutputStream().write(draftFrame(xor("YOUR_HANDSHAKE_TOKEN".getBytes(), KEY)));
		// After the token, the server sends the connect payload (op 2 with id 0) and then a 3-byte
		// message with op 6.
		assertArrayEquals(new byte[] {2, 0, 0, 0, 0}, readDraftFrame(in, 5));
		assertEquals(6, readDraftFrame(in, 3)[0]);
		awaitEvent(sv, 1, 2000);
		sv.addQueueCount();

		s.getOutputStream().write(draftFrame(message(20, "draft")));
		awaitEvent(sv, 3, 2000);
		assertEquals("draft", sv.getQueueVal_str());
		sv.sendMessage(0, "back");
		assertEquals("\u0014back", new String(readDraftFrame(in, 5)));
		s.close();
	}

	@Test
	public void wrongKeywordGetsCloseAndIsDropped() throws Exception
	{
		open(new SVAdmin());
		Raw raw = new Raw(port, "wrong_key");
		assertArrayEquals(new byte[] {4}, raw.read());
		// The server closes after op 4, so the next read sees end of stream, and no event or user
		// is recorded.
		assertEquals(-1, raw.in.read());
		assertEquals(0, sv.getQueueCount());
		assertEquals(0, sv.getUserConnectionNum());
	}

	@Test
	public void framesArrivingInOneReadAreAllQueued() throws Exception
	{
		open(new SVAdmin());
		Raw raw = new Raw(port, KEY);
		assertEquals(2, raw.read()[0]);
		awaitEvent(sv, 1, 2000);
		// Two frames in one write must still give two events, 3 and then 4.
		raw.out.write(BinPack.concat(Raw.frame(message(20, "one")), Raw.frame(message(21, "two"))));
		awaitEvent(sv, 3, 2000);
		assertEquals("one", sv.getQueueVal_str());
		sv.addQueueCount();
		awaitEvent(sv, 4, 2000);
		assertEquals("two", sv.getQueueVal_str());
	}

	@Test
	public void pingIsAnsweredCloseRequestAndIdleConnectionAreDropped() throws Exception
	{
		open(new SVAdmin());
		Raw idle = new Raw(port, KEY);
		Raw active = new Raw(port, KEY);
		assertEquals(2, idle.read()[0]);
		assertEquals(2, active.read()[0]);
		assertEquals(6, active.read()[0]);
		// Op 0 with no text is answered with op 1.
		active.send(0, "");
		assertArrayEquals(new byte[] {1}, active.read()); // pong

		// Op 3 makes the server drop this connection: it queues event 2 for id 1 and closes the
		// socket.
		active.send(3, "");
		awaitEvent(sv, 2, 1000);
		assertEquals(1, sv.getQueueConID());
		assertEquals(-1, active.in.read());
		sv.addQueueCount();

		// The idle peer sends nothing after its token, so the server drops it on its own. The test
		// requires at least 9 s and waits up to 16 s.
		long start = System.currentTimeMillis();
		awaitEvent(sv, 2, 16000);
		assertEquals(0, sv.getQueueConID());
		assertTrue(System.currentTimeMillis() - start >= 9000);
	}

	@Test
	public void statusFollowsOpenCloseAndRelease() throws Exception
	{
		open(new SVAdmin());
		assertEquals(0, sv.serverErrorCheck());
		assertEquals(2, sv.getUDPState());
		assertEquals(SVAdmin.getLocalIP(), java.net.InetAddress.getLocalHost().getHostAddress());
		Raw raw = new Raw(port, KEY);
		assertEquals(2, raw.read()[0]);
		assertEquals(6, raw.read()[0]);

		sv.closeServer();
		// closeServer sends op 4 to the connected peer; then the status turns to 1 and UDP is
		// closed.
		assertArrayEquals(new byte[] {4}, raw.read());
		assertEquals(1, sv.serverErrorCheck());
		assertEquals(0, sv.getUDPState());
		sv.netServer.join(2000); // the listening socket is closed for good once its accept thread ends
		try
		{
			new Socket("localhost", port).close();
			fail("still accepting");
		}
		catch(ConnectException expected)
		{
		}
		sv.Release(); // a second shutdown
		// Release leaves netServer null, and the second call throws nothing.
		assertEquals(null, sv.netServer);
		assertEquals(0, sv.getUDPState());
	}

	@Test
	public void debugFlagSendsOutputToServerLog() throws Exception
	{
		PrintStream out = System.out;
		File log = new File("server_debug.log");
		log.delete();
		try
		{
			open(new SVAdmin(true));
		}
		finally
		{
			System.setOut(out);
		}
		// The debug constructor sends System.out to server_debug.log. openServer's start line with
		// the port must appear there.
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("starting server..." + port));
	}
}
