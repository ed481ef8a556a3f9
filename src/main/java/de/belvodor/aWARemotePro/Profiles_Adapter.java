/*
 * Feeds a list of profiles to a ListView. The count and items come straight from the list passed
 * in, a row's id is its position, and each row is a new ProfilesAdapterView built from its entry.
 */
package de.belvodor.aWARemotePro;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class Profiles_Adapter extends BaseAdapter{
	private Context context;
    private List<Profiles_List> listProfiles;
    
    public Profiles_Adapter(Context context, List<Profiles_List> listProfiles) {
        this.context = context;
        this.listProfiles = listProfiles;
    }
	
	@Override
	public int getCount()
	{
		return this.listProfiles.size();
	}

	@Override
	public Object getItem(int position)
	{
		return listProfiles.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Profiles_List entry = listProfiles.get(position);

        return new ProfilesAdapterView(context, entry);
	}

}
