/*
 * Wraps a NetServer with three pieces: a fixed 512-slot ring buffer of received events, a send
 * buffer of packed binary values, and a background thread that closes stale connections. Received
 * events enter through addEventQ; callers read the head entry with the getQueue* methods and then
 * call addQueueCount to move on. Outgoing data is built with the pushBin* methods and sent with a
 * sendBin variant, which tags it with status byte 21 and clears the buffer; text goes out as
 * status 20. openServer starts the sweep thread, and Release or closeServer stops it.
 */
package server;

import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class SVAdmin implements Runnable
{
	//イベントキュー
	private int[] queueCodes = null;    //受信data種別
	/**
	 * The three queue arrays are parallel: slot i of each holds one event.
	 */
	private int[] queueConIds = null;   //接続id
	private byte[][] queueVals = null;  //受信値
	/**
	 * Slot that addEventQ writes next.
	 */
	private int queueTail = 0;          //キュー 先端
	/**
	 * Oldest unread slot; every getQueue* accessor reads this index.
	 */
	private int queueHead = 0;          //キュー 後方
        /**
         * Number of stored events, kept separately because head equals tail both when the queue is
         * empty and when it is full.
         */
        private int queueCount = 0;         //キュー内データ数 
	
	//スケジューリング用
	private boolean timeoutRequested = false; //タイムアウトチェック 起動フラグ
	/**
	 * Milliseconds between sweeps, also used as the sleep length in run.
	 */
	private static long checkInterval = 5000; //タイムアウトチェック間隔
	
	// TCPイベント
	public NetServer netServer = null;
	
	//送信binary
	private BinPack binPack = null;                  
	
	//スケジューリングスレッド
	private Thread serverThread = null;
	
  // ----------------------------------------------------------------------------------
	// コンストラクタ
  // ----------------------------------------------------------------------------------
	public SVAdmin()
	{
		Init();
	}

  // ----------------------------------------------------------------------------------
	// コンストラクタ (debug_flgがtrueの時、標準出力をserver_debug.logへ切り替え)
  // ----------------------------------------------------------------------------------
	public SVAdmin(boolean debug_flg )
	{
		// When the flag is set, standard output is redirected to a log file before Init; if the
		// file cannot be opened, the trace is printed and output stays unchanged.
		if( debug_flg ){
			try{
				PrintStream ps = new PrintStream( "server_debug.log" );
				System.setOut(ps);
			}catch( Exception e ){ e.printStackTrace(); }
		}

                // クライアントからの受信イベントを処理するキュー領域初期化
		Init();
	}

  // ----------------------------------------------------------------------------------
	// 初期化
	//  - キューの確保、初期化
  // ----------------------------------------------------------------------------------
	public void Init()
	{
	        // Calling Release first means that a repeated Init shuts down any existing NetServer
	        // and interrupts the old thread before the state is replaced.
	        Release();
		// The capacity of 512 must match the modulus in addEventQ and addQueueCount and the loop
		// bound in Release.
		queueCodes = new int[512];
		queueConIds = new int[512];
		queueVals = new byte[512][];
		queueTail = 0;
		queueHead = 0;
                queueCount = 0;
			
		binPack = new BinPack(); 

		// The NetServer gets a reference back to this admin.
		netServer = new NetServer(this); 
	}

  // ----------------------------------------------------------------------------------
	// リリース
	//  - キューの解放
  // ----------------------------------------------------------------------------------
	public void Release()
	{
	   // The server is shut down before the queue is cleared; setting netServer to null also ends
	   // run's loop and Main's loop.
	   if(netServer != null){
		      netServer.shutdown();
		      netServer=null;
	   }

		if(queueCodes != null){
			// Clears every slot so that no received byte arrays stay referenced.
			for(int i = 0; i < 512; i++){
				queueCodes[i] = 0;
				queueConIds[i] = 0;
				queueVals[i] = null;
			}
		}

	        // After this the queue arrays are gone, so Init must run again before any queue method
	        // or push/send method is used.
	        queueCodes = null;
		queueVals = null;
		queueTail = 0;
		queueHead = 0;
		queueCount = 0;
		binPack = null; 
		
		if(serverThread != null)
		{
		  // Wakes run from its sleep so that it sees netServer is null and exits.
		  serverThread.interrupt();
			serverThread = null;
		}
	}
	//================================================================================
//-----------------------------------------------------------------------------
// サーバー管理用
//-----------------------------------------------------------------------------
	//Threadループ
	@Override
	public void run() 
	{
		// Starting at 0 makes the first pass sweep at once.
		long timestamp = 0;
		try
		{
			// The thread lives only while the server exists and is accepting.
			while(netServer != null && netServer.accepting)
			{
			 	     // A sweep runs when the next due time has passed or one was requested.
			 	     if(timestamp < System.currentTimeMillis() || timeoutRequested == true)
			 	     {
			 		     // Reads the field once, so the whole sweep works on the same server
			 		     // object.
			 		     NetServer server = netServer;
			 		     long now = System.currentTimeMillis();
			 		     if(server.connections != null)
			 		     {
			 			     for(int i = 0; i < server.maxConnections; i++)
			 			     {
			 				     if(server.connections[i] != null) 
			 				     {
			 					boolean alive = false;
			 					Connection conn = server.connections[i];
			 					// A connection is kept only if it was active within the last 10000
			 					// ms and its socket is still connected and not marked
			 					// disconnected. For example, with lastActivity=1000 it survives at
			 					// now=11000 but is closed at now=11001.
			 					if(conn.lastActivity + 10000 >= now){
			 					   if( conn.socket != null && conn.socket.isConnected() && !conn.disconnected)
			 							alive = true;
			 					} 	     
			 					
                                                        if(alive == false)
			 					{
			 					  // The connection is closed before its slot is freed by setting
			 					  // it to null.
			 					  server.connections[i].close();
			 					  server.connections[i] = null;
			 					}
			 				     }
			 			     }
			 		     }

			 		      // Schedules the next sweep one interval later and clears any pending
			 		      // request.
			 		      timestamp = System.currentTimeMillis() + checkInterval;
			 		      timeoutRequested = false;
			 	     }
			 	     else
			 	     {
                                       try{
			 		       // Sleep is cut short by runTimeOutCheck or Release; after waking, the
			 		       // loop checks its exit condition and the due time again.
			 		       Thread.sleep(checkInterval);       // 割り込み可能スリープ
				     }catch (InterruptedException e) {}  // 割り込みがあった場合はこの例外がスローされる
			      }		
			}
		}
		catch(Exception e) {};
	}

  // ----------------------------------------------------------------------------------
	//接続タイムアウトチェックリクエスト発行(即時)
  // ----------------------------------------------------------------------------------
	public void runTimeOutCheck(){
	   // The flag is set before the interrupt so that the woken thread sweeps at once;
	   // serverThread exists only after openServer.
	   timeoutRequested = true;
		 serverThread.interrupt(); 
	}
	
//-----------------------------------------------------------------------------
// 受信ステータスキューの追加
//-----------------------------------------------------------------------------
  // ----------------------------------------------------------------------------------
	//受信ステータスキューの追加 
	//  int code:VALUE状態 con_id:接続ID byte[]:送信binary 
  // ----------------------------------------------------------------------------------
	public void addEventQ(int code, int con_id, byte[] val)
	{
		// When the queue is full, the new event is dropped without notice.
		if(queueCount >= 512)
			return;
		queueCodes[queueTail] = code;
		queueConIds[queueTail] = con_id;
		queueVals[queueTail] = val;
		// The index wraps around, so tail 511 advances to 0.
		queueTail = (queueTail + 1) % 512;
                queueCount++;
	}

//=============================================================================
// Binary packaging and depackaging 
//-----------------------------------------------------------------------------
// Push scalar value to binary 
//-----------------------------------------------------------------------------
	public void clearBin(){binPack.buffer.reset();}

  // ----------------------------------------------------------------------------------
	public void pushBinByte(byte val)
	{
		try{ binPack.buffer.write(val); }catch(Exception e){}; 
	}

  // ----------------------------------------------------------------------------------
	public void pushBinShort(short val)
	{
		try{binPack.buffer.write(BinPack.shortToBytes(val));}catch(Exception e){};
	}

  // ----------------------------------------------------------------------------------
	public void pushBinInt(int val)
	{
		try{binPack.buffer.write(BinPack.intToBytes(val));}catch(Exception e){}; 
	}

  // ----------------------------------------------------------------------------------
	public void pushBinLong(long val)
	{
		try{binPack.buffer.write(BinPack.longToBytes(val));}catch(Exception e){};
	}

  // ----------------------------------------------------------------------------------
	public void pushBinFloat(float val)
	{
		try
		{
			// ByteBuffer defaults to big-endian, so the float is written as its 4 IEEE-754 bytes
			// with the high byte first.
			binPack.buffer.write(ByteBuffer.allocate(Float.SIZE / 8).putFloat(val).array());
		}
		catch(Exception e){};
	}
//-----------------------------------------------------------------------------
// Send binary
//-----------------------------------------------------------------------------
  // ----------------------------------------------------------------------------------
	public void sendBin(int con_id)
	{
		// Status 21 marks the payload as binary. The buffer is cleared afterwards, so the next
		// push starts a new packet.
		netServer.sendTo(con_id, (byte) 21, binPack.toBytes()); //送信 ステータスをバイナリとする
		clearBin();
	}

  // ----------------------------------------------------------------------------------
	public void sendBinALL()
	{
		netServer.broadcast((byte) 21, binPack.toBytes()); //送信 ステータスをバイナリとする
		clearBin();
	}
	
  // ----------------------------------------------------------------------------------
	public void UDP_sendBin(int con_id)
	{
		netServer.sendToUdp(con_id, (byte) 21, binPack.toBytes()); //UDP送信
		clearBin();
	}

  // ----------------------------------------------------------------------------------
	public void UDP_sendBinALL()
	{
		netServer.broadcastUdp((byte) 21, binPack.toBytes()); //UDP送信
		clearBin();
	}
	
  // ----------------------------------------------------------------------------------
	public void sendBin(int con_id, byte val[])
	{
		// Sends the caller's array as it is, without touching the shared send buffer.
		netServer.sendTo(con_id, (byte) 21, val); 
	}

  // ----------------------------------------------------------------------------------
	public void UDP_sendBin(int con_id, byte val[])
	{
		netServer.sendTo(con_id, (byte) 21, val); //TCPで送信
	}
//-----------------------------------------------------------------------------
// Send ascii buffer (not binary)
//-----------------------------------------------------------------------------
  // ----------------------------------------------------------------------------------
	public void sendMessage(int con_id, String msg)
	{
		// String.getBytes uses the platform default charset, so the receiver must decode with the
		// same one.
		netServer.sendTo(con_id, (byte) 20, msg.getBytes()); //送信 ステータスをメッセージとする
	}
	
  // ----------------------------------------------------------------------------------
	public void UDP_sendMessage(int con_id, String msg)
	{
		netServer.sendToUdp(con_id, (byte) 20, msg.getBytes());
	}

  // ----------------------------------------------------------------------------------
	public void sendAllMessage(String msg)
	{
		netServer.broadcast((byte) 20, msg.getBytes()); //送信 ステータスをメッセージとする
	}

  // ----------------------------------------------------------------------------------
	public void UDP_sendAllMessage(String msg)
	{
		netServer.broadcastUdp((byte) 20, msg.getBytes()); //UDP送信
	}
//=============================================================================
// Recieved binary packaging and depackaging 
//-----------------------------------------------------------------------------
// Get recieved code of event
//-----------------------------------------------------------------------------
  // ----------------------------------------------------------------------------------
	public int getQueueCode(){return queueCodes[queueHead];}

  // ----------------------------------------------------------------------------------
	public int getQueueConID(){return queueConIds[queueHead];}

//-----------------------------------------------------------------------------
// Get recieved byte buffer and convert buffer to values
//-----------------------------------------------------------------------------
  // ----------------------------------------------------------------------------------
	public String getQueueVal_str(){return new String(queueVals[queueHead]);}

  // ----------------------------------------------------------------------------------
	public byte[] getQueueVal_bin(){return  queueVals[queueHead];}

  // ----------------------------------------------------------------------------------
	public byte getQueueVal_byte(int offset){ return queueVals[queueHead][offset];}	

  // ----------------------------------------------------------------------------------
	public short getQueueVal_short(int offset){return BinPack.readShort(queueVals[queueHead], offset);}

  // ----------------------------------------------------------------------------------
	public int getQueueVal_Int(int offset)
	{
	  // Rebuilds a big-endian int from 4 bytes. The & 0xFF stops negative bytes from
	  // sign-extending. For example, bytes 00 00 30 39 give 12345, the value Main sends.
	  return (queueVals[queueHead][offset] & 0xFF) << 24 | (queueVals[queueHead][offset + 1] & 0xFF) << 16
									| (queueVals[queueHead][offset + 2] & 0xFF) << 8 | (queueVals[queueHead][offset + 3] & 0xFF);
	}

  // ----------------------------------------------------------------------------------
	public long getQueueVal_Long(int offset)
	{
		return BinPack.readLong(queueVals[queueHead], offset);
	}

  // ----------------------------------------------------------------------------------
	public float getQueueVal_Float(int offset)
	{
	  // wrap sets the position to offset, so getFloat reads 4 big-endian bytes starting there.
	  return ByteBuffer.wrap(queueVals[queueHead], offset, Float.SIZE / 8).getFloat();
	}

  // ----------------------------------------------------------------------------------
	public double getQueueVal_Double(int offset)
	{
	  // Reads 8 big-endian bytes starting at offset.
	  return ByteBuffer.wrap(queueVals[queueHead], offset, Double.SIZE / 8).getDouble();
	}

  // ----------------------------------------------------------------------------------
	public int getRecieveBinSize(){return queueVals[queueHead].length;}

//=============================================================================
//-----------------------------------------------------------------------------
// Data retrieval, manipulation of queue
//-----------------------------------------------------------------------------
  // ----------------------------------------------------------------------------------
	public void addQueueCount()
	{
		// Dequeues the head event: it resets the slot (connection id becomes -1) and advances the
		// head with wrap-around. When the queue is empty, this does nothing.
		if(queueCount > 0)
		{
			queueCodes[queueHead] = 0;
			queueConIds[queueHead] = -1;
			queueVals[queueHead] = null;
			queueHead = (queueHead + 1) % 512;
			queueCount--;
		}
	}
  // ----------------------------------------------------------------------------------
	public int getQueueCount(){  return queueCount;}

//-----------------------------------------------------------------------------
// Server Setting and open
//-----------------------------------------------------------------------------
  // ----------------------------------------------------------------------------------
	public void setSSLServerSetting(String p12_name, String p12_pass, String jks_name, String jks_pass, int port)
	{
		netServer.initSsl(p12_name, p12_pass, jks_name, jks_pass, port);
	}

  // ----------------------------------------------------------------------------------
	public void openServer(int port, int max_user, String keyword, int udp_port)
	{
		// The sweep thread starts only after startServer, because run exits at once unless the
		// server is accepting.
		netServer.startServer(port, max_user, keyword, udp_port);
		
	        serverThread = new Thread(this);
		serverThread.start();
	}

//-----------------------------------------------------------------------------
// Server release
//-----------------------------------------------------------------------------
  // ----------------------------------------------------------------------------------
	public void closeServer()
	{
		// Unlike Release, this keeps netServer and the queue, so Main's loop, which tests
		// netServer for null, keeps running.
		netServer.shutdown();
		serverThread.interrupt();
	}

//-----------------------------------------------------------------------------
// Connection management
//-----------------------------------------------------------------------------
  // ----------------------------------------------------------------------------------
	public int getUserConnectionNum(){return netServer.connectionCount;}

  // ----------------------------------------------------------------------------------
	public boolean checkUserConnection(int con_id)
	{
	   NetServer server = netServer;  
	   boolean ret = false;
		
	   // con_id is used directly as an index into connections, so it must lie within that array.
	   if(server.connections[con_id] != null)
	    ret = true;
	   
	   return ret;
	}

  // ----------------------------------------------------------------------------------
	public String getUserIP(int con_id){
	  return netServer.getRemoteHost(con_id);
	}

  // ----------------------------------------------------------------------------------
	public void userDisconnect(int con_id)
	{
		netServer.disconnect(con_id);
	}
//-----------------------------------------------------------------------------
// Server error
//-----------------------------------------------------------------------------
  // ----------------------------------------------------------------------------------
	public int serverErrorCheck()
	{
		int error_code = 0;
		
		// Returns 1 if the server is gone, not accepting, or the sweep thread has died, and 0
		// otherwise.
		if(netServer == null || netServer.accepting != true || serverThread.isAlive() != true)
	    error_code = 1;
		
	 	return error_code;
	}

  // ----------------------------------------------------------------------------------
	public int getUDPState(){
	  
	  // Returns 0 when no server exists.
	  if(netServer != null)
	    return netServer.udpStatus;
	  else
	    return 0;
	}

  // ----------------------------------------------------------------------------------
	public static String getLocalIP()
	{
		// Returns an empty string if the local host cannot be resolved.
		String ip = "";
		try
		{
			InetAddress inAddr = InetAddress.getLocalHost();
			ip = inAddr.getHostAddress();
		}
		catch(UnknownHostException e)
		{
			e.printStackTrace();
		}
		return ip;
	}
////////////////////////////////////////////////////////////////////////////////

//-----------------------------------------------------------------------------
// User Session management
//-----------------------------------------------------------------------------
  // ----------------------------------------------------------------------------------
	public int  getUserSessionID(int con_id)
	{
		// Returns -1 when the slot holds no connection.
		int session_id = -1;
		if(netServer.connections[con_id] != null)
		   session_id = netServer.connections[con_id].sessionId;
		   
		return session_id;
	}

  // ----------------------------------------------------------------------------------
	public void setUserSessionID(int con_id, int session_id)
	{
	    NetServer server = netServer;
			//セッションIDの有効に在範囲があれば、セッションカウント(クライアント数カウント)を足しこんで振りなおす。
			if(server.connections[con_id] != null && session_id < server.sessionCount)
			{
			  server.sessionUserCounts[server.connections[con_id].sessionId]--;
				server.connections[con_id].sessionId = session_id;
				server.sessionUserCounts[server.connections[con_id].sessionId]++;
			}
	}

  // ----------------------------------------------------------------------------------
	public int getSessionUserCount(int session_id){return netServer.countSessionUsers(session_id);}

  // ----------------------------------------------------------------------------------
	public int[] getSessionUserList(int session_id)
	{
	  NetServer server = netServer;
	  // The member count from countSessionUsers sizes the result, and the loop then fills it with
	  // each member's index field. The method returns null when the session has no users.
	  int userNum = netServer.countSessionUsers(session_id);

		int index = 0;
		int[] list = null;
		
		if(userNum > 0)
		{
		 	list = new int[userNum]; 
			for(int iu = 0; iu < server.maxConnections; iu++)
		 		{
		 			if(server.connections[iu] != null && server.connections[iu].sessionId == session_id)
					{
		 				list[index] = server.connections[iu].index; 
		 			  index++;
					}
		 		}
		}
		
		return list;
	}
	
	/**
	 * Uses two passes over the session counts: the first counts sessions with at least one user,
	 * and the second fills their ids in ascending order. For example, counts {0,2,1} give [1,2].
	 * The method returns null when every session is empty.
	 */
	public int[] getSessionList()
	{
	  NetServer server = netServer;

	  int session_count = 0;
		for(int i = 0; i < server.sessionCount; i++)
	  {
	    if(server.sessionUserCounts[i] > 0) 
			  session_count++;
	  }
	  
	  int index = 0;
	  int[] list = null;
		 
		if(session_count > 0 )
		{
		   list = new int[session_count];
		 	 for(int i = 0; i < server.sessionCount; i++)
			 {
			   if(server.sessionUserCounts[i] > 0) 
				 {
				   list[index] = i;
					 index++;
				 }
	     }
		}
	
	  return list;
	}

  // ----------------------------------------------------------------------------------
	public void sendMessageSession(int session_id, String msg)
	{
		// Sends the text over TCP with status 20 to every live connection whose sessionId matches.
		for(int iu = 0; iu < netServer.maxConnections; iu++)
		 {
		 		if(netServer.connections[iu] != null && netServer.connections[iu].sessionId == session_id) 
		 			netServer.sendTo(netServer.connections[iu].index, (byte) 20, msg.getBytes()); 
		 }	
	}

  // ----------------------------------------------------------------------------------
	public void sendBinSession(int session_id)
	{
		// Every member gets the same buffered bytes because the buffer is cleared only once, after
		// the loop.
		for(int iu = 0; iu < netServer.maxConnections; iu++)
		 {
		 		if(netServer.connections[iu] != null && netServer.connections[iu].sessionId == session_id) 
		 			netServer.sendTo(netServer.connections[iu].index, (byte) 21, binPack.toBytes()); 
		 }	
		
		clearBin();
	}
	
  // ----------------------------------------------------------------------------------
	public void UDP_sendBinSession(int session_id)
	{
		// Works like sendBinSession but sends over UDP; the buffer is again cleared once, after
		// all members are served.
		for(int iu = 0; iu < netServer.maxConnections; iu++)
		 {
		 		if(netServer.connections[iu] != null && netServer.connections[iu].sessionId == session_id) 
		 			netServer.sendToUdp(netServer.connections[iu].index, (byte) 21, binPack.toBytes()); 
		 }	
		
		clearBin();
	}
	
  // ----------------------------------------------------------------------------------
	public void UDP_sendMessageSession(int session_id, String msg)
	{
		// Sends the text over UDP with status 20 to each matching connection.
		for(int iu = 0; iu < netServer.maxConnections; iu++)
		 {
		 		if(netServer.connections[iu] != null && netServer.connections[iu].sessionId == session_id) 
		 			netServer.sendToUdp(netServer.connections[iu].index, (byte) 20, msg.getBytes()); 
		 }	
	}
}
