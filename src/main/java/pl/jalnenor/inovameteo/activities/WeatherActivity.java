/*
 * Shows the weather forecast as swipeable pages with a circle indicator. Page 0 is a summary built
 * from the first WeatherDetails entry held by the shared UpdateData object. Each later page is one
 * of those WeatherDetails views in list order, so the pager has one page more than the list. The
 * summary reuses a single inflated layout that is refilled each time page 0 is created. onResume
 * installs a fresh adapter so that the pages reflect the data held at that moment.
 */
package pl.jalnenor.inovameteo.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;
import java.util.Locale;

import pl.jalnenor.inovameteo.activities.io.UpdateData;
import pl.jalnenor.inovameteo.activities.views.WeatherDetails;

public class WeatherActivity extends Activity {

	public static final String TAG = WeatherActivity.class.getSimpleName();
	private static final Locale LOCALE = new Locale("pl");

	/**
	 * Single summary layout, inflated once in init and refilled by getUpdatedWeatherView; page 0
	 * gets this same View object every time it is created.
	 */
	private View mWeather;
	private UpdateData mUpdateData;
	private RelativeLayout mRoot;
	private ViewPager mViewPager;
	private CirclePageIndicator mIndicator;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		setContentView(mRoot);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A new adapter makes the pager rebuild every page from the data UpdateData holds now, and
		// the indicator is moved back to the summary page.
		mViewPager.setAdapter(new WeatherPageAdapter());
		mIndicator.setCurrentItem(0);
	}

	private void init() {
		mUpdateData = UpdateData.getInstance(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The pager layout is inflated by hand and later passed to setContentView, so every view
		// lookup goes through mRoot rather than through the activity.
		mRoot = (RelativeLayout) inflater.inflate(R.layout.viewpager, null);
		mViewPager = (ViewPager) mRoot.findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator) mRoot.findViewById(R.id.indicator);

		WeatherPageAdapter adapter = new WeatherPageAdapter();
		mViewPager.setAdapter(adapter);
		mIndicator.setViewPager(mViewPager);

		mWeather = inflater.inflate(R.layout.weather, null);
	}

	/**
	 * With an empty list page 0 is a bare View; otherwise the summary is filled from element 0
	 * only: the city from UpdateData, three icons, the min/max temperature text and the date.
	 */
	private View getUpdatedWeatherView(List<WeatherDetails> weatherDetails) {
		if (weatherDetails.isEmpty()) {
			return new View(this);

		} else {
			TextView city = (TextView) mWeather.findViewById(R.id.weatherTvCity);
			city.setText(mUpdateData.getCity());

			ImageView ivMorning = (ImageView) mWeather.findViewById(R.id.weatherIvMorning);
			ImageView ivAfternoon = (ImageView) mWeather.findViewById(R.id.weatherIvAfternoon);
			ImageView ivNight = (ImageView) mWeather.findViewById(R.id.weatherIvNight);

			TextView temp = (TextView) mWeather.findViewById(R.id.weatherTvTemp);

			Log.d("Dab", "Bottom " + temp.getBottom());
			Log.d("Dab", "Top " + temp.getTop());

			ivMorning.setImageResource(getMorningImage(weatherDetails.get(0).getMorningImageId()));
			ivAfternoon.setImageResource(getAfternoonImage(weatherDetails.get(0).getAfternoonImageId()));
			ivNight.setImageResource(getEveningImage(weatherDetails.get(0).getNightImageId()));

			temp.setText(weatherDetails.get(0).getTempMinMax());

			TextView date = (TextView) mWeather.findViewById(R.id.weatherTvDate);

			String dateString;
			try {
				// Only the part after the weekday ("<day>, ") is shown
				String fullDate = weatherDetails.get(0).getDate();
				// Example: "X, Y" gives "Y". If ", " is absent, indexOf returns -1, so the label
				// shows the text from its second character on; a null date throws, and the catch
				// turns that into an empty label.
				dateString = fullDate.substring(fullDate.indexOf(", ") + 2);

				Log.i(TAG, dateString);
			} catch (Exception ex) {
				Log.e(WeatherActivity.class.getSimpleName(),
						ex.getClass().getSimpleName() + ": " + ex.getMessage());
				dateString = "";
			}

			date.setText(dateString);

			return mWeather;
		}
	}

	/**
	 * Maps icon codes "0" to "12" onto the medium day drawables; any other number gives 0, and
	 * non-numeric text throws NumberFormatException, which this method does not catch.
	 */
	private int getMorningImage(String imageId) {
		int drResult = 0;
		int id = Integer.parseInt(imageId);

		switch (id) {
			case 0:
				drResult = R.drawable.day_0_medium;
				break;

			case 1:
				drResult = R.drawable.day_1_medium;
				break;

			case 2:
				drResult = R.drawable.day_2_medium;
				break;

			case 3:
				drResult = R.drawable.day_3_medium;
				break;

			case 4:
				drResult = R.drawable.day_4_medium;
				break;

			case 5:
				drResult = R.drawable.day_5_medium;
				break;

			case 6:
				drResult = R.drawable.day_6_medium;
				break;

			case 7:
				drResult = R.drawable.day_7_medium;
				break;

			case 8:
				drResult = R.drawable.day_8_medium;
				break;

			case 9:
				drResult = R.drawable.day_9_medium;
				break;

			case 10:
				drResult = R.drawable.day_10_medium;
				break;

			case 11:
				drResult = R.drawable.day_11_medium;
				break;

			case 12:
				drResult = R.drawable.day_12_medium;
				break;

			default:
				break;
		}

		return drResult;
	}

	/**
	 * Same mapping as getMorningImage, but to the big day drawables, used for the afternoon icon.
	 */
	private int getAfternoonImage(String imageId) {
		int drResult = 0;
		int id = Integer.parseInt(imageId);

		switch (id) {
			case 0:
				drResult = R.drawable.day_0_big;
				break;

			case 1:
				drResult = R.drawable.day_1_big;
				break;

			case 2:
				drResult = R.drawable.day_2_big;
				break;

			case 3:
				drResult = R.drawable.day_3_big;
				break;

			case 4:
				drResult = R.drawable.day_4_big;
				break;

			case 5:
				drResult = R.drawable.day_5_big;
				break;

			case 6:
				drResult = R.drawable.day_6_big;
				break;

			case 7:
				drResult = R.drawable.day_7_big;
				break;

			case 8:
				drResult = R.drawable.day_8_big;
				break;

			case 9:
				drResult = R.drawable.day_9_big;
				break;

			case 10:
				drResult = R.drawable.day_10_big;
				break;

			case 11:
				drResult = R.drawable.day_11_big;
				break;

			case 12:
				drResult = R.drawable.day_12_big;
				break;

			default:
				break;
		}

		return drResult;
	}

	/**
	 * Same mapping to the medium night drawables, used for the night icon.
	 */
	private int getEveningImage(String imageId) {
		int drResult = 0;
		int id = Integer.parseInt(imageId);

		switch (id) {
			case 0:
				drResult = R.drawable.night_0_medium;
				break;

			case 1:
				drResult = R.drawable.night_1_medium;
				break;

			case 2:
				drResult = R.drawable.night_2_medium;
				break;

			case 3:
				drResult = R.drawable.night_3_medium;
				break;

			case 4:
				drResult = R.drawable.night_4_medium;
				break;

			case 5:
				drResult = R.drawable.night_5_medium;
				break;

			case 6:
				drResult = R.drawable.night_6_medium;
				break;

			case 7:
				drResult = R.drawable.night_7_medium;
				break;

			case 8:
				drResult = R.drawable.night_8_medium;
				break;

			case 9:
				drResult = R.drawable.night_9_medium;
				break;

			case 10:
				drResult = R.drawable.night_10_medium;
				break;

			case 11:
				drResult = R.drawable.night_11_medium;
				break;

			case 12:
				drResult = R.drawable.night_12_medium;
				break;

			default:
				break;
		}

		return drResult;
	}

	/**
	 * Each page object is the page view itself: instantiateItem returns the View it adds and
	 * isViewFromObject compares by identity, which lets destroyItem remove the object directly.
	 */
	private class WeatherPageAdapter extends PagerAdapter {

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.support.v4.view.PagerAdapter#getCount()
		 */
		@Override
		public int getCount() {
			// Example: three WeatherDetails entries give four pages, the summary at 0 and the
			// details at 1 to 3.
			return mUpdateData.getWeatherDetails().size() + 1;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.support.v4.view.PagerAdapter#isViewFromObject (android.view.View, java.lang.Object)
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view .View, int)
		 */
		@Override
		public Object instantiateItem(View collection, int position) {
			View resultView;

			if (position == 0) {
				resultView = getUpdatedWeatherView(mUpdateData.getWeatherDetails());

			} else if (position > 0 && position < getCount()) {
				// Page p shows list element p - 1, so position 1 shows element 0, the same entry
				// that page 0 summarises.
				resultView = mUpdateData.getWeatherDetails().get(position - 1);

			} else {
				// Positions outside the page range get an empty View.
				resultView = new View(WeatherActivity.this);
			}

			((ViewPager) collection).addView(resultView, 0);

			return resultView;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.View , int, java.lang.Object)
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.support.v4.view.PagerAdapter#saveState()
		 */
		@Override
		public Parcelable saveState() {
			// Returning null means the adapter keeps no state when the pager saves its state.
			return null;
		}
	}
}
