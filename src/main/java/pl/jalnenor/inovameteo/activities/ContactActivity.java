/*
 * Shows two swipeable contact pages, one of local agents and one of crop-manager contacts, whose
 * element views come ready-made from the UpdateData singleton. onCreate inflates the pager layout
 * and links the circle indicator, and each onResume sets a new adapter and resets the indicator to
 * page 0. Each instantiateItem inflates a fresh page layout and moves the shared element views
 * into it, detaching them from whatever page held them before.
 */
package pl.jalnenor.inovameteo.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

import pl.jalnenor.inovameteo.activities.io.UpdateData;
import pl.jalnenor.inovameteo.activities.utils.Animate;
import pl.jalnenor.inovameteo.activities.views.ContactElement;
import pl.jalnenor.inovameteo.activities.views.LocalAgent;

public class ContactActivity extends Activity{
	
	private RelativeLayout mRoot;
	private ViewPager mPager;
	private CirclePageIndicator mIndicator;
	private LayoutInflater mInflater;
	private UpdateData mUpdateData;
	private ScrollView mScrollView1, mScrollView2; 
	private LinearLayout mContainer1, mContainer2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		setContentView(mRoot);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A new adapter makes the pager instantiate both pages again, so the lists are reread from
		// UpdateData on each resume.
		mPager.setAdapter(new ContactPageAdapter());
		mIndicator.setCurrentItem(0);
	}
	
	private void init() {
		mUpdateData = UpdateData.getInstance(this);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRoot = (RelativeLayout) mInflater.inflate(R.layout.viewpager,null);
		mPager = (ViewPager) mRoot.findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator) mRoot.findViewById(R.id.indicator);
		ContactPageAdapter adapter = new ContactPageAdapter();
		mPager.setAdapter(adapter);
		mIndicator.setViewPager(mPager);
	}
	
	/**
	 * Builds page 0 from a fresh local_agent layout, with the weight sum equal to the agent count
	 * (for example 3 for three agents).
	 */
	private View initFirstPage(List<LocalAgent> localAgents) {
		View firstPage = mInflater.inflate(R.layout.local_agent, null);
		mScrollView1 = (ScrollView) firstPage.findViewById(R.id.contactLocalScrollView);
		mContainer1 = (LinearLayout) firstPage.findViewById(R.id.contactLocalContainer);
		mContainer1.removeAllViews();
		mContainer1.setWeightSum(localAgents.size());
		
		for(LocalAgent c: localAgents) {
			// An element may still sit in a page built earlier, and addView fails on a view that
			// has a parent. removeAllViews empties that whole old container at once: with two
			// agents in it, the first pass detaches both and the second pass finds a null parent.
			ViewGroup parent = (ViewGroup) c.getParent();
			if(parent!=null) parent.removeAllViews();
			mContainer1.addView(c);
		}
		return firstPage;
	}
	
	/**
	 * Follows the same steps as initFirstPage, but uses the crop_manager layout, its own scroll
	 * view and container, and ContactElement views.
	 */
	private View initSecondPage(List<ContactElement> elements) {
		View firstPage = mInflater.inflate(R.layout.crop_manager, null);
		mScrollView2 = (ScrollView) firstPage.findViewById(R.id.contactCropScrollView);
		mContainer2 = (LinearLayout) firstPage.findViewById(R.id.contactCropContainer);
		mContainer2.removeAllViews();
		mContainer2.setWeightSum(elements.size());
		
		for(ContactElement c: elements) {
			ViewGroup parent = (ViewGroup) c.getParent();
			if(parent!=null) parent.removeAllViews();
			mContainer2.addView(c);
		}
		return firstPage;
	}
	
	private View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Animate.animateButtonClick(getApplicationContext(), (Button) v);
		}
	};
	
	private class ContactPageAdapter extends PagerAdapter{

		/**
		 * Only the page leaves the pager here, and its element views stay inside it until the next
		 * build detaches them.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((View)object);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		/**
		 * Pages are built on demand from the current UpdateData lists, and positions past the two
		 * pages get an empty View.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
		    View resultView;
			switch(position) {
			case 0:
				resultView = initFirstPage(mUpdateData.getLocalAgents());
				break;
			case 1:
				resultView = initSecondPage(mUpdateData.getContactElements());
				break;
			default:
				resultView = new View(ContactActivity.this);
				break;
			}
			((ViewPager)container).addView(resultView, 0);
			return resultView;
		}
		
	}
}
