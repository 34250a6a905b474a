/*
 * Lists AppItem entries as a title, a description and a left-hand icon on the title, recycled
 * through a holder kept in the view's tag. The item's type picks where the icon comes from, so
 * both kinds of item can share one list.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lefu8.jtf.R;
import com.jalsafen.utils.model.AppItem;

import java.util.List;

public class FuncListAdapter extends BaseAdapter {
	private LayoutInflater inflater; // 布局加载器
	private int layoutRes; // 布局文件ID
	private List<AppItem> items; // 数据集合
	
	public FuncListAdapter(Context context, List<AppItem> dataList, int layoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.layoutRes = layoutResId;
		this.items = dataList;
	}

	public int getCount() {
		return items == null ? 0 : this.items.size();
	}
	
	public Object getItem(int position) {
		return items == null ? null : this.items.get(position);
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		FuncHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(layoutRes, null);
			holder = new FuncHolder();
			holder.titleText = (TextView) convertView.findViewById(R.id.func_title_002); // 标题
			holder.descText =  (TextView) convertView.findViewById(R.id.func_title_003); // 描述
			convertView.setTag(holder);
		} else {
			holder = (FuncHolder)convertView.getTag();
		}
		AppItem appItem = items.get(position);
		
		// The description view shows the packageName field.
		holder.titleText.setText(appItem.name);
		holder.descText .setText(appItem.packageName);
		
		// Type 0x9999 uses the item's icon drawable, and any other type passes sort as a drawable
		// resource id. A zero for the other sides leaves them empty. Because every row sets the
		// left drawable, a recycled row never keeps an old icon.
		if (appItem.type == 0x9999) {
			holder.titleText.setCompoundDrawablesWithIntrinsicBounds(appItem.icon, null, null, null);
		}else {
			holder.titleText.setCompoundDrawablesWithIntrinsicBounds(appItem.sort,0,0,0);
		}
		
		return convertView;
	}

	static class FuncHolder {
		public  TextView  titleText, descText;
		
	}
}
