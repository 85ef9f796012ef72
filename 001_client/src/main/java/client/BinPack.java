/*
 * Builds outgoing binary through a byte stream, writes and reads WebSocket frame heads, applies
 * the keyword XOR, and converts numbers to and from big-endian bytes with ByteBuffer. buildFrame
 * and readFrame are inverses for unmasked frames. readFrame moves an offset that the caller holds,
 * so a loop can split several frames that arrived in one read.
 */
package client;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Base64;

/*
 * 送信バイナリの組み立て、WebSocket フレームの生成と分解、バイト列の変換 (数値はビッグエンディアン)
 */
public final class BinPack {

	public ByteArrayOutputStream stream = new ByteArrayOutputStream(); // pushBin* の書き込み先

	public byte[] toByteArray() {
		return stream.toByteArray();
	}

	public static String encodeBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/* サーバーの応答が WebSocket へのアップグレード (HTTP/1.1 101) か */
	public static boolean checkHandshake(byte[] data) {
		// new String(data) uses the platform charset; only the ASCII prefix of the status line is
		// compared, so the header lines after it are ignored.
		return data != null && new String(data).startsWith("HTTP/1.1 101");
	}

	/* FIN + opcode、長さ 7/16/64 bit のフレームを作る */
	public static byte[] buildFrame(byte[] payload, byte opcode) {
		byte[] head;
		if(payload.length <= 125) {
			head = new byte[] {0, (byte) payload.length};
		} else if(payload.length <= 65535) {
			// Example: 300 bytes gives the head {0, 126, 0x01, 0x2C}. A length of 65535 casts to
			// short -1, but its two bytes are still FF FF, the unsigned value.
			head = concat(new byte[] {0, 126}, shortToBytes((short) payload.length));
		} else {
			head = concat(new byte[] {0, 127}, longToBytes(payload.length));
		}
		// The first byte is set last, so all three length forms share this one place that writes
		// FIN (0x80) and the opcode.
		head[0] = (byte) (0x80 | opcode);
		return concat(head, payload);
	}

	/* offset[0] から始まるフレームのペイロードを返し、offset[0] をフレームの後ろへ進める */
	public static byte[] readFrame(byte[] data, int[] offset) {
		int start = offset[0];
		int len = data[start + 1] & 0x7F;
		int head = 2;
		if(len == 126) {
			// The & 0xFFFF undoes sign extension: FF FF read as short -1 becomes 65535.
			len = readShort(data, start + 2) & 0xFFFF;
			head = 4;
		} else if(len == 127) {
			len = (int) readLong(data, start + 2);
			head = 10;
		}
		offset[0] = start + head + len;
		return subArray(data, start + head, len);
	}

	/* キーワード暗号: 各バイトをキーワードのバイトと先頭から順に XOR (その場で変換、再適用で復号) */
	public static void applyKey(byte[] data, byte[] key) {
		for(int i = 0; i < data.length; i++) {
			// The key wraps around: with the 9-byte key used in the tests, data[9] is XORed with
			// key[0] again.
			data[i] ^= key[i % key.length];
		}
	}

	/* a の後ろに b を連結した新しい配列 (b は null 可) */
	public static byte[] concat(byte[] a, byte[] b) {
		if(b == null) {
			b = new byte[0];
		}
		byte[] ret = new byte[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	public static byte[] subArray(byte[] data, int start, int len) {
		byte[] ret = new byte[len];
		System.arraycopy(data, start, ret, 0, len);
		return ret;
	}

	public static byte[] shortToBytes(short val) {
		return ByteBuffer.allocate(2).putShort(val).array();
	}

	public static byte[] intToBytes(int val) {
		return ByteBuffer.allocate(4).putInt(val).array();
	}

	public static byte[] longToBytes(long val) {
		return ByteBuffer.allocate(8).putLong(val).array();
	}

	public static short readShort(byte[] data, int offset) {
		return ByteBuffer.wrap(data, offset, 2).getShort();
	}

	public static int readInt(byte[] data, int offset) {
		return ByteBuffer.wrap(data, offset, 4).getInt();
	}

	public static long readLong(byte[] data, int offset) {
		return ByteBuffer.wrap(data, offset, 8).getLong();
	}
}
