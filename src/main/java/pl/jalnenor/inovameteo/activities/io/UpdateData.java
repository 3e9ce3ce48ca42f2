/*
 * Fetches crop-manager contacts, local agents, weather forecasts and comments as XML from server
 * URLs held in string resources, and keeps them in one shared instance that screens read through
 * the getters. Each fetch follows the same path: download, reject a null response or one holding
 * an error element, store the raw XML in SharedPreferences only when it differs from the cached
 * copy, then parse the cached copy into view objects or strings. Postal codes and coordinates are
 * converted in both directions with the Android Geocoder; when that throws, a server endpoint is
 * used instead. The lookups also set the shared city and the default name, and weather parsing
 * reads that city, so each update runs its postal-code lookup before weather is fetched.
 * Registration and authentication store the user XML and broadcast whether the account still needs
 * activation.
 */
package pl.jalnenor.inovameteo.activities.io;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.jalnenor.inovameteo.activities.MainActivity;
import pl.jalnenor.inovameteo.activities.R;
import pl.jalnenor.inovameteo.activities.utils.XmlUtils;
import pl.jalnenor.inovameteo.activities.views.ContactElement;
import pl.jalnenor.inovameteo.activities.views.LocalAgent;
import pl.jalnenor.inovameteo.activities.views.WeatherDetails;

public class UpdateData {
	private static final String TAG = UpdateData.class.getSimpleName();
	/**
	 * Polish locale used for both date formats in parseComments.
	 */
	private static final Locale LOCALE = new Locale("pl");
	/**
	 * Created by the first getInstance call and then reused, so the Context from that first call
	 * serves every later resource lookup, preference read, geocoding call and broadcast.
	 */
	private static UpdateData mInstance = null;
	// Google Gecoder API
	private Geocoder geocoder = null;
	// Shared Preferences
	private static SharedPreferences userPrefs = null;
	private static SharedPreferences weatherPrefs = null;
	private static SharedPreferences commentsPrefs = null;
	private static SharedPreferences contactPrefs = null;
	/**
	 * Pattern of the modification timestamp in the comments XML; parseComments re-formats it with
	 * DATE_PATTERN2 for display.
	 */
	private static final String DATE_PATTERN1 = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE_PATTERN2 = "dd.MM.yyyy";
	// Setup Activation
	public static final int USER_ACTIVATED = 1;
	public static final int USER_NOT_ACTIVATED = 0;
	public static final int USER_DOESNT_EXIST = 2;
	
	public static final int CULTIVATION_AGRICULTURAL = 1;
	public static final int CULTIVATION_ORCHARD = 2;
	public static final int CULTIVATION_BOTH = 3; // Agri & orchard ?
	
	/**
	 * Names of the four private SharedPreferences files opened in the constructor; each file
	 * caches the latest raw XML of one kind.
	 */
	public static final String USER_DATA = "pl.oke.inovameteo.userdata";
	public static final String WEATHER_DATA = "pl.oke.inovameteo.weatherdata";
	public static final String COMMENTS_DATA = "pl.oke.inovameteo.commentsdata";
	public static final String CONTACT_DATA = "pl.oke.inovameteo.contactdata";
	/**
	 * Element names searched in the server XML; several also serve as the preference keys under
	 * which the raw responses are cached.
	 */
	private static final String CROPMANAGER_TAG = "crop_manager";
	private static final String LOCALAGENT_TAG = "przedstawiciel";
	private static final String WEATHER_TAG = "pogoda";
	private static final String COMMENTS_TAG = "komentarz";
	private static final String POSTALCODE_TAG = "kod_pocztowy";
	private static final String LAT_TAG = "latitude";
	private static final String LON_TAG = "longitude";
	private static final String ZIP_TAG = "zipcode";
	private static final String HASH_TAG = "hash";
	private static final String GEO_TAG = "geo";
	private static final String USER_TAG = "uzytkownik";
	private static final String ERROR_TAG = "error";
	/**
	 * Matches a postal code such as "12-345" inside a free-text address line.
	 */
	private static final String POSTALCODE_PATTERN = "[0-9]{2}-[0-9]{3}";
	/** How many times latLonToPostalCode moves north to look for a postal code. */
	private static final int MAX_POSTALCODE_RETRIES = 10;
	
	public static final boolean TEST_GEOCODER = false;

