package app.preview.list;

import W.k_2;

import cache.CacheStats;
import cache.KeyedCache;

import app.delivery.ui.ObservableList;
import app.delivery.ui.RouteList;

import app.fleet.BefordringUpdater;
import app.fleet.SoapClient;

import java.util.LinkedList;
import java.util.Vector;

import soap.SoapObject;

import ssd.android.FSDriver;
import ssd.android.delrute.AendringsBesked;
import ssd.android.delrute.BeskedFraFS;
import ssd.android.delrute.BeskedResultat;
import ssd.android.delrute.DelRute;
import ssd.android.preview.PreviewActivity;

import tasks.FlushTask;
import tasks.ViewRunnable;

import ui.PanelRunnable;

import work.CacheHolder;

/**
 * Serves the schedule for key from the route cache, or on a miss fetches it over SOAP, caches it
 * and hands it to the view.
 */
public final class FleetScheduleLoader implements Runnable {

    public final PreviewActivity activity;
    public final int key;
    public final CacheHolder cacheHolder;

    public FleetScheduleLoader(PreviewActivity activity, int key, CacheHolder cacheHolder) {
        this.activity = activity;
        this.key = key;
        this.cacheHolder = cacheHolder;
    }

    @Override
    public final void run() {
        // Look the schedule up in the cache and count the hit or miss
        KeyedCache cache = activity.routeCache.cache;
        Integer boxedKey = key;
        int hash = cache.hash(boxedKey);
        Object cached = cache.segmentFor(hash).get(hash, boxedKey);
        CacheStats stats = cache.statsCounter;
        if (cached == null) {
            stats.recordMiss();
        } else {
            stats.recordHit();
        }
        RouteList schedule = (RouteList) cached;
        if (schedule == null) {
            SoapClient driver = new SoapClient(activity.driver.webService.endpoint, activity.driver.getResources().getString(2131755171));
            schedule = new RouteList();
            try {
                @SuppressWarnings("unchecked")
                Vector<SoapObject> delruter = (Vector<SoapObject>) driver.createRequest("GetMessagesFromFleetSchedFraTidspunkt", activity.driver.preferences.orderTextSize, activity.dayOffset, null).getPropertyValue(0);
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
                // Messages are applied only for a negative dayOffset and when the first route's
                // message state is known.
                if (schedule.size() > 0 && !BeskedFraFS.bffsUkendt.equals(schedule.get(0).getBeskedFraFS())) {
                    if (activity.dayOffset < 0) {
                        activity.applyMessages(driver, schedule);
                    }
                }
            } catch (Exception ex) {
                // Any failure replaces the partial list with one placeholder route marked
                // brtINGEN_BESKED, so the view always gets at least one entry.
                int logLevel = FSDriver.logLevel;
                schedule.clear();
                DelRute delRute = new DelRute();
                delRute.setBeskedResultat(BeskedResultat.brtINGEN_BESKED);
                schedule.add(delRute);
            }
            for (DelRute rute : schedule) {
                ObservableList orders = rute.getBefordringer();
                FlushTask flushTask = new FlushTask(9, orders);
                // Run on the list's handler when it has an observer, otherwise right away
                if (orders.observer != null) {
                    orders.handler.post(new k_2(orders, 1, flushTask));
                } else {
                    flushTask.run();
                }
            }
            schedule.restoreSelection();
            final RouteList scheduleToLoad = schedule;
            // The failure placeholder is cached as well, so later runs for this key reuse it.
            activity.routeCache.cache.put(key, scheduleToLoad);
            // The executor is created lazily on first use, with no locking.
            if (cacheHolder.executor == null)
                cacheHolder.executor = new CacheHolder.SerialExecutor();
            cacheHolder.executor.execute(new ViewRunnable(activity, 2, scheduleToLoad));
        } else {
            final RouteList scheduleToLoad = schedule;
            if (cacheHolder.executor == null)
                cacheHolder.executor = new CacheHolder.SerialExecutor();
            // A cache hit goes to PanelRunnable, while a fresh load goes to ViewRunnable.
            cacheHolder.executor.execute(new PanelRunnable(activity, 2, scheduleToLoad));
        }
    }
}
