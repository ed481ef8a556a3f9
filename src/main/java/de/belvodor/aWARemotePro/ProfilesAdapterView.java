/*
 * Builds one list row: a vertical LinearLayout wrapping the inflated three_items_list layout,
 * whose three TextViews show a profile's name, IP and port. The entry is stored as the view's tag.
 */
package de.belvodor.aWARemotePro;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ProfilesAdapterView extends LinearLayout {
	   public ProfilesAdapterView(Context context, Profiles_List entry) {
	        super(context);

	        this.setOrientation(LinearLayout.VERTICAL);
	        this.setTag(entry);

	        View _myView = inflate(context, R.xml.three_items_list, null);

	        TextView tvName = (TextView) _myView.findViewById(R.id.tv_name);
	        tvName.setText(entry.getName());

	        TextView tvIP = (TextView) _myView.findViewById(R.id.tv_ip);
	        tvIP.setText(entry.getIP());
	        
	        TextView tvPort = (TextView) _myView.findViewById(R.id.tv_port);
	        tvPort.setText(entry.getPort());

	        addView(_myView);
	    }
	}
