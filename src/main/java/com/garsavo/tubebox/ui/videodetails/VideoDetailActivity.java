/*
 * Shows one video in three tabs: details, related videos and comments. onCreate rebuilds the Video
 * from intent extras, creates all three tab views at once, and then shows the tab chosen by
 * tab_Position. Each tab icon carries its index as a tag; menuOnClick stores that index and
 * controlTopMenuBar swaps the matching view into the workspace. The add button files the video
 * into a folder, either the one passed in the intent or one picked from the database's folder
 * list, and stops responding once the video is stored.
 */
package com.garsavo.tubebox.ui.videodetails;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welvalix.instatube.google.free.R;
import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.data.Video;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.util.BaseActivity;
import com.garsavo.tubebox.util.Utils;

import java.util.Date;
import java.util.List;

public class VideoDetailActivity extends BaseActivity {
    public RelativeLayout nav_bar;
    private ImageView mv_tab_detail, mv_tab_comment, mv_tab_related, btn_add;
    /**
     * Index of the shown tab: 0 details, 1 related, 2 comments. It matches the tags set in
     * onCreate and the cases in controlTopMenuBar.
     */
    private int tab_Position = 0;

    private LinearLayout ll_WorkSpace;
    public Video video;
    private VideoInformationView mVideoView;
    private RelatedVideoView mRelatedVideoView;
    private CommentView mCommentView;

    private List<Folder> list_folder;
    private DB db;
    /**
     * Holds the folder from the intent, or 0 when the extra is missing. A negative value makes the
     * add button ask which folder to use.
     */
    private int folder_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            db = DB.getInstance();
            // The folder list is read only here, so folders added later are not offered while this
            // activity lives.
            list_folder = db.getFolderList();
            setContentView(R.layout.activity_video_detail);
            nav_bar = (RelativeLayout) this.findViewById(R.id.nav_bar);
            mv_tab_detail = ((ImageView) this.findViewById(R.id.imv_tab_detail));
            mv_tab_related = ((ImageView) this.findViewById(R.id.imv_tab_related));
            mv_tab_comment = ((ImageView) this.findViewById(R.id.imv_tab_comment));

            folder_id = getIntent().getIntExtra("Folder_ID", 0);
            video = new Video();
            video.setFolderID(folder_id);
            video.setVideoID(getIntent().getStringExtra("Video_ID"));
            video.setTitle(getIntent().getStringExtra("Video_Title"));
            video.setDuration(getIntent().getIntExtra("Video_Duration", 0));
            video.setThumbURL(getIntent().getStringExtra("Video_ThumbUrl"));
            // The type extra is an index into the enum's constants; a missing extra gives index 0,
            // the first constant.
            video.setType(Constants.VIDEO_TYPE.values()[getIntent().getIntExtra("Video_Type", 0)]);
            video.setAuthorID(getIntent().getStringExtra("Video_AuthorId"));
            video.setAuthorName(getIntent().getStringExtra("Video_AuthorName"));
            // A missing timestamp gives -1, a Date one millisecond before the epoch.
            video.setCreatedAt(new Date(getIntent().getLongExtra("Video_CreatedAt",-1)));
            video.setViewCount(getIntent().getIntExtra("Video_ViewCount", 0));
            video.setLikeCount(getIntent().getIntExtra("Video_Like", 0));
            video.setDislikeCount(getIntent().getIntExtra("Video_DisLike", 0));
            video.setDescription(getIntent().getStringExtra("Video_Description"));
            video.setCommentCount(getIntent().getIntExtra("Video_CommentCount", 0));
            video.setAuthorThumb(getIntent().getStringExtra("Video_AuthorThumb"));

