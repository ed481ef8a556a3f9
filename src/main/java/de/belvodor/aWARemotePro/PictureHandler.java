/*
 * An Android Handler that also carries one Bitmap, set through the constructor or setter and read
 * back by the getter.
 */
package de.belvodor.aWARemotePro;

import android.graphics.Bitmap;
import android.os.Handler;

public class PictureHandler extends Handler
{
	private Bitmap picture;
	
	public PictureHandler()
	{
		
	}
	
	public PictureHandler(Bitmap bi)
	{
		this.picture = bi;
	}
	
	public void setPicture(Bitmap pic)
	{
		this.picture = pic;
	}
	
	public Bitmap getPicture()
	{
		return this.picture;
	}
}
