/*
 * Builds a single vertical row view for one pictureList entry without recycling, and tags it with
 * the entry itself. It inflates the default album layout for kind 1 or the song layout for kind 2,
 * regardless of skin, and fills the count line only for albums.
 */
package de.belvodor.aWARemotePro;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class pictureAdapterView  extends LinearLayout {
	
	/**
	 * Die XML-Datei wird geladen.
	 * Der Eintrag wird mit Bild angezeigt, Alben mit der Songanzahl.
	 */
	
	public pictureAdapterView(Context context, pictureList entry ,int kind) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setTag(entry);
		View v = null;
		TextView tvNum = null;
		// Only the album layout's count view is looked up, so for kind 2 tvNum stays null and no
		// count is shown.
		if(kind ==1){
			v = inflate(context, R.xml.albumlist , null);
			tvNum=(TextView) v.findViewById(R.id.tv_num);
		}
		if(kind ==2){
			v = inflate(context, R.xml.songlist , null);
		}
		TextView tvInterpret = (TextView) v.findViewById(R.id.tv_text);
    	ImageView iAlbum = (ImageView) v.findViewById( R.id.img_pic);
    	
    	if(entry.getNum()==-2){
			Button bt_add=(Button)v.findViewById(R.id.bt_add);
			bt_add.setVisibility(View.GONE);
			if(tvNum!=null)
				tvNum.setVisibility(View.GONE);
			// Unlike the adapter's header rows, the image is hidden here as well.
			iAlbum.setVisibility(View.GONE);
			
			tvInterpret.setGravity(Gravity.CENTER);
			tvInterpret.setTextSize(16);
			tvInterpret.setTypeface(Typeface.DEFAULT_BOLD);
		}
    	tvInterpret.setText(entry.getAlbum());
    	iAlbum.setImageBitmap(entry.getpicture());
	    if(tvNum!=null){
	    	if(entry.getNum()!=1){
		    	tvNum.setText(""+entry.getNum()+" Songs");
		    }
		    else{
		    	tvNum.setText(""+entry.getNum()+" Song");
		    }
		    if(entry.getNum()==-1){
				tvNum.setText("");
			}
	    }

	   
	    this.addView(v);
	}
}
