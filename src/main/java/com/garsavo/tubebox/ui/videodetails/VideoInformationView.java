/*
 * Builds the detail screen for one video and plays it in an embedded VideoView with its own
 * controls. The constructor sets up the progress loop, the auto-hide timer and the layout, and the
 * host reads the result through getView. The first play picks a source in this order: a downloaded
 * file, then a link stored in DB, then a link fetched from the matching VideoService. Each source
 * ends in setVideoURI, and the prepared callback then starts playback and the progress thread.
 * That thread and the UI thread share the isRunning and isPausing flags, and the host calls
 * doOnPause and doOnDestroy as its lifecycle requires.
 */
package com.garsavo.tubebox.ui.videodetails;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.welvalix.instatube.google.free.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.callback.LinkCallback;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.net.DailymotionService;
import com.garsavo.tubebox.net.MBError;
import com.garsavo.tubebox.net.VideoService;
import com.garsavo.tubebox.net.VimeoService;
import com.garsavo.tubebox.net.YouTubeService;
import com.garsavo.tubebox.util.BaseActivity;
import com.garsavo.tubebox.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoInformationView {

    private VideoDetailActivity detailActivity;
    private VideoView video_view;
    private View view;
    private FrameLayout frame_video;
    private ImageView imv_play, imv_full, imv_nowplaying;
    private SeekBar progressBar;
    private ProgressBar loading_view;
    private TextView curTime, maxTime, tv_like_number, tv_dislike_number, tv_view_number, tv_title,
            tv_cache_status, tv_filesize, tv_Uploaded, tv_Uploader, tv_description;
    private LinearLayout ll_content;
    private RelativeLayout rl_likes, rl_dislikes, rl_controls;
    private ScrollView sv_main;
    /**
     * Atomic because progressThread reads both flags while UI callbacks (onPrepared, doOnPause,
     * doOnDestroy) write them.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    private AtomicBoolean isPausing = new AtomicBoolean(false);

    private VideoService mVideoService;
    private Video mVideo;
    private Animation anim_alpha_hide, anim_alpha_appear;
    private CountDownTimer timer;
    /**
     * Playback position in milliseconds where the next preparation seeks to. It is 0 on a fresh
     * start and after completion, which also makes onPrepared refresh the duration label and the
     * seek bar maximum.
     */
    private int stopPosition;
    private Handler handler;
    private Runnable aRun;
    private Thread progressThread;
    private DB dbInstance;
    /**
     * Set after the like bar has been sized once, so later layout passes leave its width alone.
     */
    private boolean hasDrawn;
    /**
     * True until a play has started loading a source, and set back to true after a failure, so the
     * next play tap runs startVideo again instead of resuming.
     */
    private boolean isFirst;

    public VideoInformationView(VideoDetailActivity activity, Video video) {
        try {
            detailActivity = activity;
            mVideo = video;
            dbInstance = DB.getInstance();
            stopPosition = 0;
            hasDrawn = false;
            isFirst = true;

            // Created with no looper argument, this Handler is bound to the constructing thread's
            // looper. The seek bar and time label are therefore updated there, not on
            // progressThread, which only sends empty messages.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    progressBar.setProgress(video_view.getCurrentPosition());
                    setCurrentTime(video_view.getCurrentPosition());
                }
            };

            // While running and not paused, the loop posts a refresh every 100 ms, so the seek bar
            // and current time update about ten times a second. The progress never exceeds the
            // maximum, so it stops when doOnDestroy clears isRunning as the screen closes.
            aRun = new Runnable() {
                public void run() {
                    try {
                        while (isRunning.get()) {
                            if (!isPausing.get()) {
                                if (progressBar.getProgress() <= progressBar.getMax()) {
                                    Thread.sleep(100);
                                    handler.sendMessage(handler.obtainMessage());
                                } else {
                                    isRunning.set(false);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.i("PlayVideo", e.getMessage());
                    }
                }
            };
            progressThread = new Thread(aRun);

            initAnimation();

            // Counts down 5 seconds and then force-hides the controls. It is started only in
            // onPrepared, and any tap on the controls cancels it, so after such a tap the controls
            // stay until the user taps the video frame again.
            timer = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    showHideControl(true);
                }
            };

            initView();
        } catch (Exception e) {
            Log.d("DEBUG", e.getMessage());
        }
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) detailActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.activity_video_infor, null, false);
        view.setClickable(true);
        sv_main = (ScrollView) view.findViewById(R.id.sv_main);
        ll_content = (LinearLayout) view.findViewById(R.id.ll_content);
        tv_title = (TextView) view.findViewById(R.id.tv_title);
        rl_likes = (RelativeLayout) view.findViewById(R.id.rl_like);
        rl_dislikes = (RelativeLayout) view.findViewById(R.id.rl_dislike);
        tv_like_number = (TextView) view.findViewById(R.id.tv_like_number);
        tv_dislike_number = (TextView) view.findViewById(R.id.tv_dislike_number);
        tv_view_number = (TextView) view.findViewById(R.id.tv_view_number);
        tv_cache_status = (TextView) view.findViewById(R.id.tv_cached_status);
        tv_filesize = (TextView) view.findViewById(R.id.tv_file_size);
        tv_Uploaded = (TextView) view.findViewById(R.id.tv_uploaded);
        tv_Uploader = (TextView) view.findViewById(R.id.tv_uploader);
        tv_description = (TextView) view.findViewById(R.id.et_description);

        //Video view
        frame_video = (FrameLayout) view.findViewById(R.id.frame_video);
        video_view = (VideoView) view.findViewById(R.id.video_view);
        loading_view = (ProgressBar) view.findViewById(R.id.loading_icon);

        rl_controls = (RelativeLayout) view.findViewById(R.id.rl_controls);
        imv_play = (ImageView) view.findViewById(R.id.imv_play);
        imv_nowplaying = (ImageView) view.findViewById(R.id.imv_nowplaying);
        imv_full = (ImageView) view.findViewById(R.id.imv_full);
        progressBar = (SeekBar) view.findViewById(R.id.progress_bar);
        curTime = (TextView) view.findViewById(R.id.tv_progressbar_curtime);
        maxTime = (TextView) view.findViewById(R.id.tv_progressbar_durationtime);

        // The like bar can only be sized once the dislike container has a measured width, so the
        // work waits for a global layout pass. Example: 900 likes and 100 dislikes give 0.9, and a
        // 400 px container gives a 360 px green bar. If both counts are 0 the ratio is NaN, and
        // the int cast gives a width of 0.
        if (mVideo.getType() == Constants.VIDEO_TYPE.YOUTUBE) {
            sv_main.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    if (!hasDrawn) {
                        int likeCount = mVideo.getLikeCount();
                        int disCount = mVideo.getDislikeCount();

                        float like_percent = (float) likeCount / (likeCount + disCount);
                        int width = (int) (rl_dislikes.getWidth() * like_percent);
                        rl_likes.setBackgroundColor(detailActivity.getResources().getColor(R.color.green));
                        rl_likes.setLayoutParams(new RelativeLayout.LayoutParams(width, rl_dislikes.getHeight()));
                        hasDrawn = true;
                        // The resize can shift the content, so the scroll view is returned to the
                        // top.
                        sv_main.scrollTo(0,0);
                    }
                }
            });
        }

        tv_title.setText(mVideo.getTitle());
        switch (mVideo.getType()) {
            case YOUTUBE:
                tv_like_number.setText(String.format("%,d", mVideo.getLikeCount()) + " " + "likes");
                tv_dislike_number.setText(String.format("%,d", mVideo.getDislikeCount()) + " " + "dislikes");
                break;
            case VIMEO:
                tv_like_number.setText(String.format("%,d", mVideo.getLikeCount()) + " " + "likes");
                tv_dislike_number.setText(String.format("%,d", mVideo.getCommentCount()) + " " + "comments");
                break;
            case DAILYMOTION:
                // Dailymotion reuses the like count as a rating in tenths. For example, 45 is
                // shown as "Rating: 4.5".
                tv_like_number.setText("Rating: " + String.format("%.1f", (float) mVideo.getLikeCount() / 10));
                tv_dislike_number.setText(String.format("%,d", mVideo.getCommentCount()) + " " + "comments");
                break;
            default:
                break;
        }

        tv_view_number.setText(String.format("%,d", mVideo.getViewCount()));
        tv_Uploaded.setText(detailActivity.getResources().getString(R.string.uploaded) + " " + BaseActivity.FormatDateTime("MMM dd, yyyy", mVideo.getCreatedAt()));
        tv_Uploader.setText(mVideo.getAuthorName());
        tv_description.setText(mVideo.getDescription());

        //cache status and file size
        try {
            File video_file = new File(Utils.getVideoDir(), mVideo.getVideoID() + ".mp4");
            if (video_file.exists()) {
                tv_cache_status.setText(detailActivity.getString(R.string.cached));
                // A stored size under 1 KiB is replaced with the real file length and written back
                // to DB. The size is shown only when it exceeds 100 bytes.
                if (mVideo.getFileSize() < 1024) {
                    mVideo.setFileSize(video_file.length());
                    DB.getInstance().updateVideoSize(mVideo.getVideoID(), mVideo.getFileSize());
                }

                if (mVideo.getFileSize() > 100) {
                    tv_filesize.setText(Utils.getSizeString(mVideo.getFileSize()));
                }
            } else {
                File f = new File(Utils.getCachedDir(), mVideo.getVideoID() + ".mp4");
                tv_cache_status.setText(f.exists() ? detailActivity.getString(R.string.caching) : detailActivity.getString(R.string.not_cached));
                tv_filesize.setText("N/A");
            }

            // YouTube videos always show "---" for both fields, overriding whatever the file
            // checks set above.
            if (mVideo.getType() == Constants.VIDEO_TYPE.YOUTUBE) {
                tv_cache_status.setText("---");
                tv_filesize.setText("---");
            }
        } catch (Exception e) {
            tv_cache_status.setText("");
            tv_filesize.setText("");
        }

        progressBar.setProgress(0);
        // The tap position is mapped linearly onto the duration. For example, x = 150 on a 300 px
        // bar with a 120000 ms video gives progress 59999 and seekTo(60000). Returning true
        // consumes the event, so the SeekBar's own drag handling does not run.
        progressBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        float x = event.getX();
                        progressBar.setProgress((int) ((x / progressBar.getWidth()) * video_view.getDuration() - 1));
                        video_view.seekTo((int) ((x / progressBar.getWidth()) * video_view.getDuration()));
                        setCurrentTime(progressBar.getProgress());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float xMove = event.getX();
                        progressBar.setProgress((int) ((xMove / progressBar.getWidth()) * video_view.getDuration() - 1));
                        video_view.seekTo((int) ((xMove / progressBar.getWidth()) * video_view.getDuration()));
                        setCurrentTime(progressBar.getProgress());
                        break;
                    default:
                        break;
                }
                if (timer != null) {
                    timer.cancel();
                }
                return true;
            }
        });

        video_view.setKeepScreenOn(true);
        // Fires after each setVideoURI. It hides the spinner, sets the maximum and the duration
        // label only for a fresh start, and starts progressThread only if it is not yet alive. It
        // then starts playback and seeks to stopPosition. Example: 185000 ms gives 185 s, shown as
        // 03:05.
        video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                try {
                    loading_view.setVisibility(View.GONE);
                    if (stopPosition == 0) {
                        int tempDuration = video_view.getDuration() / 1000;
                        int min = tempDuration / 60;
                        int sec = tempDuration % 60;

                        maxTime.setText(String.format("%02d", min) + ":" + String.format("%02d", sec));
                        progressBar.setMax(video_view.getDuration());
                    }
                    imv_play.setEnabled(true);
                    imv_play.setImageResource(R.drawable.icon_pause);
                    imv_nowplaying.setVisibility(View.GONE);
                    isRunning.set(true);
                    isPausing.set(false);
                    // A Thread object can be started only once, so later preparations reuse the
                    // already running loop.
                    if (!progressThread.isAlive()) {
                        progressThread.start();
                    }
                    video_view.start();
                    video_view.seekTo(stopPosition);
                    timer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                imv_play.setImageResource(R.drawable.icon_play);
                // Resetting here means the next preparation starts from the beginning and re-reads
                // the duration.
                stopPosition = 0;
            }
        });

        video_view.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                doWhenPlayVideoFail();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });

        //play listener
        imv_play.setOnClickListener(playListener);
        imv_nowplaying.setOnClickListener(playListener);

        //on fullscreen listener
        imv_full.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (timer != null) {
                    timer.cancel();
                }
                rotateScreen();
            }
        });

        // A tap on the video area toggles the controls and stops the pending auto-hide.
        frame_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHideControl(false);
                if (timer != null) {
                    timer.cancel();
                }
            }
        });
    }

    private void rotateScreen() {
        // Fullscreen is detected from the navigation bar being hidden, since this method hides it
        // when entering fullscreen.
        boolean isFullscreen = detailActivity.nav_bar.getVisibility() == View.GONE;
        Configuration configure = detailActivity.getResources().getConfiguration();
        boolean isLands = configure.orientation == Configuration.ORIENTATION_LANDSCAPE;
        toggleFullScreen(!isFullscreen);
        if (isFullscreen) {
            detailActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            detailActivity.nav_bar.setVisibility(View.VISIBLE);
            ll_content.setVisibility(View.VISIBLE);

            // The inline player height is 250 dp on phones and 320 dp otherwise. On the device
            // matched by isKindle9 it is 500 dp, whatever the first check gave.
            int phoneDp = (App.isSmartphone(detailActivity) ? 250 : 320);
            phoneDp = (App.isKindle9() ? 500 : phoneDp);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dp2px(phoneDp, detailActivity));
            frame_video.setLayoutParams(params);
            imv_full.setImageDrawable(detailActivity.getResources().getDrawable(R.drawable.icon_full));
        } else {
            // Before the forced rotation takes effect the screen is still in portrait, so its
            // width becomes the landscape height. If it is already landscape, the current height
            // is used instead.
            int height = App.screenWidthDp(detailActivity);
            detailActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            if (isLands) {
                height = App.screenHeightDp(detailActivity);
            }

            detailActivity.nav_bar.setVisibility(View.GONE);
            ll_content.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dp2px(height, detailActivity));
            frame_video.setLayoutParams(params);
            imv_full.setImageDrawable(detailActivity.getResources().getDrawable(R.drawable.icon_shrink));
        }
    }

    private void initAnimation() {
        anim_alpha_appear = new AlphaAnimation(0.0f, 1.0f);
        anim_alpha_appear.setDuration(600);
        anim_alpha_hide = new AlphaAnimation(1.0f, 0.0f);
        anim_alpha_hide.setDuration(600);
    }

    /**
     * The controls are hidden when forced or currently visible, and shown otherwise. Visibility
     * changes only after 600 ms, matching the fade duration, so the fade-out stays visible before
     * the view is removed.
     */
    private void showHideControl(final boolean isForceHide) {
        final boolean isShown = isForceHide || rl_controls.getVisibility() == View.VISIBLE;
        rl_controls.postDelayed(new Runnable() {
            public void run() {
                rl_controls.setVisibility(isShown ? View.GONE : View.VISIBLE);
            }
        }, 600);

        rl_controls.startAnimation(isShown ? anim_alpha_hide : anim_alpha_appear);
    }

    /**
     * Formats milliseconds as mm:ss, dropping any remainder below a second. For example, 75500
     * gives 01:15. Minutes are not wrapped into hours, so 3700000 gives 61:40.
     */
    private void setCurrentTime(int position) {
        int tempDuration = position / 1000;
        int min = tempDuration / 60;
        int sec = tempDuration % 60;
        curTime.setText(String.format("%02d", min) + ":" + String.format("%02d", sec));
    }

    /**
     * The stored link is removed and the next play starts over, so it resolves a fresh one through
     * getDirectLink.
     */
    private void doWhenPlayVideoFail() {
        dbInstance.removeVideoLink(mVideo.getVideoID());
        isFirst = true;
        loading_view.setVisibility(View.GONE);
        Toast.makeText(detailActivity, detailActivity.getResources().getString(R.string.cannot_play_video), Toast.LENGTH_SHORT).show();
    }

    private void doOnPlay() {
        // The first play, and the first after a failure, resolves a source through startVideo.
        // Later plays resume the already prepared video.
        if (isFirst) {
            isFirst = false;
            startVideo();
        } else {
            video_view.start();
            imv_play.setImageResource(R.drawable.icon_pause);
            progressBar.setProgress(video_view.getCurrentPosition());
        }
        imv_nowplaying.setVisibility(View.GONE);
        isPausing.set(false);
    }

    /**
     * With isRememberPosition false, the earlier stopPosition is kept and the seek bar jumps back
     * to it. isPausing makes the progress loop stop sending updates.
     */
    public void doOnPause(boolean isRememberPosition) {
        video_view.pause();
        if (isRememberPosition) {
            stopPosition = video_view.getCurrentPosition();
        }
        progressBar.setProgress(stopPosition);
        imv_nowplaying.setVisibility(View.VISIBLE);
        imv_play.setImageResource(R.drawable.icon_play);
        isPausing.set(true);
    }

    public View getView() {
        return view;
    }

    // Ends the progress thread when the screen closes.
    public void doOnDestroy() {
        isRunning.set(false);
    }

    //Scroll the main scroll view back to the top
    public void resetScrollView() {
        sv_main.postDelayed(new Runnable() {
            public void run() {
                sv_main.scrollTo(0, 0);
            }
        }, 100);
    }

    /******* Listener Click ********/
    private View.OnClickListener playListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!video_view.isPlaying()) {
                doOnPlay();
            } else {
                doOnPause(true);
            }
            if (timer != null) {
                timer.cancel();
            }
        }
    };

    /**
     * stopPlayback releases any previous source before a new one is chosen. A local file wins. A
     * stored link is used only if it is longer than 5 characters, and anything else goes to
     * getDirectLink. A failure to reach the video directory is treated as no local file.
     */
    private void startVideo() {
        if (video_view != null) {
            video_view.stopPlayback();
        }
        loading_view.setVisibility(View.VISIBLE);
        File video_file = null;
        String path = null;
        try {
            video_file = new File(Utils.getVideoDir(), mVideo.getVideoID() + ".mp4");
        } catch (IOException e) {
        }

        if (video_file != null && video_file.exists()) {
            path = video_file.getAbsolutePath();
            _playVideo(path);
        } else {
            path = dbInstance.getVideoLink(mVideo.getVideoID());
            if (path != null && path.length() > 5) {
                _playVideo(path);
            } else {
                getDirectLink();
            }
        }
    }

    /**
     * Only sets the URI. Playback itself starts in the onPrepared listener once the player is
     * ready, and the spinner stays visible until then.
     */
    private void _playVideo(String path) {
        if (path != null) {
            try {
                loading_view.setVisibility(View.VISIBLE);
                imv_play.setEnabled(true);
                imv_play.setImageResource(R.drawable.icon_pause);
                video_view.setVideoURI(Uri.parse(path));
            } catch (Exception e) {
            }
        }
    }

    /**
     * The service is chosen from the video type. A found link is saved to DB first, so the next
     * startVideo uses it without a lookup. A failure goes through doWhenPlayVideoFail, which
     * clears the stored link and resets isFirst.
     */
    private void getDirectLink() {
        loading_view.setVisibility(View.VISIBLE);
        if (mVideo.getType() == Constants.VIDEO_TYPE.YOUTUBE) {
            mVideoService = new YouTubeService();
        } else if (mVideo.getType() == Constants.VIDEO_TYPE.VIMEO) {
            mVideoService = new VimeoService();
        } else if (mVideo.getType() == Constants.VIDEO_TYPE.DAILYMOTION) {
            mVideoService = new DailymotionService();
        }

        mVideoService.findLink(mVideo.getVideoID(), new LinkCallback() {
            @Override
            public void onSuccess(String link) {
                dbInstance.updateVideoLink(mVideo.getVideoID(), link);
                _playVideo(link);
            }

            @Override
            public void onFailure(MBError exception) {
                doWhenPlayVideoFail();
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void toggleFullScreen(boolean isFullScreen) {
        if (isFullScreen) {
            detailActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            detailActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            detailActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            detailActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        view.requestLayout();
    }
}
