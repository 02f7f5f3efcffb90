/*
 * Runs a five-page first-launch introduction: a ViewPager shows pre-inflated pages, and five
 * indicator buttons both follow and drive the current page. Tapping an indicator jumps to its
 * page, and each page change highlights the matching indicator. The button on the last page clears
 * the first-start flag, opens UILogin and closes this screen. The page list, the pager and the
 * buttons are fields set in onCreate and shared by the click handler, the adapter and the page
 * listener.
 */
package com.jalsafen.zyt.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalsafen.ydzf.R;
import com.jalsafen.app.ActivityStack;
import com.jalsafen.app.AppContext;

import java.util.ArrayList;
import java.util.List;

public class UIIntroduction extends Activity implements OnClickListener {
	private Button btnOne;
	private Button btnTwo;
	private Button btnThree;
	private Button btnFour;
	private Button btnFive;
	private ViewPager viewPager;
	private Button btnOpen;

	/**
	 * Holds the five page views in display order, so index 0-4 here is the same index used by
	 * setCurrentItem and onPageSelected.
	 */
	private List<View> pageViews = new ArrayList<View>();

	/**
	 * Serves views that were inflated in advance, so each page's key object is the view itself.
	 * isViewFromObject therefore compares identity, and destroyItem only detaches the view while
	 * the list keeps it for later re-adding.
	 */
	public class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Re-adding works only because destroyItem removed the view from the container first;
			// a view cannot be added while it still has a parent.
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Marks first start as done before leaving. finish() removes this screen, so Back from the
		// login screen does not return here.
		case R.id.welcome_open:
			AppContext.setFirstStart(this, false);
			startActivity(new Intent(this, UILogin.class));
			finish();
			break;
		// Each indicator maps to a fixed page index; for example, "three" calls setCurrentItem(2),
		// and the resulting page change highlights that button through onPageSelected.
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack activtyStack = ActivityStack.getInstance();
		activtyStack.addActivity(this);
		setContentView(R.layout.welcome_main);
		// The buttons are looked up and wired before the pager is set up, because the page
		// listener below writes to all five fields.
		btnOne = ((Button) findViewById(R.id.one));
		btnTwo = ((Button) findViewById(R.id.two));
		btnThree = ((Button) findViewById(R.id.three));
		btnFour = ((Button) findViewById(R.id.four));
		btnFive = ((Button) findViewById(R.id.five));
		btnOne.setOnClickListener(this);
		btnTwo.setOnClickListener(this);
		btnThree.setOnClickListener(this);
		btnFour.setOnClickListener(this);
		btnFive.setOnClickListener(this);
		viewPager = (ViewPager) findViewById(R.id.welcome_guidePages);
		LayoutInflater inflater = LayoutInflater.from(this);
		// The order of these inflate calls fixes the page order, and the indicator switch
		// statements depend on it.
		pageViews.add(inflater.inflate(R.layout.welcome_one, null));
		pageViews.add(inflater.inflate(R.layout.welcome_two, null));
		pageViews.add(inflater.inflate(R.layout.welcome_three, null));
		pageViews.add(inflater.inflate(R.layout.welcome_four, null));
		pageViews.add(inflater.inflate(R.layout.welcome_five, null));

		// The open button belongs to the fifth page's layout, so it is found in that inflated view
		// rather than through the activity. This must happen after the list is filled.
		btnOpen = (Button) pageViews.get(4).findViewById(R.id.welcome_open);
		btnOpen.setOnClickListener(this);

		// The adapter is set only after the list is filled, because getCount reads its size.
		viewPager.setAdapter(new MyAdapter());
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int id) {
				// Exactly one indicator gets the pressed background and the other four get the
				// normal one; an index outside 0-4 changes nothing.
				switch (id) {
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

			// Scroll progress is not used; only the settled page selection updates the indicators.
			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}
		});
	}

}
