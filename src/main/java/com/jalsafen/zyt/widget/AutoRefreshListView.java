/*
 * A ListView whose text header and footer stand for pull-to-refresh and load-more. Touch handling
 * measures how far a drag goes down from the top. A pull, scrolling to the end, or attaching while
 * empty calls the listener. The refreshing and loading flags block a second request until
 * onRefreshComplete or onLoadComplete clears them, and updateViews redraws both labels from the
 * flags after each change. The caller must report back through a completion method, or no further
 * request starts.
 */
package com.jalsafen.zyt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lefu8.jtf.R;

/**
 * 列表：顶部下拉刷新，底部"加载更多"出现时自动加载下一页；列表为空时显示后自动刷新一次。
 */
public class AutoRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();

		void onLoadMore();
	}

	public interface ListViewListener extends OnRefreshListener {
	}

	/**
	 * Both labels are added in the constructor as non-selectable header and footer, so getCount
	 * includes them.
	 */
	private TextView headerView;
	private TextView footerView;
	private OnRefreshListener listener;
	private boolean refreshEnabled = true;
	private boolean loadMoreEnabled = true;
	private boolean refreshing;
	private boolean loading;
	/** Whether a page was asked for yet: attaching to the window refreshes only a list never asked. */
	private boolean asked;
	/**
	 * A reported page shorter than this ends load-more; with 10, a page of 7 hides the footer.
	 */
	private int pageSize = 10;
	private String updateTime = "";
	/**
	 * Y of the touch where a drag at the top began, or -1 while none is tracked.
	 */
	private float downY = -1;

	public AutoRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerView = createLabel(context);
		footerView = createLabel(context);
		addHeaderView(headerView, null, false);
		addFooterView(footerView, null, false);
		setOnScrollListener(this);
		// The labels get their first text and visibility before any layout.
		updateViews(false);
	}

	private TextView createLabel(Context context) {
		TextView label = new TextView(context);
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		label.setPadding(pad, pad, pad, pad);
		label.setGravity(Gravity.CENTER);
		return label;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setRefreshEnabled(boolean enabled) {
		refreshEnabled = enabled;
		updateViews(false);
	}

	public void setCanRefresh(boolean enabled) {
		setRefreshEnabled(enabled);
	}

	public void setPullRefreshEnabled(boolean enabled) {
		setRefreshEnabled(enabled);
	}

	/** Shows the footer and lets it load the next page when it scrolls into view. */
	public void setLoadMoreEnabled(boolean enabled) {
		loadMoreEnabled = enabled;
		updateViews(false);
	}

	public void setCanLoadMore(boolean enabled) {
		setLoadMoreEnabled(enabled);
	}

	public void setAutoLoadEnabled(boolean enabled) {
		setLoadMoreEnabled(enabled);
	}

	public void setFooterVisible(boolean visible) {
		setLoadMoreEnabled(visible);
	}

	public void setLastUpdateTime(String time) {
		updateTime = time == null ? "" : time;
		updateViews(false);
	}

	public void setRefreshTime(String time) {
		setLastUpdateTime(time);
	}

	public void setRefreshTimeText(String time) {
		setLastUpdateTime(time);
	}

	public void setUpdateTime(String time) {
		setLastUpdateTime(time);
	}

	/**
	 * Starts a refresh as if pulled: onRefresh when pull refresh is on, else a first-page
	 * onLoadMore. scrollToTop also brings the header into view.
	 */
	public void triggerRefresh(boolean scrollToTop) {
		// Nothing starts while a request runs or with no listener, so pulling again during a
		// refresh is ignored.
		if (refreshing || loading || listener == null) {
			return;
		}
		if (scrollToTop) {
			setSelection(0);
		}
		asked = true;
		if (refreshEnabled) {
			refreshing = true;
			updateViews(false);
			listener.onRefresh();
		} else {
			loading = true;
			// With pull refresh off, the first page is requested through onLoadMore, and the
			// footer shows its progress.
			loadMoreEnabled = true;
			updateViews(false);
			listener.onLoadMore();
		}
	}

	public void setRefreshing(boolean refresh) {
		if (refresh) {
			triggerRefresh(true);
		} else {
			onRefreshComplete();
		}
	}

	/** Ends the running refresh or load. */
	public void onRefreshComplete() {
		refreshing = false;
		loading = false;
		updateViews(false);
	}

	public void completeRefresh() {
		onRefreshComplete();
	}

	public void completeLoad() {
		onRefreshComplete();
	}

	/**
	 * Reports the size of the page just received: a full page keeps "load more" on, a shorter
	 * one or -1 (failure) turns it off, so a failed list is asked again by a refresh, not on every
	 * layout.
	 */
	public void onLoadComplete(int count) {
		loading = false;
		// With pageSize 10, a count of 10 keeps the footer, while 9 or -1 hides it.
		loadMoreEnabled = count >= pageSize;
		updateViews(false);
	}

	public void onLoadFinished(int count) {
		onLoadComplete(count);
	}

	public void completeLoad(int count) {
		onLoadComplete(count);
	}

	public void finishRefresh(int count) {
		onLoadComplete(count);
	}

	public void setResultCount(int count) {
		onLoadComplete(count);
	}

	/**
	 * release picks the "release to refresh" text, but the refreshing text overrides it; a set
	 * updateTime goes on a second header line.
	 */
	private void updateViews(boolean release) {
		int state = refreshing ? R.string.ptr_refreshing
				: (release ? R.string.ptr_release_to_refresh : R.string.ptr_pull_to_refresh);
		String text = getResources().getString(state);
		headerView.setText(updateTime.length() == 0 ? text : text + "\n" + updateTime);
		headerView.setVisibility(refreshEnabled ? View.VISIBLE : View.GONE);
		footerView.setText(loading ? R.string.ptr_loading : R.string.ptr_load_more);
		footerView.setVisibility(loadMoreEnabled ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The list counts as empty when it holds only header and footer; asked keeps it from
		// refreshing again each time it reattaches.
		if (refreshEnabled && !asked && getAdapter() != null && getCount() == getHeaderViewsCount() + getFooterViewsCount()) {
			triggerRefresh(false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The drag threshold is 60 density-independent pixels, converted to pixels on each event.
		float pull = 60 * getResources().getDisplayMetrics().density;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A drag is tracked only if it starts with the first row in view; one that reaches the
			// top later starts counting at the next move.
			downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (downY < 0 && getFirstVisiblePosition() == 0) {
				downY = ev.getY();
			}
			if (refreshEnabled && !refreshing && downY >= 0) {
				updateViews(ev.getY() - downY > pull);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only a lift past the threshold refreshes; a cancelled gesture just resets the header
			// text.
			if (ev.getAction() == MotionEvent.ACTION_UP && refreshEnabled && downY >= 0
					&& ev.getY() - downY > pull) {
				triggerRefresh(false);
			}
			downY = -1;
			updateViews(false);
			break;
		}
		// The event still goes to ListView, so scrolling and clicks keep working.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fires once the last item, the footer, comes into view; loading is set before the call,
		// so later scroll callbacks don't ask again.
		if (loadMoreEnabled && !loading && !refreshing && listener != null && visibleItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			loading = true;
			updateViews(false);
			listener.onLoadMore();
		}
	}
}
