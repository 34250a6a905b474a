/*
 * Reports the content as able to scroll up when any visible child or nested descendant can.
 * SwipeRefreshLayout therefore starts a refresh only once everything inside is at its top.
 */
package com.jalsafen.zyt.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 下拉刷新布局，内容里嵌套的列表或滚动视图还能向上滚动时不触发刷新。
 */
public class ScrollSwipeRefreshLayout extends SwipeRefreshLayout {

	public ScrollSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean canChildScrollUp() {
		for (int i = 0; i < getChildCount(); i++) {
			if (canScrollUp(getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

	private static boolean canScrollUp(View view) {
		// Hidden views are skipped, so a gone list that is scrolled down never blocks the refresh.
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (view.canScrollVertically(-1)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (canScrollUp(group.getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}
}
