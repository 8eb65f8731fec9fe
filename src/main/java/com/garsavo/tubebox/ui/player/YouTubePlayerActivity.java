/*
 * Full-screen player for the videos of one folder stored in the local database, with a thumbnail
 * gallery, transport buttons, loop and shuffle modes, and volume and seek bars. onCreate reads the
 * folder and video IDs from the intent and builds the views and a background thread that posts a
 * progress refresh to a UI-thread Handler every 100 ms. onResume reloads the list through
 * prepareData, resolves the current index, and calls playVideo, which goes through startVideo.
 * startVideo picks a source: a local mp4 file, a link cached in the database, or a link resolved
 * by the YouTube, Vimeo or Dailymotion service and then cached. The VideoView callbacks start
 * playback at mStopPosition, apply the loop mode on completion and drop the cached link on error.
 * The shared fields mVideoList, mVideoIndex and mStopPosition connect these steps: onPause saves
 * the position and onResume seeks back to it.
 */
package com.garsavo.tubebox.ui.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.welvalix.instatube.google.free.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Config;
import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.Constants.LOOP_MODE;
import com.garsavo.tubebox.callback.LinkCallback;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.net.DailymotionService;
import com.garsavo.tubebox.net.MBError;
import com.garsavo.tubebox.net.VideoService;
import com.garsavo.tubebox.net.VimeoService;
import com.garsavo.tubebox.net.YouTubeService;
import com.garsavo.tubebox.ui.controls.QuickActionPlayer;
import com.garsavo.tubebox.ui.controls.QuickActionPlayer.OnDismissListener;
import com.garsavo.tubebox.ui.controls.VideoThumbView;
import com.garsavo.tubebox.util.AdMob;
import com.garsavo.tubebox.util.BaseActivity;
import com.garsavo.tubebox.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity that owns the player views, the playlist state and the gallery adapter; every callback
 * below runs on the UI thread except the progress loop in aRun.
 */
