/*
 * Shows a five-page swipeable introduction on the first launch, then hands off to the login
 * screen. onCreate checks AppContext's first-launch flag and, when it is already cleared, forwards
 * straight to UILogin without building any views. Otherwise it inflates the five page layouts into
 * pageViews, which the inner adapter serves to the ViewPager. It wires five indicator buttons both
 * ways: tapping one jumps the pager to its page, and a page change repaints the buttons so only
 * the current one uses the pressed background. The open button on the last page clears the
 * first-launch flag so later launches skip this screen.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lefu8.jtf.R;
import com.jalsafen.zyt.AppContext;
import com.jalsafen.zyt.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Also the click listener for all six buttons; onClick tells them apart by view id.
 */
public class UIIntroduction extends Activity implements View.OnClickListener {
	/**
	 * Page indicator buttons, one per intro page in order: btnOne maps to page 0 and so on through
	 * btnFive to page 4.
	 */
	private Button btnOne;
	private Button btnTwo;
	private Button btnThree;
	private Button btnFour;
	private Button btnFive;
	private Button btnOpen;
	private ViewPager viewPager;
	/**
	 * Inflated page views in display order, filled once in onCreate and read by MyAdapter, so its
	 * size is the page count.
	 */
	private List<View> pageViews = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the intro shows only on the first run; after it, the launcher goes straight to login
		if (!AppContext.isFirstLaunch()) {
			startActivity(new Intent(this, UILogin.class));
			finish();
			// The return keeps the rest of onCreate from inflating layouts and registering an
			// activity that is already finishing.
			return;
		}
		SessionManager.getInstance().addActivity(this);
		setContentView(R.layout.welcome_main);
		btnOne = (Button)findViewById(R.id.one);
		btnTwo = (Button)findViewById(R.id.two);
		btnThree = (Button)findViewById(R.id.three);
		btnFour = (Button)findViewById(R.id.four);
		btnFive = (Button)findViewById(R.id.five);
	
		btnOne.setOnClickListener(this);
		btnTwo.setOnClickListener(this);
		btnThree.setOnClickListener(this);
		btnFour.setOnClickListener(this);
		btnFive.setOnClickListener(this);
		viewPager = (ViewPager)findViewById(R.id.welcome_guidePages);
		
		// The order of these adds defines the page indices that the indicator switch and
		// setCurrentItem calls assume: index 0 is welcome_one, index 4 is welcome_five.
		pageViews.add(View.inflate(this, R.layout.welcome_one, null));
		pageViews.add(View.inflate(this, R.layout.welcome_two, null));
		pageViews.add(View.inflate(this, R.layout.welcome_three, null));
		pageViews.add(View.inflate(this, R.layout.welcome_four, null));
		pageViews.add(View.inflate(this, R.layout.welcome_five, null));
		
		// the "open" button only exists on the last page
		btnOpen = (Button) pageViews.get(4).findViewById(R.id.welcome_open);
		// The lookup above goes through the inflated page view because the pages are not yet
		// attached to the activity's view hierarchy, so an activity-level findViewById would not
		// find the button.
		btnOpen.setOnClickListener(this);

		viewPager.setAdapter(new MyAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			
			}
			
			@Override
			public void onPageSelected(int arg0) {
				// Gives the pressed background to the button at the selected index and the normal
				// one to the other four; for example, swiping to index 2 highlights btnThree only.
				switch(arg0){
					case 0:
						btnOne.setBackgroundResource(R.drawable.welcome_pressd);
						btnTwo.setBackgroundResource(R.drawable.welcome_nomal);
						btnThree.setBackgroundResource(R.drawable.welcome_nomal);
						btnFour.setBackgroundResource(R.drawable.welcome_nomal);
						btnFive.setBackgroundResource(R.drawable.welcome_nomal);
						break;
					case 1:
						btnOne.setBackgroundResource(R.drawable.welcome_nomal);
						btnTwo.setBackgroundResource(R.drawable.welcome_pressd);
						btnThree.setBackgroundResource(R.drawable.welcome_nomal);
						btnFour.setBackgroundResource(R.drawable.welcome_nomal);
						btnFive.setBackgroundResource(R.drawable.welcome_nomal);
						break;
					case 2:
						btnOne.setBackgroundResource(R.drawable.welcome_nomal);
						btnTwo.setBackgroundResource(R.drawable.welcome_nomal);
						btnThree.setBackgroundResource(R.drawable.welcome_pressd);
						btnFour.setBackgroundResource(R.drawable.welcome_nomal);
						btnFive.setBackgroundResource(R.drawable.welcome_nomal);
						break;
					case 3:
						btnOne.setBackgroundResource(R.drawable.welcome_nomal);
						btnTwo.setBackgroundResource(R.drawable.welcome_nomal);
						btnThree.setBackgroundResource(R.drawable.welcome_nomal);
						btnFour.setBackgroundResource(R.drawable.welcome_pressd);
						btnFive.setBackgroundResource(R.drawable.welcome_nomal);
						break;
					case 4:
						btnOne.setBackgroundResource(R.drawable.welcome_nomal);
						btnTwo.setBackgroundResource(R.drawable.welcome_nomal);
						btnThree.setBackgroundResource(R.drawable.welcome_nomal);
						btnFour.setBackgroundResource(R.drawable.welcome_nomal);
						btnFive.setBackgroundResource(R.drawable.welcome_pressd);
						break;
				}
			}
		});
	}

	/**
	 * Serves the prebuilt pageViews instead of inflating per position, so the same view object is
	 * re-added whenever the pager brings a page back after destroyItem.
	 */
	public class MyAdapter extends PagerAdapter {
	
		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			// Only detaches the view from the pager; it stays in pageViews for a later
			// instantiateItem.
			container.removeView((View) object);
		}
	
		@Override
		public int getCount() {
			return pageViews.size();
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The returned key is the page view itself, which is why isViewFromObject can compare
			// by identity.
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}
		
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	
	@Override
	public void onClick(View v) {
		// The welcome_open case ends the intro; the other five map button ids to page indices 0 to
		// 4.
		switch(v.getId()){
		case R.id.welcome_open:
		    // Cleared before leaving, so the next start of this activity takes the early redirect
		    // in onCreate.
		    AppContext.setFirstLaunch(this, false);
		    startActivity(new Intent(this, UILogin.class));
		    finish();
			break;
		case R.id.one:
			viewPager.setCurrentItem(0);
			break;
		case R.id.two:
			viewPager.setCurrentItem(1);
			break;
		case R.id.three:
			viewPager.setCurrentItem(2);
			break;
		case R.id.four:
			viewPager.setCurrentItem(3);
			break;
		case R.id.five:
			viewPager.setCurrentItem(4);
			break;
		}
	}
}
