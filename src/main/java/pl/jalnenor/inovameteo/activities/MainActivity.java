/*
 * Hosts the app's eight tabs and acts as the hub for the child activities, which reach it only
 * through ACTION_SERVICE broadcasts. The register, map, terms and list tabs get invisible
 * indicators, so code can select them but the user cannot tap them. BottomTabReceiver turns
 * boolean extras into tab switches, a reminder dialog, and showing or dismissing a single shared
 * ProgressDialog. The dialog state lives in mDialogVisible and in the static mDialogCanceled,
 * which other activities poll through isDialogCanceled. On each resume it checks whether the user
 * is registered: if not, the tabs stay disabled; if so, it refreshes data and opens the weather
 * tab.
 */
package pl.jalnenor.inovameteo.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import pl.jalnenor.inovameteo.activities.io.UpdateData;
import pl.jalnenor.inovameteo.activities.utils.LocalizationUtil;

@SuppressWarnings( "deprecation" )
public class MainActivity extends TabActivity {

	/**
	 * The MSG_ keys name boolean extras on ACTION_SERVICE intents. The exception is
	 * MSG_PROGRESSDIALOG_MSG, which carries the dialog text as a String.
	 */
	public static final String		MSG_MAP						= "map";
	public static final String		MSG_LOC						= "location";
	public static final String		MSG_TERMS					= "show_terms";
	public static final String		MSG_REG						= "registration";
	public static final String		MSG_WEATHER					= "weather";
	public static final String		MSG_PROGRESSDIALOG_SHOW		= "show_dialog";
	public static final String		MSG_PROGRESSDIALOG_MSG		= "dialog_msg";
	public static final String		MSG_PROGRESSDIALOG_CANCELABLE	= "dialog_cancelabel";
	public static final String		MSG_PROGRESSDIALOG_DISMISS	= "close_dialog";
	public static final String		MSG_ACTIVATE				= "remember2activate";
	public static final String		MSG_LIST					= "favorites";
	/**
	 * Tags passed to newTabSpec. onTabChanged compares against REGISTER and MAP to leave those two
	 * tabs unhighlighted.
	 */
	private static final String		LOCALIZATION				= "localization";
	private static final String		CONTACT						= "contact";
	private static final String		COMMENT						= "comment";
	private static final String		REGISTER					= "register";
	private static final String		WEATHER						= "weather";
	private static final String		MAP							= "map";
	private static final String		TERMS						= "terms";
	private static final String		LIST						= "list";

	/**
	 * Extra key that carries the page address to WebViewActivity in the terms tab's intent.
	 */
	public static final String		URL							= "url";

	/** TabHost */
	private TabHost					mTabHost;

	/** utils */
	private LocalizationUtil		mLocUtil;
	/**
	 * Static so other activities can read it without a reference to this instance. The cancel
	 * listener sets it to true; init and every handled show request set it back to false.
	 */
	private static boolean			mDialogCanceled;

	/** UpdateData (singleton) */
	private UpdateData				mUpdateData;

	private FrameLayout				mContainer;
	/**
	 * Guards the shared dialog. A show request is ignored while it is true, and a dismiss request
	 * is ignored while it is false, so dialogs never stack.
	 */
	private boolean					mDialogVisible;
	private ProgressDialog			mProgressDialog;
	private BottomTabReceiver		receiver;
	/**
	 * Action of every intent the receiver accepts. Senders must also hold the MAPS_RECEIVE
	 * permission, because the receiver is registered with it.
	 */
	public static final String		ACTION_SERVICE				= "pl.jalnenor.inovameteo.activities.MSG";

