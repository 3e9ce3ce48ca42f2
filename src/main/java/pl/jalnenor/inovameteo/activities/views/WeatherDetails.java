/*
 * One day's forecast panel: the constructor inflates a layout and caches its views, and setDetails
 * turns raw strings for that day into display text and drawables. The date arrives as yyyyMMdd and
 * is shown as a Polish weekday plus dd.MM.yyyy. Numeric icon codes 0 to 12 pick day or night
 * drawables for morning, afternoon and night, and a compass abbreviation picks a wind arrow. Other
 * values get unit suffixes. The getters read back what setDetails last produced, so they are
 * meaningful only after it has run.
 */
package pl.jalnenor.inovameteo.activities.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.jalnenor.inovameteo.activities.R;

public class WeatherDetails extends RelativeLayout {

	/**
	 * Appended as is, with its leading space, so "9" becomes "9 °C".
	 */
	private static final String DEGREE_C = " °C";
	private TextView mDate;
	private TextView mCity;
	private TextView mTempMinMax;
	private ImageView mIvMorning;
	private TextView mTempAtGround;
	private TextView mGroundFrostRisk;
	private TextView mInsolation;
	private TextView mRainfall;
	private TextView mPrecipation;
	private TextView mWind;
	private TextView mPressure;
	private ImageView mIvAfternoon;
	private ImageView mIvNight;
	/**
	 * Raw icon codes from the last setDetails call, kept for the getters; null until then.
	 */
	private String mMorningImageId;
	private String mAfternoonImageId;
	private String mNightImageId;
	private Context mCtx;
	/**
	 * Input date format: year, month and day digits with no separators.
	 */
	private static final String datePattern1 = "yyyyMMdd";
	/**
	 * Polish locale, so the EEEE pattern yields Polish weekday names.
	 */
	private static final Locale LOCALE = new Locale("pl");
	private static final String datePattern2 = "dd.MM.yyyy";
	private static final String datePattern3 = "EEEE";

	public WeatherDetails(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		// mCtx is set after init, which does not use it; numberOfDayToString reads it later,
		// during setDetails.
		this.mCtx = context;
	}

