package app.preview.list;

import app.delivery.ui.FlushTask;
import app.delivery.ui.ListUpdateTask;
import app.delivery.ui.ObservableList;
import app.delivery.ui.RouteList;

import app.fleet.BefordringUpdater;
import app.fleet.SoapClient;

import java.util.LinkedList;
import java.util.Vector;

import org.ksoap2.serialization.SoapObject;

import ssd.android.R;
import ssd.android.delrute.AendringsBesked;
import ssd.android.delrute.BeskedFraFS;
import ssd.android.delrute.BeskedResultat;
import ssd.android.delrute.DelRute;
import ssd.android.preview.PreviewActivity;

/**
 * Serves the schedule of the day `days` from today from the route cache, or on a miss fetches it
 * over SOAP, caches it and hands it to the view.
 */
public final class FleetScheduleLoader implements Runnable {

    public final PreviewActivity activity;
    public final int days;
    public final BackgroundWorker worker;

    public FleetScheduleLoader(PreviewActivity activity, int days, BackgroundWorker worker) {
        this.activity = activity;
        this.days = days;
        this.worker = worker;
    }

    @Override
    public final void run() {
        // Look the schedule up in the cache
        RouteList schedule = activity.routeCache.getIfPresent(days);
        if (schedule == null) {
            SoapClient client = new SoapClient(activity.driverApp.versionInfo.versionName, activity.driverApp.getResources().getString(R.string.fs_config));
            schedule = new RouteList();
            try {
                @SuppressWarnings("unchecked")
                Vector<SoapObject> delruter = (Vector<SoapObject>) client.createRequest("GetMessagesFromFleetSchedFraTidspunkt", activity.driverApp.preferences.store, days, null).getProperty(0);
                LinkedList<AendringsBesked> beskeder = new LinkedList<>();
                for (int i = 0; i < delruter.size(); i++) {
                    DelRute delRute = null;
                    SoapObject delruteObj = delruter.get(i);
                    int delruteid = BefordringUpdater.parseIntProperty(delruteObj, "DelruteId");
                    // A DelruteId already in the list is read into that entry rather than added
                    // twice. The search is linear per item.
                    for (int j = 0; j < schedule.size(); j++) {
                        if (schedule.get(j).getId() == delruteid) {
                            delRute = schedule.get(j);
                            BefordringUpdater.readDelRute(delruteObj, delRute, beskeder, activity.getBaseContext());
                            break;
                        }
                    }
                    if (delRute == null) {
                        delRute = new DelRute();
                        BefordringUpdater.readDelRute(delruteObj, delRute, beskeder, activity.getBaseContext());
                        schedule.add(delRute);
                    }
                }
                // Change messages gathered while parsing are discarded.
                beskeder.clear();
                // Messages are applied only for a past day (days < 0) and when the first route's
                // message state is known.
                if (schedule.size() > 0 && !BeskedFraFS.bffsUkendt.equals(schedule.get(0).getBeskedFraFS())) {
                    if (days < 0) {
                        activity.applyMessages(client, schedule, days);
                    }
                }
            } catch (Exception ex) {
                // Any failure replaces the partial list with one placeholder route marked
                // brtINGEN_BESKED, so the view always gets at least one entry.
                schedule.clear();
                DelRute delRute = new DelRute();
                delRute.setBeskedResultat(BeskedResultat.brtINGEN_BESKED);
                schedule.add(delRute);
            }
            for (DelRute rute : schedule) {
                ObservableList stops = rute.getBefordringer();
                FlushTask flushTask = new FlushTask(9, stops);
                // Run on the list's handler when it has an observer, otherwise right away
                if (stops.adapter != null) {
                    stops.uiHandler.post(new ListUpdateTask(stops, 1, flushTask));
                } else {
                    flushTask.run();
                }
            }
            schedule.restoreSelection();
            // The failure placeholder is cached as well, so later runs for this key reuse it.
            activity.routeCache.put(days, schedule);
            // The list is shown on the main thread.
            worker.mainExecutor.execute(new ListUpdateTask(activity, 2, schedule));
        } else {
            // A cache hit is shown on the main thread as well.
            worker.mainExecutor.execute(new ListUpdateTask(activity, 2, schedule));
        }
    }
}
