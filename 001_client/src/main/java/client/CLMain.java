/*
 * Console test client that connects over TLS using the JVM default context, then reads lines from
 * standard input until the connection stops or reaches a failed or closed state. "b" sends the int
 * 12345 as a binary packet. "re" calls openConnection again, which does nothing while still
 * connected. Any other line goes out as a UDP message.
 */
package client;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class CLMain {
	
	private static CLAdmin admin = null;
	
	public static void main(String[] argv) {

		admin = new CLAdmin();
		admin.setSSLClientSetting("","","","");
		admin.openConnection("localhost", 8082, "game_test", 8083); // UDP 8083 (サーバーの UDP 8081 と別のポート)
		BufferedReader reader = null;
		String str = "";
		try {
			 reader = new BufferedReader(new InputStreamReader(System.in));
			 while(admin.connection.running == true)
			 {
				 try
				 {
					 if(admin.connection.state != ClientConnection.CON_INIT_TCP && admin.connection.state != ClientConnection.CON_CLOSE)
					 {
						 str = reader.readLine();
						 if(str != null) {
							 if(str.equals("b")) {
								 admin.pushBinInt(12345);
								 admin.sendBin();
							 } else if(str.equals("re")) {
								 admin.openConnection("localhost", 8080, "test", 8081);
							 } else {
								 admin.UDP_sendMessage(str);
							 }
						 }
						 Thread.yield();
					 } else {
						 break;
					 }
				 }
				 catch(Exception e)
				 {
				 }
			 }
		} catch(Exception e) {
		}
	}

}
