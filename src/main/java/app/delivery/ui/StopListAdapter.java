/*
 * Adapter for a stop list that tracks one selected Befordring. When a row is tapped, it selects
 * that stop, shows its details as HTML in the activity's WebView and starts a map app toward it.
 * ActionClickListener type 0 routes the tap into onClick, and getView attaches mapListener and
 * changeListener to the buttons of each row. selectedPosition and selectedStop are set together on
 * selection and cleared together by clearSelection.
 */
package app.delivery.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.List;

import app.data.checkin.BefordringList;
import app.ui.routedialog.CancelClickListener;
import ssd.android.FSDriver;
import ssd.android.FSDriverActivity;
import ssd.android.R;
import ssd.android.befordring.Befordring;

public final class StopListAdapter extends BefordringAdapter<FSDriverActivity> {

    /**
     * Subtracting one gives -1, the no-selection position that clearSelection uses.
     */
    public static final int DEFAULT_INDEX = 0;

    public int selectedPosition;
    public Befordring selectedStop;

    public BefordringList stopList;

    public ActionClickListener mapListener;
    public CancelClickListener changeListener;

    public StopListAdapter(Activity activity, List<Befordring> stops, ListSelection onSelect) {
        super(activity, stops, onSelect);
    }

    // Selects the tapped stop and opens it in the navigation app chosen in the settings
    static void onClick(View source, StopListAdapter stopListAdapter) {
        // The tapped button sits three levels below the ListView, so its third parent is cast; -1
        // means the view is not in a visible row.
        int position = ((ListView)source.getParent().getParent().getParent()).getPositionForView(source);
        if (position != -1) {
            stopListAdapter.selectedStop = stopListAdapter.getItem(position);
            stopListAdapter.selectedPosition = position;
            // Selection state must be set before this call, because loadStopDetails reads
            // selectedStop.
            stopListAdapter.loadStopDetails(stopListAdapter.activity.webView);
            stopListAdapter.activity.refreshView();
            FSDriverActivity activity = stopListAdapter.activity;

            Befordring stop = stopListAdapter.selectedStop;

            // Branches on the enum's ordinal, so reordering the navigationType constants changes
            // which app opens. 2 uses Google Maps turn-by-turn, 0 uses a maps.google.com link, and
            // anything else uses a geo: URI.
            switch (activity.mDriver.preferences.store.navigationType.value.ordinal()) {
                case 2:
                    // When the stop's coordinates equal its address coordinates, the address text
                    // is the target; otherwise the raw coordinates are used. Latitude and
                    // longitude must be non-null, or equals throws.
                    if (stop.getLatitude().equals(stop.getAdresseLatitude()) && stop.getLongitude().equals(stop.getAdresseLongitude())) {
                        // The floor is included only when getEtage() is non-empty, and then all
                        // spaces become '+'.
                        activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(("google.navigation:q=" + stop.getGade() + " " + stop.getHusnr() + ("".equals(stop.getEtage()) ? "" : ", " + stop.getEtage()) + ", " + stop.getPostnr() + " " + stop.getBynavn() + ", Danmark").replace(' ', '+'))).setPackage("com.google.android.apps.maps"));
                    } else {
                        // Example: latitude 55.1 and longitude 12.2 give
                        // google.navigation:q=55.1,+12.2.
                        activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(("google.navigation:q=" + stop.getLatitude() + ", " + stop.getLongitude()).replace(' ', '+'))).setPackage("com.google.android.apps.maps"));
                    }
                    break;
                case 0:
                    // Starts from the coordinates with spaces as '+'. It switches to the address
                    // text, with no country and with its spaces left as they are, when the
                    // coordinates match the address.
                    String navigationDestination = (stop.getLatitude() + ", " + stop.getLongitude()).replace(' ', '+');
                    if (stop.getLatitude().equals(stop.getAdresseLatitude()) && stop.getLongitude().equals(stop.getAdresseLongitude())) {
                        navigationDestination = stop.getGade() + " " + stop.getHusnr() + ("".equals(stop.getEtage()) ? "" : ", " + stop.getEtage()) + ", " + stop.getPostnr() + " " + stop.getBynavn();
                    }
                    activity.startActivity(
                            new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("https://maps.google.com/?saddr=My+Location&daddr="
                                    + navigationDestination
                                    + "&directionsmode=driving")));
                    break;
                default:
                    String mapsUri;
                    String query;
                    if (stop.getLatitude().equals(stop.getAdresseLatitude()) && stop.getLongitude().equals(stop.getAdresseLongitude())) {
                        String address = stop.getGade() + " " + stop.getHusnr() + ("".equals(stop.getEtage()) ? "" : ", " + stop.getEtage()) + ", " + stop.getPostnr() + " " + stop.getBynavn() + ", Danmark";
                        query = address.replace(' ', '+');
                        // With matching coordinates, both the geo point and an address query are
                        // given.
                        mapsUri = "geo:" + stop.getLatitude() + "," + stop.getLongitude() + "?q=" + query;
                    } else {
                        String labelledCoordinates = stop.getLatitude() + "," + stop.getLongitude() + "(" + stop.getGade() + ")";
                        query = labelledCoordinates.replace(' ', '+');
                        // Without a match the geo point is 0,0 and the coordinates go into the
                        // query with the street as a label in parentheses, for example
                        // geo:0,0?q=55.1,12.2(street).
                        mapsUri = "geo:0,0?q=" + query;
                    }
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(mapsUri)).setPackage("com.google.android.apps.maps"));
                    break;
            }
        }
    }

    /**
     * Returns a boxed Boolean that is never null.
     */
    public Boolean hasSelectedStop() {
        return selectedStop != null;
    }

    /**
     * Does nothing without a selection. The text size and screen orientation are passed into the
     * generated HTML.
     */
    public void loadStopDetails(WebView details) {
        if (selectedStop != null) {
            int detailsTextSize = ((FSDriver)activity.getApplicationContext()).preferences.store.detailsTextSizeRelative.value;
            int screenOrientation = getContext().getResources().getConfiguration().orientation;
            String text = buildDetailHtml(selectedStop, detailsTextSize, screenOrientation);
            // getBytes uses the platform default charset, which is UTF-8 on Android and so matches
            // the charset declared here; the bytes are sent as base64 without padding.
            details.loadData(Base64.encodeToString(text.getBytes(), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
        }
    }

    public void clearSelection() {
        selectedPosition = StopListAdapter.DEFAULT_INDEX - 1;
        selectedStop = null;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View row = super.getView(position, view, parent);

        // Listeners are set on every call because the row may be a recycled view; if either field
        // is still null, that button gets a null listener.
        row.findViewById(R.id.view_details_button).setOnClickListener(mapListener);
        row.findViewById(R.id.change_route_button).setOnClickListener(changeListener);

        return row;
    }
}
