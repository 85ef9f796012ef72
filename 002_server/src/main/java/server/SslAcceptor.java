/*
 * Runs the TLS accept loop on its own thread for NetServer. It puts accepted sockets into the same
 * slot table as the plain listener, closes those that find no free slot, and stops once accepting
 * turns false.
 */
package server;

import java.net.Socket;

final class SslAcceptor implements Runnable
{
    private NetServer server = null;


    SslAcceptor(NetServer server) {
        this.server = server;
    }

    public final void run() {
		try
		{
			System.out.println("starting SSL server..." + this.server.sslPort);

			while (this.server.accepting)
			{
				try
				{
                    Socket socket = this.server.sslServerSocket.accept();
                    boolean added = this.server.addConnection(socket);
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

	}

}
