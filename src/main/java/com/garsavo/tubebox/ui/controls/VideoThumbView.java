/*
 * Shows a video thumbnail and fetches it once: it looks first in a PNG cache under
 * Utils.getThumbDir() named by video id, and it falls back to a background download. load() sets
 * the id and URL, tries the cache, and else shows a placeholder and starts a DownloadImageTask,
 * after cancelling any task still pending on this view. The task sets the fetched bitmap on the
 * view and writes it to the cache for the next load. Views reused for other videos rely on that
 * cancel, so a late download does not overwrite the newer image.
 */
package com.garsavo.tubebox.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.welvalix.instatube.google.free.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.net.RequestClient;
import com.garsavo.tubebox.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class VideoThumbView extends ImageView {

	private String mVideoID = null;
	private String mThumbURL = null;
	
	private DownloadImageTask mDownloadTash;
	
	public VideoThumbView(Context context) {
		super(context);
		init();
	}

	public VideoThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}

	public VideoThumbView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}	
	
	private void init(){
		mThumbURL = null;
		mVideoID = null;
		setScaleType(ScaleType.CENTER_CROP);
		setPadding(0, 0, 0, 0); 
		setBackgroundResource(R.drawable.nothumb);
	}
	
	/**
	 * A missing file or any read or decode error gives null, and load() then takes the network
	 * path.
	 */
	private Bitmap loadFromCache(){
		Bitmap bitmap = null;
		try{
			File thumb = new File(Utils.getThumbDir(), mVideoID + ".png");
			if(thumb.exists()){
				FileInputStream inStream = new FileInputStream(thumb);
				bitmap = BitmapFactory.decodeStream(inStream);
				inStream.close();
			}			
		}catch(Exception e){
			
		}
		return bitmap;
	}
	
	private void onReceiveBitmap(Bitmap bmp){
		if(bmp != null){
			setImageBitmap(bmp);
		}
	}
	
	public void load(String url, String videoId){
		load(url, videoId, false);
	}
	
	public void load(String url, String videoId, boolean isAvatar){
		mThumbURL = url;
		mVideoID = videoId;
		
		// The cache file name comes from mVideoID as just set, so a null id looks up the file
		// "null.png".
		Bitmap bimtap = loadFromCache();
		if(bimtap != null){
			// An earlier download for another video must not replace this image.
			if(mDownloadTash != null)
				mDownloadTash.cancel(true);
			setImageBitmap(bimtap);
		}else{
			// The placeholder shows until a download succeeds; a failed download leaves it in
			// place.
			if(isAvatar){
				setImageResource(R.drawable.no_avatar);
			}else{
				setImageResource(R.drawable.nothumb);
			}
			
			try{
				if(mDownloadTash != null){
					mDownloadTash.cancel(true);
					mDownloadTash = null;
				}
				mDownloadTash = new DownloadImageTask(mVideoID);
				// On newer APIs the thread pool lets many thumbnails download in parallel instead
				// of queueing on the default executor.
				if(App.isNewAPI()){
					mDownloadTash.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mThumbURL);
				}else{
					mDownloadTash.execute(mThumbURL);
				}
			}catch(Exception e){
				
			}
			
			
		}
	}
	
	private Bitmap loadImageFromNetwork(String url) {
        Bitmap b = null;
        try {
            // The URL goes through RequestClient.route before it is opened; any failure is logged
            // and gives null.
            InputStream is = (InputStream) new URL(RequestClient.route(url)).getContent();
            b = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            Log.e("", "Failed to load image " + url);
        }
        return b;
    }
	
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    	/**
    	 * This copy of the id is taken when the task is created, so the bitmap is cached under the
    	 * video it was fetched for even if the view has since moved on.
    	 */
    	String mVideoID = null;
    	
    	public DownloadImageTask(String videoID){
    		this.mVideoID = videoID;
    	}
    	
		@Override
		protected Bitmap doInBackground(String... params) {
			return loadImageFromNetwork(params[0]);
		}		
		

		@Override
		protected void onPostExecute(Bitmap b) {
			onReceiveBitmap(b);
			// A null result writes no cache file, so the next load() for this id tries the network
			// again.
			if(b != null && !isCancelled()){
				try{
					FileOutputStream fos = new FileOutputStream(new File(Utils.getThumbDir(), mVideoID+".png"));
					b.compress(Bitmap.CompressFormat.PNG, 90, fos);
					fos.close();					
				}catch(Exception e){
					
				}
			}
		} 
    } 	
	
}
