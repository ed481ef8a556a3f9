package de.belvodor.aWARemotePro;

/**
 * The library browser's filters. An empty value means the filter is not set. getWhereString joins
 * the set ones with AND, quoting each value with its single quotes doubled, e.g.
 * "Genre = 'Rock' AND Interpret = 'Guns N'' Roses'".
 */
public class Filter {
	private String genre = "";
	private String artist = "";
	private String albumArtist = "";
	private String album = "";
	private String song = "";

	public void setGenre(String genre) { this.genre = genre; }

	public String getGenre() { return genre; }

	public void setArtist(String artist) { this.artist = artist; }

	public String getArtist() { return artist; }

	public void setAlbumArtist(String albumArtist) { this.albumArtist = albumArtist; }

	public String getAlbumArtist() { return albumArtist; }

	public void setAlbum(String album) { this.album = album; }

	public String getAlbum() { return album; }

	public void setSong(String song) { this.song = song; }

	public void clear() {
		genre = "";
		artist = "";
		albumArtist = "";
		album = "";
		song = "";
	}

	private String[][] columns() {
		return new String[][] { { "Genre", genre }, { "Interpret", artist }, { "Albumartist", albumArtist },
				{ "Album", album }, { "Song", song } };
	}

	public int getNumFilters() {
		int n = 0;
		for (String[] c : columns())
			if (!c[1].equals(""))
				n++;
		return n;
	}

	public String getWhereString() {
		StringBuilder sb = new StringBuilder();
		for (String[] c : columns()) {
			if (c[1].equals(""))
				continue;
			if (sb.length() > 0)
				sb.append(" AND ");
			sb.append(c[0]).append(" = '").append(c[1].replaceAll("'", "''")).append("'");
		}
		return sb.toString();
	}
}
