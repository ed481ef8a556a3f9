/*
 * Sends one message over a new TCP connection per thread, so start() keeps the network work off
 * the caller's thread.
 */
package de.belvodor.aWARemotePro;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class SendMsgThread extends Thread {

	String msg,ip;
	int port;
	public SendMsgThread(String msg,String ip,int port){
		this.msg = msg;
		this.ip = ip;
		this.port = port;
	}
	
	public void run(){ 
		try {
			Socket theSocket = new Socket(ip,port);
			// Encodes the message as UTF-16LE, and println appends the line separator. Failures
			// are only printed.
			OutputStreamWriter os = new OutputStreamWriter(theSocket.getOutputStream(),"UTF-16LE");
			PrintWriter out = new PrintWriter(os,true);
			out.println(msg);
			out.flush();
			out.close();
			theSocket.close();
		} catch (Exception e1) {
			e1.printStackTrace();
		} 
	}	
}