	//Model
	private boolean activation = false;
	/**
	 * Model lists and strings below are replaced by the parse methods and handed out directly by
	 * the getters.
	 */
	private List<ContactElement> contactElements = null;
	private List<LocalAgent> localAgents = null;
	private List<WeatherDetails> weatherDetails = null;
	private String agriculturalComment = null;
	private String orchardComment = null;
	private String city = null;
	private String agriculturalDate = null;
	private String orchardDate = null;
	// Context
	private Context mCtx = null;
	/**
	 * Set by authentication from the cached user XML and by register from its argument.
	 */
	private String mPostalCode = "";
	/**
	 * Filled by setDefaultName, which keeps the first non-empty city it receives.
	 */
	public String mDefaultName = "";
	/**
	 * When false, latLonToPostalCode and latLonToPostalCodeOnAPI leave city and the default name
	 * untouched.
	 */
	private boolean mUpdateCity = true;
	/** Steps north that latLonToPostalCode has taken in the look-up now running. */
	private int mPostalCodeRetries = 0;
	// Singleton
	private UpdateData(final Context context) {
		// The preference fields are static but are reassigned here, so they always refer to the
		// files opened through this instance's context.
		mCtx = context;
		userPrefs = context.getSharedPreferences(USER_DATA, Context.MODE_PRIVATE);
		weatherPrefs = context.getSharedPreferences(WEATHER_DATA, Context.MODE_PRIVATE);
		commentsPrefs = context.getSharedPreferences(COMMENTS_DATA, Context.MODE_PRIVATE);
		contactPrefs = context.getSharedPreferences(CONTACT_DATA, Context.MODE_PRIVATE);
		geocoder = new Geocoder(context);
		contactElements = new ArrayList<ContactElement>();
		localAgents = new ArrayList<LocalAgent>();
		weatherDetails = new ArrayList<WeatherDetails>();
		// Empty strings let the getters return "" rather than null before the first update;
		// agriculturalDate and orchardDate stay null until a comment is parsed.
		agriculturalComment = new String();
		orchardComment = new String();
		city = new String();
		
	}

	/**
	 * Lazily creates the shared instance; the context argument is ignored on every call after the
	 * first.
	 */
	public static UpdateData getInstance(final Context context) {
		if (mInstance == null) {
			mInstance = new UpdateData(context);
		}
		return mInstance;
	}

	/**
	 * Pobiera dane o pogodzie, przedstawicielach i komentarzach
	 * dla podanego kodu pocztowego
	 * @param postalCode
	 */
	public void update(final String postalCode) {	
		// The crop managers are fetched without a postal code; only agents, weather and comments
		// are narrowed to the given code.
		updateCropManager();
		updateLocalAgents(postalCode);
		updateWeather(postalCode);
		updateComments(postalCode);
	}

	public void update(final Location location) {
		// Defaults to letting the location lookup overwrite the city.
		update(location, true);
	}

	public void update(final Location location, boolean updateCity) {
		// Flaga, czy aktualizowac nazwe miasta
		mUpdateCity = updateCity;
		// May return null or "" when no postal code is found; those values are passed on unchanged
		// to the agent and comment requests.
		String postalCode = latLonToPostalCode(location.getLatitude(),
								location.getLongitude());
		Log.d("Dab", "Postal :" + postalCode);
		updateCropManager();	
		updateLocalAgents(postalCode);
		// Weather is requested by the device coordinates directly, skipping the
		// postal-code-to-coordinates lookup that the postal-code path performs.
		updateWeather(
				String.valueOf(location.getLatitude()),
				String.valueOf(location.getLongitude()));
		updateComments(postalCode);
	}
	/**
	 * Pobiera dane kierownikow upraw dla podanego kodu pocztowego
	 * @param postalCode
	 * @return
	 */
	private boolean updateCropManager(final String postalCode) {
		// Works like the no-argument variant, except that the postal code is sent as the "z" query
		// parameter.
		boolean success = false;		
		String url = mCtx.getString(R.string.cropmanager_url);
		String xml = XmlUtils.getXml(url+"?z="+postalCode);
		String contact = contactPrefs.getString(CROPMANAGER_TAG, "");
		Document fxml = XmlUtils.XmlFromString(xml);
		Document doc = null;
		// A response counts only when it is non-null and has no error element; otherwise the cache
		// and contactElements are left as they were and false is returned.
		if (xml != null && !XmlUtils.hasTag(fxml,ERROR_TAG)) {			
			if (!xml.equals(contact)) {
                SharedPreferences.Editor editor = contactPrefs.edit();
                // clear() empties the whole contact file, removing the local-agent XML cached
                // under the other key as well.
                editor.clear();
                editor.putString(CROPMANAGER_TAG, xml);
                editor.commit();
            }
			success = true;
			// Parsing reads the cached copy, which after the commit above equals the fresh
			// response.
			doc = XmlUtils.XmlFromString(
					contactPrefs.getString(CROPMANAGER_TAG, ""));
			parseCropManagerXml(doc);
		}
		return success;				
	}	
	
	/**
	 * Pobiera dane kierownikow upraw
	 * Wywolywane przy pobieraniu danych
	 * @return
	 */
	private boolean updateCropManager() {
		boolean success = false;		
		String url = mCtx.getString(R.string.cropmanager_url);
		String xml = XmlUtils.getXml(url);
		String contact = contactPrefs.getString(CROPMANAGER_TAG, "");
		Document fxml = XmlUtils.XmlFromString(xml);
		Document doc = null;
		// Same accept-cache-parse sequence as the postal-code variant; returns true when a usable
		// response arrived, even if it matched the cache.
		if (xml != null && !XmlUtils.hasTag(fxml,ERROR_TAG)) {
			if (!xml.equals(contact)) {
                SharedPreferences.Editor editor = contactPrefs.edit();
                editor.clear();
                editor.putString(CROPMANAGER_TAG, xml);
                editor.commit();
            }
			success = true;
			doc = XmlUtils.XmlFromString(
					contactPrefs.getString(CROPMANAGER_TAG, ""));
			parseCropManagerXml(doc);
		}
		return success;				
	}

