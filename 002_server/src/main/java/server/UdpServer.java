/*
 * Listens for datagrams on a non-blocking channel bound to all local interfaces. Each datagram is
 * passed through the server key and read as an op byte, a two-byte slot index and a payload. It is
 * forwarded as an admin event only when that slot holds a live connection and the sender's address
 * matches the connection's TCP peer, or that peer is 127.0.0.1. The constructor starts the thread
 * itself and reports progress through udpStatus, and Connection.sendUdp reuses the channel for
 * outgoing packets.
 */
package server;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public final class UdpServer implements Runnable {
    public NetServer server = null;
    public DatagramChannel channel;
    public DatagramSocket socket;
    public int port = 0;
    public boolean listening = false;
    public Thread thread = null;

    public UdpServer(NetServer serv, int port) {
        try {
            this.server = serv;
            this.server.udpStatus = 1;
            this.port = port;
            this.channel = DatagramChannel.open();
            // Non-blocking, so receive returns null when no datagram is waiting and the loop just
            // sleeps 1 ms.
            channel.configureBlocking(false);
            socket = channel.socket();
            socket.setBroadcast(true);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[]{0, 0, 0, 0}), this.port));
            listening = true;
            thread = new Thread(this);
            thread.start();
        } catch (Exception e) {
            System.out.println("UDPServer constracter : " + e.toString());
            this.server.udpStatus = -1;
        }
    }

    public final void run() {
        String addr = "";
        this.server.udpStatus = 2;
        try {
            // A datagram longer than 1024 bytes is cut to the buffer size by receive.
            ByteBuffer rcvbuf = ByteBuffer.allocate(1024);
            while (listening) {
                final SocketAddress sender = channel.receive(rcvbuf);
                if (sender != null) {
                    //送信元アドレスを取得
                    InetAddress senderAddress = (sender instanceof InetSocketAddress) ? ((InetSocketAddress) sender).getAddress() : null;
                    if (senderAddress != null) {
                        addr = senderAddress.getHostAddress();
                    }
                    rcvbuf.flip();
                    byte[] packet = new byte[rcvbuf.remaining()];
                    rcvbuf.get(packet);
                    if(server.key != null)
					{
						BinPack.crypt(packet, server.key.getBytes());
					}
					// For a packet starting 20, 0x01, 0x2C, the index is 300 and the data starts
					// at byte 3. Op 20 queues event 5, and any other op queues event 6.
					if(packet.length >= 3) {
						byte[] data = BinPack.subArray(packet, 3, packet.length - 3);
						int index = BinPack.readShort(packet, 1);
						// The slot must be in range, occupied, and still hold a connection that
						// carries the same index.
						if(index >= 0 && index < server.maxConnections && server.connections[index] != null && server.connections[index].index == index) {
                            //send UDP Bin
                            if (server.getRemoteHost(index).equals("127.0.0.1") || addr.equals(server.getRemoteHost(index))) {
                                System.out.println("UDPServer_Receive OK con_id=" + index + " : size=" + data.length);
                                if (packet[0] == 20) {
                                    server.admin.addEventQ(5, index, data);
                                } else {
                                    server.admin.addEventQ(6, index, data);
                                }
                            }
                        }
                    }

                    // Reset only after a datagram was read, ready for the next receive.
                    rcvbuf.clear();
                }

                Thread.sleep(1);
            }
        } catch (Exception e) {
            System.out.println("UDPServer: " + e.toString());
            e.printStackTrace();
        }

        // Reached when listening is cleared or an exception ends the loop; the bound socket is
        // then closed.
        listening = false;
        if(socket != null) {
        	socket.close();
        }

    }
}
