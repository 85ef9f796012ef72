/*
 * Client facade that owns one ClientConnection, a keep-alive thread and a fixed-size ring of
 * received events. openConnection configures the connection, blocks while ConnectTask runs the
 * handshake, then starts run() here as the keep-alive loop. The connection's receive thread fills
 * the ring through addEventQ. Callers poll getQueueCount, read the head entry with the getQueue
 * methods and drop it with addQueueCount. The pushBin methods build one outgoing binary packet
 * that sendBin or UDP_sendBin sends.
 */
package client;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class CLAdmin implements Runnable {

	public static final int EVEQ_SIZE     = 512;

	public static final int EVEQ_CONNECT   = 1;
	public static final int EVEQ_DISCONNECT= 2;
	public static final int EVEQ_TEXT     = 3;
	public static final int EVEQ_BINARY   = 4;

	/**
	 * Parallel ring arrays: slot i holds queueCodes[i] and queueVals[i]. Head is the oldest unread
	 * slot and tail the next free one, and both wrap with % EVEQ_SIZE, so slot 511 is followed by
	 * slot 0.
	 */
	private int[] queueCodes = null;
	private byte[][] queueVals = null;
	private int queueTail = 0;
	private int queueHead = 0;
	private int queueCount = 0;
	public  ClientConnection connection = null;
    private BinPack binPack = null;
    private static long timeoutMillis = 5000;
	/**
	 * Updated by ClientConnection after every received packet and every successful write; run()
	 * measures idle time from it.
	 */
	public  long lastActiveTime = 0;
	private Thread keepAliveThread = null;
	/**
	 * 1 means UTF-8 for messages in both directions; any other value uses the platform default
	 * charset.
	 */
	private int encoding = 0;

    public CLAdmin() {
    	Init();
    }

    /**
     * debug_flg redirects System.out for the whole process to client_debug.log; if the file cannot
     * be opened the constructor carries on.
     */
    public CLAdmin(boolean debug_flg, int conv_flg) {
        if(debug_flg){
            PrintStream out = null;
            try {
                out = new PrintStream("client_debug.log");
                System.setOut(out);
            } catch(Exception e) {
            	e.printStackTrace();
            }
        }
    	encoding = conv_flg;
    	Init();
    }
    
    /**
     * Release runs first, so calling Init again tears down the old connection, queue and
     * keep-alive thread before building new ones.
     */
    public void Init() {
    	Release();

    	queueCodes = new int[EVEQ_SIZE];
    	queueVals = new byte[EVEQ_SIZE][];
		queueTail = 0;
		queueHead = 0;
		queueCount = 0;

		keepAliveThread = null;

		binPack = new BinPack();

		connection = new ClientConnection(this);
    }

    public void Release() {
    	if(connection != null) {
    		closeConnection();
    		connection.close();
    		connection.keyword = null;
    		connection.state = 0;
    		connection.running = false;
    		connection.interrupt();
    		connection = null;
    	}

    	if(queueCodes != null) {
    		for(int i = 0; i < EVEQ_SIZE; i++) {
    			queueCodes[i] = 0;
    			queueVals[i] = null;
    		}
    	}
    	queueCodes = null;
    	queueVals = null;
		queueTail = 0;
		queueHead = 0;
		queueCount = 0;

		binPack = null;

		if(keepAliveThread != null) {
			keepAliveThread.interrupt();
			keepAliveThread = null;
		}
    }

    /**
     * Keep-alive loop, active while the connection's running flag is set. When connected and idle
     * past timeoutMillis it sends an empty packet, and that write refreshes lastActiveTime.
     * Otherwise it sleeps for the rest of the window: lastActiveTime 1000, now 3000 and timeout
     * 5000 give a 3000 ms sleep. Interrupts during the sleep are swallowed and the loop re-checks
     * running.
     */
    @Override
    public void run() {
    	long curTime = 0;
    	long sendTime = 0;
    	try
    	{
    		lastActiveTime = System.currentTimeMillis();
    		while(connection.running == true) {
        		curTime = System.currentTimeMillis();
        		if(connection.connected == true && (lastActiveTime + timeoutMillis) < curTime)
        		{
        			if(connection.connected == true) {
        				connection.send(ClientConnection.COM_MS_EMPTY, null);
        			}
        		}
        		else
        		{

        	        try{
        	        	sendTime = (lastActiveTime + timeoutMillis) - curTime;

        	        	// A negative remainder here means the window passed while not connected;
        	        	// close clears running, which ends the loop.
        	        	if(sendTime < 0) {
        	        		connection.close();
        	        	}
        	        	if(sendTime > 0) {
        		        	Thread.sleep(sendTime);
        	        	}
        	        }catch(Exception e){
        	        }
        		}
    		}
    	}
    	catch(Exception e)
    	{
    	}
    }

    public void addEventQ(int code, byte[] val) {
    	queueCodes[queueTail] = code;
    	queueVals[queueTail] = val;
    	queueTail = (queueTail + 1) % EVEQ_SIZE;
    	queueCount++;
    }

    public void clearBin() {
    	binPack.stream.reset();
    }

    /**
     * The pushBin methods append in call order. Short, int and long layouts come from BinPack,
     * floats are big-endian by ByteBuffer's default order, and write errors are ignored.
     */
    public void pushBinByte(byte val) {
    	try {
    		binPack.stream.write(val);
    	} catch(Exception e) {
    	}
    }
    public void pushBinShort(short val) {
    	try {
    		binPack.stream.write(BinPack.shortToBytes(val));
    	} catch(Exception e) {
    	}
    }
    public void pushBinInt(int val) {
    	try {
    		binPack.stream.write(BinPack.intToBytes(val));
    	} catch(Exception e) {
    	}
    }
    public void pushBinLong(long val) {
    	try {
    		binPack.stream.write(BinPack.longToBytes(val));
    	} catch(Exception e) {
    	}
    }
    public void pushBinFloat(float val) {
    	try {
    		binPack.stream.write(ByteBuffer.allocate(4).putFloat(val).array());
    	} catch(Exception e) {
    	}
    }

    public void sendBin() {
    	if(connection != null) {
    		connection.send(ClientConnection.COM_MS_BINARY, binPack.toByteArray());
    		clearBin();
    	}
    }
    public void UDP_sendBin() {
    	if(connection != null) {
    		connection.sendUdp(ClientConnection.COM_MS_BINARY, binPack.toByteArray());
    		clearBin();
    	}
    }

    public void sendMessage(String msg) {
    	byte[] send_val = null;
    	if(connection != null) {
    		if(encoding == 1) {
    			try {
    				send_val = msg.getBytes("UTF-8");
    			} catch(Exception e) {
    			}
    		} else {
    			send_val = msg.getBytes();
    		}
    		
    		connection.send(ClientConnection.COM_MS_MESSAGE, send_val);
    	}
    }
    public void UDP_sendMessage(String msg) {
    	byte[] send_val = null;
    	if(connection != null) {
    		if(encoding == 1) {
    			try {
    				send_val = msg.getBytes("UTF-8");
    			} catch(Exception e) {
    			}
    		} else {
    			send_val = msg.getBytes();
    		}

    		connection.sendUdp(ClientConnection.COM_MS_MESSAGE, send_val);
    	}
    }

    /**
     * The getQueue methods read the head entry without removing it, so check getQueueCount() > 0
     * first and call addQueueCount afterwards. Text and binary payloads exclude the server's
     * command byte.
     */
    public int getQueueCode() {
    	return queueCodes[queueHead];
    }
    public String getQueueVal_str() {
    	if(encoding == 1) {
        	try {
        		return new String(queueVals[queueHead],"UTF-8");
        	} catch(Exception e) {
        	}
    	}
    	return new String(queueVals[queueHead]);
    }
    public byte[] getQueueVal_bin() {
    	return queueVals[queueHead];
    }
    public byte getQueueVal_byte(int offset) {
    	return queueVals[queueHead][offset];
    }
    
    public short getQueueVal_short(int offset) {
    	return BinPack.readShort(queueVals[queueHead],offset);
    }

    public int getQueueVal_Int(int offset) {
    	return BinPack.readInt(queueVals[queueHead],offset);
    }

    public long getQueueVal_Long(int offset) {
    	return BinPack.readLong(queueVals[queueHead],offset);
    }

    /**
     * ByteBuffer.wrap positions the buffer at offset, so this reads big-endian bytes from there
     * and throws if too few remain.
     */
    public float getQueueVal_Float(int offset) {
    	return ByteBuffer.wrap(queueVals[queueHead],offset,4).getFloat();
    }

    public double getQueueVal_Double(int offset) {
    	return ByteBuffer.wrap(queueVals[queueHead],offset,8).getDouble();
    }
    
    public int getRecieveBinSize() {
    	return queueVals[queueHead].length;
    }

    public void addQueueCount() {
    	if(queueCount > 0) {
			queueCodes[queueHead] = 0;
			queueVals[queueHead] = null;
			queueHead = (queueHead + 1) % EVEQ_SIZE;
			queueCount--;
    	}
    }
    public int getQueueCount() {
    	return queueCount;
    }

    /**
     * Only takes effect before connecting; an empty p12_name selects the JVM default SSL context.
     * ClientConnection.close clears the static SSL factory, so call this again before reopening to
     * stay on TLS.
     */
    public void setSSLClientSetting(String p12_name, String p12_pass, String jks_name, String jks_pass) {
    	if(connection.connected != true) {
    		connection.initSSL(p12_name, p12_pass, jks_name, jks_pass);
    	}
    }
    
    /**
     * Ignored while connected. It joins the connector thread, so it returns only after the
     * handshake attempt; a failure shows up as CON_INIT_TCP from lastConnectionState.
     */
    public void openConnection(String ip, int port, String keyword, int udp_port) {
    	if(connection.connected != true) {
    		if(keyword !=null && keyword.equals(""))
    			keyword = null;
    		connection.keyword = keyword;
    		connection.state = ClientConnection.CON_INIT_BASE;
    		connection.closing = false;
    		connection.host = ip;
    		connection.port = port;
    		connection.clientUdpPort = udp_port;

    		Thread connector = new Thread(new ConnectTask(connection));
    		connector.start();
    		try {
    			connector.join();
    		} catch(Exception e) {
    		}
    		
    		if(udp_port > 0) {
    			connection.udpChannel = new UdpChannel(connection, udp_port);
    		}

    		keepAliveThread = new Thread(this);
    		keepAliveThread.setPriority(Thread.MIN_PRIORITY);
    		keepAliveThread.start();
	    }
    }

    /**
     * Sends the close command while the socket is still open, then closes it. The interrupt wakes
     * the keep-alive thread from its sleep so it sees running false and exits.
     */
    public void closeConnection() {
    	ClientConnection cl = connection;
    	if(cl != null) {
    		if(cl.connected == true) {
    			connection.send(ClientConnection.COM_MS_CLOSE, null);
    			connection.close();
    			keepAliveThread.interrupt();
    		}
    	}
    }

    public int getConnectionID() {
    	if(connection != null) {
    		return connection.serverConId;
    	}
    	return -1;
    }

    public int clientErrorCheck() {
    	if(connection == null || connection.running != true || keepAliveThread.isAlive() != true) {
    		return 1;
    	} else {
    		return 0;
    	}
    }
    
    public int getUDPState() {
    	if(connection != null) {
    		return connection.udpState;
    	} else {
    		return 0;
    	}
    }
    public int lastConnectionState() {
    	if(connection != null) {
    		return connection.state;
    	} else {
    		return 0;
    	}
    }

    public static String getLocalIP() {
    	String ip = "";
    	try {
    		ip = InetAddress.getLocalHost().getHostAddress();
    	} catch(UnknownHostException e) {
    		e.printStackTrace();
    	}
    	return ip;
    }
}
