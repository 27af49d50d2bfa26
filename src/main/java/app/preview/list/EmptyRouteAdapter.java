/*
 * Route list adapter that differs from RouteAdapter only in its background choice. A route whose
 * message result is brtINGEN_BESKED gets white, and all others use the parent's rule.
 */
package app.preview.list;

import android.app.Activity;

import app.delivery.ui.RouteAdapter;

import java.util.List;

import app.delivery.ui.ListSelection;

import ssd.android.delrute.BeskedFraFS;
import ssd.android.delrute.BeskedResultat;

public final class EmptyRouteAdapter extends RouteAdapter {

    public EmptyRouteAdapter(Activity activity, List routes, ListSelection selection) {
        super(activity, routes, selection);
    }

    @Override
    public final int backgroundFor(int position, boolean sameStatus, BeskedFraFS beskedFraFS, BeskedResultat beskedResultat) {
        // Routes without a message get a plain white background
        if (BeskedResultat.brtINGEN_BESKED.equals(beskedResultat)) return android.R.color.white;
        // Calling equals on the constant means a null result does not throw and falls through to
        // here.
        return super.backgroundFor(position, sameStatus, beskedFraFS, beskedResultat);
    }
}
