package de.belvodor.aWARemotePro;

/**
 * One row of the Profiles table: name, IP and port, all as text.
 */
public class Profiles_List {
	private String name;
	private String ip;
	private String port;

	public Profiles_List(String name, String ip, String port) {
		this.name = name;
		this.ip = ip;
		this.port = port;
	}

	public String getName() { return name; }

	public String getIP() { return ip; }

	public String getPort() { return port; }
}
