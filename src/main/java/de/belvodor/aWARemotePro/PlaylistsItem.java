/*
 * Holds one playlist's name and two counts, all kept as the Strings passed in, with no parsing or
 * checking. The constructor fills them through the same setters callers use later.
 */
package de.belvodor.aWARemotePro;

public class PlaylistsItem {
	private String playlistname;
	/**
	 * Kept as text, so callers must parse it to do arithmetic.
	 */
	private String numItems;
	private String numSeconds;
	
	public PlaylistsItem(String name, String numItems, String numSeconds){
		this.setPlaylistname(name);
		this.setNumItems(numItems);
		this.setNumSeconds(numSeconds);
	}
	
	public void setPlaylistname(String name) { playlistname = name; }
    
    public String getPlaylistname() { return playlistname; }
    
    public void setNumItems(String numItems) { this.numItems = numItems; }
    
    public String getNumItems() { return numItems; }
    
    public void setNumSeconds(String numSeconds) { this.numSeconds = numSeconds; }
    
    public String getNumSeconds() { return numSeconds; }

}
