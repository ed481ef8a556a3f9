package de.belvodor.aWARemotePro;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Search results as {artist, album} rows. The row's tv_artist, tv_album and tv_song views show the
 * item's texts in that order, as far as the row has them.
 */
public class FastArrayAdapterAlbums extends ArrayAdapter<String[]> {
	private static final int[] FIELDS = { R.id.tv_artist, R.id.tv_album, R.id.tv_song };
	private int row;

	public FastArrayAdapterAlbums(Context context) {
		this(context, MainActivity.skin.equals("black") ? R.xml.black_list_search_album : R.xml.list_search_album);
	}

	protected FastArrayAdapterAlbums(Context context, int row) {
		super(context, row);
		this.row = row;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(getContext(), row, null);
			TextView[] holder = new TextView[FIELDS.length];
			for (int i = 0; i < FIELDS.length; i++)
				holder[i] = (TextView) convertView.findViewById(FIELDS[i]);
			convertView.setTag(holder);
		}
		TextView[] holder = (TextView[]) convertView.getTag();
		String[] entry = getItem(position);
		for (int i = 0; i < entry.length; i++)
			if (holder[i] != null)
				holder[i].setText(entry[i]);
		return convertView;
	}
}
