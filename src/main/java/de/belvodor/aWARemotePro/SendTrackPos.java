/*
 * Sends a track position on its own thread: run connects to the given host and port, writes setPos
 * and then the position as two UTF-16LE lines, and closes the connection.
 */
package de.belvodor.aWARemotePro;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class SendTrackPos extends Thread
{
	String pos, ip;
	int port;
	
	public SendTrackPos (String pos, String Ip, int port)
	{
		this.pos = pos;
		ip = Ip;
		this.port = port;
	}
	
	@Override
	public void run() 
	{
		// Any exception is printed and dropped; the caller is not told.
		try 
		{
			Socket theSocket = new Socket(ip, port);
			
			OutputStreamWriter os = new OutputStreamWriter(theSocket.getOutputStream(), "UTF-16LE");
			PrintWriter out = new PrintWriter(os, true);
			
	    	out.println("setPos");
	    	out.println(pos);
	    	
	    	out.flush();
	    					
			out.close();
			theSocket.close();
		} 
		catch (Exception e) { e.printStackTrace(); }
	}
}
