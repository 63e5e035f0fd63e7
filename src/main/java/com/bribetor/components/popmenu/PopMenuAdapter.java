/*
 * Backs a pop-up menu with a caller-supplied list of PopMenu items, showing each title in a plain
 * TextView. The list is read on every call rather than copied.
 */
package com.bribetor.components.popmenu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bribetor.ydjw.activity.R;

import java.util.List;

/**
 * 弹出菜单适配器: 每行显示一个 PopMenu 的文字, getItem 返回该 PopMenu。
 */
public class PopMenuAdapter extends BaseAdapter {

	private Context context;
	private List<PopMenu> menuList;

	public PopMenuAdapter(Context context, List<PopMenu> menuList) {
		this.context = context;
		this.menuList = menuList;
	}

	@Override
	public int getCount() {
		return menuList.size();
	}

	@Override
	public PopMenu getItem(int position) {
		return menuList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is assumed to be a TextView made here; only new rows get the style and
		// padding, while the text is set on every call.
		TextView textView = (TextView) convertView;
		if (textView == null) {
			textView = new TextView(context);
			textView.setTextAppearance(context, R.style.popupmenu);
			// 10 dp on each side, e.g. 20 px at a density of 2.
			int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
			textView.setPadding(padding, padding, padding, padding);
		}
		textView.setText(getItem(position).getTitle());
		return textView;
	}
}
