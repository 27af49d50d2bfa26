/*
 * Shows DelRute route segments as list rows. getView takes each row's background from
 * backgroundFor, which weighs position parity, whether the two stop counts are equal, the
 * segment's message type and its result. It then fills the times, the text, the note icon and a
 * status count, and finally marks the row matching the shared ListSelection by delRuteId. Note
 * taps go to NoteClickListener, which is given this adapter for its activity. Any exception while
 * binding is caught, and the row view is returned as it stands.
 */
package app.delivery.ui;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.util.List;

import ssd.android.R;
import ssd.android.delrute.BeskedFraFS;
import ssd.android.delrute.BeskedResultat;
import ssd.android.delrute.DelRute;

public abstract class RouteAdapter extends ArrayAdapter<DelRute> {
    public float textSize;
    public final Activity activity;
    public final ListSelection selection;

    public RouteAdapter(Activity activity, List<DelRute> objects, ListSelection selection) {
        super(activity, R.layout.delrutelistviewitem, objects);
        this.activity = activity;
        this.selection = selection;
        textSize = activity.getResources().getInteger(R.integer.befordring_listview_textSize);
    }

    /**
     * Checked in order: a brtFEJL result gives kasha at any position; the six start and end
     * message types give the blue pair; otherwise equal counts give white or mistyrose and unequal
     * counts give border or khaki. An even position picks the first of each pair; e.g. position 2,
     * OK result, an ordinary segment and counts 3 and 5 give bkgnd_border. Calling equals on the
     * constants lets null arguments fall through.
     */
    public int backgroundFor(int position, boolean sameStatus, BeskedFraFS beskedFraFS, BeskedResultat beskedResultat) {
        return BeskedResultat.brtFEJL.equals(beskedResultat) ? R.color.bkgnd_subdued_kasha :
                (BeskedFraFS.bffsUdKoerselDelRuteStart.equals(beskedFraFS) ||
                        BeskedFraFS.bffsUdKoerselDelRuteSlut.equals(beskedFraFS) ||
                        BeskedFraFS.bffsHjemKoerselDelRuteStart.equals(beskedFraFS) ||
                        BeskedFraFS.bffsHjemKoerselDelRuteSlut.equals(beskedFraFS) ||
                        BeskedFraFS.bffsIngenKoerselDelRuteStart.equals(beskedFraFS) ||
                        BeskedFraFS.bffsIngenKoerselDelRuteSlut.equals(beskedFraFS) ?
                        (position % 2 == 0) ?
                                R.color.bkgnd_blue_bubble :
                                R.color.bkgnd_blue_periwinkle :
                        sameStatus ?
                                (position % 2 == 0) ?
                                        R.color.bkgnd_subdued_white :
                                        R.color.bkgnd_subdued_mistyrose :

                                (position % 2 == 0) ?
                                        R.color.bkgnd_border :
                                        R.color.bkgnd_subdued_khaki);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.delrutelistviewitem, parent, false);
        }

        // A position past the last item returns the view without binding it.
        if (position >  getCount() - 1)
            return convertView;

        try {
            LinearLayout rowLayout = convertView.findViewById(R.id.delrutezebra);
            DelRute route = getItem(position);
            if (route != null) {
                // The two counts are compared with equals, because == on boxed Integers compares
                // identity.
                Pair<Integer, Integer> statusStops = route.getStatusPerForskeligeStop();

                int backgroundColorRes = backgroundFor(position,
                        statusStops.first.equals(statusStops.second),
                        route.getBeskedFraFS(),
                        route.getBeskedResultat());

                TextView txtDelrutFraTid = convertView.findViewById(R.id.DelrutFraTid);
                // Times are shown only for brtOK results; other results clear the text, and the
                // text size is set only in the OK branch.
                if (route.getBeskedResultat() == BeskedResultat.brtOK) {
                    txtDelrutFraTid.setText(route.getFraTidspunkt(getContext()));
                    txtDelrutFraTid.setTextSize(textSize);
                } else
                    txtDelrutFraTid.setText("");
                txtDelrutFraTid.setBackgroundResource(backgroundColorRes);
                TextView txtDelrutTilTid = convertView.findViewById(R.id.DelrutTilTid);
                if (route.getBeskedResultat() == BeskedResultat.brtOK) {
                    txtDelrutTilTid.setText(route.getTilTidspunkt(getContext()));
                    txtDelrutTilTid.setTextSize(textSize);
                } else
                    txtDelrutTilTid.setText("");
                txtDelrutTilTid.setBackgroundResource(backgroundColorRes);
                TextView txtDelrutText = convertView.findViewById(R.id.DelrutText);
                txtDelrutText.setText(route.getTekst());
                txtDelrutText.setTextSize(textSize);
                txtDelrutText.setBackgroundResource(backgroundColorRes);

                ImageView noteIcon = convertView.findViewById(R.id.tekst_remarks_icon);
                noteIcon.setBackgroundResource(backgroundColorRes);
                // An empty note hides the icon; the listener is replaced only when the icon is
                // shown.
                if (route.getNote().isEmpty())
                    noteIcon.setVisibility(View.GONE);
                else {
                    noteIcon.setVisibility(View.VISIBLE);
                    noteIcon.setOnClickListener(new NoteClickListener(this, route));
                }

                TextView txtDelrutStatus = convertView.findViewById(R.id.DelrutStatus);

                // The count line uses WindowBkgrdStatus with the two counts and appears only for
                // OK results whose message type is not in delRuteTyperUdenBefordringer.
                if (route.getBeskedResultat() == BeskedResultat.brtOK &&
                        !BeskedFraFS.isIn(route.getBeskedFraFS(), BeskedFraFS.delRuteTyperUdenBefordringer)) {
                    txtDelrutStatus.setText(getContext().getString(R.string.WindowBkgrdStatus, statusStops.first, statusStops.second));
                    txtDelrutStatus.setTextSize(textSize);
                    txtDelrutStatus.setVisibility(View.VISIBLE);
                } else
                    txtDelrutStatus.setVisibility(View.GONE);
                txtDelrutStatus.setBackgroundResource(backgroundColorRes);

                if (this.selection != null && this.selection.delRuteId == route.getId()) {
                    // Before API 23 there is no setForeground, so the selection shape, tinted with
                    // the row colour, becomes the background. The early return keeps the
                    // setBackgroundResource call below from replacing it.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        GradientDrawable drawable = (GradientDrawable) ResourcesCompat.getDrawable(parent.getResources(), R.drawable.listviewselectbackground_delrute, null);
                        if (drawable != null) {
                            drawable.setColor(ContextCompat.getColor(getContext(), backgroundColorRes));
                            rowLayout.setBackground(drawable);
                        }
                        return convertView;
                    } else {
                        rowLayout.setForeground(ResourcesCompat.getDrawable(parent.getResources(), R.drawable.listviewselectbackground_delrute, null));
                    }
                } else {
                    // Unselected rows drop a selection drawable left from an earlier binding of
                    // the reused view.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        rowLayout.setBackground(null);
                    } else {
                        rowLayout.setForeground(null);
                    }
                }
                // The plain background is applied last; selected rows below API 23 have already
                // returned with the tinted shape.
                rowLayout.setBackgroundResource(backgroundColorRes);
            }

        } catch (Exception e) {
        }

        return convertView;
    }


}
