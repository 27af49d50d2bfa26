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

import base.Preconditions;

import cache.CacheBuilder;
import cache.LocalCache;

import app.data.checkin.BefordringList;

import app.delivery.ui.ObservableList;
import app.delivery.ui.RouteList;

import app.driver.ui.BaseDriverActivity;

import app.fleet.BefordringUpdater;
import app.fleet.SoapClient;

import app.preview.list.EmptyRouteAdapter;
import app.preview.list.FleetScheduleLoader;
import app.preview.list.PreviewRouteAdapter;

import soap.SoapObject;

import worker.BackgroundWorker;

import ssd.android.FSDriver;
import ssd.android.R;
import ssd.android.befordring.Befordring;
import ssd.android.befordring.BefordringsStopType;
import ssd.android.befordring.CancelReasonType;
import ssd.android.delrute.BeskedFraFS;
import ssd.android.delrute.BeskedResultat;
import ssd.android.delrute.BeskedTilFS;
import ssd.android.delrute.DelRute;

/**
 * Shows the routes for a day relative to today. Plus and minus buttons step the offset within
 * -7..7.
 */
public class PreviewActivity extends BaseDriverActivity {
    public static final int DEFAULT_DAY_OFFSET = 0;

    /**
     * Days from today. The constructor sets it to 1, and the buttons keep it between -7 and 7.
     */
    public int dayOffset;

    public PreviewRouteAdapter routeAdapter;
    public EmptyRouteAdapter ruteListAdapter;

    public final LocalCache.LocalManualCache routeCache;

    public PreviewActivity() {
        super();
        int one = 1;
        dayOffset = one;
        // Cache holding at most 10 entries, each expiring 60 seconds after being written
        CacheBuilder builder = new CacheBuilder<>();
        long maximumSize = builder.maximumSize;
        // Each checkState rejects setting the same builder property twice. On this fresh builder
        // they pass.
        Preconditions.checkState(maximumSize == -1L, "maximum size was already set to %s", maximumSize);
        long maximumWeight = builder.maximumWeight;
        Preconditions.checkState(maximumWeight == -1L, "maximum weight was already set to %s", maximumWeight);
        builder.maximumSize = 10L;
        TimeUnit unit = TimeUnit.SECONDS;
        long expireAfterWriteNanos = builder.expireAfterWriteNanos;
        Preconditions.checkState(expireAfterWriteNanos == -1L, "expireAfterWrite was already set to %s ns", expireAfterWriteNanos);
        // 60 seconds is 60,000,000,000 ns.
        builder.expireAfterWriteNanos = unit.toNanos(60L);
        // No maximumWeight was set, so no weigher is required.
        if ((builder.maximumWeight == -1L ? 1 : 0) == 0) {
            throw new IllegalStateException("maximumWeight requires weigher");
        }
        // No refresh is configured, which a manual cache without a loader requires.
        if ((builder.refreshNanos != -1L ? 0 : one) == 0) {
            throw new IllegalStateException("refreshAfterWrite requires a LoadingCache");
        }
        routeCache = new LocalCache.LocalManualCache<>(builder);
    }

