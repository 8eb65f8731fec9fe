/*
 * Builds a popup settings panel with two pages that slide sideways inside rl_main: a home page
 * with app-wide options and links, and a subpage with settings for one video service. All values
 * are read from and written to the shared Config taken from App.getInstance(). Each picker goes
 * through Utils.showDialogListView, and the tag of the tapped row is parsed back into an index
 * into parallel id and label arrays. show sizes and places the window, can rebuild the pages, and
 * then refreshes the home labels. Opening a service runs doAnimationGoNext and then
 * updateSubViewInfo, which stores the service type on btn_sign_in so that onSignInOut can read it
 * later.
 */
package com.garsavo.tubebox.ui.controls;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvalix.instatube.google.free.R;
import com.garsavo.tubebox.App;
import com.garsavo.tubebox.Config;
import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.Constants.VIDEO_TYPE;
import com.garsavo.tubebox.callback.APICallback;
import com.garsavo.tubebox.callback.FeedCallback;
import com.garsavo.tubebox.util.BaseActivity;
import com.garsavo.tubebox.util.Utils;

/**
 * mWindow, mRootView, width, height and preShow are not declared here, so they come from
 * PopupWindows. The class also implements the window's own dismiss callback so it can pass
 * dismissal on to the nested OnDismissListener type.
 */
public class QuickActionSettings extends PopupWindows implements PopupWindow.OnDismissListener {
	/**
	 * False after construction and set to true as the last step of each show call.
	 */
	public boolean isShown;

	private BaseActivity mContext;
	/**
	 * Shared configuration object. Every label on both pages is filled from it, and every picker
	 * writes its choice back to it before updating the label.
	 */
	private Config config;

	private ImageView imv_title, btn_back;
	private TextView btn_youtube, btn_vimeo, btn_dailymotion, btn_cache_mode, btn_max_conn, btn_theme, btn_write_review, btn_tell_friend, btn_contact, btn_faq;

	private TextView tv_cach_mode, tv_max_connections, tv_about_app;

	private LinearLayout settings_home, settings_subview;

	private RelativeLayout rl_main;

	private TextView btn_region, btn_sorted_by, btn_video_quality, btn_sign_in;
	private RelativeLayout rl_username;
	private TextView tv_region, tv_sorted_by, tv_video_quality, tv_username;
	private RelativeLayout rl_sub_center;

	private OnDismissListener mDismissListener;

	private Animation mTrackAnim;

	public QuickActionSettings(BaseActivity ctx) {
		super(ctx);

		mContext = ctx;
		config = App.getInstance().getConfig();
		isShown = false;

		mTrackAnim = AnimationUtils.loadAnimation(mContext, R.anim.rail);

		// The curve is 1.2 minus the square of (1.55t − 1.1). At t=0 it gives −0.01, it peaks at
		// 1.2 near t≈0.71, and at t=1 it gives about 0.9975, so the motion slightly overshoots and
		// then settles back.
		mTrackAnim.setInterpolator(
			new Interpolator() {
				public float getInterpolation(float t) {
					final float inner = (t * 1.55f) - 1.1f;

					return 1.2f - inner * inner;
				}
			});

		// Get root view
		mRootView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.quickaction_settings_frame, null);

