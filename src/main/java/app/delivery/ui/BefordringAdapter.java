/*
 * Shows a list of Befordring stops as rows and builds an HTML detail page for a single stop.
 * getView reuses or inflates a row and then takes one of two paths. Stops of type bstBefordring
 * become a black header row that shows only the destination. Every other stop gets a status icon
 * and a zebra background chosen from its status, its message and its position, and is filled with
 * name, address, mobility and note views. In two-column mode three info blocks are rearranged by
 * orientation, and the row matching the shared ListSelection is highlighted. buildDetailHtml
 * shares only the twoColumn flag and the activity with getView, using them to size fonts and to
 * split person data into a two-cell table.
 */
package app.delivery.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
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
import java.util.Locale;

import app.driver.ui.DateFormatUtils;

import ssd.android.R;
import ssd.android.befordring.Befordring;
import ssd.android.befordring.BefordringsStatus;
import ssd.android.befordring.BefordringsStopType;
import ssd.android.delrute.BeskedTilFS;

/**
 * Subclasses fix the activity type T; the adapter itself uses the activity only for resources,
 * strings, configuration and as the dialog context.
 */
public abstract class BefordringAdapter<T extends Activity> extends ArrayAdapter<Befordring> {
    /**
     * Set in the constructor by casting the plain Activity argument to T, so the argument's real
     * type is not checked at that point.
     */
    public T activity;
    /**
     * Compared by befordringsId in getView to pick the highlighted row; when null, no row is
     * highlighted.
     */
    public final ListSelection selection;
    /**
     * Read once from the integer resource befordring_listview_textSize and passed to
     * TextView.setTextSize(float), which takes scaled pixels (sp).
     */
    public float textSize;
    /**
     * Computed once in the constructor as the negation of DateFormatUtils.isLargeScreen; when true
     * and in portrait, rows merge status, name and address into fewer views, and the detail HTML
     * uses smaller font offsets and a table.
     */
    public final boolean twoColumn;


    /**
     * Passes befordringlistviewitem to ArrayAdapter as the item layout, and getView inflates that
     * same layout itself when it has no view to reuse.
     */
    public BefordringAdapter(Activity activity, List<Befordring> objects, ListSelection selection) {
        super(activity, R.layout.befordringlistviewitem, objects);
        this.selection = selection;
        this.activity = (T) activity;
        twoColumn = !DateFormatUtils.isLargeScreen(activity);
        textSize = activity.getResources().getInteger(R.integer.befordring_listview_textSize);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused convertView still holds the previous item's content, so both branches below
        // reset every view they touch (visibility, text, colour, icon, listener) instead of
        // relying on layout defaults.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.befordringlistviewitem, parent, false);
        }

        // getItem may return null; the view then goes back unchanged through the final return.
        Befordring befordring = getItem(position);
        // Stays 0 unless a status rule below matches; setImageResource(0) later clears the image.
        int statusIcon = 0;