	public WeatherDetails(Context context) {
		super(context);
		init(context);
		this.mCtx = context;
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			inflater.inflate(R.layout.weather_details, this);
			mCity = (TextView) findViewById(R.id.weatherDetailsTvCity);
			mIvMorning = (ImageView) findViewById(R.id.weatherDetailsIvMorning);
			mIvAfternoon = (ImageView) findViewById(R.id.weatherDetailsIvAfternoon);
			mIvNight = (ImageView) findViewById(R.id.weatherDetailsIvNight);
			mDate = (TextView) findViewById(R.id.weatherDetailsTvDate);
			mTempMinMax = (TextView) findViewById(R.id.tempMinMaxValue);
			mTempAtGround = (TextView) findViewById(R.id.tempAtGroundValue);
			mGroundFrostRisk = (TextView) findViewById(R.id.groundFrostRiskValue);
			mInsolation = (TextView) findViewById(R.id.insolationValue);
			mRainfall = (TextView) findViewById(R.id.precipationValue);
			mPrecipation = (TextView) findViewById(R.id.probabilityOfPrecipitationValue);
			mWind = (TextView) findViewById(R.id.windValue);
			mPressure = (TextView) findViewById(R.id.atmosphericPressureValue);

		}
	}

	/**
	 * groundFrost, the three image ids and windDirection are all dereferenced or parsed, so none
	 * may be null. A non-numeric image id throws NumberFormatException out of this method.
	 * eveningImageId drives the night icon.
	 */
	public void setDetails(String city, String date, String morningImageId,
			String afternoonImageId, String eveningImageId, String tempMin,
			String tempMax, String tempAtGround, String groundFrost,
			String insolation, String rainfall, String precipation,
			String windDirection, String wind, String pressure) {
		// The check ignores case, so "No" or "NO" also show as "-"; any other value is shown as
		// given.
		if (groundFrost.toLowerCase().equals("no")) {
			groundFrost = "-";
		}
		mMorningImageId = morningImageId;
		mAfternoonImageId = afternoonImageId;
		mNightImageId = eveningImageId;
		SimpleDateFormat sdf = new SimpleDateFormat(datePattern1, LOCALE);
		SimpleDateFormat sdf2 = new SimpleDateFormat(datePattern2, LOCALE);
		SimpleDateFormat sdf3 = new SimpleDateFormat(datePattern3, LOCALE);
		String newDate;
		try {
			// The date is parsed here for the weekday name and parsed again below for the numeric
			// part.
			String day = sdf3.format(sdf.parse(date));
			// A weekday that formats as a single digit is treated as a day number and converted
			// through numberOfDayToString; a real name is kept as is.
			if (isStringNumber(day)) {
				day = numberOfDayToString(Integer.parseInt(day));
			}
			// For valid input the result is the weekday, a comma and space, then the same digits
			// reordered from year-month-day to dd.MM.yyyy.
			newDate = day + ", " + sdf2.format(sdf.parse(date));
		} catch (ParseException e) {
			Log.e(WeatherDetails.class.getSimpleName(),
					ParseException.class.getSimpleName() + ": "
							+ e.getMessage());
			// On a parse failure the error is logged with the class name as tag and the date view
			// is left empty, while the other fields are still filled.
			newDate = "";
		}
		mIvMorning.setImageResource(getMorningImage(morningImageId));
		mIvAfternoon.setImageResource(getAfternoonImage(afternoonImageId));
		mIvNight.setImageResource(getEveningImage(eveningImageId));
		mCity.setText(city);
		mDate.setText(newDate);
		// e.g. tempMin "2" and tempMax "9" give "2 / 9 °C".
		mTempMinMax.setText(tempMin + " / " + tempMax + DEGREE_C);
		mTempAtGround.setText(tempAtGround + DEGREE_C);
		mGroundFrostRisk.setText(groundFrost);
		mInsolation.setText(insolation + " h");
		mRainfall.setText(rainfall + " mm");
		mPrecipation.setText(precipation + " %");
		// The arrow goes on the left of the wind text; an unknown direction gives 0, which leaves
		// that side without a drawable.
		mWind.setCompoundDrawablesWithIntrinsicBounds(
				getWindImage(windDirection), 0, 0, 0);
		// The three leading spaces sit between the arrow and the value, e.g. wind "4" shows as "
		// 4 m/s".
		mWind.setText("   " + wind + " m/s");
		mPressure.setText(pressure + " hPa");
	}

	/**
	 * matches() needs the whole string to fit the pattern, so only one digit such as "3" counts;
	 * "12" or a weekday name returns false.
	 */
	private boolean isStringNumber(String text) {
		Pattern p = Pattern.compile("\\d");
		Matcher m = p.matcher(text);
		return m.matches();
	}

	/**
	 * Uses the Calendar.DAY_OF_WEEK numbering, 1 for Sunday through 7 for Saturday; any other
	 * number gives an empty string. It reads mCtx, so it relies on the constructor having set it.
	 */
	private String numberOfDayToString(int number) {
		String day = "";
		switch (number) {
		case 1:
			day = mCtx.getString(R.string.sunday);
			break;
		case 2:
			day = mCtx.getString(R.string.monday);
			break;
		case 3:
			day = mCtx.getString(R.string.tuesday);
			break;
		case 4:
			day = mCtx.getString(R.string.wednesday);
			break;
		case 5:
			day = mCtx.getString(R.string.thursday);
			break;
		case 6:
			day = mCtx.getString(R.string.friday);
			break;
		case 7:
			day = mCtx.getString(R.string.saturday);
			break;
		}
		return day;
	}

	/**
	 * The string must parse as an int or NumberFormatException is thrown; codes 0 to 12 map to the
	 * small day drawables and any other number returns 0.
	 */
	private int getMorningImage(String imageId) {
		int id = Integer.parseInt(imageId);
		int image = 0;

		switch (id) {
		case 0:
			image = R.drawable.day_0_small;
			break;
		case 1:
			image = R.drawable.day_1_small;
			break;
		case 2:
			image = R.drawable.day_2_small;
			break;
		case 3:
			image = R.drawable.day_3_small;
			break;
		case 4:
			image = R.drawable.day_4_small;
			break;
		case 5:
			image = R.drawable.day_5_small;
			break;
		case 6:
			image = R.drawable.day_6_small;
			break;
		case 7:
			image = R.drawable.day_7_small;
			break;
		case 8:
			image = R.drawable.day_8_small;
			break;
		case 9:
			image = R.drawable.day_9_small;
			break;
		case 10:
			image = R.drawable.day_10_small;
			break;
		case 11:
			image = R.drawable.day_11_small;
			break;
		case 12:
			image = R.drawable.day_12_small;
			break;
		default:
			break;
		}
		return image;
	}

	/**
	 * Same codes as getMorningImage, but these return the medium-sized day drawables used for the
	 * afternoon icon.
	 */
	private int getAfternoonImage(String imageId) {
		int id = Integer.parseInt(imageId);
		int image = 0;

		switch (id) {
		case 0:
			image = R.drawable.day_0_medium;
			break;
		case 1:
			image = R.drawable.day_1_medium;
			break;
		case 2:
			image = R.drawable.day_2_medium;
			break;
		case 3:
			image = R.drawable.day_3_medium;
			break;
		case 4:
			image = R.drawable.day_4_medium;
			break;
		case 5:
			image = R.drawable.day_5_medium;
			break;
		case 6:
			image = R.drawable.day_6_medium;
			break;
		case 7:
			image = R.drawable.day_7_medium;
			break;
		case 8:
			image = R.drawable.day_8_medium;
			break;
		case 9:
			image = R.drawable.day_9_medium;
			break;
		case 10:
			image = R.drawable.day_10_medium;
			break;
		case 11:
			image = R.drawable.day_11_medium;
			break;
		case 12:
			image = R.drawable.day_12_medium;
			break;
		default:
			break;
		}
		return image;
	}

	/**
	 * Same codes again, mapped to the small night drawables shown as the night icon.
	 */
	private int getEveningImage(String imageId) {
		int id = Integer.parseInt(imageId);
		int image = 0;

		switch (id) {
		case 0:
			image = R.drawable.night_0_small;
			break;
		case 1:
			image = R.drawable.night_1_small;
			break;
		case 2:
			image = R.drawable.night_2_small;
			break;
		case 3:
			image = R.drawable.night_3_small;
			break;
		case 4:
			image = R.drawable.night_4_small;
			break;
		case 5:
			image = R.drawable.night_5_small;
			break;
		case 6:
			image = R.drawable.night_6_small;
			break;
		case 7:
			image = R.drawable.night_7_small;
			break;
		case 8:
			image = R.drawable.night_8_small;
			break;
		case 9:
			image = R.drawable.night_9_small;
			break;
		case 10:
			image = R.drawable.night_10_small;
			break;
		case 11:
			image = R.drawable.night_11_small;
			break;
		case 12:
			image = R.drawable.night_12_small;
			break;
		default:
			break;
		}
		return image;
	}

	/**
	 * Lower-cases the direction for each comparison and checks it against sixteen compass
	 * abbreviations, so "NNW" and "nnw" both give wind_nnw. Anything else, including an empty
	 * string, returns 0.
	 */
	private int getWindImage(String windDirection) {
		return windDirection.toLowerCase().equals("e") ? R.drawable.wind_e
				: windDirection.toLowerCase().equals("ene") ? R.drawable.wind_ene
						: windDirection.toLowerCase().equals("ese") ? R.drawable.wind_ese
								: windDirection.toLowerCase().equals("n") ? R.drawable.wind_n
										: windDirection.toLowerCase().equals(
												"ne") ? R.drawable.wind_ne
												: windDirection
														.toLowerCase()
														.equals("nne") ? R.drawable.wind_nne
														: windDirection
																.toLowerCase()
																.equals("nnw") ? R.drawable.wind_nnw
																: windDirection
																		.toLowerCase()
																		.equals("nw") ? R.drawable.wind_nw
																		: windDirection
																				.toLowerCase()
																				.equals("s") ? R.drawable.wind_s
																				: windDirection
																						.toLowerCase()
																						.equals("se") ? R.drawable.wind_se
																						: windDirection
																								.toLowerCase()
																								.equals("sse") ? R.drawable.wind_sse
																								: windDirection
																										.toLowerCase()
																										.equals("ssw") ? R.drawable.wind_ssw
																										: windDirection
																												.toLowerCase()
																												.equals("sw") ? R.drawable.wind_sw
																												: windDirection
																														.toLowerCase()
																														.equals("w") ? R.drawable.wind_w
																														: windDirection
																																.toLowerCase()
																																.equals("wnw") ? R.drawable.wind_wnw
																																: windDirection
																																		.toLowerCase()
																																		.equals("wsw") ? R.drawable.wind_wsw
																																		: 0;
	}

	/**
	 * Returns the formatted text, not the yyyyMMdd input, and an empty string after a parse
	 * failure.
	 */
	public String getDate() {
		return mDate.getText().toString();
	}

	/**
	 * Returns the combined text, such as "2 / 9 °C", not the separate numbers.
	 */
	public String getTempMinMax() {
		return mTempMinMax.getText().toString();
	}

	/**
	 * The icon shown for the morning; setDetails puts it in mIvMorning.
	 */
	public Drawable getInMorning() {
		return mIvMorning.getDrawable();
	}

	public Drawable getInAfternoon() {
		return mIvAfternoon.getDrawable();
	}

	/**
	 * Night icon, filled from the eveningImageId argument.
	 */
	public Drawable getInEvening() {
		return mIvNight.getDrawable();
	}

	/**
	 * These return the raw code strings passed to setDetails, not drawable resource ids.
	 */
	public String getMorningImageId() {
		return mMorningImageId;
	}

	public String getAfternoonImageId() {
		return mAfternoonImageId;
	}

	public String getNightImageId() {
		return mNightImageId;
	}

}
