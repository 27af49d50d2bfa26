/*
 * Shows fleet routes for one day relative to today, starting one day ahead, and lets the user step
 * between seven days back and seven days ahead. loadDay updates the date button and queues a
 * FleetScheduleLoader on the worker's single-thread executor. showRoutes binds a RouteList to the
 * route list and rewires the date, plus and minus buttons, whose handlers change dayOffset and
 * call loadDay again. applyMessages merges one day's server messages into a RouteList. The
 * package's click listeners share stopAdapter and ruteListAdapter through this activity's fields.
 */
package ssd.android.preview;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import app.data.checkin.BefordringList;

import app.delivery.ui.ObservableList;
import app.delivery.ui.RouteList;

import app.driver.ui.BaseDriverActivity;

import app.fleet.BefordringUpdater;
import app.fleet.SoapClient;

import app.preview.list.BackgroundWorker;
import app.preview.list.EmptyRouteAdapter;
import app.preview.list.FleetScheduleLoader;
import app.preview.list.PreviewStopAdapter;

import org.ksoap2.serialization.SoapObject;

import ssd.android.R;
import ssd.android.befordring.Befordring;
import ssd.android.befordring.BefordringsStopType;
import ssd.android.befordring.CancelReasonType;
import ssd.android.delrute.BeskedFraFS;
import ssd.android.delrute.BeskedResultat;
import ssd.android.delrute.BeskedTilFS;
import ssd.android.delrute.DelRute;

public class PreviewActivity extends BaseDriverActivity {
    /**
     * Days from today of the shown day. The plus and minus handlers keep it within -7 to 7, and
     * showRoutes reads it for the empty-day text and the button states.
     */
    public int dayOffset;

    /**
     * Replaced by RouteItemClickListener on each route tap and read by PreviewItemClickListener
     * and BackToListClickListener; it is null until a route has been opened.
     */
    public PreviewStopAdapter stopAdapter;
    public EmptyRouteAdapter ruteListAdapter;

    /**
     * Cache holding at most 10 days, each expiring 60 seconds after being written.
     */
    public final Cache<Integer, RouteList> routeCache = CacheBuilder.newBuilder()
            .maximumSize(10L).expireAfterWrite(60L, TimeUnit.SECONDS).build();

    /**
     * Runs the loads for every day stepped to, so one load thread serves the whole screen.
     */
    public BackgroundWorker worker;

    public PreviewActivity() {
        super();
        dayOffset = 1;
    }

