package server;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public final class WebSocketHandshake
{
	public Properties headers = null;
	/**
	 * Handshake 2 only, last 8 bytes of the request used for the challenge
	 */
	private byte[] key3 = null;
	/**
	 * handshake type 1: sec-websocket-version 13 with sec-websocket-key, 2: sec-websocket-key1/key2 challenge
	 */
	public int version = 0;
	
	private static byte[] frameDelimiter = new byte[] { (byte) 255, 0 };

	private WebSocketHandshake(Properties hdr, int ver, byte[] k3)
	{ 
		this.headers = hdr;
		this.version = ver;
		this.key3 = k3;
	}
	
	public static WebSocketHandshake parse(byte[] data)
    {
    	try
		{
			Properties hdr = new Properties();
			BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data)));
			String line;
			while ((line = br.readLine()) != null)
			{
				int pos;
				if ((pos = line.indexOf(": ", 0)) >= 0)
				{
					// Key: Val
					hdr.setProperty(line.substring(0, pos).toLowerCase(), line.substring(pos + 2));
				}
				else if (line.indexOf("GET ", 0) == 0)
				{
					// GET /URL HTTP/1.1
					hdr.setProperty("path",  line.substring(4, line.indexOf(" ", 4)));
				}
			}
			br.close();
			
			byte[] key3 = null;
			if (data.length > 8)
			{
				key3 = BinPack.subArray(data, data.length - 8, 8);
			}
			
			// check for correct handshake
			if (hdr.getProperty("upgrade") == null || !hdr.getProperty("upgrade").toLowerCase().equals("websocket"))
			{
				return null;
			}
			if (hdr.getProperty("connection") == null || hdr.getProperty("connection").toLowerCase().indexOf("upgrade") < 0)
			{
				return null;
			}
			
			if (hdr.getProperty("sec-websocket-version") != null 
					&& hdr.getProperty("sec-websocket-version").equals("13")
					&& hdr.getProperty("sec-websocket-key") != null)
			{
				// handshake type 1, version 13
				return new WebSocketHandshake(hdr, 1, null);
			}
			else if (hdr.getProperty("sec-websocket-key1") != null && hdr.getProperty("sec-websocket-key2") != null)
			{
				// handshake type 2, key1/key2 challenge
				return new WebSocketHandshake(hdr, 2, key3);
			}
		}
		catch (Exception e) {}
		
		return null;
    }

	public final byte[] computeChallenge()
	{
		// compute the challenge for websocket handshake
		try
		{
			String key1 = headers.getProperty("sec-websocket-key1");
			int spaces = 0;
			String numstr = "";
			for (int i = 0; i < key1.length(); i++)
			{
				char ch = key1.charAt(i);
				if (ch == ' ') spaces++;
				if (ch >= '0' && ch <= '9') numstr += ch;
			}
			byte[] key1d = BinPack.intToBytes((int) (Long.parseLong(numstr) / spaces));
			String key2 = headers.getProperty("sec-websocket-key2");
			spaces = 0;
			numstr = "";
			for (int i = 0; i < key2.length(); i++)
			{
				char ch = key2.charAt(i);
				if (ch == ' ') spaces++;
				if (ch >= '0' && ch <= '9') numstr += ch;
			}
			byte[] key2d = BinPack.intToBytes((int) (Long.parseLong(numstr) / spaces));
			byte[] key3d = BinPack.concat(key1d, key2d);
			key3d = BinPack.concat(key3d, key3);
			
			return BinPack.hash(key3d);
		}
		catch (Exception e)
		{
			System.out.println("getHandShakeKey_websock_00 : " + e.toString());
		}
		
		return null;
	}
	
    public static byte[] decodeFrame(byte[] data, int[] offset)
	{
		// parse one frame starting at offset[0] and advance offset[0] past it
		
		byte[] mask;
		byte[] packlen;

		// bin 2 : mask bit
		boolean masked = ((data[offset[0] + 1] & 0x80) == 0x80);
		// bin 2 : payload length
		int payLen = (data[offset[0] + 1] & 0x7F);
		int plIdx = 2;
		if (payLen == 126)
		{
			// payload length is the value of the 16-bit unsigned integer in network byte order
			packlen = BinPack.subArray(data, offset[0] + 2, 2);
			payLen = (packlen[1] & 0xFF) | ((packlen[0] & 0xFF) << 8);
			plIdx += 2;
		}
		else if (payLen == 127)
		{
			// payload length is the value of the 64-bit integer in the next 8 bytes
			packlen = BinPack.subArray(data, offset[0] + 2, 8);
			payLen = (int) BinPack.readLong(packlen, 0);
			plIdx += 8;
		}

		// bin 3-6 : masking key
		if (masked)
		{
			mask = BinPack.subArray(data, offset[0] + plIdx, 4);
			plIdx += 4;
		}
		else mask = new byte[4];
		
		// payload n
		byte[] payload = BinPack.subArray(data, offset[0] + plIdx, payLen);
		if (masked)
		{
			for (int i = 0; i < payLen; i++)
			{
				payload[i] = (byte) (payload[i] ^ mask[i % 4]);
			}
		}
		
		offset[0] = offset[0] + plIdx + payLen;
		return payload;
	}
    
    public static byte[] encodeFrame(byte[] data, byte opcode)
    {
    	// construct a binary frame
    	
    	byte[] head;
    	if (data.length <= 125)
    	{
    		head = new byte[2];
    		head[1] = (byte) data.length;
    	}
    	else if (data.length <= 65535)
    	{
    		head = new byte[2];
    		head[1] = 126;
    		head = BinPack.concat(head, BinPack.shortToBytes((short) data.length));
    	}
    	else
    	{
    		head = new byte[2];
    		head[1] = 127;
    		head = BinPack.concat(head, BinPack.longToBytes(data.length));
    	}
    	head[0] = (byte) 0x82; // fin bit(128) + binary opcode(2), the opcode argument is not used
    	
    	// concatenate header and data
		return BinPack.concat(head, data);
    }
    
    public static byte[] frameText(byte[] data)
	{
		byte[] beg = new byte[] { 0 };
		byte[] end = new byte[] { (byte) 0xFF };
		byte[] frame = BinPack.concat(beg, data);
		return BinPack.concat(frame, end);
	}

	public static byte[][] splitFrames(byte[] payload)
	{
		// split frames separated by the 0xFF 0x00 delimiter and strip the first and last byte of each
		
		byte[][] arr = new byte[10][];
		int i = 0, pos = 0, n = 0;
		while ((i = BinPack.indexOf(payload, frameDelimiter, n)) > 0)
		{
			arr[pos] = BinPack.subArray(payload, n, (i + 1) - n);
			n = (i + 1);
			pos += 1;
		}
		arr[pos] = BinPack.subArray(payload, n, payload.length - n);
		pos += 1;
		byte[][] frm = new byte[pos][];
		for (int j = 0; j < frm.length; j++)
		{
			frm[j] = BinPack.subArray(arr[j], 1, arr[j].length - 2);
			arr[j] = null;
		}
		return frm;
	}
}