    /**
     * Shows the date `days` from today on BtnDato and loads that day's schedule on a single-thread
     * executor, off the UI thread.
     */
    public final void loadDay(int days) {
        Calendar calendar = Calendar.getInstance();
        // Calendar is lenient by default, so the day rolls into the next or previous year. In a
        // 365-day year, day 365 + 2 becomes 2 January of the next year.
        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + days);
        ((Button) findViewById(R.id.BtnDato)).setText(getResources().getString(R.string.liste_ugedag_dato, calendar.getTime()));
        try {
            BackgroundWorker worker = new BackgroundWorker();
            // Creates an executor only if the worker has none.
            if (worker.executor == null) {
                worker.executor = Executors.newSingleThreadExecutor();
            }
            worker.executor.execute(new FleetScheduleLoader(this, days, worker));
        } catch (Exception e) {
            int level = FSDriver.logLevel;
        }
    }

    /**
     * Fetches the messages for dayOffset and applies them to routes. Status messages update the
     * matching stop in place. Check-in and check-out messages append a new two-stop route. Any
     * exception ends the loop, keeping the messages applied so far.
     */
    public final void applyMessages(SoapClient soapClient, RouteList routes) {
        try {
            Vector vector = (Vector) soapClient.call("GetMessagesToFleetSchedForskudt",
                    driverApp.settings.preferences, dayOffset, null).f(0);
            messages: for (int i = 0; i < vector.size(); i++) {
                SoapObject message = (SoapObject) vector.get(i);
                BeskedTilFS besked = BeskedTilFS.fromString(BefordringUpdater.getString(message, "Besked"));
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
                            // A non-numeric id throws and ends the whole loop through the outer
                            // catch. Ids of 0 or less skip the message.
                            int delruteId = Integer.parseInt(message.j("DelruteId"));
                            int befordringsId = Integer.parseInt(message.j("BefordringsId"));
                            if (delruteId > 0 && befordringsId > 0) {
                                BefordringsStopType stopType = BefordringsStopType.fromString(BefordringUpdater.getString(message, "StopType"));
                                CancelReasonType cancelReasonType = CancelReasonType.fromString(BefordringUpdater.getString(message, "CancelReasonType"));
                                String cancelReason = BefordringUpdater.getString(message, "CancelReasonText");
                                // BeskedTidsStempel is preferred. If it is missing or dated in
                                // year 1900 or earlier, TidsStempel is used instead.
                                Date date = BefordringUpdater.getDate(message, "BeskedTidsStempel");
                                if (date != null) {
                                    Calendar calendar = new GregorianCalendar();
                                    calendar.setTime(date);
                                    if (calendar.get(Calendar.YEAR) <= 1900) {
                                        date = BefordringUpdater.getDate(message, "TidsStempel");
                                    }
                                } else {
                                    date = BefordringUpdater.getDate(message, "TidsStempel");
                                }
                                // Linear search for the first route with this id. No match skips
                                // the message without changes.
                                Iterator<DelRute> routeIterator = routes.iterator();
                                DelRute matchingRoute;
                                do {
                                    if (!((RouteList.RouteIterator) routeIterator).inner.hasNext()) {
                                        continue messages;
                                    }
                                    matchingRoute = (DelRute) ((RouteList.RouteIterator) routeIterator).next();
                                } while (matchingRoute.getId() != delruteId);
                                // A stop needs both the id and the stop type to match. The first
                                // such stop gets the update, and no match skips the message.
                                Iterator<Befordring> befordringIterator = matchingRoute.getBefordringer().iterator();
                                Befordring matchingBefordring;
                                do {
                                    if (!((BefordringList.BefordringIterator) befordringIterator).inner.hasNext()) {
                                        continue messages;
                                    }
                                    matchingBefordring = (Befordring) ((BefordringList.BefordringIterator) befordringIterator).next();
                                } while (matchingBefordring.getBefordringsId() != befordringsId
                                        || matchingBefordring.getStopType() != stopType);
                                matchingBefordring.setCancelReasonType(cancelReasonType);
                                matchingBefordring.setCancelReason(cancelReason);
                                matchingBefordring.setBeskedTilFS(besked);
                                matchingBefordring.setResponseTime(date);
                            }
                            // continue rather than break, so status messages never append a route.
                            continue;
                        }
                    // Check-in and check-out each build a new route with a pickup and a drop-off,
                    // both timed at BeskedTidsStempel. The drop-off and the route are appended
                    // after the switch.
                    case btfsCheckInd:
                        {
                            delRute = new DelRute();
                            delRute.setTekst(getResources().getString(2131755331));
                            delRute.setBeskedFraFS(BeskedFraFS.bffsUdKoerselDelRuteSlut);
                            delRute.setBeskedResultat(BeskedResultat.brtOK);
                            Befordring pickup = new Befordring(delRute);
                            pickup.setTidspunktPlan(BefordringUpdater.getDate(message, "BeskedTidsStempel"));
                            pickup.setStopType(BefordringsStopType.bstOp);
                            delRute.getBefordringer().add(pickup);
                            befordring = new Befordring(delRute);
                            befordring.setTidspunktPlan(BefordringUpdater.getDate(message, "BeskedTidsStempel"));
                            befordring.setStopType(BefordringsStopType.bstAf);
                            befordringer = delRute.getBefordringer();
                            break;
                        }
                    case btfsCheckUd:
                        {
                            delRute = new DelRute();
                            delRute.setTekst(getResources().getString(2131755330));
                            delRute.setBeskedFraFS(BeskedFraFS.bffsHjemKoerselDelRuteSlut);
                            delRute.setBeskedResultat(BeskedResultat.brtOK);
                            Befordring pickup = new Befordring(delRute);
                            pickup.setTidspunktPlan(BefordringUpdater.getDate(message, "BeskedTidsStempel"));
                            pickup.setStopType(BefordringsStopType.bstOp);
                            delRute.getBefordringer().add(pickup);
                            befordring = new Befordring(delRute);
                            befordring.setTidspunktPlan(BefordringUpdater.getDate(message, "BeskedTidsStempel"));
                            befordring.setStopType(BefordringsStopType.bstAf);
                            befordringer = delRute.getBefordringer();
                            break;
                        }
                    // Other message types are ignored.
                    default:
                        continue;
                }
                // Reached only from the check-in and check-out cases, which set befordring,
                // befordringer and delRute.
                befordringer.add(befordring);
                routes.add(delRute);
            }
        } catch (Exception e) {
            int level = FSDriver.logLevel;
        }
    }

    /**
     * A lone brtINGEN_BESKED entry gets a no-routes text for the shown date, then the route list
     * is bound and shown.
     */
    public final void showRoutes(RouteList releRouteList) {
        if (releRouteList.size() == 1 && releRouteList.get(0).getBeskedResultat() == BeskedResultat.brtINGEN_BESKED) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + dayOffset);
            DelRute delRute;
            String text;
            // Offsets of 0 or more use depart_route_no_routes_today, negative ones use
            // depart_route_no_routes_future_date.
            if (dayOffset >= 0) {
                delRute = releRouteList.get(0);
                text = getResources().getString(R.string.depart_route_no_routes_today, calendar.getTime());
            } else {
                delRute = releRouteList.get(0);
                text = getResources().getString(R.string.depart_route_no_routes_future_date, calendar.getTime());
            }
            delRute.setTekst(text);
        }
        ListView listView = (ListView) findViewById(R.id.LsvRuter);
        ruteListAdapter = new EmptyRouteAdapter(this, releRouteList, null);
        listView.setAdapter(ruteListAdapter);
        listView.setOnItemClickListener(new RouteItemClickListener(this));
        ((Button) findViewById(R.id.BtnDato)).setOnClickListener(new ListButtonClickListener(this));
        findViewById(R.id.LsvOrdrer).setVisibility(View.GONE);
        findViewById(R.id.Browser).setVisibility(View.GONE);
        findViewById(R.id.BtnList).setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        Button button = (Button) findViewById(R.id.BtnPlus);
        // Enabled state is only refreshed when showRoutes runs again. The posted runnable
        // therefore re-checks the bound before changing dayOffset.
        button.setEnabled(dayOffset < 7);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        int days = dayOffset;
                        if (days < 7) {
                            int newOffset = days + 1;
                            dayOffset = newOffset;
                            loadDay(newOffset);
                        }
                    }
                });
            }
        });
        Button button2 = (Button) findViewById(R.id.BtnMod);
        button2.setEnabled(dayOffset > -7);
        button2.setOnClickListener(new View.OnClickListener() {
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
        setContentView(R.layout.preview);
        // Loads the offset set in the constructor.
        loadDay(dayOffset);
    }
}
