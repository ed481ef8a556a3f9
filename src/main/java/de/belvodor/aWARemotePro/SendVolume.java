/*
 * Sends a volume value on its own thread: run opens a new TCP connection, writes setVolume and
 * then the value as UTF-16LE lines, and closes it; errors are only printed.
 */
package de.belvodor.aWARemotePro;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class SendVolume extends Thread 
{
	String volume, ip; 
	int port;
	
	public SendVolume (String vol, String Ip, int port)
	{
		volume = vol;
		ip = Ip;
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
			
	    	out.println("setVolume");
	    	out.println(volume);
	    	
	    	out.flush();
				
			out.close();
			theSocket.close();
		} 
		catch (Exception e) { e.printStackTrace(); }
	}
}
