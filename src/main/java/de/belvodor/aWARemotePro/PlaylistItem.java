package de.belvodor.aWARemotePro;

/**
 * One playlist entry: its 1-based number in the full playlist, artist and title.
 */
public class PlaylistItem {
	private int number;
	private String artist;
	private String title;

	public PlaylistItem(int number, String artist, String title) {
		this.number = number;
		this.artist = artist;
		this.title = title;
	}

	public void setNumber(int number) { this.number = number; }

	public int getNumber() { return number; }

	public void setArtist(String artist) { this.artist = artist; }

	public String getArtist() { return artist; }

	public void setTitle(String title) { this.title = title; }

	public String getTitle() { return title; }
}
