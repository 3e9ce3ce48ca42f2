/*
 * Feeds the favourite-locations list and spinner: position 0 is a bold header row that cannot be
 * selected, and every other position shows the name of the GeoPointHolder at the same index. One
 * row is checked at a time. mLastPosition and mLastChecked record it, getCustomView re-checks that
 * row when it is rebuilt, and a row click moves the check. Each time the checked row is built or
 * clicked, and whenever getCount sees empty data, the adapter tells the hosting
 * GeoPointListActivity which buttons to enable, with delete disabled for the default favourite
 * named in UpdateData.
 */
package pl.jalnenor.inovameteo.activities.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.maps.GeoPoint;

import java.util.List;

import pl.jalnenor.inovameteo.activities.GeoPointListActivity;
import pl.jalnenor.inovameteo.activities.R;
import pl.jalnenor.inovameteo.activities.data.GeoPointHolder;
import pl.jalnenor.inovameteo.activities.io.UpdateData;

/**
 * Custom adapter to connect Favourite List data
 * 
 */
public class GeoPointAdapter extends ArrayAdapter<GeoPointHolder> {

    // geo data
    private List<GeoPointHolder> mData;

    // required to identify the checked view
    public int mLastPosition = 1;
    /**
     * The view last marked checked, which a click unchecks before checking the new row; rows are
     * never reused, so it is replaced each time the checked position is built again, in the list
     * or in its drop-down.
     */
    private CheckedTextView mLastChecked;
    // activity notified about the state of its buttons
    private Activity mCallback;

    // underlying view
    private Spinner mSpin;

    /**
     * Constructs the new adapter for the given context and the given data
     * 
     * @param context
     *            the context
     * @param textViewResourceId
     * @param data
     *            geo data to display
     */
    public GeoPointAdapter(Context context, int textViewResourceId,
            List<GeoPointHolder> data) {
        super(context, textViewResourceId, data);
        this.mData = data;
    }

    /**
     * Only this constructor sets mCallback, and the button helpers cast it to
     * GeoPointListActivity, so it must be one; without it those helpers do nothing.
     */
    public GeoPointAdapter(Context context, int textViewResourceId,
            List<GeoPointHolder> data, Activity callback) {
        super(context, textViewResourceId, data);
        this.mData = data;
        this.mCallback = callback;
    }

    public GeoPointAdapter(Context context, int textViewResourceId,
            List<GeoPointHolder> data, Spinner geoDataSp) {
        super(context, textViewResourceId, data);
        this.mData = data;
        this.mSpin = geoDataSp;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    /**
     * Inflates a fresh row on every call and ignores convertView. Building a row has side effects:
     * if its position equals mLastPosition it becomes mLastChecked and the activity's buttons are
     * updated.
     */
    private View getCustomView(final int position, View convertView,
            ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout row = (LinearLayout) inflater.inflate(R.layout.row, parent,
                false);

        UpdateData ud = UpdateData.getInstance(getContext());

        final CheckedTextView chTextView = (CheckedTextView) row
                .findViewById(R.id.spinnerChtv);
        // The header never reads mData, so with empty data (getCount gives 1) only this branch
        // runs, and mData.get(0) is never displayed.
        if (position == 0) {
            // disable spinner visuals for header
            chTextView.setTypeface(null, Typeface.BOLD);
            chTextView.setText(getContext().getString(R.string.fav));
            chTextView.setCheckMarkDrawable(null);

            // disabling the View
            chTextView.setTag("Header");
        } else {
            chTextView.setText(mData.get(position).toString());

            Log.d("Dab", ud.mDefaultName + " "
                    + mData.get(position).toString());
            // Row text and the default test both use toString, which gives the holder's name. The
            // tag stores either the default-favourite marker string or the position as text, and
            // the click listener reads it back.
            if (mData.get(position).toString().equals(ud.mDefaultName)) {

                // enabling the View / data holder
                chTextView.setTag(getContext().getString(R.string.defFav));
            } else {
                chTextView.setTag(String.valueOf(position));
            }

            if (mLastPosition == position) {
                chTextView.setChecked(true);
                this.mLastChecked = chTextView;
                this.mLastPosition = position;

                // Checking the default favourite disables only delete; any other checked row
                // enables both buttons.
                if (this.mData.get(this.mLastPosition).getName()
                        .equals(ud.mDefaultName)) {
                    disableDeleteButton();
                } else {
                    enableBothButtons();
                }

            }

        }

        /*
         * In order to use checkable spinner elements and avoid having many
         * dataHolders we are using 1 view and change its visual state and data
         * on the fly
         */
        View.OnClickListener rowListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // obtaining data holder
                CheckedTextView tmp = (CheckedTextView) v
                        .findViewById(R.id.spinnerChtv);

                // skip the Header
                if (tmp != null && tmp.getTag() != "Header") {
                    if (mLastChecked != null) {
                        mLastChecked.setChecked(false);
                    }
                    mLastChecked = (CheckedTextView) v
                            .findViewById(R.id.spinnerChtv);
                    mLastChecked.setChecked(true);

                    /*
                     * Handling of fav default attribute
                     */
                    if (tmp.getTag().toString()
                            .equals(getContext().getString(R.string.defFav))) {
                        mLastPosition = 1;
                    } else {
                        mLastPosition = Integer.valueOf(mLastChecked.getTag()
                                .toString());
                    }
                    enableBothButtons();

                }

                Log.d("Dab",
                        tmp.getTag().toString() + " "
                                + getContext().getString(R.string.defFav));
                // This runs after enableBothButtons above, so a click on the default favourite
                // first enables both buttons and then disables delete again.
                if (getContext().getString(R.string.defFav).equals(tmp.getTag())) {
                    disableDeleteButton();
                }

            }
        };

        row.setOnClickListener(rowListener);

        return row;
    }

    private void disableBothButtons() {
        if (mCallback != null)
            ((GeoPointListActivity) mCallback).disableBothButtons();
    }

    private void disableDeleteButton() {
        if (mCallback != null)
            ((GeoPointListActivity) mCallback).disableDeleteButton();
    }

    private void enableBothButtons() {
        if (mCallback != null)
            ((GeoPointListActivity) mCallback).enableBothButtons();
    }

    @Override
    public boolean isEnabled(int position) {
        return position != 0;
    }

    /**
     * Controls data for 1 element case
     */
    @Override
    public int getCount() {
        int count;

        // With no data one row is still reported so the header is drawn, and both buttons are
        // disabled; otherwise the count is mData.size() with the header included, so position 0
        // takes the slot of mData.get(0).
        if (mData.isEmpty()) {
            disableBothButtons();
            count = 1; // imitate 1 row when there are no items
        } else {
            count = mData.size();
        }
        return count;
    }

    /*
     * Builds the coordinates text, but returns a fixed label
     */
    private String gpToString(GeoPoint gp) {

        double lat = (int) (gp.getLatitudeE6() / 1e4) / 1e2;
        double lon = (int) (gp.getLongitudeE6() / 1e4) / 1e2;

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

        return "Ulubione lokalizacje";
    }
}
