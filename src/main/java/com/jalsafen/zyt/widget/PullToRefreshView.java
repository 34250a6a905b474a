/*
 * Adds a text header above and a footer below an inflated AdapterView, and turns vertical drags
 * into refresh requests. Interception claims a downward drag beyond 10 dp when the list is at its
 * top, or an upward one when it is at its bottom, if that side has a listener and nothing is
 * refreshing. onTouchEvent then shows the pull or release text. On lifting past 60 dp it sets the
 * refreshing flag and calls the listener. The label stays until the matching complete method runs.
 */
package com.jalsafen.zyt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lefu8.jtf.R;

/**
 * 包住一个列表：列表在顶部时下拉刷新，在底部时上拉加载更多。
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	private TextView headerView;
	private TextView footerView;
	private OnHeaderRefreshListener headerListener;
	private OnFooterRefreshListener footerListener;
	private String lastUpdated = "";
	/**
	 * While either refreshing flag is set, no new pull is claimed, and that side's label stays
	 * visible.
	 */
	private boolean headerRefreshing;
	private boolean footerRefreshing;
	private float downY;
	/** 1 pulling the header, -1 pulling the footer, 0 none */
	private int pulling;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		headerView = createLabel();
		footerView = createLabel();
		// The header goes at index 0 and the footer at the end, so the list stays between them;
		// list() finds it by type, not by index.
		addView(headerView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		updateViews(0, false);
	}

	private TextView createLabel() {
		TextView label = new TextView(getContext());
		int pad = (int) (10 * getResources().getDisplayMetrics().density);
		label.setPadding(pad, pad, pad, pad);
		label.setGravity(Gravity.CENTER);
		label.setVisibility(View.GONE);
		return label;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		headerListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		footerListener = listener;
	}

	public void setLastUpdated(String text) {
		lastUpdated = text == null ? "" : text;
	}

	public void onHeaderRefreshComplete() {
		headerRefreshing = false;
		updateViews(0, false);
	}

	public void onFooterRefreshComplete() {
		footerRefreshing = false;
		updateViews(0, false);
	}

	private AdapterView<?> list() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView) {
				return (AdapterView<?>) getChildAt(i);
			}
		}
		return null;
	}

	private boolean atTop() {
		AdapterView<?> list = list();
		// A missing or empty list counts as at the top; otherwise the first item must be showing
		// with its top not above the list's top padding.
		return list == null || list.getChildCount() == 0
				|| (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
	}

	private boolean atBottom() {
		AdapterView<?> list = list();
		if (list == null || list.getChildCount() == 0) {
			return true;
		}
		View last = list.getChildAt(list.getChildCount() - 1);
		return list.getLastVisiblePosition() == list.getCount() - 1 && last.getBottom() <= list.getHeight();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			pulling = 0;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && !headerRefreshing && !footerRefreshing) {
			float dy = ev.getY() - downY;
			// At density 2 the slop is 20 px, so taps and small jitters still reach the list.
			float slop = 10 * getResources().getDisplayMetrics().density;
			if (dy > slop && headerListener != null && atTop()) {
				pulling = 1;
			} else if (dy < -slop && footerListener != null && atBottom()) {
				pulling = -1;
			}
		}
		// Once a pull is claimed, returning true keeps the rest of the gesture here until the next
		// ACTION_DOWN resets it.
		return pulling != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float dy = ev.getY() - downY;
		// At density 2 the threshold is 120 px: a 100 px drag shows the pull text, a 130 px drag
		// the release text.
		boolean release = Math.abs(dy) > 60 * getResources().getDisplayMetrics().density;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (pulling == 0) {
				// Gestures that no child took arrive here without interception, so the pull may
				// still need claiming.
				onInterceptTouchEvent(ev);
			}
			updateViews(pulling, release);
			break;
		case MotionEvent.ACTION_UP:
			if (pulling == 1 && release) {
				headerRefreshing = true;
				headerListener.onHeaderRefresh(this);
			} else if (pulling == -1 && release) {
				footerRefreshing = true;
				footerListener.onFooterRefresh(this);
			}
			pulling = 0;
			updateViews(0, false);
			break;
		case MotionEvent.ACTION_CANCEL:
			pulling = 0;
			updateViews(0, false);
			break;
		}
		return true;
	}

	private void updateViews(int pull, boolean release) {
		// Completion calls can arrive before onFinishInflate has created the labels.
		if (headerView == null) {
			return;
		}
		headerView.setVisibility(headerRefreshing || pull == 1 ? View.VISIBLE : View.GONE);
		String header = getResources().getString(headerRefreshing ? R.string.ptr_refreshing
				: (release ? R.string.ptr_release_to_refresh : R.string.ptr_pull_to_refresh));
		headerView.setText(lastUpdated.length() == 0 ? header : header + "\n" + lastUpdated);
		footerView.setVisibility(footerRefreshing || pull == -1 ? View.VISIBLE : View.GONE);
		footerView.setText(footerRefreshing ? R.string.ptr_loading
				: (release ? R.string.ptr_release_to_load : R.string.ptr_pull_to_load));
	}
}
