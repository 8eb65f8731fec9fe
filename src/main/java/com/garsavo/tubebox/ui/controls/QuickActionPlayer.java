/*
 * A pop-up menu of actions for the video playing in YouTubePlayerActivity: add to a folder,
 * details, related videos, comments, open in another player, email, Facebook or Twitter sharing,
 * and screen rotation. The constructor inflates the layout and wires every button once. Each
 * show() call then stores the video, folder id and file path that the click handlers read later,
 * so show() must run before any button can act on a video. Every handler first dismisses the
 * window, then starts an activity or calls back into the owning player activity.
 */
package com.garsavo.tubebox.ui.controls;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvalix.instatube.google.free.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.ui.dailymotion.DailymotionActivity;
import com.garsavo.tubebox.ui.dailymotion.DailymotionFeedContentActivity;
import com.garsavo.tubebox.ui.player.YouTubePlayerActivity;
import com.garsavo.tubebox.ui.videodetails.VideoDetailActivity;
import com.garsavo.tubebox.ui.vimeo.VimeoActivity;
import com.garsavo.tubebox.ui.vimeo.VimeoFeedContentActivity;
import com.garsavo.tubebox.ui.youtube.YTFeedContentActivity;
import com.garsavo.tubebox.ui.youtube.YouTubeActivity;
import com.garsavo.tubebox.util.Utils;

import java.io.File;
import java.util.List;

/**
 * Popup window with the actions available for the video in the player.
 */
public class QuickActionPlayer extends PopupWindows implements PopupWindow.OnDismissListener {
	private TextView				action_add;
	private TextView				action_detail;
	private TextView				action_related;
	private TextView				action_comments;
	private TextView				action_open_in;
	private TextView				action_email;
	private TextView				action_facebook;
	private TextView				action_twitter;
	private TextView				action_rotate;

	/**
	 * The owning player activity; it is used as the Context for intents and dialogs and is the
	 * target of rotateScreen().
	 */
	private YouTubePlayerActivity	mContext;
	
	private OnDismissListener	mDismissListener;
	private Animation			mTrackAnim;
	/**
	 * These three fields are set by each show() call and read by the click handlers, so the
	 * handlers always act on the most recently shown video.
	 */
	private Video				selectedVideo;
	private int					folder_id;
	private String 				video_path;
	/**
	 * Set to true after showAtLocation so callers can check whether show() has run.
	 */
	public boolean 				isShown;

	public QuickActionPlayer ( YouTubePlayerActivity context ) {
		super ( context );
		this.mContext = context;		
		mTrackAnim = AnimationUtils.loadAnimation ( mContext, R.anim.rail );
		// The curve overshoots and then settles. At t=0 it gives 1.2-1.21=-0.01, it peaks at 1.2
		// near t≈0.71 (where inner=0), and at t=1 it gives 1.2-0.2025=0.9975.
		mTrackAnim.setInterpolator(new Interpolator() {
			@Override
			public float getInterpolation(float t) {
				// Pushes past the target area, then snaps back into place.
				// Equation for graphing: 1.2-((x*1.55)-1.1)^2
				final float inner = (t * 1.55f) - 1.1f;
				return 1.2f - inner * inner;
			}
		} );
		mRootView = ( ViewGroup ) LayoutInflater.from ( mContext ).inflate ( R.layout.quickaction, null );
		setContentView ( mRootView );
		initView ();
	}

