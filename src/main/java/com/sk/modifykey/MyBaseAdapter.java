/*
 * Shows a list of string maps in a ListView, one row per map with its key name and key value, and
 * paints one chosen row yellow. Row views are reused by keeping a ViewHolder in each view's tag.
 * updataView rewrites one row's value and replaces its map, but only while that row is on screen.
 */
package com.sk.modifykey;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class MyBaseAdapter extends BaseAdapter {
	Context context;
	private ArrayList<Map<String, String>> KeyNameValueList;
	/**
	 * -1 matches no position, so no row is highlighted until setSelectedPosition is called.
	 */
	private int selectItem = -1;

	public MyBaseAdapter(
			ArrayList<Map<String, String>> KeyNameValueList, Context context) {
		this.KeyNameValueList = KeyNameValueList;
		this.context = context;
		Log.i("-------mybaseadapter----", " hhh==  " + KeyNameValueList.size());
	}

	public void setSelectedPosition(int position) {
		selectItem = position;
	}

	@Override
	public int getCount() {
		return KeyNameValueList.size();
	}

	@Override
	public Object getItem(int position) {
		return KeyNameValueList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// ---------list view 重载方法-----------
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View v;
		Map<String, String> keyNameValue = KeyNameValueList.get(position);
		
		// A recycled convertView already carries its ViewHolder as tag, so findViewById runs only
		// once per inflated row.
		if (convertView == null) {
			// 每个 view 还是要 按成 layout view
			v = LayoutInflater.from(context).inflate(R.layout.item, null);
			holder = new ViewHolder();
			// 通过得到的 layout view 得到其 textview
			holder.keyName = v.findViewById(R.id.tv_keyname);
			holder.keyValue = v.findViewById(R.id.tv_keyvalue);
			holder.layout = v.findViewById(R.id.layout);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder) v.getTag();
		}
		// 填好了list中的内容了
		// --------------TextView------------------
		holder.keyName.setText(keyNameValue.get("tv_keyname").toString());
		holder.keyValue.setText(keyNameValue.get("tv_keyvalue").toString());
		// 选中的项高亮显示
		if (selectItem == position) {
			holder.layout.setBackgroundColor(Color.YELLOW);
		} else {
			holder.layout.setBackgroundColor(Color.TRANSPARENT);
		}

		return v;
	}

	class ViewHolder {
		TextView keyName;
		TextView keyValue;

		LinearLayout layout;
	}

	public void updataView(int posi, ListView listView,
			Map<String, String> keyValueMap) {
		int visibleFirstPosi = listView.getFirstVisiblePosition();
		int visibleLastPosi = listView.getLastVisiblePosition();
		// Only visible rows have child views, indexed from the first visible one: posi 12 with
		// first visible 10 gives child 2. The list entry is replaced only in this branch, so an
		// off-screen update changes nothing.
		if (posi >= visibleFirstPosi && posi <= visibleLastPosi) {
			// 得到要更新的item的view
			View view = listView.getChildAt(posi - visibleFirstPosi);
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.keyValue.setText(keyValueMap.get("tv_keyvalue"));
			// 更新MyBaseAdapter 中的数据， 把相应的 位置中显示的值 更正过来！！
			KeyNameValueList.set(posi, keyValueMap);
		}
	}

}