	/**
	 * Przy pobieraniu danych istnieje opcja
	 * uzytkownik nieaktywny
	 * @param val
	 */
	public void setActivation(final boolean val) {
		// Stores a flag that callers read back through getActivation.
		activation = val;
	}
	/**
	 * Przy pobieraniu danych istnieje opcja
	 * uzytkownik nieaktywny
	 * @return
	 */
	public boolean getActivation() {
		return activation;
	}

	/**
	 * Parsuje xml'a opisujacego kierownikow upraw
	 * i tworzy na jego podstawie obiekty typu ContactElement.
	 * @param doc
	 * document zawierajacy kod xml danych dot. kierownikow upraw
	 */
	private void parseCropManagerXml(Document doc) {
		// A null document keeps the previous contact list.
		if (doc != null) {
			contactElements.clear();
			NodeList nl = doc.getElementsByTagName(CROPMANAGER_TAG);	
			for (int i = 0; i < nl.getLength(); i++) {
				ContactElement contactElement = new ContactElement(mCtx);
				Element e = (Element) nl.item(i);
				// The displayed name joins first name and surname with one space.
				String name = XmlUtils.getValue(e, "imie")+" "+XmlUtils.getValue(e, "nazwisko");
				String description = XmlUtils.getValue(e, "stanowisko");
				String phoneNumber = XmlUtils.getValue(e, "telefon_kom");
				contactElement.setText(name, description, phoneNumber);
				contactElements.add(contactElement);
			}
		}
	}

	/**
	 * Pobiera dane dot. przedstawicieli
	 * dla podanego kodu pocztowego
	 * @param postalCode
	 * @return
	 */
	private boolean updateLocalAgents(final String postalCode) {
		// The postal code is appended directly to the resource URL.
		boolean success = false;		
		String url = mCtx.getString(R.string.localagent_url);
		String xml = XmlUtils.getXml(url+postalCode);
		String contact = contactPrefs.getString(LOCALAGENT_TAG, "");
		Document fxml = XmlUtils.XmlFromString(xml);
		Document doc = null;
		if (xml != null && !XmlUtils.hasTag(fxml, ERROR_TAG)) {
			if (!xml.equals(contact)) {
                SharedPreferences.Editor editor = contactPrefs.edit();
                editor.clear();
                // clear() above also drops the crop-manager XML stored in the same file.
                editor.putString(LOCALAGENT_TAG, xml);
                editor.commit();
            }
			success = true;
			doc = XmlUtils.XmlFromString(
					contactPrefs.getString(LOCALAGENT_TAG, ""));
			parseLocalAgentsXml(doc);
		}
		return success;
	}

	/**
	 * Parsuje xml'a opisujacego przedstawicieli
	 * i tworzy na jego podstawie obiekty typu localAgent.
	 * @param doc
	 * document zawierajacy kod xml danych dot. przedstawicieli
	 */
	private void parseLocalAgentsXml(Document doc) {
		// Unlike the crop-manager parser, the list is emptied even when the document is null.
		localAgents.clear();
		if (doc != null) {
			localAgents.clear();
			NodeList nl = doc.getElementsByTagName(LOCALAGENT_TAG);
			for (int i = 0; i < nl.getLength(); i++) {
				LocalAgent localAgent = new LocalAgent(mCtx);
				Element e = (Element) nl.item(i);
				String name = XmlUtils.getValue(e, "imie")+" "+XmlUtils.getValue(e, "nazwisko");
				String description = XmlUtils.getValue(e, "telefon_kom");
				String phoneNumber = XmlUtils.getValue(e, "telefon_kom");
				String email = XmlUtils.getValue(e, "email");
				localAgent.setText(name, description, phoneNumber, email);
				localAgents.add(localAgent);
			}
		}
	}

	/**
	 * Pobiera dane o komentarzach
	 * dla podanego kodu pocztowego
	 * @param postalCode
	 * @return
	 */
	private boolean updateComments(final String postalCode) {
		// Same download, compare, cache and parse sequence as the contact lists, kept in the
		// separate comments file.
		boolean success = false;
		String url = mCtx.getString(R.string.comments_url);			
		String xml = XmlUtils.getXml(url+postalCode);
		String comment = commentsPrefs.getString(COMMENTS_TAG, "");
		Document fxml = XmlUtils.XmlFromString(xml);

		Document doc = null;
		if (xml != null && !XmlUtils.hasTag(fxml, ERROR_TAG)) {
			if (!xml.equals(comment)) {
				SharedPreferences.Editor editor = commentsPrefs.edit();
				editor.clear();
                editor.putString(COMMENTS_TAG, xml);
                editor.commit();
            }
			success = true;
            doc = XmlUtils.XmlFromString(commentsPrefs.getString(COMMENTS_TAG, ""));
            parseComments(doc);
		}
		return success;
	}

