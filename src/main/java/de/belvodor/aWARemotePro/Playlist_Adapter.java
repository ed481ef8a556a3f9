/*
 * Shows playlist entries as rows of number, artist and title, and highlights the row whose entry
 * number equals the stored current value. getView reuses recycled rows through a ViewHolder kept
 * in each row's tag, so the three text views are looked up only once per inflated row. The
 * highlight colour is chosen once, in the constructor, from the skin held in MainActivity.
 */
package de.belvodor.aWARemotePro;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class Playlist_Adapter extends BaseAdapter{
	private List<PlaylistItem> listPlaylist;
	private Context context;
	/**
	 * Compared against PlaylistItem.getNumber(), so it holds an entry number, not a list position.
	 */
	private int current;
	private int backgroundColor;
	
	
	public Playlist_Adapter(Context contex, List<PlaylistItem> items, int currently, String theme){
		context = contex;
		listPlaylist = items;
		setCurrent(currently);
		// Any skin other than "black" gets the second colour.
		if (MainActivity.skin.equals("black")) backgroundColor = Color.parseColor("#77AAAAAA");
		else backgroundColor = Color.parseColor("#AA0886a5");
	}

	@Override
	public int getCount() {
		return listPlaylist.size();
	}

	@Override
	public PlaylistItem getItem(int position) {
		return listPlaylist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Only stores the value; rows show it only when getView runs for them again.
	 */
	public void setCurrent(int current) { this.current = current; }
	
	public int getCurrent() { return current; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PlaylistItem entry = listPlaylist.get(position);
		ViewHolder holder;
		// A row is inflated only when none is recycled, and its holder travels in the tag.
		if (convertView == null) {
			convertView = View.inflate(context, R.xml.playlistlist, null);
			holder = new ViewHolder();
			holder.tv_number = (TextView) convertView.findViewById(R.id.tv_number);
			holder.tv_artist = (TextView) convertView.findViewById(R.id.tv_interpret);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);

            convertView.setTag(holder);
	    }
	    else {
	    	holder = (ViewHolder) convertView.getTag();
	    }
		
		// A null entry leaves a recycled row showing whatever it showed before.
		if (entry != null) {
			if (entry.getNumber() == current) {
				convertView.setBackgroundColor(backgroundColor);
				// MARQUEE scrolling runs only while the view is selected, hence setSelected(true).
				holder.tv_artist.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				holder.tv_artist.setSelected(true);
			}
			else {
				// Recycled rows may still carry the highlight from another entry, so every
				// non-current row resets background and selection.
				convertView.setBackgroundColor(Color.parseColor("#00000000"));
				holder.tv_artist.setSelected(false);
			}
			holder.tv_number.setText(String.valueOf(entry.getNumber()));
			holder.tv_artist.setText(entry.getArtist());
			holder.tv_title.setText(entry.getTitle());
		}
		return convertView;
	}
	
	static class ViewHolder {
		TextView tv_title;
		TextView tv_artist;
		TextView tv_number; 
    }

}
