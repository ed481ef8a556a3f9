/*
 * Holds the data of one list row: a title shown as the album text, a count, a bitmap, a picture
 * flag and an artist, read by pictureAdapter and pictureAdapterView. The count doubles as a row
 * marker there: -2 makes a header, -1 hides the count and 1 gives singular wording.
 */
package de.belvodor.aWARemotePro;

import android.graphics.Bitmap;

public class pictureList {
	
  	private String album;
  	private int num;
  	private boolean hasPicture;
  	private Bitmap picture;
  	/**
  	 * Starts empty so entries built without an artist show no artist text in the adapter's count
  	 * line.
  	 */
  	private String artist = "";
  	
	public pictureList(String name,int num, Bitmap  picture,boolean  pictureIsInTrack)
	{			
		setAlbum(name);
		setpicture(picture);
		this.setHasPicture(pictureIsInTrack);
		this.num = num;
		this.artist = "";		
	}
	
	public pictureList(String name,int num, Bitmap  picture,boolean  pictureIsInTrack,String artist)
	{			
		setAlbum(name);
		setpicture(picture);
		this.setHasPicture(pictureIsInTrack);
		this.num = num;
		this.artist = artist;		
	}
	
	/**
	 * Leaves num at its default 0, which the adapters show as "0 Songs".
	 */
	public pictureList(String name, Bitmap  picture,boolean  pictureIsInTrack)
	{			
		setAlbum(name);
		setpicture(picture);
		this.setHasPicture(pictureIsInTrack);
	}
	// setter / getter methods	
	public void setAlbum(String name){
		
		this.album = name;
	}
	public String getAlbum(){
		
		return album;
	}
	
	public void setpicture(Bitmap picture ){
		
		this.picture = picture;
	}
	public Bitmap getpicture(){
		
		return picture;
	}
	
	public void setHasPicture(boolean hasPicture){
		this.hasPicture = hasPicture;
	}
	
	public boolean getHasPicture(){
		return hasPicture;
	}
	
	public void setNum(int num){
		
		this.num = num;
	}
	public int getNum(){
		
		return num;
	}


	/**
	 * @param artist the artist to set
	 */
	public void setArtist(String artist) {
		this.artist = artist;
	}

	/**
	 * @return the artist
	 */
	public String getArtist() {
		return artist;
	}
	
	
	
	
}