    public final void loadDay(int days) {
        Calendar calendar = Calendar.getInstance();
        // Adds the offset to the day of the year on a lenient calendar, so the date rolls across
        // year ends; for example, an offset of -2 on the first day of the year gives a date in the
        // previous December.
        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + days);
        ((Button) findViewById(R.id.BtnDato)).setText(getResources().getString(R.string.liste_ugedag_dato, calendar.getTime()));
        // The date text above is already set, so it changes even when queuing the load throws.
        try {
            if (worker == null) {
                worker = new BackgroundWorker(this);
            }
            // A single-thread executor runs loads in the order they are queued, so pressing plus
            // twice from the start offset of 1 loads day 2 and then day 3, never both at once.
            if (worker.executor == null) {
                worker.executor = Executors.newSingleThreadExecutor();
            }
            // The day is passed by value because dayOffset can change again before this task runs.
            worker.executor.execute(new FleetScheduleLoader(this, days, worker));
        } catch (Exception e) {
            // a day that cannot be loaded leaves the list as it is
        }
    }

    /**
     * Fetches the messages for the day `days` from today and applies them to routes. Status
     * messages update the matching stop in place. Check-in and check-out messages append a new
     * two-stop route. Any exception ends the loop, keeping the messages applied so far.
     */
    public final void applyMessages(SoapClient soapClient, RouteList routes, int days) {
        try {
            // The first property of the response is cast to a Vector of SoapObject messages; a
            // response of another shape throws here, and the catch ends the method with the routes
            // unchanged.
            Vector messageVector = (Vector) soapClient.createRequest("GetMessagesToFleetSchedForskudt",
                    driverApp.preferences.store, days, null).getProperty(0);
            // The label lets the inner route and stop searches skip to the next message when no
            // match is found.
            messages: for (int i = 0; i < messageVector.size(); i++) {
                SoapObject message = (SoapObject) messageVector.get(i);
                BeskedTilFS besked = BeskedTilFS.fromString(BefordringUpdater.getStringProperty(message, "Besked"));
                DelRute delRute;
                Befordring befordring;
                ObservableList befordringer;
                switch (besked) {
                    case btfsOpsamlingOK:
                    case btfsOpsamlingForgaeves:
                    case btfsOpsamlingIngenHjemme:
                    case btfsAflaesningOK:
                    case btfsAflaesningUventet:
                        {
                            // A non-numeric id throws NumberFormatException, which stops the whole
                            // loop, not only this message.
                            int delruteId = Integer.parseInt(message.getPropertyAsString("DelruteId"));
                            int befordringsId = Integer.parseInt(message.getPropertyAsString("BefordringsId"));
                            // Messages with ids of zero or below are skipped without touching any
                            // route.
                            if (delruteId > 0 && befordringsId > 0) {
                                BefordringsStopType stopType = BefordringsStopType.fromString(BefordringUpdater.getStringProperty(message, "StopType"));
                                CancelReasonType cancelReasonType = CancelReasonType.fromString(BefordringUpdater.getStringProperty(message, "CancelReasonType"));
                                String cancelReason = BefordringUpdater.getStringProperty(message, "CancelReasonText");
                                // BeskedTidsStempel is preferred. TidsStempel is used when it is
                                // missing, unreadable or in a year up to 1900 (for example, one in
                                // the year 1900), and the result may itself end up null.
                                Date date = dateOrNull(message, "BeskedTidsStempel");
                                if (date != null) {
                                    Calendar calendar = new GregorianCalendar();
                                    calendar.setTime(date);
                                    if (calendar.get(Calendar.YEAR) <= 1900) {
                                        date = dateOrNull(message, "TidsStempel");
                                    }
                                } else {
                                    date = dateOrNull(message, "TidsStempel");
                                }
                                // Searches linearly for the first route with the id. The casts
                                // assume RouteList and BefordringList hand out their own iterator
                                // types, and an exhausted iterator skips the message.
                                Iterator<DelRute> routeIterator = routes.iterator();
                                DelRute matchingRoute;
                                do {
                                    if (!((RouteList.RouteIterator) routeIterator).delegate.hasNext()) {
                                        continue messages;
                                    }
                                    matchingRoute = (DelRute) ((RouteList.RouteIterator) routeIterator).next();
                                } while (matchingRoute.getId() != delruteId);
                                Iterator<Befordring> befordringIterator = matchingRoute.getBefordringer().iterator();
                                Befordring matchingBefordring;
                                // A stop matches only when both its id and its stop type agree, so
                                // two stops that share an id but differ in type are updated
                                // separately; only the first match is changed.
                                do {
                                    if (!((BefordringList.DeletingIterator) befordringIterator).delegate.hasNext()) {
                                        continue messages;
                                    }
                                    matchingBefordring = (Befordring) ((BefordringList.DeletingIterator) befordringIterator).next();
                                } while (matchingBefordring.getBefordringsId() != befordringsId
                                        || matchingBefordring.getStopType() != stopType);
                                matchingBefordring.setCancelReasonType(cancelReasonType);
                                matchingBefordring.setCancelReason(cancelReason);
                                matchingBefordring.setBeskedTilFS(besked);
                                matchingBefordring.setResponseTime(date);
                            }
                            // Status messages never reach the append after the switch.
                            continue;
                        }
                    // Builds a new route with a bstOp stop added here and a bstAf stop added after
                    // the switch, both planned at the message time, which may be null.
                    case btfsCheckInd:
                        {
                            delRute = new DelRute();
                            delRute.setTekst(getResources().getString(R.string.rute_checkind));
                            delRute.setBeskedFraFS(BeskedFraFS.bffsUdKoerselDelRuteSlut);
                            delRute.setBeskedResultat(BeskedResultat.brtOK);
                            Befordring pickup = new Befordring(delRute);
                            pickup.setTidspunktPlan(dateOrNull(message, "BeskedTidsStempel"));
                            pickup.setStopType(BefordringsStopType.bstOp);
                            delRute.getBefordringer().add(pickup);
                            befordring = new Befordring(delRute);
                            befordring.setTidspunktPlan(dateOrNull(message, "BeskedTidsStempel"));
                            befordring.setStopType(BefordringsStopType.bstAf);
                            befordringer = delRute.getBefordringer();
                            break;
                        }
                    // Same two-stop shape as check-in, differing only in the text and the
                    // BeskedFraFS value.
                    case btfsCheckUd:
                        {
                            delRute = new DelRute();
                            delRute.setTekst(getResources().getString(R.string.rute_checkud));
                            delRute.setBeskedFraFS(BeskedFraFS.bffsHjemKoerselDelRuteSlut);
                            delRute.setBeskedResultat(BeskedResultat.brtOK);
                            Befordring pickup = new Befordring(delRute);
                            pickup.setTidspunktPlan(dateOrNull(message, "BeskedTidsStempel"));
                            pickup.setStopType(BefordringsStopType.bstOp);
                            delRute.getBefordringer().add(pickup);
                            befordring = new Befordring(delRute);
                            befordring.setTidspunktPlan(dateOrNull(message, "BeskedTidsStempel"));
                            befordring.setStopType(BefordringsStopType.bstAf);
                            befordringer = delRute.getBefordringer();
                            break;
                        }
                    default:
                        continue;
                }
                // Reached only from the two check cases, which assign all three locals. The new
                // route goes after the existing ones, in message order.
                befordringer.add(befordring);
                routes.add(delRute);
            }
        } catch (Exception e) {
            // the messages applied so far are kept
        }
    }

    /**
     * The date property `name` of `message`, or null when it is missing or unreadable.
     */
    public static Date dateOrNull(SoapObject message, String name) {
        // Catching every exception keeps one bad date field from aborting the loop in
        // applyMessages.
        try {
            return BefordringUpdater.parseDateProperty(message, name);
        } catch (Exception e) {
            return null;
        }
    }

    public final void showRoutes(RouteList routeList) {
        // A single route carrying brtINGEN_BESKED is treated as the empty-day placeholder, and its
        // text is replaced with a date message; for example, dayOffset 0 shows the today text, and
        // dayOffset 3 shows the other text with the date three days ahead.
        if (routeList.size() == 1 && routeList.get(0).getBeskedResultat() == BeskedResultat.brtINGEN_BESKED) {
            Calendar calendar = Calendar.getInstance();
            // The date comes from dayOffset, not from the list, so the offset must already match
            // the loaded day.
            calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + dayOffset);
            DelRute delRute;
            String text;
            // Today uses depart_route_no_routes_today, any other day uses
            // depart_route_no_routes_future_date.
            if (dayOffset == 0) {
                delRute = routeList.get(0);
                text = getResources().getString(R.string.depart_route_no_routes_today, calendar.getTime());
            } else {
                delRute = routeList.get(0);
                text = getResources().getString(R.string.depart_route_no_routes_future_date, calendar.getTime());
            }
            delRute.setTekst(text);
        }
        ListView listView = findViewById(R.id.LsvRuter);
        // Kept in a field so that RouteItemClickListener can fetch the tapped route by position.
        ruteListAdapter = new EmptyRouteAdapter(this, routeList, null);
        listView.setAdapter(ruteListAdapter);
        listView.setOnItemClickListener(new RouteItemClickListener(this));
        ((Button) findViewById(R.id.BtnDato)).setOnClickListener(new ListButtonClickListener(this));
        findViewById(R.id.LsvOrdrer).setVisibility(View.GONE);
        findViewById(R.id.Browser).setVisibility(View.GONE);
        findViewById(R.id.BtnList).setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        Button plusButton = findViewById(R.id.BtnPlus);
        // The enabled state is fixed when the routes are shown, so the handler below checks the
        // range again for presses made before the next load finishes; at offset 6, a press moves
        // to 7, and the next showRoutes disables the button.
        plusButton.setEnabled(dayOffset < 7);
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        int days = dayOffset;
                        if (days < 7) {
                            int newOffset = days + 1;
                            // The offset is stored before loading so that showRoutes builds its
                            // empty-day text for the new day.
                            dayOffset = newOffset;
                            loadDay(newOffset);
                        }
                    }
                });
            }
        });
        Button minusButton = findViewById(R.id.BtnMod);
        // Mirrors the plus button, stepping down to -7.
        minusButton.setEnabled(dayOffset > -7);
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        int days = dayOffset;
                        if (days > -7) {
                            int newOffset = days - 1;
                            dayOffset = newOffset;
                            loadDay(newOffset);
                        }
                    }
                });
            }
        });
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before loadDay runs, because loadDay looks up the date button.
        setContentView(R.layout.preview);
        loadDay(dayOffset);
    }
}