	private void initView () {
		action_add = ( TextView ) mRootView.findViewById ( R.id.action_add );
		action_detail = ( TextView ) mRootView.findViewById ( R.id.action_detail );
		action_related = ( TextView ) mRootView.findViewById ( R.id.action_related );
		action_comments = ( TextView ) mRootView.findViewById ( R.id.action_upload );
		action_open_in = ( TextView ) mRootView.findViewById ( R.id.action_opening );
		action_email  = ( TextView ) mRootView.findViewById ( R.id.action_email);
		action_facebook  = ( TextView ) mRootView.findViewById ( R.id.action_facebook);
		action_twitter  = ( TextView ) mRootView.findViewById ( R.id.action_twitter);
		action_rotate = ( TextView ) mRootView.findViewById ( R.id.action_rotate);
		//Add to Folder
		action_add.setOnClickListener ( new View.OnClickListener() {
			@Override
			public void onClick ( View v ) {
				dismiss ();
				// Opens the source-specific browse screen with Folder_ID, so a video picked there
				// can be added to the current folder. A type not covered by the switch leaves
				// intent null, and nothing starts.
				Constants.VIDEO_TYPE type = selectedVideo.getType ();
				Intent intent = null;
				switch (  type ) {			
				case YOUTUBE:
					intent = new Intent ( mContext, YouTubeActivity.class );
					break;
				case VIMEO:
					intent = new Intent ( mContext, VimeoActivity.class );
					break;
				case DAILYMOTION:
					intent = new Intent ( mContext, DailymotionActivity.class );
					break;
				}
				if ( intent != null ) {
					intent.putExtra ( "Folder_ID", folder_id );
					mContext.startActivity ( intent );
				}
			} 
		} );
		//Get Video Detail
		action_detail.setOnClickListener ( new View.OnClickListener() {
			@Override
			public void onClick ( View v ) {
				dismiss ();
				Intent intentVideoDetail = new Intent ( mContext, VideoDetailActivity.class );
				intentVideoDetail.putExtra ( "Video_ID", selectedVideo.getVideoID () );
		   		intentVideoDetail.putExtra ( "Video_Title", selectedVideo.getTitle () );
		   		intentVideoDetail.putExtra ( "Video_Duration", selectedVideo.getDuration () );
		   		intentVideoDetail.putExtra ( "Video_ThumbUrl", selectedVideo.getThumbURL () );
		   		intentVideoDetail.putExtra ( "Folder_ID", folder_id );
		   		// The type is sent as the enum ordinal, so the receiver must decode it with the
		   		// same VIDEO_TYPE order; reordering the enum changes its meaning.
		   		intentVideoDetail.putExtra ( "Video_Type", selectedVideo.getType ().ordinal () );
		   		intentVideoDetail.putExtra ( "Video_AuthorId", selectedVideo.getAuthorID () );
		   		intentVideoDetail.putExtra ( "Video_AuthorName", selectedVideo.getAuthorName () );
		   		intentVideoDetail.putExtra ( "Video_CreatedAt", selectedVideo.getCreatedAt ().getTime () ); 
		   		intentVideoDetail.putExtra ( "Video_ViewCount", selectedVideo.getViewCount () );
		   		intentVideoDetail.putExtra ( "Video_Like", selectedVideo.getLikeCount () );
		   		intentVideoDetail.putExtra ( "Video_DisLike", selectedVideo.getDislikeCount () );
		   		intentVideoDetail.putExtra ( "Video_FileSize", selectedVideo.getFileSize () );
		   		intentVideoDetail.putExtra ( "Video_Description", selectedVideo.getDescription () );
		   		intentVideoDetail.putExtra ( "Video_CommentCount", selectedVideo.getCommentCount () );
		   		intentVideoDetail.putExtra ( "Video_AuthorThumb", selectedVideo.getAuthorThumb () );
		   		mContext.startActivity ( intentVideoDetail );
			}
		} );
		//Get Related Videos
		action_related.setOnClickListener ( new View.OnClickListener() {
			@Override
			public void onClick ( View v ) {
				dismiss ();
				// Related and comments open the same three feed activities. They differ only in
				// Feed_Name, Feed_Type (2 here, 9 for comments) and, for Vimeo, Feed_ID, which
				// here is the author ID rather than the video ID.
				Constants.VIDEO_TYPE type = selectedVideo.getType ();
				Intent intentFeed = null;
				switch ( type ) {
					case YOUTUBE :
						intentFeed = new Intent ( mContext, YTFeedContentActivity.class );
						intentFeed.putExtra ( "Feed_ID", selectedVideo.getVideoID () );
						break;
					case VIMEO :
						intentFeed = new Intent( mContext, VimeoFeedContentActivity.class );
						intentFeed.putExtra ( "Feed_ID", selectedVideo.getAuthorID () );
						break;
					case DAILYMOTION :
						intentFeed = new Intent( mContext, DailymotionFeedContentActivity.class );
						intentFeed.putExtra ( "Feed_ID", selectedVideo.getVideoID () );
						break;
				}
		   		if ( intentFeed != null ) {
		   			intentFeed.putExtra ( "Feed_Name", mContext.getString ( R.string.related_video ) );
		   			intentFeed.putExtra ( "Feed_Type", 2 );
		   			intentFeed.putExtra ( "Folder_ID", folder_id );
		    		mContext.startActivity ( intentFeed );
		   		}		   		
			}
		} );
		//Get Video Comments
		action_comments.setOnClickListener ( new View.OnClickListener() {
			@Override
			public void onClick ( View v ) {
				dismiss ();
				// For every type the feed id is the video id, which is added after the switch.
				Constants.VIDEO_TYPE type = selectedVideo.getType ();
				Intent intentFeed = null;
				switch ( type ) {
					case YOUTUBE :
						intentFeed = new Intent ( mContext, YTFeedContentActivity.class );
						break;
					case VIMEO :
						intentFeed = new Intent( mContext, VimeoFeedContentActivity.class );
						break;
					case DAILYMOTION :
						intentFeed = new Intent( mContext, DailymotionFeedContentActivity.class );
						break;
				}
		   		if ( intentFeed != null ) {
		   			intentFeed.putExtra ( "Feed_Name", mContext.getString ( R.string.comments ) );
		   			intentFeed.putExtra ( "Feed_Type", 9 );
		   			intentFeed.putExtra ( "Feed_ID", selectedVideo.getVideoID () );
		   			intentFeed.putExtra ( "Folder_ID", folder_id );
		    		mContext.startActivity ( intentFeed );
		   		}
			}
		} );
		//Open in another video player
		action_open_in.setOnClickListener ( new View.OnClickListener() {
			@Override
			public void onClick ( View v ) {
				dismiss ();
				// The popup is already dismissed, so a null or empty path just closes the menu
				// without any message.
				if(video_path == null || video_path.length()<=0) return;
				Intent intentToPlayVideo = new Intent(Intent.ACTION_VIEW);
				intentToPlayVideo.setDataAndType(Uri.parse(video_path), "video/*");
				try {
					mContext.startActivity(intentToPlayVideo);
				} catch (Exception e) {
					Utils.showDialogMessage(mContext, null, mContext.getString(R.string.no_video_app), null);
				}
			}
		} );
		//Share in Email
		action_email.setOnClickListener ( new View.OnClickListener() {
			@Override
			public void onClick ( View v ) {
				dismiss ();
				// The email template's ~link_1~, ~n~, ~link_2~ and ~m~ markers are replaced with
				// the watch link, the title, the store link and the app name. The result is then
				// turned into styled text through Html.fromHtml, so the template is HTML.
				String email_content = mContext.getString ( R.string.email_content );
				email_content = email_content.replace( "~link_1~", String.format("http://youtube.com/watch?v=%s", selectedVideo.getVideoID()) );
				email_content = email_content.replace( "~n~", selectedVideo.getTitle() ).replace("~link_2~", "market://details?id=com.welvalix.instatube.google.free");
				email_content = email_content.replace( "~m~", mContext.getString( R.string.app_name) );
				//prevent exception when sending email without any application
				try {
					Intent intentEmail = new Intent(Intent.ACTION_SEND);
					intentEmail.setType("message/rfc822");
					intentEmail.putExtra(Intent.EXTRA_SUBJECT, selectedVideo.getTitle ());
					intentEmail.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(email_content));
					mContext.startActivity(intentEmail);
				}catch (ActivityNotFoundException e) {
					Utils.showDialogMessage(mContext, null,  mContext.getString(R.string.no_email_app), null);
				}
			}
		} );
		//Share in Facebook
		action_facebook.setOnClickListener ( new View.OnClickListener() {
			@Override
			public void onClick ( View v ) {
				dismiss ();
				goFacebookOrTwitter( true );
			}
		} );
		//Share in Twitter
		action_twitter.setOnClickListener ( new View.OnClickListener() {
			@Override
			public void onClick ( View v ) {
				dismiss ();
				goFacebookOrTwitter( false );
			}
		} );
		//Rotate
		action_rotate.setOnClickListener ( new View.OnClickListener() {
			@Override
			public void onClick ( View v ) {
				dismiss ();
				mContext.rotateScreen();
			}
		});
	}
	/**
	 * 
	 * @param isFacebook true to share on Facebook, false to share on Twitter
	 */
	private void goFacebookOrTwitter ( boolean isFacebook ) {		
		String[] nameApps;
		
		// Package names are listed in order of preference. The outer loop tries each one against
		// all resolved share targets, and the first prefix match wins.
		if ( isFacebook ) {
			nameApps = new String[] { "com.facebook.katana" };
		}
		else {
			nameApps = new String[] { "com.twitter.android", "com.twidroid", "com.handmark.tweetcaster", "com.thedeck.android" };
		}
		
		boolean hasAppToShare = false;
		Intent shareIntent = new Intent ( Intent.ACTION_SEND );
		// The query asks only for activities that accept an image/png ACTION_SEND, so the chosen
		// app must take an image stream.
		shareIntent.setType( "image/png" );				
		List< ResolveInfo > list = mContext.getPackageManager().queryIntentActivities( shareIntent, PackageManager.MATCH_DEFAULT_ONLY );
		
        for ( int i = 0; i < nameApps.length && !hasAppToShare; i ++ ) {
        	for ( final ResolveInfo app : list ) {
        		String p  = app.activityInfo.packageName;
                // The check is startsWith, not equality, so any package beginning with a listed
                // name also matches.
                if( null!=p && p.startsWith(nameApps[i]) ) {
                	try {
                		shareIntent.setPackage( p );
                		// The attachment is the video's thumbnail PNG, named <videoID>.png, in
                		// Utils.getThumbDir(); the title goes along as the text.
                		File file = new File ( Utils.getThumbDir (),  selectedVideo.getVideoID () + ".png" );
                		Uri screenshotUri = Uri.fromFile( file );
                		shareIntent.putExtra(Intent.EXTRA_TEXT, selectedVideo.getTitle());                		
                		shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                		hasAppToShare = true;
                		// break leaves the inner loop, and hasAppToShare = true ends the outer
                		// loop, so at most one target is set on the intent.
                		break;
                	}
                    catch(Exception e){
                		
                	}
                }
            }
		}
		// If no listed package was found, the user is asked to install Facebook or Twitter instead
		// of getting a chooser.
		if ( hasAppToShare ) {
			mContext.startActivity( shareIntent );
		}
		else {
			String s = isFacebook ? mContext.getString( R.string.install_facebook ) : mContext.getString( R.string.install_twitter );
			Utils.showDialogMessage(mContext, null, s , null);
		}
	}
	
	public void show( Video video, View anchor , int folder_id, String video_path) {
		// width and height are in dp, as the dp2px conversion below shows, and they are set before
		// preShow().
		if ( App.isKindle9() ) {
			width = 383;
			height = 280;
		}
		else if ( App.isSmartphone( mContext ) ) {
			width = 300;
			height = 218;
		}
		else {
			width = 327;
			height = 238;
		}
		preShow();
		selectedVideo = video;
		this.folder_id = folder_id;
		this.video_path = video_path;
		int [ ] location = new int[2];
		anchor.getLocationOnScreen( location );
		mWindow.setAnimationStyle( R.style.Animations_PopUpMenu_Center);
		// The x value centers the popup horizontally. For a smartphone 360 dp wide it is 360/2 -
		// 300/2 = 30 dp, using integer division. The y value places the popup's top edge height dp
		// above the anchor's top edge, so the menu sits just above the anchor.
		mWindow.showAtLocation( anchor, Gravity.NO_GRAVITY, Utils.dp2px( App.screenWidthDp( mContext )/2 - width/2, mContext ), location[ 1 ] - Utils.dp2px( height, mContext ) );
		isShown = true;
	}

	/**
	 * Set listener on window dismissed.
	 */
	public void setOnDismissListener ( QuickActionPlayer.OnDismissListener listener ) {
		// This registers the popup itself as the window's dismiss listener, so onDismiss() can
		// forward to the caller's listener stored on the next line.
		setOnDismissListener ( this );
		mDismissListener = listener;
	}

	@Override
	public void onDismiss () {
		// No caller listener is required; without one, dismissal is silently ignored.
		if ( mDismissListener != null ) {
			mDismissListener.onDismiss ();
		}
	}

	/**
	 * Listener for window dismissal
	 */
	public interface OnDismissListener {
		void onDismiss ();
	}

}
