/*
 * Binds a UDP port for the given client connection and runs a daemon thread that receives
 * datagrams, removes the keyword XOR, strips the 3-byte head and queues the rest on the owner as a
 * text or binary event. close() ends the loop by closing the channel. The state field on the
 * connection records each stage.
 */
package client;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/*
 * クライアントの UDP ポート: サーバーへ送る口と、サーバーからのデータグラムの受信スレッド
 * udpState: 1 オープン, 2 受信中, -1 失敗, 0 クローズ
 */
public final class UdpChannel implements Runnable {

	public ClientConnection connection = null;
	public DatagramChannel channel = null;
	private Thread thread = null;

	public UdpChannel(ClientConnection connection, int port) {
		this.connection = connection;
		try {
			channel = DatagramChannel.open();
			channel.socket().bind(new InetSocketAddress(port));
			connection.udpState = 1;
			thread = new Thread(this);
			thread.setDaemon(true); // 接続できなかった時もプログラムを終了させる
			thread.start();
		} catch(Exception e) {
			// A bind failure leaves no thread and state -1, as when the port is one the server
			// already holds.
			connection.udpState = -1;
		}
	}

	@Override
	public final void run() {
		connection.udpState = 2;
		// receive cuts a datagram larger than 1024 bytes to the buffer size and discards the rest.
		ByteBuffer rcvbuf = ByteBuffer.allocate(1024);
		try {
			while(channel.isOpen()) {
				rcvbuf.clear();
				channel.receive(rcvbuf);
				rcvbuf.flip();
				byte[] buf = new byte[rcvbuf.remaining()];
				rcvbuf.get(buf);
				String keyword = connection.keyword;
				if(keyword != null) {
					BinPack.applyKey(buf, keyword.getBytes());
				}
				/* {op, id >> 8, id, payload} */
				if(buf.length >= 3) {
					byte[] data = BinPack.subArray(buf, 3, buf.length - 3);
					connection.owner.addEventQ(buf[0] == ClientConnection.COM_SV_ECHO ? CLAdmin.EVEQ_TEXT : CLAdmin.EVEQ_BINARY, data);
				}
			}
		} catch(Exception e) {
		}
		connection.udpState = 0;
	}

	public final void close() {
		try {
			channel.close();
		} catch(Exception e) {
		}
		connection.udpState = 0;
	}
}
