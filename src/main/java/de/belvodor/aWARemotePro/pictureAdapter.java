/*
 * Supplies list rows for album or song entries. Each pictureList becomes a row inflated from an
 * XML layout, chosen by kind (1 albums, 2 songs) and by the skin read from MainActivity when the
 * adapter is built. getView reuses recycled rows through a ViewHolder tag and restyles every row,
 * because a recycled view may last have shown a header. Special num values change a row: -2 turns
 * it into a header and -1 clears its count line.
 */
package de.belvodor.aWARemotePro;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class pictureAdapter extends BaseAdapter {

	private Context context;
	private  List<pictureList> list;

	/**
	 * Cached child views of one inflated row, stored as the row's tag so findViewById runs only
	 * when a row is first inflated.
	 */
	static class ViewHolder {
	    ImageView img;	
		TextView tv_text;
		TextView tv_num;	
		Button bt_add;
	}

	/**
	 * 1 selects the album layout and 2 the song layout; setKind can change it after construction.
	 */
	private int kind;
	
	
	
	public pictureAdapter(Context context , List<pictureList> listPlaylist,int albumorSong) {
	    this.context = context;
		this.list = listPlaylist;
		this.kind = albumorSong;
		this.configureResources();

	}
	/**
	 * Static, so all adapters share them, and each constructor overwrites them with the current
	 * skin's layout ids.
	 */
	private static	int albumlist;
	private static	int songlist;
	
	private void configureResources() {
		if (MainActivity.skin.equals("black")) {
			albumlist = R.xml.black_albumlist;
			songlist = R.xml.black_songlist;
		} else {
			albumlist = R.xml.albumlist;
			songlist = R.xml.songlist;
		}
		
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public pictureList getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		pictureList entry = list.get(position);
		int res=0;
		if(kind ==1){
			res = albumlist;
		}
		if(kind ==2){
			res = songlist;
		}
		ViewHolder holder = null;
		if(convertView==null){
			convertView = View.inflate(context, res, null);
	    	holder = new ViewHolder();			
	    	holder.tv_text = (TextView)convertView.findViewById(R.id.tv_text);
	    	holder.tv_num = (TextView)convertView.findViewById(R.id.tv_num);	    	
	    	holder.bt_add=(Button)convertView.findViewById(R.id.bt_add);
	    	holder.img=(ImageView)convertView.findViewById(R.id.img_pic);
	        convertView.setTag(holder);	
		}
		else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		if (entry != null) {
		// -2 marks a header row: centered bold text without button and count
		if(entry.getNum()==-2){
			holder.bt_add.setVisibility(View.GONE);
			if(holder.tv_num!=null)
				holder.tv_num.setVisibility(View.GONE);
				// Only the setVisibility above depends on the null check; this line and the
				// styling lines after it always run.
				holder.tv_text.setGravity(Gravity.CENTER);				
				holder.tv_text.getLayoutParams().height = 75;
				holder.tv_text.setTextSize(16);
				holder.tv_text.setTypeface(Typeface.DEFAULT_BOLD);
		}
		else{
			// Both branches set gravity, size, typeface and height because a recycled view may
			// still carry a header's styling.
			holder.bt_add.setVisibility(View.VISIBLE);
			if(holder.tv_num!=null)
				holder.tv_num.setVisibility(View.VISIBLE);
				holder.tv_text.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				holder.tv_text.setTextSize(14);
				holder.tv_text.setGravity(Gravity.CENTER_VERTICAL);
				holder.tv_text.setTypeface(Typeface.DEFAULT);
	    	}
		holder.tv_text.setText(entry.getAlbum());
		holder.img.setImageBitmap(entry.getpicture());
	    // For num 3 and artist X this gives "3 Songs, X", and for num 1 "1 Song, X"; a header's
	    // count text is still set but stays hidden.
	    if(entry.getNum()!=1){
	    	if(holder.tv_num!=null)
	    		holder.tv_num.setText(""+entry.getNum()+" Songs, "+entry.getArtist());
	    }
	    else{
	    	if(holder.tv_num!=null)
	    		holder.tv_num.setText(""+entry.getNum()+" Song, "+entry.getArtist());
	    }
	   // For -1 the count was first set to "-1 Songs, ..." above and is blanked here.
	   if(entry.getNum()==-1){
		   if(holder.tv_num!=null)
		   holder.tv_num.setText("");
	   }
	}
		return convertView;
	}
	
	public int getNum(int pos){
		return list.get(pos).getNum();
	}
	
	public void setKind(int kind){
		this.kind = kind;
	}
	
	public int getKind(){
		return this.kind;
	}

}
