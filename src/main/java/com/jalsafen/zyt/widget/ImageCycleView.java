/*
 * A vertical layout holding a ViewPager and a row of dots. setImageResources replaces the items,
 * builds one dot per item, sets a new adapter and restarts the timed Runnable. That Runnable moves
 * the pager one page on and reposts itself, and the page-change listener moves the highlight.
 * Image loading and clicks go to the listener passed with the items. Detaching stops the timer.
 */
package com.jalsafen.zyt.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lefu8.jtf.R;

import java.util.ArrayList;

/**
 * 轮播图：图片由监听器加载，每 4 秒自动翻到下一张，下方圆点标出当前一张，点击回调监听器。
 */
public class ImageCycleView extends LinearLayout {

	public interface ImageCycleViewListener {
		void displayImage(String imageURL, ImageView imageView);

		void onImageClick(BannerInfo imageInfo, int position, View imageView);
	}

	private static final long CYCLE_DELAY = 4000;

	private final ViewPager pager;
	private final LinearLayout dots;
	private ArrayList<BannerInfo> infos = new ArrayList<BannerInfo>();
	private ImageCycleViewListener listener;

	private final Runnable cycle = new Runnable() {
		@Override
		public void run() {
			// Wraps from the last page to the first: with 3 items, page 2 goes to 0.
			pager.setCurrentItem((pager.getCurrentItem() + 1) % infos.size());
			postDelayed(this, CYCLE_DELAY);
		}
	};

	public ImageCycleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		pager = new ViewPager(context);
		// Height 0 with weight 1 gives the pager all the space the dots row leaves.
		addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		dots = new LinearLayout(context);
		dots.setGravity(Gravity.CENTER);
		addView(dots, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Runs for swipes by hand too, so the highlight follows either way.
				for (int i = 0; i < dots.getChildCount(); i++) {
					dots.getChildAt(i).setBackgroundResource(i == position ? R.drawable.welcome_pressd
							: R.drawable.welcome_nomal);
				}
			}
		});
	}

	public void setImageResources(ArrayList<BannerInfo> infoList, ImageCycleViewListener cycleListener) {
		infos = infoList == null ? new ArrayList<BannerInfo>() : infoList;
		listener = cycleListener;
		dots.removeAllViews();
		int size = (int) (8 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < infos.size(); i++) {
			View dot = new View(getContext());
			LayoutParams params = new LayoutParams(size, size);
			params.setMargins(size / 2, size / 2, size / 2, size / 2);
			dot.setBackgroundResource(i == 0 ? R.drawable.welcome_pressd : R.drawable.welcome_nomal);
			dots.addView(dot, params);
		}
		pager.setAdapter(new CyclePagerAdapter());
		// Any earlier timer is cancelled first, so repeated calls leave only one running.
		removeCallbacks(cycle);
		// With one item or none the timer never starts, which also keeps the modulo in cycle off a
		// zero size.
		if (infos.size() > 1) {
			postDelayed(cycle, CYCLE_DELAY);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(cycle);
		super.onDetachedFromWindow();
	}

	private class CyclePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return infos.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			final ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// position is fixed when the page is made, while infos and listener are read
					// at click time.
					listener.onImageClick(infos.get(position), position, imageView);
				}
			});
			container.addView(imageView);
			// The view is in the container before the listener loads its image.
			listener.displayImage(infos.get(position).getImageUrl(), imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
