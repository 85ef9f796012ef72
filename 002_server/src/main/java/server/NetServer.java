/*
 * Owns the listening sockets and the fixed table of Connection slots. startServer sizes the table,
 * turns an empty key into null, sets accepting and starts this thread's plain TCP accept loop. It
 * also starts a UdpServer when a UDP port is given, and an SslAcceptor thread when initSsl set an
 * SSL port beforehand. Both accept loops hand sockets to addConnection. The send, broadcast and
 * disconnect helpers address clients by slot index, and shutdown closes each connection, the UDP
 * server and both server sockets before clearing accepting.
 */
package server;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class NetServer extends Thread
{
	public SVAdmin admin = null;
	private ServerSocket serverSocket = null;
	private int port = 0;
	/**
	 * Length of connections, set by startServer.
	 */
	public int maxConnections = 0;
	public Connection[] connections = null;
	/**
	 * Incremented by Connection at login and decremented by its close.
	 */
	public int connectionCount = 0;
	public String[] hosts = null;
	/**
	 * Null when no key is used; startServer turns an empty string into null.
	 */
	public String key = null;
	public UdpServer udpServer = null;
	/**
	 * Set by UdpServer: 1 while it is being built, 2 once its thread runs, -1 if setup fails;
	 * shutdown sets it to 0.
	 */
	public int udpStatus = 0;

	public int sessionCount = 255;
	/**
	 * Sized when the field is initialized, with 255 entries and indexed by Connection.sessionId;
	 * changing sessionCount later does not resize it.
	 */
	public int[] sessionUserCounts = new int[sessionCount];

	/**
	 * Loop condition for the TCP and SSL accept loops and for each connection's read loop.
	 */
	public boolean accepting = false;

	//SSL関連	================================================
	private String keyPassword = "";
    private String trustPassword = "";
    private String keyStorePath = "";
    private String trustStorePath = "";
    private SSLServerSocketFactory sslFactory = null;
    SSLServerSocket sslServerSocket = null;
    int sslPort = 0;



	//コンストラクタ
	public NetServer(SVAdmin admin)
	{
		this.admin = admin;
	}


   	//サーバーシャットダウン
	public final void shutdown()
	{
		// disconnect sends op 4 to each live client before closing it.
		for(int i = 0; connections != null && i < maxConnections; i++)
   		{
   			if(connections[i] != null)
   			{
   				disconnect(i);
   				connections[i] = null;
   			}
   		}

		connections = null;

		if(udpServer != null) {
			udpServer.listening = false;

	        if(udpServer.thread != null) {
	        	udpServer.thread.interrupt();
	        }

	        if(udpServer.socket != null) {
	        	udpServer.socket.close();
	        	udpServer.socket = null;
	        }

	        udpServer.server.udpStatus = 0;
	        udpServer.thread = null;
		}
		udpServer = null;

		try
		{
			if(serverSocket != null)
	   			serverSocket.close();
		}
		catch(Exception e)
		{
			System.out.println("closeServer : " + e.toString());
		}

		if(sslServerSocket != null)
   		{
   			try
   			{
   				sslServerSocket.close();
   			}
   			catch(Exception e)
   			{
   				System.out.println("closeSSLServer : " + e.toString());
   			}
   			sslServerSocket = null;
   		}


		// 受付停止
        accepting = false;
	}


	public final boolean addConnection(Socket socket)
   	{
   		int emptySlot = -1;

   		// Scans for the first free slot, first releasing any slot whose connection already marked
   		// itself disconnected; setting i to maxConnections ends the scan at that slot. Returns
   		// false when every slot is held, and the caller then closes the socket.
   		for(int i = 0; i < maxConnections; i++)
   		{
   			if(connections[i] != null && connections[i].disconnected == true)
   			{
   				connections[i] = null;
   			}

   			if(connections[i] == null)
   			{
        		emptySlot = i;
        		i = maxConnections;
   			}
   		}


   		if(emptySlot >= 0)
   		{
        	// The Connection thread is already running when its index is stored on the next line.
        	connections[emptySlot] = new Connection(socket, this);
        	connections[emptySlot].index = emptySlot;
        	return true;
   		}
   		else
   		{
        	return false;
   		}
   	}


   	public final void broadcast(byte op_code, byte[] data)
   	{
   		for(int i = 0; i < maxConnections; i++)
   		{
   			if(connections[i] != null)
   			{
   				connections[i].send(op_code, data);
   			}
   		}
   	}

   	public final void broadcastUdp(byte op_code, byte[] data)
   	{
   		for(int i = 0; i < maxConnections; i++)
   		{
   			if(connections[i] != null)
   			{
   			    connections[i].sendUdp(op_code, data);
            }
        }
   	}

   	public final void sendTo(int index, byte op_code, byte[] data)
   	{
   		// index must lie between 0 and maxConnections - 1, or the array access throws.
   		if(connections[index] != null)
   		{
   			connections[index].send(op_code, data);
   		}
   	}

   	public final void sendToUdp(int index, byte op_code, byte[] data)
   	{
   		if(connections[index] != null)
   		{
   			connections[index].sendUdp(op_code, data);
   		}
   	}

   	public final void disconnect(int index)
   	{
   		Connection connection = connections[index]; //send/close が枠を空けても使えるように保持
   		if(connection != null)
   		{
   			//Disconnectパケット送信
   			connection.send((byte)4, null);
   			connection.close();
   			connections[index] = null;
   			System.out.println("Server userDisconnect : " + index);
   		}
   	}


    public final String getRemoteHost(int index)
    {
    	// Returns an empty string for an empty slot; UdpServer compares this value with the sender
    	// address of each datagram.
    	String ret = "";
    	if(connections[index] != null)
    	{
			//IPアドレスを取得
   			InetAddress addr = connections[index].socket.getInetAddress();
   			ret = addr.getHostAddress();
   		}
   		return ret;
   	}


	//サーバー起動
	public final void startServer(int port, int maxConnections, String key, int udpPort)
	{
	    this.maxConnections = maxConnections;
		this.port = port;
		connections = new Connection[this.maxConnections];
		for (int i = 0; i < this.maxConnections; i++) {
			connections[i] = null;
		}
		// An empty key counts as no key, so checkKeyword and applyKey skip their work.
		if(key != null && key.equals("")) {
			key = null;
		}
		this.key = key;

		// 受付開始
        accepting = true;
		// Starts run, the plain TCP accept loop, before the UDP and SSL listeners are created.
		this.start();
        if(udpPort > 0) {
            this.udpServer = new UdpServer(this, udpPort);
        }
		if(sslPort > 0) {
			Thread sslAccept = new Thread(new SslAcceptor(this));
			sslAccept.start();
		}
	}

	public final int countSessionUsers(int sessionId) {
		// Counts live slots in the table rather than reading sessionUserCounts.
		int count = 0;
		for(int i = 0; i < maxConnections; i++)
		{
			if(connections[i] != null && connections[i].sessionId == sessionId)
			{
				count++;
			}
		}
		return count;
	}

	//SSL初期化
	public final void initSsl(String keyStorePath, String keyStoreSecret, String trustStorePath, String trustStoreSecret, int port) {
		this.keyStorePath = keyStorePath;
		this.trustStorePath = trustStorePath;
		this.keyPassword = keyStoreSecret;
		this.trustPassword = trustStoreSecret;
		this.sslPort = port;
		// With a key store path, loads a PKCS#12 key store and a JKS trust store with their
		// passwords and builds a TLS context. With an empty path, it uses the JVM's default SSL
		// server socket factory. Failures are only logged and leave sslServerSocket null.
		if(!this.keyStorePath.equals("")) {
			try (FileInputStream keyStoreIn = new FileInputStream(this.keyStorePath);
				 FileInputStream trustStoreIn = new FileInputStream(this.trustStorePath)) {
				// インスタンス生成
				KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");

				// サーバー・シークレットキー デコード
				KeyStore keyStore = KeyStore.getInstance("pkcs12");
				keyStore.load(keyStoreIn, this.keyPassword.toCharArray());
				kmf.init(keyStore, this.keyPassword.toCharArray());

				// トラストストア デコード
				KeyStore trustStore = KeyStore.getInstance("JKS");
				trustStore.load(trustStoreIn, this.trustPassword.toCharArray());
				TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
				tmf.init(trustStore);

				// SSL ソケット
				SSLContext sslContext = SSLContext.getInstance("TLS");

				// SSLContextを初期化
				sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

				//  SSLServerSocketFactory を取得
				sslFactory = sslContext.getServerSocketFactory();

				sslServerSocket = (SSLServerSocket)sslFactory.createServerSocket(this.sslPort);
			} catch(Exception e) {
				System.out.println("initSSL exception: " + e.toString());
			}
		} else {
			try {
				ServerSocketFactory factory = SSLServerSocketFactory.getDefault();

				sslServerSocket = (SSLServerSocket)factory.createServerSocket(this.sslPort);
			} catch(Exception e) {
				System.out.println("initDefaultSSL exception: " + e.toString());
			}
		}
	}




	public final void run()
	{
		try
		{
   			System.out.println("starting server..." + port);
    		// Accept errors are swallowed so the loop keeps going; each pass sleeps 10 ms, and an
    		// exception outside the loop ends it and clears accepting.
    		serverSocket = new ServerSocket(port);
			while (accepting)
			{
				try
				{
					Socket socket = serverSocket.accept();
					boolean added = addConnection(socket);
					if (added == false)
					{
						socket.close();
					}
				}
				catch(java.net.SocketException e)
				{

				}
				catch(Exception ignored)
				{

				}
				Thread.sleep(10);
			}
	    }
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    }
		accepting = false;
	}
}
