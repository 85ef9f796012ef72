/*
 * Runs one client socket on its own thread. run reads the opening HTTP request, parses it as a
 * WebSocket handshake and writes the matching upgrade reply. When the server has a key, it then
 * checks a keyword frame, and after that it loops reading frames and dispatching each by its first
 * byte. send and sendUdp put an op-code byte in front of the data and pass the bytes through
 * applyKey; send also wraps them in the framing picked by the handshake's version, so request must
 * be parsed before send frames anything. close is reached from the error paths in run and send and
 * from NetServer, and it updates the owner's counters and slot table once.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class Connection extends Thread
{
	private NetServer owner					= null;
	private WebSocketHandshake request		= null;
	private boolean running					= false;
	/**
	 * Set to null by close after the socket is closed.
	 */
	public Socket  socket					= null;
	private InputStream input	 			= null;
	private OutputStream output 			= null;
	/**
	 * Milliseconds from System.currentTimeMillis, refreshed by touch on each send and received
	 * frame; set to 0 by close and by op code 3.
	 */
	public long lastActivity				= 0;
	/**
	 * Slot in owner.connections, stored by addConnection after the constructor has already started
	 * the thread; -1 until then.
	 */
	public int  index						= -1;
	/**
	 * Once true, later close calls return at once, and addConnection treats the slot as free.
	 */
	public boolean disconnected				= false;
	/**
	 * True only between a finished login in run and close, so the counter decrements in close
	 * happen only for connections that were counted.
	 */
	private boolean connected	 			= false;
	/**
	 * Client's UDP port, received with op code 5; sendUdp sends nothing while it is 0 or negative.
	 */
	private int udpPort	 					= 0;
	public int  sessionId				= 0;




	/**
	 * Starts the reading thread at once; run uses the socket and owner stored here.
	 */
	public Connection(Socket socket, NetServer owner)
	{
		this.owner = owner;
		this.socket = socket;
		running = true;
		start();
	}


    //=============================================================================
    // 文字列送信
    //=============================================================================
	public final boolean send(byte op_code, byte[] data)
	{
		// Returns false only when output is not open, which is before the handshake reply is
		// written or after close. If the write throws, the connection is closed but true is still
		// returned.
		boolean ret = true;
        byte[] buf;
   		try
   		{
   			if(output != null)
   			{
				//コマンドナンバのバイトと文字列より、送信バイトを生成
   				byte[] b = {op_code};
				// The payload is the op-code byte followed by data; for example, op 2 with a
				// 4-byte index gives 5 bytes before framing.
				buf = BinPack.concat(b, data);

				// The key is applied before framing, so only the payload is transformed; run
				// applies it to each payload after splitFrames removes the framing.
				applyKey(buf);
				// Version 1 wraps the bytes in a binary frame (opcode 0x02), version 2 uses the
				// text framing, and any other version writes the bytes unframed.
				if(request.version == 1) {
					buf = WebSocketHandshake.encodeFrame(buf, (byte)0x02);
				}
				else if(request.version == 2) {
					buf = WebSocketHandshake.frameText(buf);
				}
                output.write(buf);
                output.flush();
                yield();
                
                if(data != null)
                	System.out.println("send [" + index + "]>> [" + op_code + "] >>" + new String(data));
                else
                	System.out.println("send [" + index + "]>> [" + op_code + "] >> null");

                //最終メッセージ送受信時刻の更新
                touch();
   			}
   			else
   			{
   				System.out.println("send [" + index + "] <> out is null");
   				ret = false;
   			}
   		}
   		catch(Exception e)
   		{
   			System.out.println("send error to close: " + e.toString());
   			close();
   		}
   		return ret;
	}

	/**
	 * Cuts the bytes of one read into frame payloads according to the handshake version; returns
	 * null for empty input or an unknown version.
	 */
	private byte[][] splitFrames(byte[] buf) {
		if(buf == null || buf.length <= 0) {
			return null;
		}

		byte[][] ret = null;
		if(request.version == 1) {
			// p is a one-element array so decodeFrame can move the read offset forward in place;
			// the loop stops once the offset reaches the buffer length.
			int[] p = new int[]{0};
			List<byte[]> frames = new ArrayList<byte[]>(3);
			do {
				frames.add(WebSocketHandshake.decodeFrame(buf, p));
			} while(buf.length > p[0]);
			ret = frames.toArray(new byte[frames.size()][]);
		}
		else if(request.version == 2) {
			ret = WebSocketHandshake.splitFrames(buf);
		}
		return ret;
	}


    //=============================================================================
    // 通信切断
    //=============================================================================
	public final void close()
	{
		// Later calls return here, so the counters are decremented and the disconnect event is
		// queued at most once.
		if(disconnected == true)
		{
			return;
		}
		System.out.println("connectionClose : disconect_flg=" + disconnected + " , init_connect_flg=" + connected);

		if(disconnected == false)
		{
			disconnected = true;
			running = false;
		}

		// Only a connection that finished login was counted, so only it decrements connectionCount
		// and its session count and queues event 2.
		if(connected == true)
		{
			owner.connectionCount--;
			//切断イベントを登録
			owner.admin.addEventQ(2, index, null);
			connected = false;
			owner.sessionUserCounts[sessionId]--;
		}

		lastActivity = 0;

		// Output, input and socket are each closed in their own try, so a failure on one still
		// lets the rest close.
		try
		{
			if(output != null)
			{
				output.close();
				output = null;
			}
		}
		catch(Exception ignored)
		{
		}

		try
		{
			if(input != null)
			{
				input.close();
				input = null;
			}
		}
		catch(Exception ignored)
		{
		}

		try
		{
			if(socket != null)
			{
				socket.close();
				socket = null;
			}
		}
		catch(Exception ignored)
		{
		}

		//Connectionインスタンスを削除
		if(index >= 0 && owner.connections[index] != null)
		{
			// Frees the slot in the owner's table; while index is still -1 no slot is touched.
			owner.connections[index] = null;
		}
	}


    //=============================================================================
    // touch
    //=============================================================================
	private boolean touch() {
		lastActivity = System.currentTimeMillis();
		return true;
	}


    //=============================================================================
    // Connectionスレッド
    //=============================================================================
	public final void run()
	{
		boolean initFlg = false;

		//パケットサイズ
		int PACKETMAX = 1024;

		try
		{
			//パケット受信エリア
			byte [] buf = new byte[PACKETMAX];
			ByteArrayOutputStream rcvbuf = new ByteArrayOutputStream();

			//ハンドシェイク要求を受信
			input = socket.getInputStream();
			int packedSize = 0;
			// Reads until a chunk shorter than the 1024-byte buffer arrives and treats that as the
			// end of the request, so a request whose length is an exact multiple of 1024 waits for
			// another read.
			while((packedSize = input.read(buf)) > 0)
			{
				rcvbuf.write(buf, 0, packedSize);

				//受信サイズが最大パケットサイズより小さい場合は、これで終了
				if(packedSize < PACKETMAX)
				{
					break;
				}
			}

			//WebSocketHandshake.parse.
			request = WebSocketHandshake.parse(rcvbuf.toByteArray());
			if(request == null) {
				//アンマッチング
				//接続を切る
				close();
				return;
			}

			//ヘッダーが無い場合は接続を切る
			if(request.headers == null) {
				close();
				return;
			}

			byte[] response = null;
			if(request.version == 1) {
				String key = request.headers.getProperty("sec-websocket-key");
				// The accept value is the base64 of the SHA-1 of the client's Sec-WebSocket-Key
				// joined with the fixed GUID the WebSocket protocol defines.
				String resKey = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
				String sha1Key = BinPack.base64(BinPack.sha1(key + resKey));

				String responseString = "HTTP/1.1 101 Switching Protocols\r\n";
				responseString += "Upgrade: websocket\r\n";
				responseString += "Connection: Upgrade\r\n";
				responseString += "Sec-WebSocket-Accept: " + sha1Key + "\r\n";
				responseString += "\r\n";

				response = responseString.getBytes();
			}
			else if(request.version == 2) {
				// The version 2 reply echoes origin, host and path from the request, and the bytes
				// from computeChallenge are appended right after the blank line.
				String responseString = "HTTP/1.1 101 WebSocket Protocol Handshake\r\n";
				responseString += "Upgrade: websocket\r\n";
				responseString += "Connection: Upgrade\r\n";
				responseString += "Sec-WebSocket-Origin: " + request.headers.getProperty("origin") + "\r\n";
				responseString += "Sec-WebSocket-Location: ws://" + request.headers.getProperty("host") + request.headers.getProperty("path") + "\r\n";
				responseString += "\r\n";

				response = responseString.getBytes();
				byte[] challenge = request.computeChallenge();
				response = BinPack.concat(response, challenge);
			}


			//パケットを送信
			if(response != null) {
				// output is opened only here, so send returns false until the handshake reply has
				// been written.
				output = socket.getOutputStream();
				output.write(response);
				output.flush();
				yield();
				touch();
				initFlg = true;
			}

			// Clears the handshake bytes so they are not parsed as frames by the read loop.
			rcvbuf.reset();


			if(initFlg==true)
			{
				//サーバーパスワードが設定されているかチェック
				if(!checkKeyword())
				{
					// On a failed keyword check the client gets op 4 with no data, sent between
					// two 100 ms pauses, and then the connection is closed.
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						System.out.println("SVConnect.run.InterruptedException2 :" + e.toString());
					}
					//切断パケットを送信
					send((byte)4, null);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						System.out.println("SVConnect.run.InterruptedException2 :" + e.toString());
					}
					close();
					return;
				}
				touch();

				//クライアントログイン時の処理
				connected = true;
				//接続数のインクリメント
				owner.connectionCount++;

				// After this pause the client receives its slot index (op 2) and, when a UDP
				// server exists, that server's port as a short (op 6).
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					System.out.println("SVConnect.run.InterruptedException2 :" + e.toString());
				}
				touch();
				//接続IDを送信
				send((byte)2,  BinPack.intToBytes(index));
				//UDPポート番号を送信
				if(owner.udpServer != null) {
					send((byte)6,  BinPack.shortToBytes((short)owner.udpServer.port));
				}
				//EventQにイベント登録
				owner.admin.addEventQ(1, index, null);
				// New logins are counted in session 0, which is also the starting value of
				// sessionId.
				owner.sessionUserCounts[0]++;
				touch();
				//パケットが届いてるかと、切断フラグ監視
				while((owner.accepting) && (running))
				{
					if(input == null)
					{
						continue;
					}

					packedSize = 0;
					// Uses the same read rule as the handshake, but sleeps 1 ms after each full
					// 1024-byte chunk, so one pass can gather several frames for splitFrames.
					while((packedSize = input.read(buf)) > 0)
					{
						//受信文字列にパケットの内容を加える
						rcvbuf.write(buf, 0, packedSize);

						//受信サイズが最大パケットサイズより小さい場合は、これで終了
						if(packedSize < PACKETMAX)
						{
							break;
						}
						//コピーしたら眠る
						Thread.sleep(1);
					}

					byte[][] splits = splitFrames(rcvbuf.toByteArray());
					if(splits != null) {
						for(int i = 0; i < splits.length; i++) {
							applyKey(splits[i]);

							//最終送受信イベント発生時刻の更新
							touch();

							//先頭の１バイトを見てどのコマンドか調べる
							byte op_code = splits[i][0];
							// Op 0 is answered with op 1. Op 3 sets lastActivity to 0 and runs the
							// admin timeout check. Op 5 stores a short read at offset 1 as the UDP
							// port. Ops 20 and 21 queue events 3 and 4 when they carry a payload.
							// Other codes are ignored.
							if(op_code == 0) {
								//そのまま受け取りのみで返信
								send((byte)1, null);
							}
							//プレイヤを削除
							else if(op_code == 3) {
								//即切断させる
								lastActivity = 0;
								//タイムアウトチェック
								owner.admin.runTimeOutCheck();
							}
							//UDPのポート番号を受け取る
							else if(op_code == 5) {
								udpPort = BinPack.readShort(splits[i], 1);
								System.out.println("COM_CL_UDP_PORT :" + udpPort);
							}
							//Binaryデータをイベントに登録
							else if(op_code == 20 || op_code == 21) {
							    if(splits[i].length > 1) {
							        // The payload is everything after the op byte; a 5-byte frame
							        // gives a 4-byte payload, and a 1-byte frame queues nothing.
							        byte[] payload = BinPack.subArray(splits[i], 1, splits[i].length - 1);
							        if(op_code == 20) {
						                owner.admin.addEventQ(3, index, payload);
                                    } else {
						                owner.admin.addEventQ(4, index, payload);
                                    }
							    }
							}

							splits[i] = null;
						}
					}

					// リストバッファクリア
					rcvbuf.reset();

					//ちょっと眠る
					Thread.yield();
				}
				// Reached when accepting or running becomes false.
				close();
			}
		}
		catch(java.net.SocketException e)
		{
			System.out.println("SVConnect run : connectionClose " + e.toString());
			close();
		}
		catch(Exception e)
		{
			System.out.println("SVConnect null out: " + e.toString());
			try
			{
				close();
			}
			catch(Exception e2)
			{
				e.printStackTrace();
			}
		}
	}


	//=============================================================================
	// キーワード認証Check
	//=============================================================================
	private boolean checkKeyword() {
		// With no server key the check passes without reading anything.
		if(owner.key == null) {
			return true;
		}

		try {
			//認証時間指定
			long endtime = System.currentTimeMillis() + (1000 * 5);
			boolean loopflag = true;

			//パケット受信エリア
			byte [] buf = new byte[512];
			ByteArrayOutputStream rcvbuf = new ByteArrayOutputStream();
			do {
				yield();
				int packedSize = 0;
				while((packedSize = input.read(buf)) > 0)
				{
					rcvbuf.write(buf, 0, packedSize);

					if(packedSize < 512) {
						loopflag = false;
						break;
					}
				}

				yield();

				if(endtime < System.currentTimeMillis()) {
					//タイムアウト
					return false;
				}
			} while(loopflag);

			byte[][] splits = splitFrames(rcvbuf.toByteArray());
			if(splits != null) {
				// Only the first frame is decrypted and compared with the fixed string; any
				// further frames from the same read are dropped. Any exception makes the check
				// fail.
				applyKey(splits[0]);

				String check = new String(splits[0]);
				System.out.println("checkKeywordConnection : size = " + splits[0].length);
				System.out.println("key = ********");
				System.out.println("check = ********");
				//認証
				if("YOUR_HANDSHAKE_TOKEN".equals(check) ) {
					return true;
				}
			}
		} catch(Exception e) {
			System.out.println("SVConnect checkKeywordConnection : " + e.toString());
		}

		return false;
	}

	private void applyKey(byte[] buf) {
		// crypt changes buf in place using the server key; without a key, or with a null buf,
		// nothing changes.
		if(owner.key != null && buf != null) {
			BinPack.crypt(buf, owner.key.getBytes());
		}
	}


    //=============================================================================
    // UDP送信
    //=============================================================================
	public final void sendUdp(byte op_code, byte[] data)
	{
		// Nothing is sent until the client has reported its UDP port with op 5.
		if(udpPort <= 0) {
			return;
		}

   		try
   		{
			//コマンドナンバのバイトと文字列より、送信バイトを生成
   	  		byte[] header = {op_code, (byte)(index >> 8), (byte)index};
			byte buf[] = BinPack.concat(header, data);

			applyKey(buf);

			final ByteBuffer sendBuf = ByteBuffer.wrap(buf);

			// The datagram goes to the address of the TCP peer at its reported port, through the
			// UDP server's channel; any exception, including a missing UDP server, is only logged.
			InetSocketAddress socketAddress = new InetSocketAddress(socket.getInetAddress(), udpPort);
			owner.udpServer.channel.send(sendBuf, socketAddress);

			sendBuf.clear();

            if(data != null)
            	System.out.println("UDP_send [" + index + "]>> [" + op_code + "] >>" + new String(data));
            else
            	System.out.println("UDP_send [" + index + "]>> [" + op_code + "] >> null");

   		}
   		catch(Exception e)
   		{
   			System.out.println("send_udp_bin [" + index +"] <> out is null");
   		}
	}

}
