package de.belvodor.aWARemotePro;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Search results by name: kind 0 lists artists, kind 1 album artists, in the current skin's rows.
 */
public class FastArrayAdapterArtists extends ArrayAdapter<String> {
	public FastArrayAdapterArtists(Context context, int kind) {
		super(context, row(kind), R.id.tv_artist);
	}

	private static int row(int kind) {
		boolean black = MainActivity.skin.equals("black");
		if (kind == 0)
			return black ? R.xml.black_list_search_artist : R.xml.list_search_artist;
		return black ? R.xml.black_list_search_album_artist : R.xml.list_search_album_artist;
	}
}
