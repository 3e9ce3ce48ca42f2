/*
 * Shows two swipeable text pages, an agricultural and an orchard comment, read from the UpdateData
 * singleton. onCreate inflates the pager layout, links the circle indicator to the pager and
 * inflates the two page views once. onResume writes the current dates, city and comment text into
 * those views, then sets a fresh adapter and returns the indicator to page 0. For positions 0 and
 * 1 the adapter hands back those same two fields, so page contents change only through
 * updateComments.
 */
package pl.jalnenor.inovameteo.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import pl.jalnenor.inovameteo.activities.io.UpdateData;

public class CommentActivity extends Activity {
	
	private RelativeLayout mRoot;
	private ViewPager mPager;
	private CirclePageIndicator mIndicator;
	private View mComment1, mComment2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// init must run first because it creates mRoot, the view that becomes the content.
		init();
		setContentView(mRoot);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Text is refreshed on every resume, and the new adapter makes the pager ask for its pages
		// again.
		updateComments();
		mPager.setAdapter(new CommentPageAdapter());
		mIndicator.setCurrentItem(0);
	}
	
	private void init() {
		mRoot = (RelativeLayout) ( (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE) ).inflate(R.layout.viewpager,null);
		mPager = (ViewPager) mRoot.findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator) mRoot.findViewById(R.id.indicator);
		CommentPageAdapter adapter = new CommentPageAdapter();
		mPager.setAdapter(adapter);
		mIndicator.setViewPager(mPager);
		
		initViews();	
	}
	
	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mComment1 = inflater.inflate(R.layout.comment, null);
		mComment2 = inflater.inflate(R.layout.comment, null);
	}
	
	/**
	 * Page 0 (mComment1) gets the agricultural label, date and comment, and page 1 (mComment2)
	 * gets the orchard ones. Both pages show the same city, and each date line is the label
	 * string, a space and the date.
	 */
	private void updateComments() {
		UpdateData updateData = UpdateData.getInstance(this);
		TextView date = (TextView)  mComment1.findViewById(R.id.commentTvDate);
		date.setText(getString(R.string.agricultural_comment)+" "+updateData.getAgriculturalDate());
		date = (TextView) mComment2.findViewById(R.id.commentTvDate);
		date.setText(getString(R.string.orchard_comment) + " " +updateData.getOrchardDate());
		
		TextView city = (TextView) mComment1.findViewById(R.id.commentTvCity);
		city.setText(updateData.getCity());
		city = (TextView) mComment2.findViewById(R.id.commentTvCity);
		city.setText(updateData.getCity());
		
		String agroString = updateData.getAgriculturalComment();
		String orchardString = updateData.getOrchardComment();
		
		TextView comment = (TextView) mComment1.findViewById(R.id.commentTv);
		
		comment.setText(agroString);
		comment = (TextView) mComment2.findViewById(R.id.commentTv);
		comment.setText(orchardString);
		
		((TextView) mComment1.findViewById(R.id.commentTv)).setMovementMethod(new ScrollingMovementMethod());
		((TextView) mComment2.findViewById(R.id.commentTv)).setMovementMethod(new ScrollingMovementMethod());
	}
	
	/**
	 * The same two view objects are returned each time a page is instantiated, so destroyItem must
	 * detach a view from the pager before it can be added again.
	 */
	private class CommentPageAdapter extends PagerAdapter{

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

		@Override
		public Object instantiateItem(View container, int position) {
		    View resultView;
			switch(position) {
			case 0:
				resultView = mComment1;
				break;
			case 1:
				resultView = mComment2;
				break;
			// Only reached for positions beyond the two counted pages, and an empty View is
			// returned there.
			default:
				resultView = new View(CommentActivity.this);
			}
			((ViewPager)container).addView(resultView, 0);
			return resultView;
		}
		
	}
}
