/*
 * Builds the rows of an artist, genre or all-album list, with the layout chosen by the string
 * given as what ("artists", "genres" or "albumsAll"). Entries are a list of strings, filled
 * through the constructor or through add and clear. getView inflates a new row or reuses an old
 * one, then styles it as a status row or a normal row. The layout ids are static, so each new
 * adapter resets them for every instance from the skin current at that time.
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
import android.widget.TextView;

import java.util.ArrayList;

public class ButtonAdapter extends BaseAdapter
{

    private Context context;
    private String what;
	/**
	 * The second constructor keeps the caller's list object itself, so the caller's later changes
	 * to that list show up here.
	 */
	private ArrayList<String> entries = new ArrayList<String>();

	private static int artistlist;
	private static int genrelist;
	private static int albumlist_all;
	
	public ButtonAdapter(Context c, String what)
	{
		context = c;
		this.what = what;
		
		configureResources();
	}
	
	public ButtonAdapter(Context c, ArrayList<String> e, String what)
	{
		context = c;
		entries = e;
		this.what = what;
		
		configureResources();
	}
	/**
	 * The "black" skin selects the black_ layouts, and any other skin value selects the default
	 * layouts.
	 */
	private void configureResources()
	{
		if (MainActivity.skin.equals("black"))
		{
			artistlist = R.xml.black_artistlist;
			albumlist_all = R.xml.black_albumlist_all;
			genrelist = R.xml.black_genrelist;
			
		}
		else
		{
			artistlist = R.xml.artistlist;
			albumlist_all = R.xml.albumlist_all;
			genrelist = R.xml.genrelist;
		}
		
	}
	
	public void add(String e)
	{
		entries.add(e);
	}
	
	public void clear()
	{
		entries.clear();
	}

	
	@Override
	public int getCount()
	{
		return entries.size();
	}

	@Override
	public String getItem(int position)
	{
		return entries.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the position, so it points to a different entry after clear or add.
		return position;
	}
	
	
	/**
	 * Holds the row's child views in the row's tag, so a reused row needs no new findViewById
	 * lookups.
	 */
	static class ViewHolder
    {
        TextView tv_text;
        Button bt_add;
    }
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup)
	{
		String entry = entries.get(position);
		// res is set only when what equals one of the three strings. For example, "albumsAll"
		// selects albumlist_all.
		int res = 0;
		
		if (what.equals("artists"))
			res = artistlist;
		if (what.equals("genres"))
			res = genrelist;
		if (what.equals("albumsAll"))
			res = albumlist_all;
		
		ViewHolder holder;
		
		// A reused row keeps the layout it was first inflated with. Only a null convertView
		// inflates res again.
		if (convertView == null)
        {
            convertView = View.inflate(context, res, null);
            holder = new ViewHolder();
            holder.tv_text = (TextView) convertView.findViewById(R.id.tv_text);
            holder.bt_add = (Button) convertView.findViewById(R.id.bt_add);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
		
		// Both branches set the button visibility, gravity, height, text size and typeface. A
		// reused row may still carry the other style, so every one of these must be set again.
		if(entry != null)
        {
			// placeholder/status rows are shown centered and bold without an add button
			if (entry.equals("Show all Albums") || entry.equals("Still Loading...") || entry.equals("Library is empty. Press Menu -> Sync Library."))
			{
				holder.bt_add.setVisibility(View.GONE);
				holder.tv_text.setGravity(Gravity.CENTER);
				// LayoutParams height is in pixels. The text size below is in scaled pixels.
				holder.tv_text.getLayoutParams().height = 75;
				holder.tv_text.setTextSize(16);
				holder.tv_text.setTypeface(Typeface.DEFAULT_BOLD);
			}
			else
			{
				holder.bt_add.setVisibility(View.VISIBLE);
				holder.tv_text.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				holder.tv_text.setTextSize(14);
				holder.tv_text.setGravity(Gravity.CENTER_VERTICAL);
				holder.tv_text.setTypeface(Typeface.DEFAULT);
			}
        
            holder.tv_text.setText(entry);                               
        }
		return convertView;
	}

}
