/*
 * Builds rows for an artist list (kind 1) or an album-artist list (kind 2), each row showing a
 * name and an album count. The counts sit in num, which runs parallel to entries: the constructor,
 * add and clear change both lists together, so index i holds the count for entry i. setNum fills
 * in a count later, and getNum reads it. In getView, -2 marks a status row, -1 a count that is not
 * loaded yet, and any other value is shown as an album count.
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

public class ButtonAdapterArtists extends BaseAdapter
{

    private Context context;
    private int kind;
	private ArrayList<String> entries = new ArrayList<String>();
	private ArrayList<Integer> num = new ArrayList<Integer>(); 

	/**
	 * Static, so every instance uses the layouts of the skin current when the last adapter was
	 * built.
	 */
	private static int artistlist;
	private static int albumartistlist;
	
	public ButtonAdapterArtists(Context c, int kind)
	{
		context = c;
		this.kind = kind;
		
		configureResources();
	}
	
	public ButtonAdapterArtists(Context c, ArrayList<String> e, int kind)
	{
		context = c;
		entries = e;
		// each given entry gets a count that is not loaded yet
		for (int i = 0; i < e.size(); i++)
			num.add(-1);
		this.kind = kind;
		
		configureResources();
	}
	
	private void configureResources()
	{
		if (MainActivity.skin.equals("black"))
		{
			artistlist = R.xml.black_artistlist;
			albumartistlist = R.xml.black_albumartistlist;
			
		}
		else
		{
			artistlist = R.xml.artistlist;
			albumartistlist = R.xml.albumartistlist;
		}
		
	}
	
	public void add(String e, int n)
	{
		entries.add(e);
		num.add(n);
	}
	
	public void clear()
	{
		entries.clear();
		num.clear();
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
		return position;
	}
	
	/**
	 * pos must be an existing index. ArrayList.set throws an exception for any other value.
	 */
	public void setNum(int pos, int n)
	{
		num.set(pos, n);
	}
	
	public int getNum(int pos)
	{
		return num.get(pos);
	}
	
	static class ViewHolder
    {
        TextView tv_text;
        TextView tv_num;
        Button bt_add;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup)
	{
		String entry = entries.get(position);
		int cnum = num.get(position);
		int res = 0;
		
		// Any kind other than 1 or 2 leaves res at 0.
		if (kind == 1)
			res = artistlist;
		if (kind == 2)
			res = albumartistlist;
		
		ViewHolder holder;
		
		if (convertView == null)
        {
            convertView = View.inflate(context, res, null);
            holder = new ViewHolder();
            holder.tv_text = (TextView) convertView.findViewById(R.id.tv_text);
            holder.tv_num = (TextView) convertView.findViewById(R.id.tv_num);
            holder.bt_add = (Button) convertView.findViewById(R.id.bt_add);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
		
		if(entry != null)
        {
			// -2 marks a status row, -1 an entry without an album count
			if (cnum == -2)
			{
				holder.bt_add.setVisibility(View.GONE);
				holder.tv_num.setVisibility(View.GONE);
				holder.tv_text.setGravity(Gravity.CENTER);
				holder.tv_text.getLayoutParams().height = 75;
				holder.tv_text.setTextSize(16);
				holder.tv_text.setTypeface(Typeface.DEFAULT_BOLD);
			}
			else
			{
				holder.bt_add.setVisibility(View.VISIBLE);
				holder.tv_num.setVisibility(View.VISIBLE);
				holder.tv_text.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				holder.tv_text.setTextSize(14);
				holder.tv_text.setGravity(Gravity.CENTER_VERTICAL);
				holder.tv_text.setTypeface(Typeface.DEFAULT);
			}
        	
            holder.tv_text.setText(entry);  
            
            // Traced cases: 1 gives "1 Album", 3 gives "3 Albums" and 0 gives "0 Albums". For -1
            // the text is first "-1 Albums" and then cleared below. For -2 the text is set but the
            // view stays hidden.
            if (cnum != 1)
            	holder.tv_num.setText(cnum + " Albums");
            else
            	holder.tv_num.setText(cnum + " Album");
            if (cnum == -1)
            	holder.tv_num.setText("");
        }
		return convertView;
	}

}
