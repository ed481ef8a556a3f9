package de.belvodor.aWARemotePro;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * A plain list of texts, one simple_list_item_1 row each.
 */
public class FastArrayAdapter extends ArrayAdapter<String> {
	public FastArrayAdapter(Context context) {
		super(context, R.xml.simple_list_item_1, R.id.text1);
	}
}
