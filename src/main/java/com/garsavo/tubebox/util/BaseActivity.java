/*
 * Shared base for the app's activities: on creation it locks phones to portrait, then offers
 * helpers that subclasses call for connectivity checks, error dialogs, date formatting, soft
 * keyboard control and opening the video player. The only instance state is the finish listener.
 */
package com.garsavo.tubebox.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.welvalix.instatube.google.free.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.ui.player.YouTubePlayerActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint({"SimpleDateFormat"})
public class BaseActivity extends Activity {
	

	// Shared click listener that finishes this activity; any view or dialog given it closes the
	// screen on click.
	public View.OnClickListener listenerFinish = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only devices that App.isSmartphone accepts get a fixed portrait orientation; others keep
		// free rotation.
		if (App.isSmartphone(BaseActivity.this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public boolean isInternetOn() {
		boolean internetConnected = false;

		// Any exception here, such as a SecurityException when network-state permission is
		// missing, leaves the result false.
		try {
			boolean connected3G = false;
			boolean connectedWifi = false;

			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (null != cm) {
				// devices without a mobile or wifi radio report no info for that type
				NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				connected3G = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
				connectedWifi = wifiInfo != null && wifiInfo.isConnectedOrConnecting();
			}

			// A mobile or wifi network that is only connecting is not enough; the active network
			// must also be available and connected.
			if (connected3G || connectedWifi) {
				// if connected with internet
				NetworkInfo info = cm.getActiveNetworkInfo();
				if (info != null && info.isAvailable() && info.isConnected()) {
					internetConnected = true;
				}
			}
		} catch (Exception e) {
		}

		return internetConnected;
	}

	public void MsgBoxErrorWithListener(String aMsg,
			View.OnClickListener listener) {
		Utils.showDialogMessage(this, getResources().getString(R.string.error), aMsg, 
				listener);
	}

	// Any failure, such as an invalid pattern, is rethrown as a plain Exception carrying only the
	// message. Example: pattern "yyyy" with 0 ms gives "1970" under UTC.
	public static String FormatDateTime(String pattern, long milliseconds) throws Exception {
		try
		{
			Date d = new Date(milliseconds);
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			return sdf.format(d);
		}
		catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}
	
	// Unlike the millisecond overload, errors are swallowed and an empty string is returned.
	public static String FormatDateTime(String pattern, Date date) {
		String strDate = "";
		
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			strDate = sdf.format(date);		
		}
		catch (Exception e) {}
		
		return strDate;
	}
	
	public void HideSoftKeyboard() {
		if(getCurrentFocus()!=null) {
		    InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}
	
	// Uses the given field's window token, but acts only when some view in the activity has focus.
	public void HideSoftKeyboard(EditText et) {
		if(getCurrentFocus() != null) {
		    InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		    inputManager.hideSoftInputFromWindow(et.getWindowToken(), 0);
		}
	}
	
	public void ShowSoftKeyboard(final EditText et) {
		et.requestFocus();
		// Showing is deferred by 200 ms after requestFocus so the keyboard request runs once focus
		// has moved to the field.
		et.postDelayed(new Runnable() {
		  @Override
		  public void run() {
		     InputMethodManager keyboard = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		     keyboard.showSoftInput(et, 0);
		  }
		}, 200);
	}
	
	// The extras keys "Video_ID" and "Folder_ID" must match the names the player activity reads.
	public void displayVideo(String video_id, int folder_id){
		Intent intenPlayer = new Intent(this, YouTubePlayerActivity.class);
		intenPlayer.putExtra("Video_ID", video_id);
		intenPlayer.putExtra("Folder_ID", folder_id);
		
		startActivity(intenPlayer);
	}
}