            ImageView btn_back = (ImageView) findViewById(R.id.btn_left);
            btn_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            btn_add = (ImageView) findViewById(R.id.btn_right);
            // A count of 1 or more means the video is already stored, so the icon shows it as
            // selected and no click handler is attached.
            if (DB.getInstance().checkVideoExist(video.getVideoID()) >= 1) {
                btn_add.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
            } else {
                btn_add.setImageDrawable(getResources().getDrawable(R.drawable.btn_add_video));
                btn_add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //add video
                        doAddVideo();

                    }
                });
            }

            mv_tab_detail.setTag(0);
            mv_tab_related.setTag(1);
            mv_tab_comment.setTag(2);
            mv_tab_detail.setOnClickListener(menuOnClick);
            mv_tab_related.setOnClickListener(menuOnClick);
            mv_tab_comment.setOnClickListener(menuOnClick);

            ll_WorkSpace = (LinearLayout) findViewById(R.id.ll_workspace);
            tab_Position = 0;
            mVideoView = new VideoInformationView(this, video);
            // Feed type 2 makes this tab load related videos rather than uploads.
            mRelatedVideoView = new RelatedVideoView(this, video, folder_id, 2);
            mCommentView = new CommentView(this, video);
            // The first tab is shown after a 100 ms delay rather than at once.
            ll_WorkSpace.postDelayed(new Runnable() {
                @Override
                public void run() {
                    controlTopMenuBar();
                }
            }, 100);
        } catch (Resources.NotFoundException nofoundEx) {
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Only the details view gets a destroy call here.
        if (mVideoView != null) {
            mVideoView.doOnDestroy();
        }
        super.onDestroy();
    }

    private void doAddVideo() {
        if (folder_id < 0) {
            if (list_folder == null || list_folder.size() == 0) {
                Toast.makeText(this, this.getString(R.string.no_playlist_to_add), Toast.LENGTH_SHORT).show();
            } else {
                showPopupChoosePlaylist();
            }
        } else {
            doOnSelectVideo(folder_id);
        }


    }

    private void showPopupChoosePlaylist() {
        // The names keep list_folder's order, so the index in the clicked row's tag maps back to
        // the same folder.
        final String[] arr_folder_name = new String[list_folder.size()];
        for (int i = 0; i < list_folder.size(); i++) {
            arr_folder_name[i] = list_folder.get(i).getTitle().trim();
        }

        final String title = this.getString(R.string.select_playlist);
        Utils.showDialogListView(VideoDetailActivity.this, title, arr_folder_name, -1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A tag that does not parse as a number is ignored, and nothing is added.
                    int id = list_folder.get(Integer.parseInt(v.getTag().toString())).getID();
                    doOnSelectVideo(id);
                } catch (NumberFormatException ex) {

                }
            }
        }, true, true, null);
    }

    private void doOnSelectVideo(int folder_id_selected) {
        Utils.addVideoToFolder(VideoDetailActivity.this, video, folder_id_selected);
        // After adding, the icon turns to selected and the handler is removed, so the video cannot
        // be added again from this screen.
        btn_add.setImageDrawable(getResources().getDrawable(R.drawable.ic_selected));
        btn_add.setOnClickListener(null);
    }

    private View.OnClickListener menuOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                int newTab = (Integer) v.getTag();
                // Tapping the tab already shown does nothing, so its view is not reset or
                // reloaded.
                if (tab_Position != newTab) {
                    tab_Position = newTab;
                    controlTopMenuBar();
                }
            } catch (Exception e) {
                Toast.makeText(VideoDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * All icons are deselected and only the current one is selected. Leaving the details tab calls
     * doOnPause(true) on its view. startLoad runs on every visit, but the related list fetches
     * only while it is empty. The tab view objects are kept, so switching back does not rebuild
     * them.
     */
    private void controlTopMenuBar() {
        mv_tab_detail.setSelected(false);
        mv_tab_related.setSelected(false);
        mv_tab_comment.setSelected(false);
        View contentView = null;
        switch (tab_Position) {
            default:
                break;
            case 0:
                mv_tab_detail.setSelected(true);
                mVideoView.resetScrollView();
                contentView = mVideoView.getView();
                break;
            case 1:
                mVideoView.doOnPause(true);
                mv_tab_related.setSelected(true);
                mRelatedVideoView.startLoad();
                contentView = mRelatedVideoView.getView();
                break;
            case 2:
                mVideoView.doOnPause(true);
                mv_tab_comment.setSelected(true);
                mCommentView.startLoad();
                contentView = mCommentView.getView();
                break;
        }
        // An index outside 0 to 2 leaves the workspace as it is.
        if (contentView != null) {
            ll_WorkSpace.removeAllViews();
            ll_WorkSpace.addView(contentView);
        }
    }

}