        if (befordring != null) {
            // Colour of the whole row container: black for header rows, otherwise the resolved
            // zebra colour assigned at the end of the else branch.
            int bgColor = 0;
            boolean twoColumn = this.twoColumn;
            // Header rows show the destination alone in bold white on black; every other child is
            // hidden or cleared so content from a reused row does not show through.
            if (befordring.getStopType() == BefordringsStopType.bstBefordring) {
                bgColor = ContextCompat.getColor(getContext(), android.R.color.black);

                ((ImageView) convertView.findViewById(R.id.tekst_status_icon)).setVisibility(View.GONE);
                ((TextView) convertView.findViewById(R.id.tekst_navn)).setBackgroundColor(bgColor);
                ((TextView) convertView.findViewById(R.id.tekst_navn)).setText("");
                // The status column and the extra address row are hidden for header rows and
                // turned visible again by the other branch.
                convertView.findViewById(R.id.tekst_status).setVisibility(View.GONE);
                convertView.findViewById(R.id.separventrelative).setVisibility(View.GONE);
                ((TextView) convertView.findViewById(R.id.tekst_mobilitet)).setText("");
                ((ImageView) convertView.findViewById(R.id.tekst_remarks_icon)).setImageResource(0);
                // Removes any note listener left from an earlier binding, so tapping the blank
                // icon on a header row opens nothing.
                convertView.findViewById(R.id.tekst_remarks_icon).setOnClickListener(null);
                ((ImageView) convertView.findViewById(R.id.tekst_mobilitet_icon)).setImageResource(0);
                // The same variable is reused: the street view is hidden and the tekst_navn2 view
                // carries the destination text instead.
                TextView txtDestination = convertView.findViewById(R.id.tekst_gade);
                txtDestination.setVisibility(View.GONE);
                txtDestination = convertView.findViewById(R.id.tekst_navn2);
                txtDestination.setVisibility(View.VISIBLE);
                txtDestination.setText(befordring.getDestination());
                txtDestination.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
                txtDestination.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                txtDestination.setBackgroundColor(bgColor);
            } else {
                // Drawable ids for the status icon; statusIcon is later compared with ok_icon to
                // choose the tint.
                final int ok_icon = R.drawable.ic_check_circle_black_20px;
                final int forgaeves_icon = R.drawable.ic_do_not_disturb_on_white_24dp;
                final int afbestilt_icon = R.drawable.ic_harddisk_black_20px;
                final int forgaeves_blue = R.drawable.ic_timer_black_24dp;
                // For bsBefordret the icon follows BeskedTilFS: the two OK values give the check
                // icon; failed pickup, nobody home and unexpected drop-off give the forgaeves
                // icon; any other value leaves 0. The two assignments can be applied in sequence
                // because their value sets do not overlap.
                if (befordring.getBefordringsStatus() == BefordringsStatus.bsBefordret) {
                    statusIcon = (befordring.getBeskedTilFS() == BeskedTilFS.btfsOpsamlingOK || befordring.getBeskedTilFS() == BeskedTilFS.btfsAflaesningOK) ? ok_icon : statusIcon;
                    statusIcon = (befordring.getBeskedTilFS() == BeskedTilFS.btfsOpsamlingForgaeves || befordring.getBeskedTilFS() == BeskedTilFS.btfsOpsamlingIngenHjemme || befordring.getBeskedTilFS() == BeskedTilFS.btfsAflaesningUventet) ? forgaeves_icon : statusIcon;

                    // a drop-off whose pickup failed gets its own icon
                    if (befordring.getStopType() == BefordringsStopType.bstAf) {
                        // getOpsamling gives the matching pickup; when it is null, the drop-off
                        // keeps whatever icon was chosen above.
                        Befordring befordringOp = befordring.getOpsamling();
                        if (befordringOp != null)
                            if (befordring.getBeskedTilFS() == BeskedTilFS.btfsUkendt)
                                if (befordringOp.getBeskedTilFS() == BeskedTilFS.btfsOpsamlingForgaeves || befordringOp.getBeskedTilFS() == BeskedTilFS.btfsOpsamlingIngenHjemme) {
                                    // Overrides only when the drop-off's own message is still
                                    // btfsUkendt; e.g. a bstAf row with btfsUkendt whose pickup
                                    // has btfsOpsamlingIngenHjemme gets the timer icon.
                                    statusIcon = forgaeves_blue;
                                }
                    }
                } else {

                    // Stops that are not bsBefordret get the harddisk icon when bsAfbestilt, the
                    // forgaeves icon when bsForgaeves, and no icon for any other status.
                    statusIcon = (befordring.getBefordringsStatus() == BefordringsStatus.bsAfbestilt) ? afbestilt_icon : statusIcon;
                    statusIcon = (befordring.getBefordringsStatus() == BefordringsStatus.bsForgaeves) ? forgaeves_icon : statusIcon;
                }

                // Eight colours in all: a row with an icon uses the subdued palette, one without
                // uses the tit palette; drop-offs (bstAf) use lightgray or gainsboro, other stops
                // white or mistyrose; an even position takes the first of the pair. E.g. position
                // 3, bstAf, no icon gives bkgnd_tit_gainsboro.
                int backgroundColorRes;
                if (statusIcon != 0)
                    backgroundColorRes = (befordring.getStopType() == BefordringsStopType.bstAf) ?
                            (position % 2 == 0) ?
                                    R.color.bkgnd_subdued_subdued_lightgray :
                                    R.color.bkgnd_subdued_gainsboro :
                            (position % 2 == 0) ?
                                    R.color.bkgnd_subdued_white :
                                    R.color.bkgnd_subdued_mistyrose;
                else
                    backgroundColorRes = (befordring.getStopType() == BefordringsStopType.bstAf) ?
                            (position % 2 == 0) ?
                                    R.color.bkgnd_tit_subdued_lightgray :
                                    R.color.bkgnd_tit_gainsboro :
                            (position % 2 == 0) ?
                                    R.color.bkgnd_tit_white :
                                    R.color.bkgnd_tit_mistyrose;

                // Black text is set again because the view may last have shown a header row.
                TextView txtNavn = convertView.findViewById(R.id.tekst_navn);
                txtNavn.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
                // Wide layout (not twoColumn, or landscape): name with two trailing spaces in
                // tekst_navn and status in its own tekst_status view. Narrow layout: "status,
                // name" in one view and tekst_status hidden. The same condition decides the
                // address layout below.
                if (!twoColumn || activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                    txtNavn.setText(befordring.getNavn() + "  ");
                    txtNavn.setBackgroundResource(backgroundColorRes);
                    txtNavn.setTextSize(textSize);
                    txtNavn = convertView.findViewById(R.id.tekst_status);
                    txtNavn.setVisibility(View.VISIBLE);
                    txtNavn.setText(befordring.statusTekst(getContext()));
                    txtNavn.setBackgroundResource(backgroundColorRes);
                    txtNavn.setTextSize(textSize);
                } else {
                    txtNavn.setText(befordring.statusTekst(getContext()) + ", " + befordring.getNavn());
                    txtNavn.setBackgroundResource(backgroundColorRes);
                    txtNavn.setTextSize(textSize);
                    txtNavn = convertView.findViewById(R.id.tekst_status);
                    txtNavn.setVisibility(View.GONE);
                }

                // Made visible again because header rows hide the street view.
                TextView txtGade = convertView.findViewById(R.id.tekst_gade);
                txtGade.setVisibility(View.VISIBLE);
                // Resets colour and typeface that a header row sets to bold white.
                TextView txtDestination = convertView.findViewById(R.id.tekst_navn2);
                txtDestination.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));
                txtDestination.setTypeface(Typeface.DEFAULT);
                LinearLayout extraAddressRow = convertView.findViewById(R.id.separventrelative);
                // Wide layout spreads the address over three views: street and house number,
                // postcode and city, and the destination in square brackets. Narrow layout packs
                // the address into one line such as "Street  12, 8000 City" and hides tekst_navn2
                // and the separventrelative row.
                if (!twoColumn || activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    extraAddressRow.setVisibility(View.VISIBLE);

                    txtGade.setText(befordring.getGade() + "  " + befordring.getHusnr());
                    txtGade.setBackgroundResource(backgroundColorRes);
                    txtGade.setTextSize(textSize);

                    txtDestination = convertView.findViewById(R.id.tekst_navn2);
                    txtDestination.setVisibility(View.VISIBLE);
                    txtDestination.setText(befordring.getPostnr() + " " + befordring.getBynavn());
                    txtDestination.setBackgroundResource(backgroundColorRes);
                    txtDestination.setTextSize(textSize);

                    txtDestination = convertView.findViewById(R.id.tekst_navn3);
                    // An empty destination clears the view so text from a reused row is not kept.
                    if (befordring.getDestination().length() > 0) {
                        txtDestination.setText("[" + befordring.getDestination() + "]");
                    } else {
                        txtDestination.setText("");
                    }
                    txtDestination.setBackgroundResource(backgroundColorRes);
                    txtDestination.setTextSize(textSize);
                } else {
                    txtGade.setText(befordring.getGade() + "  " + befordring.getHusnr() + ", " + befordring.getPostnr() + " " + befordring.getBynavn());
                    txtGade.setBackgroundResource(backgroundColorRes);
                    txtGade.setTextSize(textSize);
                    txtDestination = convertView.findViewById(R.id.tekst_navn2);
                    txtDestination.setVisibility(View.GONE);
                    extraAddressRow.setVisibility(View.GONE);
                }