	private static int			TEXT_SELECTED_COLOR		= Color.WHITE;
	/**
	 * Opaque mid grey in ARGB, used for unselected tab labels; TEXT_SELECTED_COLOR is used for the
	 * current tab.
	 */
	private static int			TEXT_UNSELECTED_COLOR		= 0xFF808080;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one after onCreate, so the registration check
		// and data refresh happen each time the activity returns to the front.
		updateData();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// mLocUtil is assigned in updateData, which runs in onResume. onResume always comes before
		// onPause, so it is set here. Stopping both providers keeps location updates from running
		// while the activity is in the background.
		mLocUtil.unregisterGpsLocationManager();
		mLocUtil.unregisterNetworkLocationManager();
	}

	/**
	 * Initialization
	 */
	private void init() {
		// initBackground sets the content view before initTabs builds the tabs on it through
		// getTabHost.
		initBackground();
		initReceiver();
		initTabs();
		mDialogVisible = false;
		mDialogCanceled = false;
	}

	/**
	 * init background from a bitmap with alpha channel
	 */
	private void initBackground() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// An RGBA_8888 window with dithering, together with an ARGB_8888 decode, keeps the
		// background bitmap's alpha channel and full colour depth.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.background_alpha, options);
		View view = inflater.inflate(R.layout.main, null);
		view.setBackgroundDrawable(new BitmapDrawable(background));
		setContentView(view);
	}

	/**
	 * If authentication() fails, only the container is shown. The tabs stay disabled from
	 * initTabs, and the current tab stays at index 0, the register tab, which TabHost selects when
	 * the first tab is added.
	 */
	private void updateData() {
		// initialisation
		mLocUtil = LocalizationUtil.getInstance(this);

		// getting instance
		mUpdateData = UpdateData.getInstance(this);
		// checking if any values are set to shared preferences
		if( !mUpdateData.authentication() ) {
			// showing registration tab
			mContainer.setVisibility(View.VISIBLE);
		} else {
			// hiding registration tab, and making visible rest of the tabs
			// getting record by post Code
			// here we have already all data required for tabs views, so we can
			// just create them in tabs content
			// while switching between them we can reach any data structure
			// overwritten by others tabs
			mUpdateData.update(mUpdateData.getPostalCode());
			// by postal Code
			// we are registered, show weather tab
			mTabHost.setCurrentTab(1);
			// when we should show weather frame
			// we should make whole content visible
			mContainer.setVisibility(View.VISIBLE);
			// Enables the tab widget and returns it to full opacity, undoing the greyed-out state
			// set at the end of initTabs.
			enableTabs(true);
		}
	}

	/**
	 * initialize tabs
	 */
	private void initTabs() {
		mTabHost = getTabHost();
		mContainer = mTabHost.getTabContentView();

		// creating tabs views

		/** register tab view */
		View regIndicator = new View(this);
		// A GONE indicator hides this tab's button. The tab can still be selected with
		// setCurrentTab, which is how the receiver opens the register, map, terms and list tabs.
		regIndicator.setVisibility(View.GONE);
		// map tab view
		View mapIndicator = new View(this);
		mapIndicator.setVisibility(View.GONE);
		// terms tab view
		View termsIndicator = new View(this);
		termsIndicator.setVisibility(View.GONE);
		// list tab view
		View listIndicator = new View(this);
		listIndicator.setVisibility(View.GONE);

		/** register tab */
		TabHost.TabSpec regiSpec = mTabHost.newTabSpec(REGISTER);
		regiSpec.setIndicator(regIndicator);
		Intent regiIntent = new Intent(this, RegistrationActivity.class);
		regiSpec.setContent(regiIntent);

		/** weather tab */
		TabHost.TabSpec weatherSpec = mTabHost.newTabSpec(WEATHER);
		weatherSpec.setIndicator(getString(R.string.weather), getResources().getDrawable(R.drawable.radio_weather));
		Log.d("Dab", "InitTabs");
		Intent weatherIntent = new Intent(this, WeatherActivity.class);
		weatherSpec.setContent(weatherIntent);

		/** comment tab */
		TabHost.TabSpec commentSpec = mTabHost.newTabSpec(COMMENT);
		commentSpec.setIndicator(getString(R.string.comment), getResources().getDrawable(R.drawable.radio_comment));
		Intent commentIntent = new Intent(this, CommentActivity.class);
		commentSpec.setContent(commentIntent);

		/** contact tab */
		TabHost.TabSpec contactSpec = mTabHost.newTabSpec(CONTACT);
		contactSpec.setIndicator(getString(R.string.contact), getResources().getDrawable(R.drawable.radio_contact));
		Intent contactIntent = new Intent(this, ContactActivity.class);
		contactSpec.setContent(contactIntent);

		/** localization tab */
		TabHost.TabSpec localizationSpec = mTabHost.newTabSpec(LOCALIZATION);
		localizationSpec.setIndicator(getString(R.string.localization), getResources().getDrawable(R.drawable.radio_localization));
		Intent localizationIntent = new Intent(this, LocalizationActivity.class);
		localizationSpec.setContent(localizationIntent);

		/** map tab */
		TabHost.TabSpec mapSpec = mTabHost.newTabSpec(MAP);
		mapSpec.setIndicator(mapIndicator);
		Intent mapIntent = new Intent(this, MapsActivity.class);
		mapSpec.setContent(mapIntent);

		/** terms tab */
		TabHost.TabSpec termsSpec = mTabHost.newTabSpec(TERMS);
		termsSpec.setIndicator(termsIndicator);
		Intent termsIntent = new Intent(this, WebViewActivity.class);
		termsIntent.putExtra(URL, getString(R.string.dialog_url));
		termsSpec.setContent(termsIntent);

		/** list tab */
		TabHost.TabSpec listSpec = mTabHost.newTabSpec(LIST);
		listSpec.setIndicator(listIndicator);
		Intent listIntent = new Intent(this, GeoPointListActivity.class);
		listSpec.setContent(listIntent);

		// adding tabs
		mTabHost.addTab(regiSpec);
		// The order of addTab fixes the indices the receiver uses: 0 register, 1 weather, 2
		// comment, 3 contact, 4 localization, 5 map, 6 terms, 7 list. Reordering these calls
		// changes which tab each broadcast opens.
		mTabHost.addTab(weatherSpec);
		mTabHost.addTab(commentSpec);
		mTabHost.addTab(contactSpec);
		mTabHost.addTab(localizationSpec);
		mTabHost.addTab(mapSpec);
		mTabHost.addTab(termsSpec);
		mTabHost.addTab(listSpec);
		
		// The listener is set after the tabs are added, so adding the first tab does not restyle
		// the widget.
		mTabHost.setOnTabChangedListener(tabListener);

		for( int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++ ) {
			// Clears the default indicator backgrounds so that onTabChanged alone controls how
			// tabs look.
			mTabHost.getTabWidget().getChildAt(i).setBackgroundDrawable(null);
		}
		
		

		// Tabs start greyed out and disabled, and only updateData or a MSG_WEATHER broadcast
		// enables them.
		enableTabs(false);

	}

	/**
	 * restyles the tab widget whenever the current tab changes
	 */
	private TabHost.OnTabChangeListener	tabListener	= new TabHost.OnTabChangeListener() {

												@Override
												public void onTabChanged( String tabId ) {
													// Paints every indicator black with a grey label,
													// then gives the current one the tab background
													// and a white label, except for the register and
													// map tabs.
													int count = mTabHost.getTabWidget().getChildCount();
													
													 for (int i = 0; i < count; i++) {
												            mTabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.BLACK); // unselected
												            View title = mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
												            if(title instanceof TextView) ((TextView) title).setTextColor(TEXT_UNSELECTED_COLOR);
												        }
													 
													 if(!tabId.equals(REGISTER) && !tabId.equals(MAP)){
														    mTabHost.getCurrentTabView().setBackgroundDrawable(MainActivity.this.getResources().getDrawable(R.drawable.tab_background)); // selected
														    final View currentTab = mTabHost.getCurrentTabView();
															  
														    // The selected indicator's direct TextView children,
														    // such as its label, are turned white, overriding
														    // the grey set in the loop above.
														    if(currentTab instanceof ViewGroup) {
															    for(int i = 0; i < ((ViewGroup) currentTab).getChildCount(); i++) {
															      View v = ((ViewGroup) currentTab).getChildAt(i) ;
															     
															      if(v instanceof TextView) {
															    	  TextView tv = (TextView) v;
															    	  tv.setTextColor(TEXT_SELECTED_COLOR);
															      }
															   
															     }
														     }
												            
												        }
												  }
												};

	/**
	 * Init receiver and listeners
	 */
	private void initReceiver() {
		receiver = new BottomTabReceiver();
		IntentFilter intentFilter = new IntentFilter(ACTION_SERVICE);
		// The receiver is registered in onCreate and unregistered in onDestroy, so it exists for
		// the activity's whole life, even while paused. With the permission argument, only senders
		// that hold MAPS_RECEIVE are delivered.
		registerReceiver(receiver, intentFilter, Manifest.permission.MAPS_RECEIVE, null);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);

	}

	private void animateTabs( float from, float to ) {
		Interpolator interpolator = AnimationUtils.loadInterpolator(this, android.R.anim.linear_interpolator);
		AlphaAnimation anim = new AlphaAnimation(from, to);
		// A zero duration with fillAfter applies the end alpha at once and keeps it. So this just
		// sets the tab widget's opacity to the value in to.
		anim.setDuration(0);
		anim.setFillAfter(true);
		anim.setInterpolator(interpolator);
		mTabHost.getTabWidget().startAnimation(anim);
	}

	private void enableTabs( boolean flag ) {
		if( flag ) {
			animateTabs(0.5f, 1.0f);
		} else {
			animateTabs(1.0f, 0.5f);
		}
		// The alpha change only changes how the tabs look; setEnabled is what stops or allows tab
		// selection.
		mTabHost.getTabWidget().setEnabled(flag);
	}

	@Override
	public void onBackPressed() {
		Log.i(MainActivity.class.getSimpleName(), "onBackPressed");
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			Log.i("onKeyDown", "BACK");
		} else if( keyCode == KeyEvent.KEYCODE_HOME ) {
			Log.i("onKeyDown", "HOME");
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Make a progress dialog
	 * 
	 * @return progressDialog
	 */
	private ProgressDialog createProgressDialog() {
		return createProgressDialog(true, getString(R.string.please_wait));
	}

	/**
	 * Make a progress dialog with message
	 * 
	 * @param message
	 *  displayed message
	 * @return progressDialog
	 */
	private ProgressDialog createProgressDialog( String message ) {
		// On a null or empty message, this overload falls back to please_wait. The two-argument
		// overload below falls back to loc_please_wait instead.
		if( message == null || message.equals("") ) {
			return createProgressDialog(true, getString(R.string.please_wait));
		} else {
			return createProgressDialog(true, message);
		}
	}

	/**
	 * Creates progress dialog
	 * 
	 * @param cancelable
	 *  specify if dialog is cancelable
	 * @return progressDialog
	 */
	private ProgressDialog createProgressDialog( boolean cancelable ) {
		return createProgressDialog(cancelable, getString(R.string.please_wait));
	}

	private ProgressDialog createProgressDialog( boolean cancelable, String message ) {
		mProgressDialog = new ProgressDialog(MainActivity.this);
		// The receiver passes getStringExtra directly, so a show intent without
		// MSG_PROGRESSDIALOG_MSG reaches here as null and shows the loc_please_wait text.
		if( message == null || message.equals("") ) {
			mProgressDialog.setMessage(getString(R.string.loc_please_wait));
		} else {
			mProgressDialog.setMessage(message);
		}
		mProgressDialog.setCancelable(cancelable);
		mProgressDialog.setCanceledOnTouchOutside(cancelable);
		// Runs only when the user cancels, by back or by touching outside a cancelable dialog.
		// dismiss() from a MSG_PROGRESSDIALOG_DISMISS broadcast does not trigger it.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel( DialogInterface dialog ) {
				// Setting the flag tells LocalizationActivity's threads and task to drop their
				// results. Stopping both location managers ends any lookup that is still waiting.
				mDialogCanceled = true;
				mDialogVisible = false;
				Toast.makeText(MainActivity.this, getString(R.string.loc_cancelled), Toast.LENGTH_SHORT).show();
				LocalizationUtil locUtil = LocalizationUtil.getInstance(MainActivity.this);
				locUtil.unregisterGpsLocationManager();
				locUtil.unregisterNetworkLocationManager();
			}
		});
		return mProgressDialog;
	}

	/**
	 * When dialog is canceled mDialogCanceled should be true, until we try to
	 * create location informations
	 * 
	 * @return true if dialog is canceled, false otherwise
	 */
	public static boolean isDialogCanceled() {
		// Stays true only until the next show request is handled, which resets it to false.
		return mDialogCanceled;
	}

	public static void setDialogCanceled( boolean flag ) {
		mDialogCanceled = flag;
	}

	/***
	 * CLASS represent BROADCAST RECEIVER, we have added it in initReceiver()
	 *         method
	 */
	private class BottomTabReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
			// A tab switch, the reminder dialog, a dialog show and a dialog dismiss are checked
			// separately, so one intent can ask for several of these.
			if( intent.getAction().equals(MainActivity.ACTION_SERVICE) ) {
				// This is an else-if chain, so only the first matching extra switches tabs,
				// checked in order: weather, map, location, terms, register, list. Weather also
				// reveals the content and enables the tabs.
				if( intent.getBooleanExtra(MainActivity.MSG_WEATHER, false) ) {
					mTabHost.setCurrentTab(1);
					// when we should show weather frame
					// we should make whole content visible
					mContainer.setVisibility(View.VISIBLE);
					enableTabs(true);
				} else if( intent.getBooleanExtra(MainActivity.MSG_MAP, false) ) {
					mTabHost.setCurrentTab(5);
				} else if( intent.getBooleanExtra(MainActivity.MSG_LOC, false) ) {
					mTabHost.setCurrentTab(4);
				} else if( intent.getBooleanExtra(MainActivity.MSG_TERMS, false) ) {
					mTabHost.setCurrentTab(6);
				} else if( intent.getBooleanExtra(MainActivity.MSG_REG, false) ) {
					mTabHost.setCurrentTab(0);
				} else if( intent.getBooleanExtra(MainActivity.MSG_LIST, false) ) {
					mTabHost.setCurrentTab(7);
				}
				// The activation reminder is shown alongside whatever else the intent asked for.
				if(intent.getBooleanExtra(MainActivity.MSG_ACTIVATE, false)){
					showDialog();
					Log.d("Dab", "Received TRUE");
				}else{
					Log.d("Dab", "Received FALSE");
				}

				// we may want to show dialog
				if( intent.getBooleanExtra(MainActivity.MSG_PROGRESSDIALOG_SHOW, false) ) {
					// if dialog is not visible
					if( !mDialogVisible ) {
						boolean cancelable = true;
						// A missing extra counts as cancelable. LocalizationActivity's lookup
						// dialog sends none and so can be cancelled; UpdateLocationTask sends
						// false.
						if( intent.getBooleanExtra(MSG_PROGRESSDIALOG_CANCELABLE, true) ) {
							// cancelable
						} else {
							// not cancelable
							cancelable = false;
						}
						String message = intent.getStringExtra(MainActivity.MSG_PROGRESSDIALOG_MSG);
						// The flag is reset before the new dialog appears, so a cancel from an
						// earlier dialog does not block the step that follows.
						mDialogCanceled = false;

						mProgressDialog = createProgressDialog(cancelable, message);
						mProgressDialog.show();
						mDialogVisible = true;
					}
				}
				// dismiss dialog
				if( intent.getBooleanExtra(MainActivity.MSG_PROGRESSDIALOG_DISMISS, false) ) {
					// if dialog is visible
					if( mDialogVisible ) {
						// In an intent that carries both show and dismiss, the show is handled
						// first, so the dialog opens and is closed at once.
						mProgressDialog.dismiss();
						mDialogVisible = false;
					}
				}
			}
		}
		

		/**
		 * A plain OK-only dialog. It is separate from mProgressDialog, so it does not touch
		 * mDialogVisible.
		 */
		private void showDialog() {
			Context ctx = MainActivity.this;

			AlertDialog diaBox = new AlertDialog.Builder(MainActivity.this).create();
			diaBox.setMessage(ctx.getString(R.string.remember2activate));
			diaBox.setButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick( DialogInterface dialog, int which ) {
					dialog.dismiss();
				}
			});
			diaBox.show();
		}
	}
}
