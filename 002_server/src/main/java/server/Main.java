/*
 * Runs a console-driven test of the server. It starts an SVAdmin with fixed ports and then reads
 * lines from standard input. "q" releases the server, "b" broadcasts one packed int over TCP, and
 * any other line is broadcast as UDP text. The loop runs until Release sets admin.netServer to
 * null.
 */
package server;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Main
{
	private static SVAdmin admin = null; //サーバ管理用インスタンス
	
  // ----------------------------------------------------------------------------------
  // サーバ簡易テスト用 のmain定義です。
	// サーバサイドからの入力を受け付け、キーボードの入力をそのまま接続ユーザに送信します。
	// 'q'を入力することで接続が解除され、サーバが終了します。
	// 'b'を入力することでバイナリ送信テストが可能です。
  // ----------------------------------------------------------------------------------
	public static void main(String argv[])
	{
		admin = new SVAdmin();	
		
    admin.setSSLServerSetting("", "", "", "", 8082); //ssl通信設定
		admin.openServer(8080, 10, "game_test", 8081); // TCP8080, 最大ユーザ数10, キーワードと UDP8081 でサーバを起動します。
		
		BufferedReader br = new BufferedReader( new InputStreamReader(System.in) );

		String line = "";
		
	 	 // サーバが動作している間まわします。
		while(admin.netServer != null)
		{
		 	 // キーボードからの入力
			try
			{
				if( (line = br.readLine()) != null)
				{
  				// Release sets admin.netServer to null, which ends the while loop and lets main
  				// return.
  				if( line.equals("q"))      //qが入力されたら終了とします。
  				  admin.Release();
  				else if( line.equals("b")) //bが入力された時はバイナリを送信します。
  				{
  				  // pushBinInt only appends 4 bytes to the shared send buffer; sendBinALL then
  				  // broadcasts those bytes and empties the buffer, so this order is required.
  				  admin.pushBinInt(12345);
  				  admin.sendBinALL();
  				} else //何か入力されたらそのまま送信します。
  				  admin.UDP_sendAllMessage(line);
  			}
				Thread.yield();
			}
			catch(Exception e)
			{
				};
			}
			
		
	}


}
