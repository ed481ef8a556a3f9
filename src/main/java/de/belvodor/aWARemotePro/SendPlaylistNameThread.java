/*
 * Runs on its own thread and sends one command over a new TCP connection: the line savePlaylist,
 * then the stored name, both written as UTF-16LE text; it then closes the connection.
 */
package de.belvodor.aWARemotePro;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class SendPlaylistNameThread extends Thread
{
	String name, ip;
	int port;
	
	public SendPlaylistNameThread (String value, String ip, int port)
	{
		name = value;
		this.ip = ip;
		this.port = port;
	}
	
	@Override
	public void run() 
	{
		try 
		{
			Socket theSocket = new Socket(ip, port);
			
			OutputStreamWriter os = new OutputStreamWriter(theSocket.getOutputStream(), "UTF-16LE");
			PrintWriter out = new PrintWriter(os, true);
			
	    	out.println("savePlaylist");
	    	out.println(name);
	    	
	    	out.flush();
	    					
			out.close();
			theSocket.close();
		} 
		catch (Exception e) { e.printStackTrace(); }
	}
}
