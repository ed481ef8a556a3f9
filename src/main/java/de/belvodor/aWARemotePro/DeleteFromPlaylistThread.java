/*
 * Sends one delete-from-playlist command on its own thread. It connects by TCP to ip and port,
 * writes the command name and the index as two lines in UTF-16LE, then closes the connection.
 */
package de.belvodor.aWARemotePro;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class DeleteFromPlaylistThread extends Thread
{
	String index;
	int port;
	String ip;

	public DeleteFromPlaylistThread(String index, String ip, int port)
	{
		this.index = index;
		this.ip = ip;
		this.port = port;
	}
	
	@Override
	public void run()
	{
		try
		{	
			// Any failure in connecting or writing is only printed, and the caller is not told.
			Socket theSocket = new Socket(ip, port);	
			OutputStream output_stream = theSocket.getOutputStream();	
			OutputStreamWriter os = new OutputStreamWriter(output_stream, "UTF-16LE");
			PrintWriter out = new PrintWriter(os, true);
			
			out.println("deleteFromPlaylist");
			out.println(index);
			out.flush();
			out.close();
			theSocket.close();				
		} catch (Exception e) {e.printStackTrace();}
	}
}
