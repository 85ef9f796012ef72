/*
 * Thread that carries one server session. connect() opens a plain or TLS socket, sends a WebSocket
 * upgrade request, checks the reply with BinPack.checkHandshake and then starts this thread. Its
 * run() splits incoming bytes into frames and dispatches each on its first byte into the owner
 * CLAdmin's event queue. Every outgoing packet is keyword-transformed when a keyword is set,
 * framed by BinPack.buildFrame, parked in pendingData and written by a SendTask thread that the
 * sender joins. close() shuts streams, socket, UDP channel and the static SSL factory.
 */
package client;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class ClientConnection extends Thread {

	public CLAdmin owner = null;
    private BinPack binPack = null;
	public String host = "";
	public int port = 0;
	private Socket socket = null;
	private InputStream input = null;
	private OutputStream output = null;
    public int serverConId = -1;

	public boolean closing = false;
	public boolean connected = false;

	public String keyword = null; 
	public int clientUdpPort = 0;

	public UdpChannel udpChannel = null;
	private int udpPort = 0;
	
	/* 接続状態 */
	public int state = 0;
	public static final int CON_INIT_BASE    = 1;		// 独自プロトコルの初期化指示
	public static final int CON_INIT_TCP     = -1;   	// 接続不能
	public static final int CON_INIT_WEBSOCKET = 2;		// websocket初期化済み
	public static final int CON_CLOSE          = 3;		// 接続終了
	public int udpState = 0;
	
	public boolean running = false;
	/**
	 * One-slot handoff: a sender sets it and then runs and joins a SendTask that writes and clears
	 * it.
	 */
	private byte[] pendingData = null;

	// クライアント用SSL・証明書関連
	private String p12Pass = "";	// パスワード
	private String jksPass = "";	// パスワード

	private String p12Path = "";  // クライアントのキーストア
	private String jksPath = ""; // クライアントのトラストストア

	// クライアント用SSL・コンテキスト
	private static SSLContext sslContext = null;
	
	// クライアント用SSL・ソケットファクトリ
	private static SSLSocketFactory sslSocketFactory = null;

    
	public ClientConnection(CLAdmin owner) {
		this.owner = owner;
	}

	/**
	 * Runs on the ConnectTask thread. Any exception sets CON_INIT_TCP, including a second call on
	 * the same object, because Thread.start throws on a thread already started.
	 */
	public final void connect() {
        byte [] recv = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte tmp[] = new byte[1024];
        int size = 0;
		try
		{
			if(sslSocketFactory == null) {
				socket = new Socket(host, port);
			} else {
				socket = sslSocketFactory.createSocket(host, port);
			}
			
			input = socket.getInputStream();
            output = socket.getOutputStream();
            if(output != null) {
				String wskey = null;

				Random rand = new Random();
				byte[] byte_key = new byte[16];
				rand.nextBytes(byte_key);
            	
        		wskey = BinPack.encodeBase64(byte_key);
	            /* HTTPプロトコルの作成 */
				String request = "GET /resource HTTP/1.1\r\n";
				request += "host: " + host + "\r\n";
				request += "Upgrade: websocket\r\n";
				request += "Connection: Upgrade\r\n";
				request += "Sec-WebSocket-Version: 13\r\n";
				request += "Sec-WebSocket-Key: " + wskey + "\r\n";
				request += "\r\n";
				output.write(request.getBytes());
	            output.flush();

	            /* 受け取った情報を分離 */
	            while((size = input.read(tmp,0,1024)) > 0) {
	                baos.write(tmp,0,size);
	                if(size < 1024) {
	                    break;
	                }
	            }
	            recv = baos.toByteArray();
	            if(BinPack.checkHandshake(recv) == true) {
					 setPriority(2);
					 start();
					 if(keyword != null) {
						 try
						 {
							 Thread.sleep(500);
						 }
						 catch(InterruptedException e)
						 {
						 }
						 byte[] init_key = "YOUR_HANDSHAKE_TOKEN".getBytes();
						 applyKeyword(init_key);
						 pendingData = BinPack.buildFrame(init_key, (byte) 2);
						 sendPendingAsync();
					 }
	            } else {
	            	state = CON_INIT_TCP;
	            }
	            baos.reset();
            }
		} catch(Exception e)
		{
			state = CON_INIT_TCP;
		}
	}

    /**
     * Each pass reads what is available, splits it into frames, applies the keyword to each and
     * dispatches on byte 0. Every packet, known code or not, refreshes the owner's idle timer. The
     * loop ends when running or closing changes or a read throws, as happens once close shuts the
     * socket.
     */
    @Override
    public final void run()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int size = 0;

	    running = true;
		try
		{
			while(running == true && closing == false)
			{
				if (input != null) {
					while((size = input.read(buf,0,1024)) > 0) {
						baos.write(buf,0,size);
						if(size < 1024)
							break;
						Thread.sleep(1);
					}
					
					/* 接続後の大本の送受信処理 */
					byte[][] recv_buf = splitPackets(baos.toByteArray());
					if(recv_buf != null) {
						for(int i = 0; i < recv_buf.length; i++) {
								byte bt_code = 0;
								applyKeyword(recv_buf[i]);
								bt_code = recv_buf[i][0];
								// The server's connection id is the int at offset 1. When a UDP
								// port is configured, the client answers with COM_MS_START_UDP
								// carrying that port as 2 bytes.
								if(bt_code == COM_SV_CONNECT)
								{
									connected = true;
									state = CON_INIT_WEBSOCKET;
					            	serverConId = BinPack.readInt(recv_buf[i],1);
					            	owner.addEventQ(CLAdmin.EVEQ_CONNECT, BinPack.intToBytes(serverConId));
									if(clientUdpPort > 0) {
										send(COM_MS_START_UDP, BinPack.shortToBytes((short)clientUdpPort));
									}
								} else if(bt_code == COM_SV_PONG) {

								} else if(bt_code == COM_SV_CLOSE) {
									close();

								} else if(bt_code == COM_SV_UDP_PORT) {
									udpPort = BinPack.readShort(recv_buf[i],1);

								} else if((bt_code == COM_SV_ECHO || bt_code == COM_SV_BINARY) && recv_buf[i].length > 1) {
									byte recv_data[] = BinPack.subArray(recv_buf[i],1,(recv_buf[i].length - 1));
									
									if(bt_code == COM_SV_ECHO) {
										owner.addEventQ(CLAdmin.EVEQ_TEXT, recv_data);
									} else {
										owner.addEventQ(CLAdmin.EVEQ_BINARY, recv_data);
									}
								}
								
								updateActivity();
								recv_buf[i] = null;
						}
					}
					baos.reset();
		            Thread.yield();
				}
			}
		}
		catch(Exception e)
		{
		}
    }

	/**
	 * Only the first call made while connected queues EVEQ_DISCONNECT; the rest runs on every
	 * call. Each close sits in its own try, so one failure does not skip the others. Clearing the
	 * static SSL fields makes the next connect of any instance use plain TCP unless initSSL runs
	 * again.
	 */
	public final void close(){
		if(closing == false) {
			closing = true;
			if(connected == true) {
				owner.addEventQ(CLAdmin.EVEQ_DISCONNECT, BinPack.intToBytes(serverConId));
				connected = false;
				serverConId = -1;
			}
		}
		running = false;
		try {
			if(output != null) {
				output.close();
				output = null;
			}
		}
		catch(Exception e)
		{
		}
		try {
			if(input != null) {
				input.close();
				input = null;
			}
		}
		catch(Exception e)
		{
		}
		try {
			if(socket != null) {
				socket.close();
				socket = null;
			}
		}
		catch(Exception e)
		{
		}
		
		if(udpChannel != null) {
			udpChannel.close();
		}
		udpChannel = null;

		sslContext = null;
		sslSocketFactory = null;
		state = CON_CLOSE;
	}
	
	/**
	 * Does nothing before connect or after close. The whole command-plus-data buffer is
	 * keyword-transformed before framing, and the call blocks until the write thread finishes.
	 */
	public final void send(byte command, byte[] data){
	    byte[] buf = null;
		if(output != null){
		    byte [] header = new byte[1];
			header[0] = command;
			buf = BinPack.concat(header, data);
			applyKeyword(buf);
			pendingData = BinPack.buildFrame(buf, (byte) 2);
			sendPendingAsync();
		}
	}
	
	private void sendPendingAsync() {
		Thread sender = new Thread(new SendTask(this));
		sender.start();
		try
		{
			sender.join();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Returns false only when there is no output stream; a write failure closes the connection but
	 * still returns true. A successful write resets the keep-alive timer.
	 */
	public final boolean flushPending() {
		if(output == null){
			return false;
		}
		try{
			if(pendingData != null) {
				output.write(pendingData);
				output.flush();
			}
			pendingData = null;
			updateActivity();
		}catch(Exception e){
			close();
		};
		return true;
	}
	
	/*
	 * 受信データをパケット単位に分割する
	 */
    private static byte[][] splitPackets(byte[] val) {
    	int[] now = {0};
    	List<byte[]> array = null;
    	if(val == null || val.length <= 0)
    		return null;
    	
    	array = new ArrayList<byte[]>(3);
    	do {
    		array.add(BinPack.readFrame(val,now));
    	} while (val.length > now[0]);
	    return array.toArray(new byte[array.size()][]);
    }
    
	private void updateActivity() {
		if(owner != null) {
			owner.lastActiveTime = System.currentTimeMillis();
		}
	}
	
	private void applyKeyword(byte[] message) {
		if(keyword != null && message != null) {
			BinPack.applyKey(message, keyword.getBytes());
		}
	}

	/**
	 * UDP packets carry no frame: a 3-byte header of the command and the low 16 bits of
	 * serverConId big-endian, so id 258 gives bytes 1 and 2, followed by the data. They go to the
	 * TCP server's address at udpPort. Any failure, such as no UDP channel or a closed socket, is
	 * swallowed and nothing is sent.
	 */
	public final void sendUdp(byte command, byte[] data){
		try {
			byte[] buf = null;
			byte [] header = new byte[3];
			header[0] = command;
			header[1] = (byte)(serverConId >> 8);
			header[2] = (byte)(serverConId);
			buf = BinPack.concat(header, data);
			applyKeyword(buf);
			ByteBuffer byteBuf=ByteBuffer.wrap(buf);
			InetSocketAddress address=new InetSocketAddress(socket.getInetAddress(),udpPort);

			udpChannel.channel.send(byteBuf, address);
		
			byteBuf.clear();
		} catch (Exception e) {
		}
	}

	/**
	 * A non-empty p12 path loads a PKCS12 key store as the client key and a JKS trust store into a
	 * TLS context with SunX509 managers; an empty path takes the JVM default context. Any failure
	 * before the final assignment leaves sslSocketFactory unchanged.
	 */
	public final void initSSL(String p12_name, String p12_pass, String jks_name, String jks_pass){
		this.p12Path = p12_name;
		this.jksPath = jks_name;
		this.p12Pass = p12_pass;
		this.jksPass = jks_pass;
		if(!p12Path.equals("")) {
			try (FileInputStream in = new FileInputStream(p12Path)){
				try (FileInputStream in_jks = new FileInputStream(jksPath)){

					char[] passphrase = p12Pass.toCharArray();
			        KeyStore ks = KeyStore.getInstance("pkcs12");
		            ks.load(in, passphrase);
		            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		            kmf.init(ks, passphrase);
		            KeyStore trustKeyStore = KeyStore.getInstance("JKS");
		            trustKeyStore.load(in_jks, jksPass.toCharArray());
		            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		            tmf.init(trustKeyStore);
		            sslContext = SSLContext.getInstance("TLS");
		            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

					sslSocketFactory = sslContext.getSocketFactory();
				}
			} catch(Exception e) {
			}
		} else {
			try {
				sslContext = SSLContext.getDefault();
				sslSocketFactory = sslContext.getSocketFactory();
			} catch(Exception e) {
			}
		}
	}

	
	/**
	 * COM_SV codes are matched against byte 0 of received packets in run(), while COM_MS codes are
	 * byte 0 of packets this client sends; 20 and 21 appear in both groups.
	 */
	public static final byte COM_SV_PONG      = 1;
	public static final byte COM_SV_CONNECT   = 2;
	public static final byte COM_SV_CLOSE     = 4;
	public static final byte COM_SV_UDP_PORT  = 6;
	public static final byte COM_SV_ECHO      = 20;
	public static final byte COM_SV_BINARY    = 21;
	
	public static final byte COM_MS_EMPTY     = 0;
	public static final byte COM_MS_CLOSE     = 3;
	public static final byte COM_MS_START_UDP = 5;
	public static final byte COM_MS_MESSAGE   = 20;
	public static final byte COM_MS_BINARY    = 21;
}