	/**
	 * Parsuje xml'a opisujacego komentarze
	 * i ustawia na jego podstawie komentarze oraz daty ich modyfikacji.
	 * @param doc
	 * document zawierajacy kod xml danych dot. komentarzy
	 */
	private void parseComments(Document doc) {
		if (doc != null) {
			// Both comments are reset before the loop, but the dates are not, so a missing comment
			// keeps the date parsed earlier.
			agriculturalComment = "";
			orchardComment = "";
			NodeList nl = doc.getElementsByTagName(COMMENTS_TAG);
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				// An element whose id attribute is "10" is the orchard comment and any other id is
				// agricultural; when several non-"10" elements exist, the last one in document
				// order wins.
				if (!e.getAttribute("id").equals("10")) {
					agriculturalComment = XmlUtils.getValue(e, "komentarz_text");
					
					String dateToParse = XmlUtils.getValue(e, "data_modyfikacji");
					SimpleDateFormat myDateFormat1 = new SimpleDateFormat(DATE_PATTERN1, LOCALE);
					SimpleDateFormat myDateFormat2 = new SimpleDateFormat(DATE_PATTERN2, LOCALE);
					try {
						// Turns the full timestamp into day.month.year form; when parsing fails
						// the raw text is shown as it is.
						agriculturalDate = myDateFormat2.format(myDateFormat1.parse(dateToParse));
					} catch (ParseException pEx) {
						Log.e(UpdateData.class.getSimpleName(),ParseException.class.getSimpleName()+": "+pEx.getMessage());
						agriculturalDate = dateToParse;
					}
					
				} else if (e.getAttribute("id").equals("10")) {
					orchardComment = XmlUtils.getValue(e, "komentarz_text");
					
					String dateToParse = XmlUtils.getValue(e, "data_modyfikacji");
					SimpleDateFormat myDateFormat1 = new SimpleDateFormat(DATE_PATTERN1, LOCALE);
					SimpleDateFormat myDateFormat2 = new SimpleDateFormat(DATE_PATTERN2, LOCALE);
					try {
						orchardDate = myDateFormat2.format(myDateFormat1.parse(dateToParse));
					} catch (ParseException pEx) {
						Log.e(UpdateData.class.getSimpleName(),ParseException.class.getSimpleName()+": "+pEx.getMessage());
						orchardDate = dateToParse;
					}
					
				} else {
					Log.e(UpdateData.class.getSimpleName(), "ParseCommentsError id = " + e.getAttribute("id"));
				}
			}
		}
	}

	/**
	 * Pobiera dane o pogodzie
	 * dla podanego kodu pocztowego
	 * @param postalCode
	 * @return
	 */
	private boolean updateWeather(final String postalCode) {
		// Resolves the code to coordinates first; postalCodeToLatLon can return two empty strings,
		// which yields a request with empty lat and lon values.
		Log.i("kod", ""+postalCode);
		String[] latlon = postalCodeToLatLon(postalCode);
		Log.i("kod koord", latlon[0]+"; "+latlon[1]);
		return updateWeather(latlon[0], latlon[1]);
	}

	/**
	 * Pobiera dane o pogodzie
	 * dla podanych wspolrzednych geograficznych
	 * @param lat szerokosc geograficzna
	 * @param lon dlugosc geograficzna
	 * @return
	 */
	private boolean updateWeather(final String lat, final String lon) {
		boolean success = false;
		String url = mCtx.getString(R.string.weather_url);
		// Coordinates are sent as the "lat" and "lon" query parameters appended to the weather
		// URL.
		String xml = XmlUtils.getXml(url+"lat="+lat+"&lon="+lon);
		String weather = weatherPrefs.getString(WEATHER_TAG,"");
		Log.i("Lat lon", lat+"; "+lon);
		Document fxml = XmlUtils.XmlFromString(xml);
		
        Document doc = null;       
        // Besides having no error element, the response must contain a prognoza element, so a
        // reply without a forecast never replaces the cached weather.
        if(xml != null && !XmlUtils.hasTag(fxml, ERROR_TAG) && XmlUtils.hasTag(fxml, "prognoza")) {
            if(!xml.equals(weather)) {
        		SharedPreferences.Editor editor = weatherPrefs.edit();
        		editor.clear();
        		editor.putString(WEATHER_TAG, xml);
            	editor.commit();           	
            }
            success = true;
			doc = XmlUtils.XmlFromString(weatherPrefs.getString(WEATHER_TAG, ""));
			parseWeatherXml(doc);
        }
        return success;
	}

	/**
	 * Parsuje xml'a opisujacego szczegoly pogody
	 * i tworzy na jego podstawie obiekty typu WeatherDetals
	 * @param doc
	 * document zawierajacy kod xml danych dot. pogody
	 */
	private void parseWeatherXml(Document doc) {
		if (doc != null) {
			weatherDetails.clear();
			// Each pogoda element becomes one WeatherDetails row, in document order.
			NodeList nl = doc.getElementsByTagName(WEATHER_TAG);
			for (int i = 0; i < nl.getLength(); i++) {
				WeatherDetails wd = new WeatherDetails(mCtx);
				Element e = (Element) nl.item(i);
				String date = XmlUtils.getValue(e, "Date");
				String morningImg = XmlUtils.getValue(e, "Weather_icon_of_the_Morning");
				String afternoonImg = XmlUtils.getValue(e, "Weather_icon_of_the_Afternoon");
				String nightImg = XmlUtils.getValue(e, "Weather_icon_of_the_Night");
				String tempMin = XmlUtils.getValue(e, "Tmin");
				String tempMax = XmlUtils.getValue(e, "Tmax");
				String tempGround = XmlUtils.getValue(e, "Ground_temperature");
				String groundFrost = XmlUtils.getValue(e, "Ground_frost");
				String insolation = XmlUtils.getValue(e, "Sunshine_hours");
				String rainfall = XmlUtils.getValue(e, "Rainfall");
				String precipitation = XmlUtils.getValue(e, "Probability_of_precipitation");
				String windDirection = XmlUtils.getValue(e, "Wind_direction");
				String windSpeed = XmlUtils.getValue(e, "Wind_speed_m_s");
				String pressure = XmlUtils.getValue(e, "Air_pressure");
				// Every row is stamped with the current city, so the city must be set before
				// parsing for the rows to show the right place.
				wd.setDetails(getCity(),date, morningImg, afternoonImg, nightImg,
						tempMin, tempMax, tempGround, groundFrost, insolation,
						rainfall, precipitation, windDirection, windSpeed, pressure);
				wd.invalidate();
				weatherDetails.add(wd);
			}
		}
	}

	/**
	 * Uwierzytelnienie uzytkownika
	 * @return
	 */
	public boolean authentication() {
		boolean success = false;
		// Authentication needs a cached user XML containing a hash; without one it returns false
		// without any network call.
		String user = userPrefs.getString(USER_TAG, "");
		if (!user.equals("")) {
			if (XmlUtils.hasTag(user,HASH_TAG)) {
                Document doc = XmlUtils.XmlFromString(user);
                String hash = XmlUtils.getValue(doc, HASH_TAG);
                // The hash is appended directly to the user URL.
                String url = mCtx.getString(R.string.user_url) + hash;
                String xml = XmlUtils.getXml(url);
                Document fxml = XmlUtils.XmlFromString(xml);
                if (!XmlUtils.hasTag(fxml, ERROR_TAG)) {
                	// Success requires the reply to contain a uzytkownik element; a reply with
                	// neither an error nor a user element returns false silently.
                	if (XmlUtils.hasTag(xml,USER_TAG)) {
                		doc = XmlUtils.XmlFromString(user);
                		// The postal code comes from the zipCode element of the cached user XML,
                		// not from the server reply.
                		mPostalCode = XmlUtils.getValue(doc, "zipCode");
                		doc = XmlUtils.XmlFromString(xml);
                		String active = XmlUtils.getValue(doc, "active");
                		// An inactive account ("0") broadcasts remember2activate=true on
                		// pl.jalnenor.inovameteo.activities.MSG.
                		if (active.equals("0")) {
                			Intent intent2 = new Intent(MainActivity.ACTION_SERVICE);
                			Log.d("Dab", "Setting TRUE1");
                			intent2.putExtra(MainActivity.MSG_ACTIVATE,true);
                			mCtx.sendBroadcast(intent2);
                		} else {
                			Log.d("Dab", "Setting FALSE1");
                			Intent intent2 = new Intent(MainActivity.ACTION_SERVICE);
                			intent2.putExtra(MainActivity.MSG_ACTIVATE,false);
                		}
                		success = true;
            		}
                } else {
                	Log.i(UpdateData.class.getSimpleName(), "Toast 1");
                	String errorDesc = XmlUtils.getValue(XmlUtils.XmlFromString(xml),ERROR_TAG);
                	// The toast shows the server's error text after the localized prefix.
                	Toast.makeText(mCtx, mCtx.getString(R.string.auth_error)+" "+errorDesc,Toast.LENGTH_LONG).show();
                }
            }
		}
		return success;
	}

	/**
	 * Rejestracja nowego uzytkownika
	 * @param email
	 * @param postalCode
	 * @param cultivation
	 * @param area
	 * @return
	 */
	public boolean register(
			final String email, final String postalCode,
			final String cultivation, final String area) {		
		// Starts true and is cleared both when the reply has an error element and when it has no
		// user element.
		boolean success = true;
		String url = mCtx.getString(R.string.register_url) + email +   
			"&z=" + postalCode + "&t=" + cultivation +   
			"&a=" + area;		
		String xml = XmlUtils.getXml(url);
		if(XmlUtils.hasTag(xml, ERROR_TAG)) {
			Log.i(UpdateData.class.getSimpleName(), "Toast 2");
			success = false;
			String errorDesc = XmlUtils.getValue(XmlUtils.XmlFromString(xml),ERROR_TAG);
			// An error element with empty text fails registration without a toast.
			if(!errorDesc.equals("")) {
				Toast.makeText(mCtx,
						mCtx.getString(R.string.reg_error)+" "+errorDesc,Toast.LENGTH_LONG).show();
			}
		} else if (XmlUtils.hasTag(xml, USER_TAG)) {
			String lat = "";
			String lon = "";
			Geocoder address = new Geocoder(mCtx);
			try {
				// Looks up one address for the postal code; with an empty list lat and lon stay ""
				// and are stored that way.
				List<Address> addressList = address.getFromLocationName("kod-pocztowy "+postalCode, 1);
				for (Address a : addressList) {
					lat = Double.toString(a.getLatitude());
					lon = Double.toString(a.getLongitude());
				}
			} catch (IOException ioEx) {
				Log.e(UpdateData.class.getSimpleName(), "Odczyt wsp\u00f3\u0142rz\u0119dnych z kodu pocztowego niepowi\u00f3d\u0142 si\u0119.");
				Log.e(UpdateData.class.getSimpleName(), ioEx.getMessage());
				// On an I/O failure the server lookup is used, which also sets city and the
				// default name.
				String[] latLon = postalCodeToLatLonOnAPI(postalCode);
				lat = latLon[0];
				lon = latLon[1];
			}
			String active = XmlUtils.getValue(XmlUtils.XmlFromString(xml), "active");
			// The same activation check as in authentication: "0" broadcasts that the account
			// still needs activating.
			if (active.equals("0")) {
				Intent intent = new Intent(MainActivity.ACTION_SERVICE);
				Log.d("Dab", "Setting TRUE2");
				intent.putExtra(MainActivity.MSG_ACTIVATE,true);
				mCtx.sendBroadcast(intent);
			} else {
				Log.d("Dab", "Setting FALSE2");
			}
			String user = userPrefs.getString(USER_TAG, "");
	        if(!xml.equals(user)) {
	            // The file is cleared first, so after a change it holds exactly the user XML,
	            // postal code, latitude and longitude.
	            SharedPreferences.Editor editor = userPrefs.edit();
	            editor.clear();	            
	            editor.putString(USER_TAG, xml);
	            editor.putString(POSTALCODE_TAG, postalCode);
                editor.putString(LAT_TAG, lat);
                editor.putString(LON_TAG, lon);
	            editor.commit();	            
	        }
	        // Updated even when the cached user XML was unchanged.
	        mPostalCode = postalCode;
		} else {
			success = false;
		}
		return success;
	}

	/**
	 * Uzyskuje wspolrzedne geograficzne dla podanego 
	 * kodu pocztowego
	 * @param postalCode
	 * @return
	 */
	public String[] postalCodeToLatLon(final String postalCode) {
		Log.d("Dab", "Attempt");
		// Two empty strings are returned when the geocoder finds no address.
		String[] result = {"",""};
		try {
			// Asks the Geocoder for one address matching the postal code in Poland.
			List<Address> addressList = geocoder.getFromLocationName(
					"kod pocztowy "+postalCode+" poland", 1);
			if (!addressList.isEmpty()) {
				for (Address a : addressList) {
					// The locality is taken as the city only when the address has a non-empty
					// sub-admin area.
					if(a.getSubAdminArea() != null && !a.getSubAdminArea().equals("")) {
						city = a.getLocality();
						Log.d("Dab", "Setting1: "+city);
						setDefaultName(city);
					} else {
						city = "";
					}
					// Address lines are only logged here.
					for (int i=0; i<=a.getMaxAddressLineIndex(); i++) {
						String line = a.getAddressLine(i);
						Log.i("line",""+line);
					}
				}
				
				result[0] = Double.toString(addressList.get(0).getLatitude());
				result[1] = Double.toString(addressList.get(0).getLongitude());
				// Reverse-geocodes the found coordinates to decide the city a second time,
				// replacing the value set by the loop above.
				List<Address> addressList2 = geocoder.getFromLocation(
						addressList.get(0).getLatitude(),
						addressList.get(0).getLongitude(), 1);
				if (addressList2.isEmpty() || addressList2 == null) {
					city = "";
				} else if(addressList2.get(0).getSubAdminArea() != null && !addressList2.get(0).getSubAdminArea().equals("")) {
					city = addressList2.get(0).getLocality();
					Log.d("Dab", "Setting2: "+city);
					setDefaultName(city);
				} else {
					city = "";
				}
				// Has an effect only while the default name is still empty.
				setDefaultName(city);
			} else {
				city = "";
			}
		} catch (Exception e) {
			Log.e(UpdateData.class.getSimpleName(), "postalCodeToLatLon IOException: "+e.getMessage());
			result = postalCodeToLatLonOnAPI(postalCode);
		}
		return result;
	}

	/**
	 * Awaryjna opcja na przypadek kiedy GoogleGeocoderApi zwroci wyjatek
	 * Uzyskuje wspolrzedne geograficzne dla podanego 
	 * kodu pocztowego
	 * @param postalCode
	 * @return
	 */
	public String[] postalCodeToLatLonOnAPI(final String postalCode) {
		Log.e(UpdateData.class.getSimpleName(), "Awaryjne uzyskiwanie danych o pozycji");
		String latitude = "";
		String longitude = "";
		String url = mCtx.getString(R.string.zipcode_url);
		// The postal code is appended directly to the zipcode resource URL.
		String xml = XmlUtils.getXml(url+postalCode);
		Document doc = XmlUtils.XmlFromString(xml);
		// Only the first geo element is read; its city also seeds the default name. With no
		// document or no geo element, each value is empty.
		Element e = null;
		if (doc != null) {
			NodeList nl = doc.getElementsByTagName(GEO_TAG);
			e = (Element) nl.item(0);
		}
		latitude = XmlUtils.getValue(e, "lat");
		longitude = XmlUtils.getValue(e, "lng");
		String result[] = new String[3];
		result[0] = latitude;
		result[1] = longitude;
		city = XmlUtils.getValue(e, "city");
		setDefaultName(city);
		return result;
	}

	/**
	 * Awaryjna opcja na przypadek kiedy GoogleGeocoderApi zwroci wyjatek
	 * Uzyskuje kod pocztowy dla podanych wspolrzednych geograficznych
	 * @param latitude szerokosc geograficzna
	 * @param longitude dlugosc geograficzna
	 * @return
	 */
	public String latLonToPostalCodeOnAPI(final double latitude,final double longitude) {
		Log.e(UpdateData.class.getSimpleName(), "Awaryjne uzyskiwanie danych o kodzie pocztowym");
		String postalCode = "";
		String url = mCtx.getString(R.string.coordinates_url);
		// The coordinates are sent with Double.toString, for example 52.1 and 21.0 as
		// "52.1&lng=21.0" after the URL prefix.
		String xml = XmlUtils.getXml(
				url+
				Double.toString(latitude) +
				"&lng="+
				Double.toString(longitude));
		Document doc = XmlUtils.XmlFromString(xml);
		// Only the first zipcode element is read; when mUpdateCity is set, its city also seeds
		// the default name. With no document or no zipcode element, each value is empty.
		Element e = null;
		if (doc != null) {
			NodeList nl = doc.getElementsByTagName(ZIP_TAG);
			e = (Element) nl.item(0);
		}
		postalCode = XmlUtils.getValue(e, "zipcode");
		if (mUpdateCity) {
			city = XmlUtils.getValue(e, "city");
			setDefaultName(city);
		}
		return postalCode;
	}

	/**
	 * Uzyskuje kod pocztowy dla podanych wspolrzednych geograficznych
	 * @param latitude szerokosc geograficzna
	 * @param longitude dlugosc geograficzna
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public String latLonToPostalCode(
			final double latitude, final double longitude) {
		// Resolves a postal code in stages: the reverse-geocoded address's own postal code, then a
		// code found in its address lines, then a forward geocode of the city name; any exception
		// switches to the server lookup, and a null result retries further north.
		Log.d("Dab","GPS Maybe "+String.valueOf(latitude)+" "+String.valueOf(longitude));
		String result = "";
		try {
			List<Address> addresses = geocoder.getFromLocation(
					latitude, longitude, 1);
			// An empty address list clears the city only when city updates are enabled.
			if (mUpdateCity && (addresses.isEmpty() || addresses == null)) {
				city = "";
			}
			for (Address a : addresses) {
				// Each address overwrites result, so with several addresses the last one's postal
				// code is used unless a line match returns early.
				result = a.getPostalCode();
				Log.d("Dab","Result0: "+result);
				if (mUpdateCity) {
					if(a.getSubAdminArea() != null && !a.getSubAdminArea().equals("")) {
						Log.d("Dab", "SubminArea: "+a.getSubAdminArea());
						// Here the city is the sub-admin area, not the locality that
						// postalCodeToLatLon uses.
						city = a.getSubAdminArea();
						setDefaultName(city);
					} else {
						city = "";
					}
				}
				if (result == null || result.equals("")) {
					for (int i=0; i<=a.getMaxAddressLineIndex(); i++) {
						String line = a.getAddressLine(i);
						// For an address line like "Main St 1, 12-345 Town" the first match
						// "12-345" is returned at once.
						Pattern pattern = Pattern.compile(POSTALCODE_PATTERN);
						Matcher matcher = pattern.matcher(line);
						if (matcher.find()) {
                            result = matcher.group();
                            Log.d("Dab","Return 0 "+result);
                            return result;
                        }
					}
				} else {
					continue;
				}
			}
			
			Log.d("Dab","Result1: "+result);			
			// If the geocoder returned no addresses, addresses.get(0) throws
			// IndexOutOfBoundsException, which the generic catch below sends to the server lookup.
			if (result == null || result.equals("")) {	
				if (mUpdateCity) {
					Log.d("Dab", "GetFeatureName: "+addresses.get(0).getFeatureName());
					if (city == null || city.equals("")) {
						Log.d("Dab", "SubminArea1: "+addresses.get(0).getSubAdminArea());
						city = addresses.get(0).getSubAdminArea();
						setDefaultName(city);
					}				
					if (city == null || city.equals("")) {
						Log.d("Dab", "Return 1 (null)");
						// With city updates on and no city found, "" is returned; "" does not
						// trigger the retry below.
						return "";
					}
				}				
				// Forward-geocodes the city name; an empty result list throws on get(0) and
				// likewise reaches the server fallback.
				List<Address> addressList2 = geocoder.getFromLocationName(city, 1);
				result = addressList2.get(0).getPostalCode();
				Log.d("Dab","Result2: "+result);	
				if (result == null || result.equals("")) {	
					for (int i=0; i<=addressList2.get(0).getMaxAddressLineIndex(); i++) {
						String line = addressList2.get(0).getAddressLine(i);
						Pattern pattern = Pattern.compile(POSTALCODE_PATTERN);
						Matcher matcher = pattern.matcher(line);
						if (matcher.find()) {
                            result = matcher.group();
                            Log.d("Dab","Return 2 "+result);
                            return result;
                        }
					}
				}				
			}
		} catch (IOException ioEx) {			
			Log.i(UpdateData.class.getSimpleName(), "latLonToPostalCode IOException: "+ioEx.getMessage());
			// The server result is returned at once and never retried.
			result = latLonToPostalCodeOnAPI(latitude, longitude);
			return result;
		} catch (Exception ex) {
			Log.i(UpdateData.class.getSimpleName(), "Exception: "+ex.getMessage());
			result = latLonToPostalCodeOnAPI(latitude, longitude);
			return result;
		}
		// Only null retries, which happens when getPostalCode gave null and no address line
		// matched; the counter is raised before and lowered after the call, so each outermost call
		// gets the full retry budget.
		if (result == null && mPostalCodeRetries < MAX_POSTALCODE_RETRIES) {
			Log.d("Dab", "Return 3 (null)");
			// A null postal code from the geocoder retries with latitude moved by 0.005 degrees,
			// about 550 m north; 0.005f is a float, so 52.0 becomes roughly 52.00499999989. After
			// MAX_POSTALCODE_RETRIES such steps the result stays null.
			mPostalCodeRetries++;
			result = latLonToPostalCode(latitude+0.005f, longitude);
			mPostalCodeRetries--;
		}	
		return result;
	}

	/**
	 * @return the contactElements
	 */
	public List<ContactElement> getContactElements() {
		// Returns the live list, which the next update clears and refills in place.
		return contactElements;
	}

	/**
	 * @return the localAgents
	 */
	public List<LocalAgent> getLocalAgents() {
		// Returns the live list, cleared and refilled by each local-agent update.
		return localAgents;
	}
	
	/**
	 * @return the weatherDetails
	 */
	public List<WeatherDetails> getWeatherDetails() {
		// Returns the live list, cleared and refilled whenever a forecast is accepted.
		return weatherDetails;
	}
	
	/**
	 * Returns "" until authentication or register sets it.
	 */
	public String getPostalCode() {
		return mPostalCode;
	}
	
	/**
	 * @return
	 * returns appropriate agricultural comment
	 */
	public String getAgriculturalComment() {
		return agriculturalComment;
	}
	
	/**
	 * @return
	 * returns appropriate orchard comment
	 */
	public String getOrchardComment() {
		return orchardComment;
	}
	
	/**
	 * @return
	 * returns appropriate city
	 */
	public String getCity() {
		// Returns the city set by the last lookup, parse or setCity, possibly "" or null.
		return city;
	}

	public void setCity(String city) {
		Log.d("Dab", "Set city: "+city);
		this.city = city;
		// The default name changes only if it was still empty or the city is null.
		setDefaultName(city);
	}
	
	/**
	 * @return
	 * returns modification date of the agricultural comment
	 */
	public String getAgriculturalDate() {
		return agriculturalDate;
	}
	
	/**
	 * @return
	 * returns modification date of the orchard comment
	 */
	public String getOrchardDate() {
		return orchardDate;
	}
	
	/**
	 * setup appropriate default name
	 * according to geocoded location
	 */
	private void setDefaultName(String defaultName) {
		// Keeps the first non-null value given while the name is empty, and replaces it with the
		// no_data text whenever null is passed; for example "" then "Lublin" gives "Lublin", a
		// later "Radom" leaves "Lublin", null gives no_data, and after that "Radom" leaves
		// no_data.
		if (mDefaultName != null && defaultName != null) {
			if (mDefaultName.equals("")) {
				mDefaultName = defaultName;
			}
		} else if (defaultName == null) {
			mDefaultName = mCtx.getString(R.string.no_data);
		}
	}

}
