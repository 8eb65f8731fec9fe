/*
 * Adapter that shows an array of strings as list rows and puts a check mark beside the row at
 * selected_index. Each row view is inflated once and then reused through a holder kept in its tag.
 * Every row's text view gets its position as a tag and the shared click listener, so one listener
 * can tell which row was tapped.
 */
package com.garsavo.tubebox.ui.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvalix.instatube.google.free.R;

public class ListViewAdapterTextView extends BaseAdapter {

	private Context mContext;
	private String[] list_name;
	private View.OnClickListener onClickListener;
	/**
	 * A negative index means no row shows a check mark.
	 */
	private int selected_index = -1;

	public ListViewAdapterTextView(Context mContext, String[] list, int selected_index, View.OnClickListener onClsListener) {
		this.mContext = mContext;
		list_name = list;
		onClickListener = onClsListener;
		this.selected_index = selected_index;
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_textview, null);
			holder = new ListContent();
			holder.tv_name = (TextView)convertView.findViewById(R.id.tv_text);
			holder.tv_check = (TextView)convertView.findViewById(R.id.tv_check);
			convertView.setTag(holder);
		} else
			holder = (ListContent)convertView.getTag();
		
		// A position past the end of the array gets a blank row instead of an index error.
		if(position < list_name.length){
			holder.tv_name.setText(list_name[position]);
			if(selected_index < 0)
				holder.tv_check.setText("");
			else holder.tv_check.setText(position == selected_index ? mContext.getString(R.string.check_mark) : "");
			
			// The listener reads this tag to learn which row was tapped.
			holder.tv_name.setTag(position);
			holder.tv_name.setOnClickListener(onClickListener);
		}else{
			holder.tv_name.setText("");
			holder.tv_check.setText("");
		}			
		return convertView;
	}

	private class ListContent {
		TextView tv_name,tv_check ;
	}

}