                TextView txtMobility = convertView.findViewById(R.id.tekst_mobilitet);
                // A mobility letter of "-" stands for none: the text is shown empty and the
                // wheelchair icon below is cleared.
                txtMobility.setText(!befordring.getMobilitetsBogstav().equals("-") ? befordring.getMobilitetsBogstav() : "");
                txtMobility.setBackgroundResource(backgroundColorRes);
                txtMobility.setTextSize(textSize);

                // Made visible again after a header row hid it; statusIcon 0 leaves the image
                // empty.
                ImageView img = convertView.findViewById(R.id.tekst_status_icon);
                img.setVisibility(View.VISIBLE);
                img.setBackgroundResource(backgroundColorRes);
                img.setImageResource(statusIcon);

                // Only the check icon is tinted green; every other value, including 0 and the
                // timer icon, gets the red tint.
                if (statusIcon == ok_icon)
                    img.setColorFilter(getContext().getResources().getColor(R.color.mdtp_green));
                else
                    img.setColorFilter(getContext().getResources().getColor(R.color.remarks_red));

                int icon = 0;
                img = convertView.findViewById(R.id.tekst_remarks_icon);
                img.setBackgroundResource(backgroundColorRes);
                // The notes icon appears only when getNoter is non-empty, but the click listener
                // below is attached on every non-header row.
                icon = befordring.getNoter().isEmpty() ?
                        0 :
                        R.drawable.ic_description_white_24dp;

