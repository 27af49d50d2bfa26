/*
 * Keeps the day's check-in and check-out pairs as a list of Entry sorted by start, inside a
 * replaceable State object. checkIn adds an entry and re-sorts the list. checkOut closes the
 * latest open entry that starts no later than the given time. startTime and endTime read the last
 * entry, which after sorting has the newest start. clear swaps in a new State, so a caller still
 * holding the old one from getRouteData keeps stale data.
 */
package ssd.android.delrute;

import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The day's check-in/check-out record. Only {@link #state} is taken over when it is restored from
 * JSON (FSDriverSharedState). Written from the receive thread and the UI thread, so every access
 * is synchronized.
 */
public class CheckInRecord {

    /**
     * One check-in (start) and its check-out (end, null while on route).
     */
    public static class Entry implements Comparable<Entry> {
        public Date start;
        public Date end;

        public Entry() {
        }

        public Entry(Date start) {
            this.start = start;
        }

        @Override
        public int compareTo(Entry other) {
            if (start == null || other.start == null) {
                // A null start sorts before any date: two nulls are equal, a null on this side is
                // less, and a null on the other side makes this greater.
                return start == null ? (other.start == null ? 0 : -1) : 1;
            }
            return start.compareTo(other.start);
        }
    }

    /**
     * The saved part: the day it belongs to and its entries, ordered by start.
     */
    public static class State {
        public Date date = new Date();
        public ArrayList<Entry> entries = new ArrayList<>();
    }

    public State state = new State();

    public synchronized State getRouteData() {
        return state;
    }

    public synchronized Date getDate() {
        // state is a public field and can be set to null from outside, which this method alone
        // tolerates.
        return state == null ? null : state.date;
    }

    public Date getRouteDate() {
        return getDate();
    }

    /**
     * Starts a new, empty record for today. Check-ins and check-outs come back from the server
     * with the next fetch of the sent messages.
     */
    public synchronized void clear() {
        state = new State();
    }

    public void reloadRoutes() {
        clear();
    }

    /**
     * Drops the entries that were not started today.
     */
    public synchronized void clearOld() {
        Iterator<Entry> it = state.entries.iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            // Entries with no start are dropped too, because they cannot be dated today.
            if (e.start == null || !DateUtils.isToday(e.start.getTime())) {
                it.remove();
            }
        }
    }

    /**
     * Records a check-in. A time already recorded (the server repeats the local check-ins) is
     * ignored.
     */
    public synchronized void checkIn(Date time) {
        if (time == null) {
            return;
        }
        for (Entry e : state.entries) {
            // Example: a stored start of 10:00:00.000 and a new time of 10:00:00.750 fall in the
            // same second, so the check-in is skipped.
            if (sameTime(e.start, time)) {
                return;
            }
        }
        state.entries.add(new Entry(time));
        // Sorting after every add keeps the last element the newest start, which startTime and
        // endTime depend on.
        Collections.sort(state.entries);
    }

    /**
     * Records a check-out as the end of the latest open entry. A time already recorded is ignored.
     */
    public synchronized void checkOut(Date time) {
        if (time == null) {
            return;
        }
        Entry open = null;
        for (Entry e : state.entries) {
            // The duplicate test covers every entry, so a repeated check-out returns even after an
            // open entry was already found.
            if (sameTime(e.end, time)) {
                return;
            }
            // Because the list is sorted, the last match wins: with open entries starting 08:00
            // and 12:00, a 13:00 check-out closes the 12:00 entry and a 09:00 one closes the 08:00
            // entry. With no match, the time is dropped.
            if (e.end == null && (e.start == null || !e.start.after(time))) {
                open = e;
            }
        }
        if (open != null) {
            open.end = time;
        }
    }

    public synchronized Date startTime() {
        // Reads only the newest entry; returns null for an empty list, and endTime also returns
        // null while that entry is open.
        return state.entries.isEmpty() ? null : state.entries.get(state.entries.size() - 1).start;
    }

    public synchronized Date endTime() {
        return state.entries.isEmpty() ? null : state.entries.get(state.entries.size() - 1).end;
    }

    /**
     * A copy of the entries, ordered by start.
     */
    public synchronized List<Entry> entries() {
        return new ArrayList<>(state.entries);
    }

    public synchronized void sort() {
        Collections.sort(state.entries);
    }

    // The server may return the times without milliseconds.
    private static boolean sameTime(Date a, Date b) {
        // b is never null here, because both callers return early on a null time.
        return a != null && a.getTime() / 1000 == b.getTime() / 1000;
    }
}
