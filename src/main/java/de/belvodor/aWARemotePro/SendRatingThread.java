/*
 * Sends a rating on its own thread: run opens a new TCP connection, writes the line setRating and
 * then the rating text, both as UTF-16LE, and closes.
 */
package de.belvodor.aWARemotePro;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class SendRatingThread extends Thread
{
	String rating, ip;
	int port;
	
	public SendRatingThread (String value, String ip, int port)
	{
		rating = value;
		this.ip = ip;
		this.port = port;
	}
	
	@Override
	public void run() 
	{
		// Failures such as a refused connection are only printed, and the caller is not told.
		try 
		{
			Socket theSocket = new Socket(ip, port);
			
			OutputStreamWriter os = new OutputStreamWriter(theSocket.getOutputStream(), "UTF-16LE");
			PrintWriter out = new PrintWriter(os, true);
			
	    	out.println("setRating");
	    	out.println(rating);
	    	
	    	out.flush();
	    					
			out.close();
			theSocket.close();
		} 
		catch (Exception e) { e.printStackTrace(); }
	}
}