                img.setImageResource(icon);
                // The listener captures this binding's befordring; the next binding of the reused
                // view replaces it.
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // The message view is looked up after show(), when the dialog's views
                        // exist, and is then enlarged to 24 sp.
                        AlertDialog alertDialog = new AlertDialog.Builder(BefordringAdapter.this.activity)
                                .setMessage(befordring.getNoter())
                                .setTitle("Note").show();
                        final TextView message = alertDialog.findViewById(android.R.id.message);
                        message.setTextSize(24);
                    }
                });

                img = convertView.findViewById(R.id.tekst_mobilitet_icon);
                img.setBackgroundResource(backgroundColorRes);
                img.setImageResource(befordring.getMobilitetsBogstav().equals("-") ?
                        0 :
                        R.drawable.ic_wheelchair_pickup_white_24dp);
                // Resolves the colour resource to an int so the container below can use the same
                // colour as the child views.
                bgColor = ContextCompat.getColor(getContext(), backgroundColorRes);
            }

            View rowContainer = convertView.findViewById(R.id.LinearLayout5);
            int orientation = activity.getResources().getConfiguration().orientation;
            // Only two-column mode rearranges the three info blocks; otherwise their layout params
            // stay as inflated. Each block is looked up and skipped when absent.
            if (twoColumn) {
                // Landscape: each block gets width 0 and weight 1, so the blocks split the free
                // width equally; block 1 lays its children out horizontally, blocks 2 and 3
                // vertically with 2 dp margins.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    LinearLayout infoBlock1 = rowContainer.findViewById(R.id.ll_befordringinfottv1);
                    if (infoBlock1 != null) {
                        infoBlock1.setOrientation(LinearLayout.HORIZONTAL);
                        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                1f);
                        infoBlock1.setLayoutParams(lp1);
                    }
                    LinearLayout infoBlock2 = rowContainer.findViewById(R.id.ll_befordringinfottv2);
                    if (infoBlock2 != null) {
                        infoBlock2.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                1f);
                        // Converts 2 dp to pixels for this display and truncates; e.g. a density
                        // of 2.75 gives 5.5, stored as 5.
                        int margins_2_dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, this.activity.getResources().getDisplayMetrics());
                        lp2.setMargins(margins_2_dp, margins_2_dp, margins_2_dp, margins_2_dp);
                        infoBlock2.setLayoutParams(lp2);
                    }
                    LinearLayout infoBlock3 = rowContainer.findViewById(R.id.ll_befordringinfottv3);
                    if (infoBlock3 != null) {
                        infoBlock3.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(0,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                1f);
                        int margins_2_dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, this.activity.getResources().getDisplayMetrics());
                        lp3.setMargins(margins_2_dp, margins_2_dp, margins_2_dp, margins_2_dp);
                        infoBlock3.setLayoutParams(lp3);
                    }
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Portrait reverses the orientations: block 1 stacks vertically, blocks 2 and
                    // 3 run horizontally, all with wrap_content width and weight 1.
                    LinearLayout infoBlock1 = rowContainer.findViewById(R.id.ll_befordringinfottv1);
                    if (infoBlock1 != null) {
                        infoBlock1.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                1f);
                        infoBlock1.setLayoutParams(lp1);
                    }
                    LinearLayout infoBlock2 = rowContainer.findViewById(R.id.ll_befordringinfottv2);
                    if (infoBlock2 != null) {
                        infoBlock2.setOrientation(LinearLayout.HORIZONTAL);
                        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                1f);
                        int margins_2_dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, this.activity.getResources().getDisplayMetrics());
                        lp2.setMargins(margins_2_dp, margins_2_dp, margins_2_dp, margins_2_dp);
                        infoBlock2.setLayoutParams(lp2);
                    }
                    LinearLayout infoBlock3 = rowContainer.findViewById(R.id.ll_befordringinfottv3);
                    if (infoBlock3 != null) {
                        infoBlock3.setOrientation(LinearLayout.HORIZONTAL);
                        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                1f);
                        int margins_2_dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, this.activity.getResources().getDisplayMetrics());
                        lp3.setMargins(margins_2_dp, margins_2_dp, margins_2_dp, margins_2_dp);
                        infoBlock3.setLayoutParams(lp3);
                    }
                }
            }

            // Highlights the row whose befordringsId matches the shared selection.
            if (this.selection != null && this.selection.befordringsId == befordring.getBefordringsId()) {
                // View.setForeground exists only from API 23 (M). Below that, the plain colour is
                // set first as a fallback, and the selection shape, tinted with the row colour,
                // replaces it as the background when the drawable loads.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    rowContainer.setBackgroundColor(bgColor);
                    GradientDrawable drawable = (GradientDrawable) ResourcesCompat.getDrawable(parent.getResources(), R.drawable.listviewselectbackground, null);
                    if (drawable != null) {
                        drawable.setColor(bgColor);
                        rowContainer.setBackground(drawable);
                    }
                } else {
                    // From API 23 the selection drawable sits as a foreground over the plain row
                    // colour.
                    rowContainer.setForeground(ResourcesCompat.getDrawable(parent.getResources(), R.drawable.listviewselectbackground, null));
                    rowContainer.setBackgroundColor(bgColor);
                }
            } else {
                // Unselected rows drop any selection drawable left from an earlier binding of the
                // reused view before the plain colour is applied.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    rowContainer.setBackground(null);
                } else {
                    rowContainer.setForeground(null);
                }
                rowContainer.setBackgroundColor(bgColor);
            }

            return convertView;
        }
        // Reached only when getItem returned null.
        return convertView;
    }


    /**
     * Returns a complete XHTML document as a string. Font sizes come from doubling detailsFontSize
     * and adding offsets; e.g. 10 becomes 20, giving 44, 34 and 30 px for classes l, m and s in
     * two-column mode, or 54, 44 and 40 px otherwise.
     */
    public final String buildDetailHtml(Befordring befordring, int detailsFontSize, int screenOrientation) {
        int detailsFontSizeSmall;
        int detailsFontSizeMedium;
        int detailsFontSizeLarge;
        boolean twoColumn = this.twoColumn;
        detailsFontSize *= 2;
        detailsFontSizeLarge = detailsFontSize + (twoColumn ? 24 : 34);
        detailsFontSizeMedium = detailsFontSize + (twoColumn ? 14 : 24);
        detailsFontSizeSmall = detailsFontSize + (twoColumn ? 10 : 20);
        StringBuilder sb = new StringBuilder();

        // Head: language from the default locale and the three font classes. Body opens with the
        // stop type as a heading, then the stop type, the internal label and the formatted time,
        // plus the desired time in parentheses when erTidspunktIkkeOensket is true. Values from
        // the befordring are escaped with Html.escapeHtml, while resource strings are appended as
        // they stand.
        sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">").
                append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"").
                append(Locale.getDefault().getLanguage()).
                append("\" lang=\"").
                append(Locale.getDefault().getLanguage()).
                append("\" >").
                append("<head>").
                append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=base64\"/>").
                append("<style type=\"text/css\">").
                append(".l {font-size: ").
                append(detailsFontSizeLarge).
                append("px;}").
                append(" .m {font-size: ").
                append(detailsFontSizeMedium).
                append("px;}").
                append(" .s {font-size: ").
                append(detailsFontSizeSmall).
                append("px;}").
                append("</style>").
                append("<title></title>").
                append("</head>").
                append("<body>").
                append("<h1 class=\"l\" >").
                append(Html.escapeHtml(befordring.getStopType().toString(activity.getApplicationContext()))).
                append("</h1>").
                append("<p class=\"m\">").
                append(Html.escapeHtml(befordring.getStopType().toString(activity.getApplicationContext()))).
                append("&nbsp;").
                append("<b>").
                append(activity.getString(R.string.befordring_intern)).
                append("&nbsp;").
                append(DateFormatUtils.formatDate(getContext(), befordring.getTidspunkt())).
                append(befordring.erTidspunktIkkeOensket() ? "(" + DateFormatUtils.formatDate(getContext(), befordring.getTidspunktOensket()) + ")" : "").
                append("</b>").
                append("</p>");

        // Cancelled and failed stops get a dark red status line with fixed text and are checked
        // first, so their BeskedTilFS explanation is never shown. Other stops show the explanation
        // only when the message is not btfsUkendt, appended without escaping.
        if (befordring.getBefordringsStatus() == BefordringsStatus.bsAfbestilt)
            sb.append("<p class=\"s\" style=\"color: rgb(139, 0, 0);\">").
                    append("<b>").
                    append("Status:&nbsp;").
                    append(Html.escapeHtml(activity.getApplicationContext().getString(R.string.befordring_dialog_afbestilt))).
                    append("</b>").
                    append("</p>");
        else if (befordring.getBefordringsStatus() == BefordringsStatus.bsForgaeves)
            sb.append("<p class=\"s\" style=\"color: rgb(139, 0, 0);\">").
                    append("<b>").
                    append("Status:&nbsp;").
                    append(Html.escapeHtml(activity.getApplicationContext().getString(R.string.befordring_dialog_forgaeves))).
                    append("</b>").
                    append("</p>");
        else if (befordring.getBeskedTilFS() != BeskedTilFS.btfsUkendt)
            sb.append("<p class=\"s\">").
                    append("Status:&nbsp;").
                    append("<b>").
                    append(befordring.responseForklaringSomHTML(activity.getApplicationContext())).
                    append("</b>").
                    append("</p>");

        // The destination paragraph appears only for a non-empty destination and adds a tel: link
        // when a destination phone exists.
        if (!"".equals(befordring.getDestination())) {
            sb.append("<p class=\"s\">");
            sb.append(Html.escapeHtml(befordring.getDestination()));
            if (!"".equals(befordring.getDestTelefon()))
                sb.append("<br>").
                        append(activity.getString(R.string.befordring_telefon)).
                        append("&nbsp;").
                        append("<a href=").
                        append("\"").
                        append("tel:").
                        append(Html.escapeHtml(befordring.getDestTelefon())).
                        append("\"").
                        append(">").
                        append(Html.escapeHtml(befordring.getDestTelefon())).
                        append("</a>");
            sb.append("</p>");
        }
        // Two-column mode puts name, address and phone in the left cell and mobility and notes in
        // the right. The tags opened here are closed under the same condition further down.
        // Landscape widens the cell padding from 10 to 30 px.
        if (twoColumn) {
            sb.append("<table>")
                    .append("<tr>")
                    .append((screenOrientation == Configuration.ORIENTATION_LANDSCAPE) ?
                            "<td style=\"vertical-align: top; padding-right: 30px\">" :
                            "<td style=\"vertical-align: top; padding-right: 10px\">");
        }
        // Person block: bold name, street and house number with the floor after a comma when
        // present, postcode and city, then the phone label; the numbers follow.
        sb.append("<p class=\"s\">").
                append("<b>").
                append(Html.escapeHtml(befordring.getNavn())).
                append("</b>").
                append("<br/>").
                append("<b>").
                append(Html.escapeHtml(befordring.getGade())).
                append("&nbsp;").
                append(Html.escapeHtml(befordring.getHusnr())).
                append(!befordring.getEtage().isEmpty() ?
                        (",&nbsp;" +
                                Html.escapeHtml(befordring.getEtage())) :
                        "").
                append("</b>").
                append("<br/>").
                append("<b>").
                append(Html.escapeHtml(befordring.getPostnr())).
                append("&nbsp;").
                append(Html.escapeHtml(befordring.getBynavn())).
                append("</b>").
                append("<br/>").
                append("<b>").
                append(activity.getString(R.string.befordring_telefon));
        // A null or blank phone leaves only the label. Otherwise the value is split on "/" and
        // each trimmed part becomes its own tel: link, with " /" between links; e.g. "111 / 222"
        // gives links 111 and 222. The empty flag marks the first iteration.
        if (befordring.getPersonTelefon() != null && befordring.getPersonTelefon().trim().length() > 0) {
            boolean empty = true;
            for (String phone : befordring.getPersonTelefon().split("/")) {
                if (!empty) {
                    sb.append("&nbsp;/");
                }
                sb.append("&nbsp;<a href=").
                        append("\"").
                        append("tel:").
                        append(Html.escapeHtml(phone.trim())).
                        append("\"").
                        append(">").
                        append(Html.escapeHtml(phone.trim())).
                        append("</a>");
                empty = false;
            }
        }
        // Closes the bold tag opened before the phone label and ends the person paragraph.
        sb.append("</b><br/></p>");
        if (twoColumn) {
            sb.append("</td>").
                    append((screenOrientation == Configuration.ORIENTATION_LANDSCAPE) ?
                            "<td style=\"vertical-align: top; padding-left: 30px\">" :
                            "<td style=\"vertical-align: top; padding-left: 10px\">");
        }
        // Mobility is always shown; the remarks paragraph follows only when notes are non-empty.
        sb.append("<p class=\"s\">").
                append(activity.getString(R.string.befordring_mobilitet)).
                append("&nbsp;").
                append("<b>").
                append(Html.escapeHtml(befordring.getMobilitet())).
                append("</b>").
                append("</p>");
        if (!befordring.getNoter().isEmpty()) {
            sb.append("<p class=\"s\">").
                    append(activity.getString(R.string.befordring_bemaerkninger)).
                    append("<br/>").
                    append("<b>").
                    append(Html.escapeHtml(befordring.getNoter())).
                    append("</b>").
                    append("</p>");
        }
        // Closes the cell and table opened under the same twoColumn condition.
        if (twoColumn) {
            sb.append("</td>").
                    append("</tr>").
                    append("</table>");
        }
        sb.append("</body>").
                append("</html>");

        return sb.toString();
    }
}
