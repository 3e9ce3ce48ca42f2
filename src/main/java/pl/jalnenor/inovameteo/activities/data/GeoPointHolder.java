/*
 * Pairs a display name with a LatLng and offers no setters. toString returns only the name, which
 * the favourites adapter shows as row text and compares with the default favourite's name.
 */
package pl.jalnenor.inovameteo.activities.data;

import com.google.android.gms.maps.model.LatLng;

/**
 * Class to hold Geo data in the localization manner
 * 
 */
public class GeoPointHolder {
	private String mName;
	private LatLng mGeoPoint;

	public GeoPointHolder(String name, LatLng gp) {
		super();
		this.mName = name;
		this.mGeoPoint = gp;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @return the geoPoint
	 */
	public LatLng getGeoPoint() {
		return mGeoPoint;
	}

	@Override
	public String toString() {
		double lat = (int) (mGeoPoint.latitude / 1e4) / 1e2;
		double lon = (int) (mGeoPoint.longitude / 1e4) / 1e2;

		StringBuffer dt = new StringBuffer();
		if (lat > 0) {
			dt.append(lat + "N, ");
		} else if (lat < 0) {
			dt.append(-lat + "S, ");
		} else
			dt.append(lat + ", ");
		if (lon > 0) {
			dt.append(lon + "E");
		} else if (lon < 0) {
			dt.append(-lon + "W");
		} else
			dt.append(lon);

		// Concatenating with "" turns a null name into the text "null" rather than returning null.
		return "" + this.mName;
	}
}
