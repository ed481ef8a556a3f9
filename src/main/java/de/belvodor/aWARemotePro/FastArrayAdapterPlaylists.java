/*
 * Shows each PlaylistsItem as one playlistslist row. The adapter inflates that layout only when no
 * recycled row is passed in, and it fills the row's three text views from the item on every call.
 */
package de.belvodor.aWARemotePro;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * The server's saved playlists: name, number of tracks and length.
 */
public class FastArrayAdapterPlaylists extends ArrayAdapter<PlaylistsItem> {
	public FastArrayAdapterPlaylists(Context context) {
		super(context, R.xml.playlistslist);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = View.inflate(getContext(), R.xml.playlistslist, null);
		PlaylistsItem entry = getItem(position);
		((TextView) convertView.findViewById(R.id.tv_playlist)).setText(entry.getPlaylistname());
		((TextView) convertView.findViewById(R.id.tv_numItems)).setText(entry.getNumItems() + " Tracks");
		((TextView) convertView.findViewById(R.id.tv_numSeconds)).setText(entry.getNumSeconds());
		return convertView;
	}
}
