/*
 * Declares the permission name required to send broadcasts to MainActivity's receiver.
 */
package pl.jalnenor.inovameteo.activities;

public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE = "pl.jalnenor.inovameteo.activities.permission.MAPS_RECEIVE";
	}
}
