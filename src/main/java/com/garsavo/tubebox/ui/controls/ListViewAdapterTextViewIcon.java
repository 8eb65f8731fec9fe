/*
 * Adapter that shows a string array as check-markable rows, like the text-only adapter, but can
 * also show a region icon on each row. If a video type is passed, the constructor loads the
 * matching YouTube or Dailymotion region-ID array. getView then looks up a drawable named
 * "region_" plus the row's region code. With a null type, no icons are set and regionIDs stays
 * unset.
 */
package com.garsavo.tubebox.ui.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvalix.instatube.google.free.R;
import com.garsavo.tubebox.Constants;
import com.garsavo.tubebox.util.Utils;

public class ListViewAdapterTextViewIcon extends BaseAdapter {

	private Context mContext;
	private String[] list_name;
	private boolean isNations = false;
	private String[] regionIDs;
	private View.OnClickListener onClickListener;
	private int selected_index = -1;

	public ListViewAdapterTextViewIcon(Context mContext, String[] list, int selected_index, View.OnClickListener onClsListener, Constants.VIDEO_TYPE video_type) {
		this.mContext = mContext;
		list_name = list;
		onClickListener = onClsListener;
		this.selected_index = selected_index;
		// Any non-null type turns on icon mode, even one that the switch below does not handle.
		isNations = video_type != null;
		if(isNations){
			switch (video_type) {
			case YOUTUBE:
				regionIDs = mContext.getResources().getStringArray(R.array.tb_nation_list);
				break;
			case DAILYMOTION:
				regionIDs = mContext.getResources().getStringArray(R.array.dm_nation_list);
				break;
			default:
				break;
			}
		}
	}

	public int getCount() {
		return list_name != null ? list_name.length : 0;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ListContent holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_textview_icon, null);
			holder = new ListContent();
			holder.imv_icon = (ImageView)convertView.findViewById(R.id.imv_icon);
			holder.tv_name = (TextView)convertView.findViewById(R.id.tv_text);
			holder.tv_check = (TextView)convertView.findViewById(R.id.tv_check);
			convertView.setTag(holder);
		} else
			holder = (ListContent)convertView.getTag();
		
		holder.tv_name.setText(list_name[position]);
		// Rows are bound again on reuse, so the check text is reset each time; a negative
		// selected_index clears it on every row.
		if(selected_index < 0)
			holder.tv_check.setText("");
		else holder.tv_check.setText(position == selected_index ? mContext.getString(R.string.check_mark) : "");
		// Outside icon mode the icon view is not touched.
		if(isNations){			
			// Entries in regionIDs line up with list_name by position, so that array must be at
			// least as long as list_name.
			String regionID = regionIDs[position];
			// drop the sub-region suffix, e.g. "xx-yy" -> "xx"
			int index = regionID.indexOf("-");
			// Requiring index > 0 keeps the whole ID when there is no hyphen (indexOf gives -1) or
			// the hyphen is the first character.
			if(index>0) regionID = regionID.substring(0, index);			
			int icon_id = Utils.getResourceIDbyName(mContext, "region_" + regionID) ;
			
			// Only a positive ID counts as a found drawable. Otherwise the icon is cleared, which
			// also removes a flag left by a reused row.
			if(icon_id > 0) holder.imv_icon.setImageDrawable(mContext.getResources().getDrawable((icon_id))) ;			
			else holder.imv_icon.setImageDrawable(null) ;
			
		}
		// The tag carries the row position to the shared listener, as in the text-only adapter.
		holder.tv_name.setTag(position);
		holder.tv_name.setOnClickListener(onClickListener);
		
		return convertView;
	}

	private class ListContent {
		ImageView imv_icon;
		TextView tv_name,tv_check ;
	}

}