public class YouTubePlayerActivity extends BaseActivity {
    // VideoPlayer
    private ProgressBar loading_icon;
    private RelativeLayout rl_control_progress, rl_control_view, rl_volumn_bar, rl_bottom;
    private SeekBar progressBar, volumnBar;
    private TextView curTime, maxTime, tv_video_name;
    private ImageView imv_loop, imv_shuffle, imv_back, imv_pre, imv_play, imv_next, imv_full, imv_menu, imv_player_bg_lands;
    private ImageView imv_controls_left, imv_controls_right, imv_gallery_top_shadow;
    private Gallery gallery;
    private LinearLayout ll_admob, ll_bg;
    private VideoView video_view;
    private AudioManager audio;
    private OnItemClickListener onItemClickListener;
    /**
     * Videos of the folder in play order, shuffled when shuffle is on; prepareData and
     * processShuffle replace it, and ImageAdapter reads this field directly, so the gallery only
     * needs notifyDataSetChanged after a change.
     */
    private List<Video> mVideoList = new ArrayList<Video>();
    private Handler handler;
    private Runnable aRun;
    /**
     * Created once in onCreate and started from onPrepared only while it is not alive, so later
     * videos reuse the same loop.
     */
    private Thread progressThread;
    /**
     * Auto-hide timer for landscape controls, created lazily in resizeLayout; most touches and
     * button presses cancel it so the controls stay visible while in use.
     */
    private CountDownTimer timer;
    private FrameLayout rl_video_frame;
    private ImageAdapter imageAdapter;
    private QuickActionPlayer quickAction;
    private TelephonyManager telephonyManager;
    private Animation anim_alpha_appear, anim_alpha_hide; // -- animations
    private int screenOrientation; // -- Screen Orientation
    private boolean mIsShuffle;
    private VideoService mVideoService;
    private Constants.LOOP_MODE mLoopMode;
    /**
     * mVideoIndex indexes mVideoList and is -1 until prepareData resolves it; mStopPosition is the
     * millisecond offset that onPrepared seeks to after start.
     */
    private int mFolderID, mVideoIndex = 0, mStopPosition;
    private String mVideoID;
    private DB db;
    private Config config;
    /**
     * Atomic because the progress thread reads these flags while UI callbacks write them;
     * isRunning ends the loop, isPausing suspends the updates.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false), isPausing = new AtomicBoolean(false);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception during setup closes the activity instead of leaving a half-built player.
        try {
            db = DB.getInstance();
            // -- make this activity fullscreen.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            Intent srcIntent = getIntent();
            mVideoID = srcIntent.getStringExtra("Video_ID");
            // A missing folder extra gives -1, which the check below treats as nothing to play.
            mFolderID = srcIntent.getIntExtra("Folder_ID", -1);

            mVideoIndex = -1; // resolved in prepareData()
            if (mFolderID < 0) {
                finish();
            } else {
                // VideoPlayer
                setContentView(R.layout.tb_youtube_viewer);
                config = App.getInstance().getConfig();
                mIsShuffle = config.getShuffleMode();
                mLoopMode = config.getLoopMode();
                mStopPosition = 0;

                initView();
                initAnimation();
                // --- handler set Progress bar ---
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        progressBar.setProgress(video_view.getCurrentPosition());
                        setCurrentTime(video_view.getCurrentPosition());
                    }
                };

                // --- Thread autoset progress when play ---
                aRun = new Runnable() {
                    public void run() {
                        try {
                            // Each pass sleeps 100 ms and then posts one empty message, which
                            // refreshes the bar about ten times a second; the loop ends when
                            // isRunning is cleared, as onDestroy does, or when the else branch
                            // below runs.
                            while (isRunning.get()) {
                                // no updates while paused.
                                if (!isPausing.get()) {
                                    if (progressBar.getProgress() <= progressBar.getMax()) {
                                        Thread.sleep(100);
                                        handler.sendMessage(handler.obtainMessage());
                                    } else {
                                        // Clearing the flag as well as breaking leaves isRunning
                                        // false for other readers once the progress has passed the
                                        // maximum.
                                        isRunning.set(false);
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.i("PlayVideo", e.getMessage());
                        }
                    }
                };
                // The thread is only constructed here; onPrepared starts it once the first video
                // has a duration to measure against.
                progressThread = new Thread(aRun);

                try {
                    telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        // Subscribes to call-state changes; onDestroy unsubscribes the same
                        // listener with LISTEN_NONE.
                        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                    }
                } catch (Exception e1) {
                }
            }
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing true stores the current playback position in mStopPosition so onResume can
        // restart the video at the same point.
        doOnPause(true);

        if (quickAction != null) {
            quickAction.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // -- stop running progress bar
        isRunning.set(false);
        // Pairs with the listen call in onCreate; telephonyManager stays null when the service was
        // unavailable or the folder was missing.
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
            // Cached orientation read by resizeLayout, resetGalleryParams, rotateScreen and the
            // ImageAdapter constructor; onConfigurationChanged keeps it current.
            screenOrientation = getResources().getConfiguration().orientation;
            AdMob.startAdmob();
        } catch (Exception e) {
            finish();
        }
    }

    void updateInfo() {
        // The bounds check makes this a no-op while the index is still -1 or the list is empty;
        // otherwise the title and gallery selection follow mVideoIndex.
        if (mVideoList != null && mVideoIndex >= 0 && mVideoIndex < mVideoList.size()) {
            try {
                Video video = mVideoList.get(mVideoIndex);
                tv_video_name.setText(video.getTitle());
                gallery.setSelection(mVideoIndex);
                if (imageAdapter != null) imageAdapter.notifyDataSetChanged();
            } catch (Exception e) {}
        }
    }


    /**
     * Reloads the folder from the database and re-finds the playing video in the fresh list. On
     * the first call the index is -1, so the intent's mVideoID is looked up. On later calls, such
     * as onResume after a pause, the video held before the reload is looked up by ID. For example,
     * if a reshuffle moves it from position 2 to 5, mVideoIndex becomes 5.
     */
    void prepareData() {
        Video currentVideo = null;
        if (mVideoList != null && mVideoIndex >= 0 && mVideoIndex < mVideoList.size()) {
            currentVideo = mVideoList.get(mVideoIndex);
        }

        Constants.ORDER_TYPE orderType = config.getVideoOrderType();
        mVideoList = db.getVideoListByFolderID(mFolderID, orderType, null);
        // The reload always returns database order, so shuffle mode has to be reapplied on every
        // reload.
        if (mIsShuffle) {
            Collections.shuffle(mVideoList);
        }

        // fill video index.
        if (mVideoIndex < 0) {
            int c = mVideoList.size();
            for (int i = 0; i < c; i++) {
                Video v = mVideoList.get(i);
                if (v.getVideoID().equals(mVideoID)) {
                    mVideoIndex = i;
                    break;
                }
            }
        }

        // This runs after the intent lookup, so when resuming, the previously playing video takes
        // priority over the ID the activity was started with.
        if (currentVideo != null) {
            int c = mVideoList.size();
            for (int i = 0; i < c; i++) {
                Video v = mVideoList.get(i);
                if (v.getVideoID().equals(currentVideo.getVideoID())) {
                    mVideoIndex = i;
                    break;
                }
            }
        }

        // If the ID is not found, fall back to the first video. With an empty list the index stays
        // 0 and onResume closes the player.
        if (mVideoIndex < 0) mVideoIndex = 0;

        // -- set data for Gallery
        gallery.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (imageAdapter == null) {
                    imageAdapter = new ImageAdapter(YouTubePlayerActivity.this);
                    gallery.setAdapter(imageAdapter);
                    gallery.setSelection(mVideoIndex);
                } else {
                    imageAdapter.notifyDataSetChanged();
                }
            }
        }, 800);

        updateInfo();
    }


    /**
     * Called from the shuffle button after mIsShuffle has been flipped. Turning shuffle on
     * shuffles the current list in place, and turning it off reloads database order. The playing
     * video is then found again by ID so playback and gallery selection stay on it. This requires
     * a valid mVideoIndex and an existing imageAdapter; the caller swallows the exception
     * otherwise.
     */
    void processShuffle(){
        Video currentVideo = mVideoList.get(mVideoIndex);
        if (mIsShuffle) {
            Collections.shuffle(mVideoList);
        } else {
            Constants.ORDER_TYPE orderType = config.getVideoOrderType();
            mVideoList = db.getVideoListByFolderID(mFolderID, orderType, null);
        }

        int c = mVideoList.size();
        for (int i = 0; i < c; i++) {
            Video v = mVideoList.get(i);
            if (v.getVideoID().equals(currentVideo.getVideoID())) {
                mVideoIndex = i;
                break;
            }
        }
        gallery.setSelection(mVideoIndex);
        imageAdapter.notifyDataSetChanged();
    }


    /**
     * Previous stops at the first video, with no wrap; goNext wraps, so with 3 videos index 2
     * becomes 3 and then 0.
     */
    public void goPrev(){
        mVideoIndex--;
        if (mVideoIndex < 0) mVideoIndex = 0;
        // Switching videos always starts from the beginning, discarding any saved position.
        playVideo(0);
    }

    public void goNext(){
        mVideoIndex++;
        if (mVideoIndex >= mVideoList.size()) mVideoIndex = 0;
        playVideo(0);
    }


    /**
     * Toggles on the VideoView's own playing state rather than on isPausing, then cancels the
     * landscape auto-hide so the controls stay visible.
     */
    public void playOrStop(){
        if (video_view.isPlaying()) {
            doOnPause(true);
        } else {
            doOnPlay();
        }
        if (timer != null) {
            timer.cancel();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Order matters: the layout is resized, the pause flag is cleared, the list is reloaded so
        // the index resolves, then playback restarts at the position saved in onPause. A folder
        // with no videos has nothing to play, so the player closes as for a missing folder.
        resizeLayout();
        isPausing.set(false);
        prepareData();
        if (mVideoList.size() == 0) {
            finish();
            return;
        }
        // mStopPosition holds the offset saved by onPause, or 0 on the first start.
        playVideo(mStopPosition);
    }

    private void updateShuffleView() {
        imv_shuffle.setImageResource(mIsShuffle ? R.drawable.audio_shuffle_on : R.drawable.audio_shuffle_off);
    }

    private void updateLoopView() {
        // Chooses the repeat icon for the current mode; the completion listener reads the same
        // field.
        switch (mLoopMode) {
            case LOOP_NONE:
                imv_loop.setImageResource(R.drawable.audio_repeat_off);
                break;
            case LOOP_ONE:
                imv_loop.setImageResource(R.drawable.audio_repeat_track);
                break;
            case LOOP_ALL:
                imv_loop.setImageResource(R.drawable.audio_repeat_all);
                break;
        }
    }

    /**
     * Looks up every view from the layout and attaches all listeners; it must run after
     * setContentView and before initAnimation, resizeLayout or playback use these fields.
     */
    private void initView() {
        // -- layouts
        ll_admob = (LinearLayout) findViewById(R.id.ll_admob);
        gallery = (Gallery) findViewById(R.id.gallery);
        // -- video view
        video_view = (VideoView) findViewById(R.id.video);
        loading_icon = (ProgressBar) findViewById(R.id.loading_icon); // -- video loader.
        rl_control_progress = (RelativeLayout) findViewById(R.id.rl_control_progress);
        // -- Progress Bar (SeekBar)
        progressBar = (SeekBar) findViewById(R.id.progress_bar);
        // -- TextView Current Time ( 00:00 )
        curTime = (TextView) findViewById(R.id.tv_progressbar_curtime);
        // -- TextView Duration ( 00:00 )
        maxTime = (TextView) findViewById(R.id.tv_progressbar_durationtime);
        rl_volumn_bar = (RelativeLayout) findViewById(R.id.rl_volumn_bar);
        // -- Volumn Bar (SeekBar)
        volumnBar = (SeekBar) findViewById(R.id.volumn_bar);
        rl_control_view = (RelativeLayout) findViewById(R.id.rl_control_view);
        // -- Button loop mode
        imv_loop = (ImageView) findViewById(R.id.btn_loop);
        // -- TextView Video Name.
        tv_video_name = (TextView) findViewById(R.id.tv_video_name);
        // -- Button shuffle mode
        imv_shuffle = (ImageView) findViewById(R.id.btn_shuffle);
        // -- Button back
        imv_back = (ImageView) findViewById(R.id.imv_back);
        // -- Button previous.
        imv_pre = (ImageView) findViewById(R.id.imv_pre);
        // -- Button play!
        imv_play = (ImageView) findViewById(R.id.imv_play);
        // -- Button next
        imv_next = (ImageView) findViewById(R.id.imv_next);
        // -- Button Full Screen
        imv_full = (ImageView) findViewById(R.id.imv_full);
        // -- Button Menu Option.
        imv_menu = (ImageView) findViewById(R.id.imv_menu);
        // -- Player background.
        ll_bg = (LinearLayout) findViewById(R.id.player_bg);
        // -- Video Title and Tool bar
        rl_bottom = (RelativeLayout) findViewById(R.id.rl_bottom);
        rl_video_frame = (FrameLayout) findViewById(R.id.rl_video_frame);
        imv_controls_left = (ImageView) findViewById(R.id.imv_left);
        imv_controls_right = (ImageView) findViewById(R.id.imv_right);
        imv_gallery_top_shadow = (ImageView) findViewById(R.id.imv_gallery_top_shadow);
        imv_player_bg_lands = (ImageView) findViewById(R.id.imv_bg_lands);

        loading_icon.setVisibility(View.GONE);

        // -- seek by touching the progress bar
        progressBar.setProgress(0);
        // Seeks to the touched fraction of the bar's width times the duration, and returns true so
        // the SeekBar's own drag handling never runs. For example, with width 400 px, x = 100 and
        // a 200000 ms video, the player seeks to 50000 ms, the bar shows 49999 and the label reads
        // 00:49.
        progressBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        float x = event.getX();
                        progressBar.setProgress((int) (x / progressBar.getWidth() * video_view.getDuration() - 1));
                        video_view.seekTo((int) (x / progressBar.getWidth() * video_view.getDuration()));
                        setCurrentTime(progressBar.getProgress());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float xMove = event.getX();
                        progressBar.setProgress((int) (xMove / progressBar.getWidth() * video_view.getDuration() - 1));
                        video_view.seekTo((int) (xMove / progressBar.getWidth() * video_view.getDuration()));
                        setCurrentTime(progressBar.getProgress());
                        break;
                }
                if (timer != null)
                    timer.cancel();
                return true;
            }
        });

        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The bar's range is the music stream's own volume steps, so progress values pass straight
        // to setStreamVolume; flag 0 shows no system volume panel.
        volumnBar.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumnBar.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumnBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress,
                        0);
                if (timer != null) {
                    timer.cancel();
                }
            }
        });

        // -- update
        updateLoopView();
        updateShuffleView();

        // -- click
        imv_loop.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Advances to the next LOOP_MODE constant in declaration order and wraps to
                // LOOP_NONE after LOOP_ALL; the new mode is saved in config and so survives the
                // activity.
                int ordinal = mLoopMode.ordinal();
                ordinal++;
                if (ordinal > LOOP_MODE.LOOP_ALL.ordinal()) {
                    ordinal = LOOP_MODE.LOOP_NONE.ordinal();
                }

                mLoopMode = Constants.LOOP_MODE.values()[ordinal];
                config.setLoopMode(mLoopMode);
                updateLoopView();
            }
        });

        imv_shuffle.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The flag is flipped before processShuffle because that method branches on the
                // new value; failures, for example before the gallery adapter exists, leave the
                // flag and stored setting changed.
                mIsShuffle = !mIsShuffle;
                try {
                    config.setShuffleMode(mIsShuffle);
                    processShuffle();
                    updateShuffleView();
                } catch (Exception e) {
                }
            }
        });


        // -- set keep screen on
        video_view.setKeepScreenOn(true);

        // -- set on prepare for video view.
        video_view.setOnPreparedListener(new OnPreparedListener() {
            // Runs once the media source set by _playVideo is ready; from here the duration is
            // known, so the time label and bar range can be set.
            public void onPrepared(MediaPlayer mp) {
                try {
                    YouTubePlayerActivity.this.loading_icon.setVisibility(View.GONE);
                    imv_play.setEnabled(true);

                    // -- get video's time.
                    int max_second = 0, max_minute = 0;
                    int time_of_video = 0;
                    // The duration is in milliseconds; 125000 gives 125 s, which shows as 02:05.
                    time_of_video = video_view.getDuration() / 1000;
                    max_second = time_of_video % 60;
                    max_minute = time_of_video / 60;
                    maxTime.setText(String.format("%02d", max_minute)
                            + ":" + String.format("%02d", max_second));

                    // -- set image for button.
                    imv_play.setImageResource(R.drawable.btn_control_pause);
                    // -- set max for Progress bar.
                    progressBar.setMax(video_view.getDuration());
                    // -- start the progress updater thread
                    isRunning.set(true);
                    isPausing.set(false);
                    // A Thread may be started only once, so the alive check keeps later
                    // preparations from starting it again.
                    if (!progressThread.isAlive()) progressThread.start();

                    // The seek follows start and uses mStopPosition, which is 0 for a newly chosen
                    // video and the saved offset after a resume.
                    video_view.start();
                    video_view.seekTo(mStopPosition);
                } catch (Exception e) {
                	e.printStackTrace();
                }

            }
        });

        video_view.setOnCompletionListener(new OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                imv_play.setImageResource(R.drawable.btn_control_play);

                // LOOP_NONE leaves the play icon set above; LOOP_ONE restarts the same video from
                // the start; LOOP_ALL advances and wraps to 0 after the last video.
                switch (mLoopMode) {
                    case LOOP_NONE:
                        break;
                    case LOOP_ONE:
                        imv_play.setImageResource(R.drawable.btn_control_pause);
                        video_view.start();
                        break;
                    case LOOP_ALL:
                        mVideoIndex++;
                        if (mVideoIndex >= mVideoList.size()) mVideoIndex = 0;
                        playVideo(0);
                        break;
                }
            }
        });

        // Returning true marks the error as handled, so the VideoView neither shows its own error
        // dialog nor calls the completion listener.
        video_view.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                doWhenPlayVideoFail();
                return true;
            }
        });
        
        // -- Button Back.
        imv_back.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                StopService();

                if (timer != null) timer.cancel();
                finish();
            }
        });
        // -- Button Previous.
        imv_pre.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                goPrev();
            }
        });
        // -- Button Play/Pause.
        imv_play.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                playOrStop();
            }
        });
        // -- Button Next
        imv_next.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	goNext();
            }
        });
        // -- Button Menu
        imv_menu.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The popup is built lazily once; the dismiss listener clears isShown so
                // onConfigurationChanged knows whether a dismiss is needed.
                if (quickAction == null) {
                    quickAction = new QuickActionPlayer(YouTubePlayerActivity.this);
                    quickAction.setOnDismissListener(new OnDismissListener() {
                        public void onDismiss() {
                            quickAction.isShown = false;
                        }
                    });
                }

                if (timer != null) timer.cancel();
                // The menu always acts on the currently playing video and its stored path.
                Video video = mVideoList.get(mVideoIndex);
                quickAction.show(video, imv_menu, mFolderID, video.getVideoPath());
            }
        });
        // -- Toggle Full Screen
        imv_full.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                rotateScreen();
                if (timer != null) timer.cancel();
            }
        });
        
        // -- Gallery
        onItemClickListener = new OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// Taps on the already playing thumbnail are ignored, so they don't restart the
        		// video.
        		if (gallery.isEnabled()) {
        			if (timer != null) timer.cancel();
                    if (mVideoIndex != position) {
                        mVideoIndex = position;
                        playVideo(0);
                    }
        		}
        	}
        };

        gallery.setOnItemClickListener(onItemClickListener);
        // Each selection change recomputes the gallery margins, since they depend on whether the
        // first or last thumbnail is selected.
        gallery.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                resetGalleryParams();
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // -- set on click for FrameLayout.
        rl_video_frame.setOnClickListener(new OnClickListener() {
            // Tapping the video cancels the auto-hide timer and toggles the controls;
            // showHideControl does nothing in portrait.
            public void onClick(View v) {
                if (timer != null) timer.cancel();
                showHideControl();
            }
        });

        // -- give the title the initial focus
        tv_video_name.requestFocus();
    }
    

    private void initAnimation() {
        anim_alpha_appear = new AlphaAnimation(0, 1);
        // The 600 ms duration matches the delay in showHideControl, which applies the final
        // visibility once the fade has finished.
        anim_alpha_appear.setDuration(600);
        anim_alpha_hide = new AlphaAnimation(1, 0);
        anim_alpha_hide.setDuration(600);
    }


    /**
     * The offset is stored before the source is set because onPrepared reads mStopPosition only
     * once the media is ready.
     */
    private void playVideo(int seekPosition){
        mStopPosition = seekPosition;
        updateInfo();
        startVideo();
    }
    
    /**
     * Null paths are ignored; setVideoURI starts preparation, which leads to onPrepared or
     * onError, so the icon shows pause before playback has actually begun.
     */
    private void _playVideo(String path) {
        if (path != null) {
            try {
                loading_icon.setVisibility(View.GONE);
                imv_play.setEnabled(true);
                imv_play.setImageResource(R.drawable.btn_control_pause);

                video_view.setVideoURI(Uri.parse(path));
            } catch (Exception ef) {
            }
        }
    }
    
    /**
     * Resolves a playable link through the service that matches the video's source type; success
     * caches the link in the database so the next startVideo skips this step, and failure shows
     * the same message as a playback error.
     */
    private void getDirectLink() {
        loading_icon.setVisibility(View.VISIBLE);

        final Video video = mVideoList.get(mVideoIndex);

        if (video.getType() == Constants.VIDEO_TYPE.YOUTUBE) {
            mVideoService = new YouTubeService();
        } else if (video.getType() == Constants.VIDEO_TYPE.VIMEO) {
            mVideoService = new VimeoService();
        } else if (video.getType() == Constants.VIDEO_TYPE.DAILYMOTION) {
            mVideoService = new DailymotionService();
        }

        mVideoService.findLink(video.getVideoID(), new LinkCallback() {
            @Override
            public void onSuccess(String link) {
                db.updateVideoLink(video.getVideoID(), link);
                _playVideo(link);
            }

            @Override
            public void onFailure(MBError exception) {
                doWhenPlayVideoFail();
            }
        });
    }

    /**
     * Chooses the source in a fixed order: first a downloaded file, then a link cached in the
     * database, then a fresh lookup. Any current playback is stopped first so the old video
     * doesn't keep playing while the new one loads.
     */
    private void startVideo() {
        if (video_view != null) video_view.stopPlayback();

        loading_icon.setVisibility(View.VISIBLE);
        Video video = mVideoList.get(mVideoIndex);
        File file = null;
        try {
            // Downloaded videos are expected at videoID + ".mp4" in the app's video directory; an
            // IOException from the directory lookup leaves file null and falls through to the link
            // lookup.
            file = new File(Utils.getVideoDir(), video.getVideoID() + ".mp4");
        } catch (IOException e) {
        }

        if (file != null && file.exists()) {
            _playVideo(file.getAbsolutePath());
        } else {
            String videoLink = db.getVideoLink(video.getVideoID());
            // A cached link counts only when it is longer than 5 characters; null or shorter
            // values trigger a new lookup.
            if (videoLink != null && videoLink.length() > 5) {
                _playVideo(videoLink);
            } else {
                getDirectLink();
            }
        }
    }
    
    private void StopService() {
        if (mVideoService != null) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With focus, Back closes the player, and the volume keys adjust the music stream and sync
        // the on-screen bar. Without focus, handling passes to the superclass. Other keys return
        // false.
        if (hasWindowFocus() && keyCode == KeyEvent.KEYCODE_BACK) {
            if (loading_icon != null && loading_icon.getVisibility() == View.VISIBLE) {
                StopService();
            }
            finish();
            return true;
        } else if (!hasWindowFocus()) {
            return super.onKeyDown(keyCode, event);
        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP: {
                    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    volumnBar.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
                    return true;
                }
                case KeyEvent.KEYCODE_VOLUME_DOWN: {
                    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    volumnBar.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
                    return true;
                }
            }
        }
        return false;
    }
    

    /**
     * Rotate the screen. Follow the current rotation.
     */
    public void rotateScreen() {
        // Requests the opposite of the cached orientation; the resulting configuration change
        // updates screenOrientation and the layout through onConfigurationChanged.
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    PhoneStateListener phoneStateListener = new PhoneStateListener(){
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
        }
    };


    /**
     * Formats a millisecond position as minutes and seconds with two digits each; 65432 gives
     * 01:05, and minutes are not capped, so 3725000 gives 62:05.
     */
    private void setCurrentTime(int position) {
        // -- split into minutes and seconds
        int time_of_video = position / 1000;
        int second = time_of_video % 60;
        int minute = time_of_video / 60;

        curTime.setText(String.format("%02d", minute) + ":"
                + String.format("%02d", second));
    }


    /**
     * Resumes from the VideoView's current position and clears isPausing so the progress loop
     * posts updates again.
     */
    private void doOnPlay() {
        if (video_view != null) {
            video_view.start();
            progressBar.setProgress(video_view.getCurrentPosition());
        }
        imv_play.setImageResource(R.drawable.btn_control_pause);
        isPausing.set(false);
    }

    /**
     * With rememberPosition false the earlier saved offset is kept; in both cases the bar shows
     * mStopPosition and the progress loop stops posting updates.
     */
    private void doOnPause(boolean rememberPosition) {
        video_view.pause();
        if (rememberPosition) {
            mStopPosition = video_view.getCurrentPosition();
        }
        progressBar.setProgress(mStopPosition);
        imv_play.setImageResource(R.drawable.btn_control_play);
        isPausing.set(true);
    }


    /**
     * Removing the cached link makes the next attempt resolve a fresh one; a failed lookup such as
     * a bad index is ignored, so the message still appears.
     */
    private void doWhenPlayVideoFail(){
        try {
            Video video = mVideoList.get(mVideoIndex);
            db.removeVideoLink(video.getVideoID());
        } catch (Exception e){}

        Toast.makeText(this, getString(R.string.cannot_play_video), Toast.LENGTH_SHORT).show();
    }


    /**
     * Sizes thumbnails as the usable width minus the gaps, shared by the visible item count. For
     * example, in portrait at 360 dp with spacing 8 and 3 items: (360 - 32) / 3 = 109 dp. The
     * gallery is then shifted by a negative margin of two thumbnails plus two gaps, or three of
     * each on large screens. The margin goes left when the first video is selected, right when the
     * last one is (given at least numItems videos), and is 0 otherwise.
     */
    private void resetGalleryParams() {
        boolean isLarge = App.isKindle9();
        boolean isLands = (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) ? true : false;

        float numItems = 3;
        if (isLarge) numItems = 4;
        int spacing = App.isSmartphone(this) ? 8 : 12;
        // In landscape the screen height is used, so thumbnails keep the size computed from the
        // shorter portrait width.
        int width = isLands ? App.screenHeightDp(this) : App.screenWidthDp(this);
        int widthImageDp = Math.round((width - spacing * (numItems + 1)) / numItems);
        int marginSpace = -Utils.dp2px(2 * widthImageDp + 2 * spacing, this);
        int heightDP = 140;
        if (isLarge) {
            heightDP = 165;
            marginSpace = -Utils.dp2px(3 * widthImageDp + 3 * spacing, this);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dp2px(heightDP, this));

        if (mVideoIndex == 0) {
            params.setMargins(marginSpace, 0, 0, 0);
        } else if (mVideoIndex == mVideoList.size() - 1 && mVideoList.size() >= numItems) {
            params.setMargins(0, 0, marginSpace, 0);
        } else {
            params.setMargins(0, 0, 0, 0);
        }
        gallery.setLayoutParams(params);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Updates the cached orientation before relayout because resizeLayout and
        // resetGalleryParams both read it.
        screenOrientation = newConfig.orientation;
        resizeLayout();
        resetGalleryParams();
        if (quickAction != null && quickAction.isShown) {
            quickAction.dismiss();
        }
    }


    /**
     * Resize the activity when we do rotation action
     */
    private void resizeLayout() {
        boolean isLands = (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) ? true : false;
        boolean isLarge = App.isKindle9();

        // VideoPlayer's view.
        ll_bg.setVisibility(isLands ? View.GONE : View.VISIBLE);
        rl_bottom.setVisibility(isLands ? View.GONE : View.VISIBLE);
        tv_video_name.setVisibility(isLands ? View.GONE : View.VISIBLE);
        imv_loop.setVisibility(isLands ? View.GONE : View.VISIBLE);
        imv_shuffle.setVisibility(isLands ? View.GONE : View.VISIBLE);
        imv_controls_left.setVisibility(isLands ? View.GONE : View.VISIBLE);
        imv_controls_right.setVisibility(isLands ? View.GONE : View.VISIBLE);
        rl_volumn_bar.setVisibility(isLands ? View.GONE : View.VISIBLE);
        imv_player_bg_lands.setVisibility(isLands ? View.VISIBLE : View.GONE);

        imv_full.setImageDrawable(getResources().getDrawable(isLands?R.drawable.btn_control_shrink:R.drawable.btn_control_full));

        if (isLands) {
            imv_gallery_top_shadow.setScaleType(ScaleType.CENTER_INSIDE);
            imv_gallery_top_shadow.setImageDrawable(getResources().getDrawable(R.drawable.player_bg_lands_shadow));
        } else {
            imv_gallery_top_shadow.setScaleType(ScaleType.FIT_XY);
            imv_gallery_top_shadow.setImageDrawable(getResources().getDrawable(R.drawable.player_gallery_top_shadow));
        }
        rl_control_progress.setVisibility(View.VISIBLE);
        rl_control_progress.startAnimation(anim_alpha_appear);
        rl_control_view.setVisibility(View.VISIBLE);
        rl_control_view.startAnimation(anim_alpha_appear);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (!isLands) {
            int marginLRT = Utils.dp2px(8, this);
            int marginB = Utils.dp2px(279, this);
            if (!App.isSmartphone(this)) {
                marginLRT = Utils.dp2px(20, this);
                marginB = Utils.dp2px(isLarge ? 490 : 422, this);
            }
            params.setMargins(marginLRT, marginLRT, marginLRT, marginB);
        } else {
            // The timer is created once and reused; start restarts the 5 s countdown, after which
            // onFinish toggles the controls off.
            if (timer == null) {
                timer = new CountDownTimer(5000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        showHideControl();
                    }
                };
            }
            timer.start();
        }
        rl_video_frame.setLayoutParams(params);
    }

    private void showHideControl() {
        // Reads the current visibility once, starts the fade in the matching direction, and
        // applies GONE or VISIBLE after 600 ms; hiding at once would cut off the fade-out.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            final boolean isShown = (rl_control_progress.getVisibility() == View.VISIBLE) ? true : false;

            rl_control_progress.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rl_control_progress.setVisibility(isShown ? View.GONE : View.VISIBLE);
                    rl_control_view.setVisibility(isShown ? View.GONE : View.VISIBLE);
                    imv_player_bg_lands.setVisibility(isShown ? View.GONE : View.VISIBLE);
                }
            }, 600 );

            imv_player_bg_lands.startAnimation(isShown?anim_alpha_hide:anim_alpha_appear);
            rl_control_progress.startAnimation(isShown?anim_alpha_hide:anim_alpha_appear);
            rl_control_view.startAnimation(isShown?anim_alpha_hide:anim_alpha_appear);
        }
    }

    //===========================================
    public class ImageAdapter extends BaseAdapter {
        private Activity mContext;
        private int widthImage = 0, heightImage = 0;
        private class ListContent {
            RelativeLayout frame_thumb_view;
            VideoThumbView imv_thumb_view;
            ImageView imv_indicator;
        }

        /**
         * Thumbnail sizes are fixed at construction from the orientation at that time: widthImage
         * stays in dp and is converted in getView, while heightImage is already in pixels. For
         * example, a phone that isn't large, with spacing 8, gets 98 - 16 = 82 dp.
         */
        public ImageAdapter(Activity context) {
            mContext = context;
            boolean isLands = (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) ? true : false;
            boolean isLarge = App.isKindle9();
            float numItems = 3;
            int spacing = App.isSmartphone(mContext) ? 8 : 12;
            if (App.isKindle9()) numItems = 4;

            int width = isLands ? App.screenHeightDp(mContext) : App.screenWidthDp(mContext);
            widthImage = Math.round((width - spacing * (numItems + 1)) / numItems);

            int heightGallery = (isLarge) ? 165 : 140;
            if (!isLarge && App.isSmartphone(mContext)) {
                heightGallery = 98;
            }
            heightImage = Utils.dp2px(heightGallery - 2 * spacing, mContext);
        }

        public int getCount() {
            // Returns 0 while the list is null, so the gallery shows nothing before data arrives.
            return mVideoList != null ? mVideoList.size() : 0;
        }

        /**
         * Item and ID are both the position; callers index mVideoList with it.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ListContent holder;
            // A new row is inflated and sized only when there is no recycled view; the holder in
            // the tag saves repeated findViewById calls.
            if (row == null) {
                row = LayoutInflater.from(mContext).inflate(R.layout.item_video_thumb_view_vertical, null);
                holder = new ListContent();
                holder.frame_thumb_view = (RelativeLayout) row.findViewById(R.id.frame_thumb_view);
                holder.imv_thumb_view = (VideoThumbView) row.findViewById(R.id.imv_thumb_view);
                holder.imv_indicator = (ImageView) row.findViewById(R.id.imv_indicator);

                holder.frame_thumb_view.setLayoutParams(new Gallery.LayoutParams(Utils.dp2px(widthImage, mContext), heightImage));
                row.setTag(holder);
            } else {
                holder = (ListContent) row.getTag();
            }

            Video video = mVideoList.get(position);
            // The background is set on every bind because a recycled row may still carry the
            // highlight of another position.
            if (position == mVideoIndex) {
                holder.frame_thumb_view.setBackgroundResource(R.drawable.shape_green);
            } else {
                holder.frame_thumb_view.setBackgroundResource(R.drawable.shape_white);
            }
            
            holder.imv_thumb_view.load(video.getThumbURL(), video.getVideoID());

            // The small badge shows which service the video comes from.
            switch (video.getType()) {
                case YOUTUBE:
                    holder.imv_indicator.setImageDrawable(getResources().getDrawable(R.drawable.indicator_tube));
                    break;
                case VIMEO:
                    holder.imv_indicator.setImageDrawable(getResources().getDrawable(R.drawable.indicator_vimeo));
                    break;
                case DAILYMOTION:
                    holder.imv_indicator.setImageDrawable(getResources().getDrawable(R.drawable.indicator_dailymotion));
                    break;
            }

            return row;
        }
    }
}