		// The inflated frame becomes the popup content; the two pages inside it are inflated
		// separately in initView.
		mWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Fade);
		setContentView(mRootView);

		initView();
	}

	private void initView() {
		rl_main = (RelativeLayout) mRootView.findViewById(R.id.rl_main);

		imv_title = (ImageView) mRootView.findViewById(R.id.imv_title);
		btn_back = (ImageView) mRootView.findViewById(R.id.imv_back);

		// Both pages are inflated with no parent. They are attached to rl_main only inside show
		// when isRefresh is true.
		settings_subview = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.quickaction_settings_subview, null);
		settings_home = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.quickaction_settings, null);

		btn_youtube = (TextView) settings_home.findViewById(R.id.title_youtube);
		btn_vimeo = (TextView) settings_home.findViewById(R.id.title_vimeo);
		btn_dailymotion = (TextView) settings_home.findViewById(R.id.title_dailymotion);
		btn_cache_mode = (TextView) settings_home.findViewById(R.id.title_cachemode);
		btn_max_conn = (TextView) settings_home.findViewById(R.id.title_max_connections);
		btn_theme = (TextView) settings_home.findViewById(R.id.title_theme);
		btn_write_review = (TextView) settings_home.findViewById(R.id.title_review);
		btn_tell_friend = (TextView) settings_home.findViewById(R.id.title_tellfriend);
		btn_contact = (TextView) settings_home.findViewById(R.id.title_contact);
		btn_faq = (TextView) settings_home.findViewById(R.id.title_faq);

		tv_about_app = (TextView) settings_home.findViewById(R.id.tv_credit);

		tv_cach_mode = (TextView) settings_home.findViewById(R.id.tv_cache_mode);
		tv_max_connections = (TextView) settings_home.findViewById(R.id.tv_max_connection);

		// The home page is the first page shown, so there is nothing to go back to yet;
		// doAnimationGoNext shows the back button again.
		btn_back.setVisibility(View.GONE);

		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBack();
			}
		});

		btn_youtube.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onYouTubeAction();
			}
		});

		btn_vimeo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onVimeoAction();
			}
		});

		btn_dailymotion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDailymotionAction();
			}
		});

		btn_cache_mode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCacheMode();
			}
		});

		btn_max_conn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMaxConnection();
			}
		});

		btn_theme.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		btn_write_review.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onWriteReview();
			}
		});

		btn_tell_friend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTellFriend();
			}
		});

		btn_contact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onContactUs();
			}
		});

		btn_faq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onHelp();
			}
		});

		// Fills the placeholders in the credit text: [APP_NAME] becomes the app name, ~n~ becomes
		// the version name from Utils, and ~m~ becomes a fixed string.
		String str_about_app = mContext.getString(R.string.about_app);

		str_about_app = str_about_app.replace("[APP_NAME]", mContext.getString(R.string.app_name));
		str_about_app = str_about_app.replace("~n~", Utils.getVersionName(mContext)).replace("~m~", "Examplesoft Co., Ltd.");

		tv_about_app.setText(str_about_app);
	}

	private void onWriteReview() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.examplesoft.videoapp"));
		mContext.startActivity(browserIntent);
	}

	/**
	 * Builds the share text from a template by replacing ~n~ with the app name and ~link_1~ with a
	 * store link. The template is then parsed as HTML, so EXTRA_TEXT carries styled text.
	 */
	private void onTellFriend() {
		String email_content = mContext.getString(R.string.tell_friend_content);

		email_content = email_content.replace("~n~", mContext.getString(R.string.app_name)).replace("~link_1~", "market://details?id=com.examplesoft.videoapp");

		try {
			Intent intentEmail = new Intent(Intent.ACTION_SEND);

			// The message/rfc822 type limits the choice to apps that handle email. If no app
			// matches, startActivity throws and the catch shows a toast instead.
			intentEmail.setType("message/rfc822");
			intentEmail.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.tell_friend_subject));
			intentEmail.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(email_content));
			mContext.startActivity(intentEmail);
		}
		catch (ActivityNotFoundException ex) {
			Toast.makeText(mContext, mContext.getString(R.string.no_email_app), Toast.LENGTH_SHORT).show();
		}
	}

	private void onContactUs() {
		try {
			Intent intentEmail = new Intent(Intent.ACTION_SENDTO);

			String str_subject = mContext.getString(R.string.contact_us_subject);

			str_subject = str_subject.replace("[APP_NAME]", mContext.getString(R.string.app_name));

			// Spaces in the subject become %20 before parsing, so the mailto URI keeps the whole
			// subject, for example "Contact App" turns into "Contact%20App".
			Uri uri = Uri.parse(("mailto:support@examplesoft.example?subject=" + str_subject).replace(" ", "%20"));

			intentEmail.setData(uri);
			mContext.startActivity(intentEmail);
		}
		catch (ActivityNotFoundException ex) {
			Toast.makeText(mContext, mContext.getString(R.string.no_email_app), Toast.LENGTH_SHORT).show();
		}
	}

	private void onHelp() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://s.examplesoft.example/faq/videoapp.html"));
		mContext.startActivity(browserIntent);
	}

	/**
	 * Row 0 means automatic download and row 1 means manual. The current config value picks the
	 * preselected row: true gives 0, false gives 1.
	 */
	private void onCacheMode() {
		final String arr_item_name[] = { mContext.getString(R.string.auto), mContext.getString(R.string.manual) };
		String title = mContext.getString(R.string.cache_mode_upper);
		int selected_index = config.getAutoDownload() ? 0 : 1;

		Utils.showDialogListView(mContext, title, arr_item_name, selected_index,
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The dialog tags each row with its index. A tag that does not parse as a
						// number is ignored and leaves config unchanged.
						String mode = v.getTag().toString();
						int index = Integer.parseInt(mode);

						config.setAutoDownload(index == 0);
						// The label is read back from config after the write instead of from the
						// tapped row.
						tv_cach_mode.setText(config.getAutoDownload() ? arr_item_name[0] : arr_item_name[1]);
					}
					catch (NumberFormatException e) {}
				}
			});
	}

	private void onMaxConnection() {
		// selected_index stays −1 when the stored value is not in Constants.MAX_CONNECTIONS. The
		// dialog then opens with that index.
		int selected_index = -1,
			ids[] = Constants.MAX_CONNECTIONS;

		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == config.getMaxConnections()) {
				selected_index = i;
				break;
			}
		}

		String title = mContext.getString(R.string.max_connections_upper);

		Utils.showDialogListView(mContext, title, Constants.MAX_CONNECTIONS_VALUES, selected_index,
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String mode = v.getTag().toString();
						int index = Integer.parseInt(mode);
						// The row index selects both the stored number from MAX_CONNECTIONS and
						// its label from MAX_CONNECTIONS_VALUES, so the two arrays must have the
						// same length and order.
						int maxconn = Constants.MAX_CONNECTIONS[index];

						config.setMaxConnections(maxconn);
						tv_max_connections.setText(Constants.MAX_CONNECTIONS_VALUES[index]);
					}
					catch (NumberFormatException e) {}
				}
			});
	}

	/**
	 * Sizes are in dp. The width and height fields are set first, then preShow runs, then the
	 * pages are optionally rebuilt, and the window is shown relative to anchor.
	 */
	public void show(View anchor, boolean isRefresh) {
		width = 368;

		Configuration info = mContext.getResources().getConfiguration();
		boolean isLands = (info.orientation == Configuration.ORIENTATION_LANDSCAPE);

		if (isLands) {
			// Tablet height is the screen height minus a margin, capped at 605. For example, a
			// 500dp landscape screen gives min(445, 605) = 445, and a 900dp portrait screen gives
			// min(834, 605) = 605.
			height = Math.min(App.screenHeightDp(mContext) - 55, 605);
		}
		else {
			height = Math.min(App.screenHeightDp(mContext) - 66, 605);
		}

		// The first device check replaces the width and height set above with fixed values. The
		// smartphone branch instead sizes the window from the screen, with at least 310dp of
		// width.
		if (App.isKindle9()) {
			width = 433;

			if (isLands) {
				height = App.screenHeightDp(mContext) - 75;
			}
			else {
				height = 711;
			}
		}
		else if (App.isSmartphone(mContext)) {
			width = Math.max(310, App.screenWidthDp(mContext) - 20);
			height = App.screenHeightDp(mContext) - 53;
		}

		// Runs after the size fields are final and before the window is shown.
		preShow();

		// Rebuilding puts the panel back on the home page: titles are reset, the back button is
		// hidden, and the subview is added before the home page, so the home page is the later
		// child and is drawn on top.
		if (isRefresh) {
			rl_main.removeAllViews();

			imv_title.setImageDrawable(mContext.getResources().getDrawable(R.drawable.settings_title));
			btn_back.setVisibility(View.GONE);

			settings_subview.setVisibility(View.INVISIBLE);
			settings_home.setVisibility(View.VISIBLE);

			rl_main.addView(settings_subview);
			rl_main.addView(settings_home);
		}

		int[] location = new int[2];

		anchor.getLocationOnScreen(location);

		// On phones the window is centered, then moved down 32dp. For example, a 360×640dp screen
		// gives width 340 and height 587, so x = round(10) = 10 and y = round(26.5) + 32 = 59,
		// both converted to pixels.
		if (App.isSmartphone(mContext)) {
			int xLocationDp = Math.round((App.screenWidthDp(mContext) - width) / 2f),
				yLocationDp = Math.round((App.screenHeightDp(mContext) - height) / 2f);

			mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, Utils.dp2px(xLocationDp, mContext), Utils.dp2px(yLocationDp + 32, mContext));
		}
		else if (isLands) {
			// Both tablet branches use the same formula. The window's left edge is 0.69 of its
			// width to the left of the anchor's center, and its top sits (height − 15)dp above the
			// anchor's top, so the popup opens above the anchor.
			mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] - Utils.dp2px(width * 0.69f, mContext) + anchor.getWidth() / 2, location[1]
				- Utils.dp2px(height - 15, mContext));
		}
		else {
			mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] - Utils.dp2px(width * 0.69f, mContext) + anchor.getWidth() / 2, location[1]
				- Utils.dp2px(height - 15, mContext));
		}

		updateInfo();

		isShown = true;
	}

	/**
	 * Refreshes the two home-page labels from config on every show, so changes made elsewhere
	 * appear when the popup opens again.
	 */
	private void updateInfo() {
		tv_cach_mode.setText(config.getAutoDownload() ? mContext.getString(R.string.auto) : mContext.getString(R.string.manual));

		int max = config.getMaxConnections();

		// A stored value of 0 is shown as "Unlimited"; any other value is shown as the plain
		// number.
		tv_max_connections.setText(max == 0 ? "Unlimited" : "" + max);
	}

	/**
	 * Slides back to the home page and restores the settings title image that the service action
	 * replaced.
	 */
	private void onBack() {
		doAnimationGoBack();

		imv_title.setImageDrawable(mContext.getResources().getDrawable(R.drawable.settings_title));
	}

	/**
	 * Looks up the subpage views only once. btn_region being null marks the first call, and the
	 * sign-in listener is attached only then.
	 */
	private void initSubView() {
		if (btn_region == null) {
			btn_region = (TextView) settings_subview.findViewById(R.id.title_top);
			btn_sorted_by = (TextView) settings_subview.findViewById(R.id.title_center);
			btn_video_quality = (TextView) settings_subview.findViewById(R.id.title_bottom);
			rl_sub_center = (RelativeLayout) settings_subview.findViewById(R.id.rl_settings_center);

			rl_username = (RelativeLayout) settings_subview.findViewById(R.id.rl_username);
			btn_sign_in = (TextView) settings_subview.findViewById(R.id.tv_signin);

			tv_region = (TextView) settings_subview.findViewById(R.id.tv_content_top);
			tv_sorted_by = (TextView) settings_subview.findViewById(R.id.tv_content_center);
			tv_video_quality = (TextView) settings_subview.findViewById(R.id.tv_content_bottom);

			tv_username = (TextView) settings_subview.findViewById(R.id.tv_user);

			btn_sign_in.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSignInOut();
				}
			});
		}
	}

	/**
	 * Reuses one subpage layout for all three services. It rewrites the labels and re-creates the
	 * row listeners with this type captured, so the rows always act on the service opened last.
	 */
	private void updateSubViewInfo(final VIDEO_TYPE type) {
		initSubView();

		String region = "", sort_by = "", video_quality = "", username = "";
		String accessToken = null;

		switch (type) {
			case YOUTUBE:
				btn_region.setText(mContext.getString(R.string.region));
				region = config.getRegionName();
				sort_by = config.getSortByName();
				video_quality = config.getShortVideoQualityName();
				rl_sub_center.setVisibility(View.VISIBLE);
				accessToken = config.getYouTubeAccessToken();
				username = config.getYouTubeUsername();
			break;
			case VIMEO:
				// Vimeo has no region setting here. The top row is relabelled as the sort order
				// and shows the Vimeo sort name, and the center sort row is hidden.
				btn_region.setText(mContext.getString(R.string.sort_video_by));
				region = config.getVMSortByName();
				sort_by = "";
				video_quality = config.getShortVMVideoQualityName();
				rl_sub_center.setVisibility(View.GONE);
				accessToken = config.getVimeoAccessToken();
				username = config.getVimeoUserDisplayName();
			break;
			case DAILYMOTION:
				btn_region.setText(mContext.getString(R.string.region));
				region = config.getDMRegionName();
				sort_by = config.getDMSortByName();
				video_quality = config.getShortDMVideoQualityName();
				rl_sub_center.setVisibility(View.VISIBLE);
				accessToken = config.getDMAccessToken();
				username = config.getDMUsername();
			break;
		}

		// A null or empty access token counts as signed out. doLogOut writes "" into the token for
		// exactly this reason.
		boolean isLogin = (accessToken != null && accessToken.length() > 0);

		tv_region.setText(region);
		tv_sorted_by.setText(sort_by);
		tv_video_quality.setText(video_quality);

		if (isLogin) {
			rl_username.setVisibility(View.VISIBLE);
			tv_username.setText(username);
			btn_sign_in.setText(mContext.getString(R.string.sign_out));
		}
		else {
			rl_username.setVisibility(View.GONE);
			btn_sign_in.setText(mContext.getString(R.string.sign_in));
		}

		// onSignInOut reads the service type from this tag when the button is tapped.
		btn_sign_in.setTag(type);

		btn_region.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRegionSelect(type);
			}
		});

		btn_sorted_by.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSortBySelect(type);
			}
		});

		btn_video_quality.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onVideoQualitySelect(type);
			}
		});
	}

	/**
	 * Shows a region picker for YouTube or Dailymotion. The region id stored in config picks the
	 * preselected row, and the chosen row's id and label are both saved.
	 */
	private void onRegionSelect(final VIDEO_TYPE type) {
		String title = mContext.getString(R.string.region),
			ids[] = null,
			values[] = null;
		int i, selected_index = -1;
		String region_id = "";

		switch (type) {
			case YOUTUBE:
				ids = mContext.getResources().getStringArray(R.array.tb_nation_list);
				values = mContext.getResources().getStringArray(R.array.tb_nation_list_value);
				region_id = config.getRegionID();
				break;
			case VIMEO:
				// For Vimeo the top row holds the sort order, so a tap on it opens the sort
				// picker.
				onSortBySelect(type);
				return;
			case DAILYMOTION:
				ids = mContext.getResources().getStringArray(R.array.dm_nation_list);
				values = mContext.getResources().getStringArray(R.array.dm_nation_list_value);
				region_id = config.getDMRegionID();
				break;
		}

		if (ids == null || values == null) {
			return;
		}

		for (i = 0; i < ids.length; i++) {
			if (ids[i].equals(region_id)) {
				selected_index = i;
				break;
			}
		}

		// The arrays are copied into final locals so the anonymous listener can capture them.
		final String ids_final[] = ids, values_final[] = values;

		Utils.showDialogListView(mContext, title, values, selected_index,
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String select = v.getTag().toString();
						int index = Integer.parseInt(select);

						// The same index reads the id and the label from the parallel arrays, so
						// each id array must line up with its value array.
						String newRegionID = ids_final[index];
						String newRegionValue = values_final[index];

						if (type == VIDEO_TYPE.YOUTUBE) {
							config.setRegionID(newRegionID);
							config.setRegionName(newRegionValue);
						}
						else if (type == VIDEO_TYPE.DAILYMOTION) {
							config.setDMRegionID(newRegionID);
							config.setDMRegionName(newRegionValue);
						}

						tv_region.setText(newRegionValue);
					}
					catch (NumberFormatException e) {}
				}
			}, true, true, type);
	}

	/**
	 * Works like onRegionSelect but for sort order, with an id and label array pair for each
	 * service.
	 */
	private void onSortBySelect(final VIDEO_TYPE type) {
		String title = mContext.getString(R.string.sort_video_by),
			ids[] = null,
			values[] = null;
		int i, selected_index = -1;
		String sort_id = "";

		switch (type) {
			case YOUTUBE:
				ids = mContext.getResources().getStringArray(R.array.tb_arrange_video_by);
				values = mContext.getResources().getStringArray(R.array.tb_arrange_video_by_value);
				sort_id = config.getSortByID();
				break;
			case VIMEO:
				ids = mContext.getResources().getStringArray(R.array.vm_arrange_video_by);
				values = mContext.getResources().getStringArray(R.array.vm_arrange_video_by_value);
				sort_id = config.getVMSortByID();
				break;
			case DAILYMOTION:
				ids = mContext.getResources().getStringArray(R.array.dm_arrange_video_by);
				values = mContext.getResources().getStringArray(R.array.dm_arrange_video_by_value);
				sort_id = config.getDMSortByID();
				break;
		}

		if (ids == null || values == null) {
			return;
		}

		for (i = 0; i < ids.length; i++) {
			if (ids[i].equals(sort_id)) {
				selected_index = i;
				break;
			}
		}

		final String ids_final[] = ids, values_final[] = values;

		Utils.showDialogListView(mContext, title, values, selected_index,
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String select = v.getTag().toString();
						int index = Integer.parseInt(select);

						String newSortID = ids_final[index];
						String newSortValue = values_final[index];

						if (type == VIDEO_TYPE.YOUTUBE) {
							config.setSortByID(newSortID);
							config.setSortByName(newSortValue);

							tv_sorted_by.setText(newSortValue);
						}
						else if (type == VIDEO_TYPE.VIMEO) {
							config.setVMSortByID(newSortID);
							config.setVMSortByName(newSortValue);

							// The Vimeo sort name is displayed in the top row, because
							// updateSubViewInfo put it there and hid the center row.
							tv_region.setText(newSortValue);
						}
						else if (type == VIDEO_TYPE.DAILYMOTION) {
							config.setDMSortByID(newSortID);
							config.setDMSortByName(newSortValue);

							tv_sorted_by.setText(newSortValue);
						}
					}
					catch (NumberFormatException e) {}
				}
			});
	}

	/**
	 * The ids here are integer quality codes from int-array resources, and they are matched
	 * against the integer stored in config.
	 */
	private void onVideoQualitySelect(final VIDEO_TYPE type) {
		String title = mContext.getString(R.string.video_quality);
		int i, ids[] = null, selected_index = -1, quality_id = -1;
		String values[] = null;

		switch (type) {
			case YOUTUBE:
				ids = mContext.getResources().getIntArray(R.array.tb_quality_video);
				values = mContext.getResources().getStringArray(R.array.tb_quality_video_value);
				quality_id = config.getVideoQuality();
				break;
			case VIMEO:
				ids = mContext.getResources().getIntArray(R.array.vm_quality_video);
				values = mContext.getResources().getStringArray(R.array.vm_quality_video_value);
				quality_id = config.getVMVideoQuality();
				break;
			case DAILYMOTION:
				ids = mContext.getResources().getIntArray(R.array.dm_quality_video);
				values = mContext.getResources().getStringArray(R.array.dm_quality_video_value);
				quality_id = config.getDMVideoQuality();
				break;
		}

		if (ids == null || values == null) {
			return;
		}

		for (i = 0; i < ids.length; i++) {
			if (ids[i] == quality_id) {
				selected_index = i;
				break;
			}
		}

		final int ids_final[] = ids;
		final String values_final[] = values;

		Utils.showDialogListView(mContext, title, values, selected_index,
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String select = v.getTag().toString();
						int index = Integer.parseInt(select);

						int newQualityID = ids_final[index];
						String newQualityValue = values_final[index];

						if (type == VIDEO_TYPE.YOUTUBE) {
							config.setVideoQuality(newQualityID);
							config.setVideoQualityName(newQualityValue);

							// The full name is stored, but the label shows the short name that
							// config returns afterwards.
							tv_video_quality.setText(config.getShortVideoQualityName());
						}
						else if (type == VIDEO_TYPE.VIMEO) {
							config.setVMVideoQuality(newQualityID);
							config.setVMVideoQualityName(newQualityValue);

							tv_video_quality.setText(config.getShortVMVideoQualityName());
						}
						else if (type == VIDEO_TYPE.DAILYMOTION) {
							config.setDMVideoQuality(newQualityID);
							config.setDMVideoQualityName(newQualityValue);

							tv_video_quality.setText(config.getShortDMVideoQualityName());
						}
					}
					catch (NumberFormatException e) {}
				}
			});
	}

	/**
	 * The slide animation starts first, then the title image and the subpage contents are switched
	 * for the chosen service.
	 */
	private void onYouTubeAction() {
		doAnimationGoNext();

		imv_title.setImageDrawable(mContext.getResources().getDrawable(R.drawable.youtube));
		updateSubViewInfo(VIDEO_TYPE.YOUTUBE);
	}

	private void onVimeoAction() {
		doAnimationGoNext();

		imv_title.setImageDrawable(mContext.getResources().getDrawable(R.drawable.vimeo));
		updateSubViewInfo(VIDEO_TYPE.VIMEO);
	}

	private void onDailymotionAction() {
		doAnimationGoNext();

		imv_title.setImageDrawable(mContext.getResources().getDrawable(R.drawable.dailymotion));
		updateSubViewInfo(VIDEO_TYPE.DAILYMOTION);
	}

	/**
	 * Chooses between sign-out and sign-in for the service whose type updateSubViewInfo stored on
	 * the button. If the tag was never set, switching on null throws, the catch swallows it, and
	 * nothing happens.
	 */
	private void onSignInOut() {
		try {
			final VIDEO_TYPE type = (VIDEO_TYPE) btn_sign_in.getTag();
			String accessToken = null;

			switch (type) {
				case YOUTUBE:
					accessToken = config.getYouTubeAccessToken();
				break;
				case VIMEO:
					accessToken = config.getVimeoAccessToken();
				break;
				case DAILYMOTION:
					accessToken = config.getDMAccessToken();
				break;
			}

			boolean isLogin = (accessToken != null && accessToken.length() > 0);

			if (isLogin) {
				doLogOut(type);
			}
			else {
				doLogin(type);
			}
		}
		catch (Exception e) {}
	}

	/**
	 * Asks for confirmation first. Only the confirm click clears the stored credentials for that
	 * service and switches the subpage back to its signed-out state.
	 */
	private void doLogOut(final VIDEO_TYPE type) {
		String title = mContext.getString(R.string.sign_out);

		switch (type) {
			case YOUTUBE:
				title = mContext.getString(R.string.youtube) + " " + title;
			break;
			case VIMEO:
				title = mContext.getString(R.string.vimeo) + " " + title;
			break;
			case DAILYMOTION:
				title = mContext.getString(R.string.dailymotion) + " " + title;
			break;
		}

		String content = mContext.getString(R.string.sign_out_confirm);

		Utils.showDialogConfirm(mContext, title, content,
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Empty strings and 0 are written instead of null, so the length check in
					// onSignInOut and updateSubViewInfo treats the service as signed out.
					switch (type) {
						case YOUTUBE:
							config.setYouTubeAccessToken("");
							config.setYouTubeRefreshToken("");
							config.setYouTubeExpiredTime(0L);
							config.setYouTubeUsername("");
						break;
						case VIMEO:
							config.setVimeoAccessToken("");
							config.setVimeoAccessTokenSecret("");
							config.setVimeoUserID("");
							config.setVimeoUsername("");
							config.setVimeoUserDisplayName("");
						break;
						case DAILYMOTION:
							config.setDMAccessToken("");
							config.setDMRefreshToken("");
							config.setDMExpireAt(0L);
							config.setDMUsername("");
						break;
					}

					rl_username.setVisibility(View.GONE);
					btn_sign_in.setText(mContext.getString(R.string.sign_in));
				}
			});
	}

	/**
	 * Each login dialog gets a callback. On success the callback reads the username that config
	 * now holds and switches the button to sign out.
	 */
	private void doLogin(final Constants.VIDEO_TYPE type) {
		// Clears every stored web cookie before the login dialog opens, so any web view opened
		// afterwards starts without saved cookies.
		CookieSyncManager.createInstance(mContext);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();

		switch (type) {
			case YOUTUBE:
				Utils.showDialoglogin(mContext, new FeedCallback() {
					@Override
					public void onSuccess() {
						rl_username.setVisibility(View.VISIBLE);
						tv_username.setText(config.getYouTubeUsername());
						btn_sign_in.setText(mContext.getString(R.string.sign_out));
					}
				}, VIDEO_TYPE.YOUTUBE);
			break;
			case VIMEO:
				Utils.showDialoglogin(mContext, new FeedCallback() {
					@Override
					public void onSuccess() {
						rl_username.setVisibility(View.VISIBLE);
						tv_username.setText(config.getVimeoUserDisplayName());
						btn_sign_in.setText(mContext.getString(R.string.sign_out));
					}
				}, VIDEO_TYPE.VIMEO);
			break;
			case DAILYMOTION:
				Utils.showDialogloginDailymotion(mContext, new APICallback() {
					@Override
					public void onSuccess() {
						rl_username.setVisibility(View.VISIBLE);
						tv_username.setText(config.getDMUsername());
						btn_sign_in.setText(mContext.getString(R.string.sign_out));
					}
				});
			break;
		}
	}

	/**
	 * Uses rl_main's width at tap time. With a width of 400px, the home page moves from 0 to −400
	 * while the subview comes in from 400 to 0, both over 300 ms.
	 */
	private void doAnimationGoNext() {
		int width = rl_main.getWidth(), location[] = new int[2];

		rl_main.getLocationOnScreen(location);

		Animation go_next = new TranslateAnimation(0.0f, -width, 0.0f, 0);

		go_next.setDuration(300);
		go_next.setFillAfter(false);
		settings_home.startAnimation(go_next);

		go_next = new TranslateAnimation(width, 0.0f, 0.0f, 0);
		go_next.setDuration(300);
		go_next.setFillAfter(false);

		// fillAfter is false, so the final state comes from visibility: the subview is made
		// visible before its animation starts, and the home page is hidden right after its
		// animation starts.
		settings_subview.setVisibility(View.VISIBLE);
		settings_subview.startAnimation(go_next);

		settings_home.setVisibility(View.INVISIBLE);
		btn_back.setVisibility(View.VISIBLE);
	}

	/**
	 * Mirror of doAnimationGoNext. The subview moves out to the right and the home page comes back
	 * in from the left; then the visibility flags and the back button are reset.
	 */
	private void doAnimationGoBack() {
		int width = rl_main.getWidth(), location[] = new int[2];

		rl_main.getLocationOnScreen(location);

		Animation go_back = new TranslateAnimation(0.0f, width, 0.0f, 0);

		go_back.setDuration(300);
		go_back.setFillAfter(false);
		settings_subview.startAnimation(go_back);

		go_back = new TranslateAnimation(-width, 0.0f, 0.0f, 0);
		go_back.setDuration(300);
		go_back.setFillAfter(false);

		settings_home.setVisibility(View.VISIBLE);
		settings_home.startAnimation(go_back);

		settings_subview.setVisibility(View.INVISIBLE);
		btn_back.setVisibility(View.GONE);
	}

	/**
	 * Set listener on window dismissed.
	 */
	public void setOnDismissListener(OnDismissListener listener) {
		// This is not a recursive call. this implements PopupWindow.OnDismissListener and not the
		// nested interface, so the call goes to the overload that takes the platform listener
		// type.
		setOnDismissListener(this);

		mDismissListener = listener;
	}

	/**
	 * Forwards the window's dismissal to the listener passed to setOnDismissListener, if any.
	 */
	@Override
	public void onDismiss() {
		if (mDismissListener != null) {
			mDismissListener.onDismiss();
		}
	}

	/**
	 * Listener for window dismiss.
	 */
	public static interface OnDismissListener {
		public abstract void onDismiss();
	}
}
