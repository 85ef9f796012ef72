/*
 * Collects outgoing binary in a byte stream and offers static helpers for the server's wire work.
 * These are array joining and slicing, byte pattern search, big-endian number conversion, Base64,
 * the SHA-1 and MD5 digests for the two handshake kinds, and the keyword XOR. The XOR matches the
 * client's applyKey byte for byte.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

//=============================================================================
// 送信バイナリの組み立てと、バイト列の変換 (数値はビッグエンディアン)
//=============================================================================
public final class BinPack
{
	public ByteArrayOutputStream buffer = new ByteArrayOutputStream(); //pushBin* の書き込み先

	public byte[] toBytes()
	{
		return buffer.toByteArray();
	}

	//a の後ろに b を連結した新しい配列 (b は null 可)
	public static byte[] concat(byte[] a, byte[] b)
	{
		if(b == null)
		{
			b = new byte[0];
		}
		byte[] ret = new byte[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	public static byte[] subArray(byte[] data, int start, int len)
	{
		byte[] ret = new byte[len];
		System.arraycopy(data, start, ret, 0, len);
		return ret;
	}

	//from 以降で pattern が始まる位置 (無ければ -1)
	public static int indexOf(byte[] data, byte[] pattern, int from)
	{
		// A plain scan compares each start position byte by byte, and the bound keeps a match from
		// running past the end. Example: a 4-byte pattern in a 20-byte array is tried at starts
		// from through 16.
		for(int i = from; i <= data.length - pattern.length; i++)
		{
			int j = 0;
			while(j < pattern.length && data[i + j] == pattern[j])
			{
				j++;
			}
			if(j == pattern.length)
			{
				return i;
			}
		}
		return -1;
	}

	public static byte[] shortToBytes(short val)
	{
		return ByteBuffer.allocate(2).putShort(val).array();
	}

	public static byte[] intToBytes(int val)
	{
		return ByteBuffer.allocate(4).putInt(val).array();
	}

	public static byte[] longToBytes(long val)
	{
		return ByteBuffer.allocate(8).putLong(val).array();
	}

	public static short readShort(byte[] data, int offset)
	{
		return ByteBuffer.wrap(data, offset, 2).getShort();
	}

	public static long readLong(byte[] data, int offset)
	{
		return ByteBuffer.wrap(data, offset, 8).getLong();
	}

	public static String base64(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}

	//RFC 6455 の Sec-WebSocket-Accept 用
	public static byte[] sha1(String text) throws NoSuchAlgorithmException
	{
		return MessageDigest.getInstance("SHA-1").digest(text.getBytes());
	}

	//draft-76 のチャレンジ応答用 (MD5)
	public static byte[] hash(byte[] data) throws NoSuchAlgorithmException
	{
		return MessageDigest.getInstance("MD5").digest(data);
	}

	//キーワード暗号: 各バイトをキーワードのバイトと先頭から順に XOR (その場で変換、再適用で復号)
	public static void crypt(byte[] data, byte[] key)
	{
		for(int i = 0; i < data.length; i++)
		{
			// Applying it twice with the same key restores the data, since x ^ k ^ k = x. The key
			// index wraps with i % key.length.
			data[i] ^= key[i % key.length];
		}
	}
}
