package de.belvodor.aWARemotePro;

import android.content.Context;

/**
 * Search results as {artist, album, song} rows.
 */
public class FastArrayAdapterSongs extends FastArrayAdapterAlbums {
	public FastArrayAdapterSongs(Context context) {
		super(context, MainActivity.skin.equals("black") ? R.xml.black_list_search_song : R.xml.list_search_song);
	}
}
