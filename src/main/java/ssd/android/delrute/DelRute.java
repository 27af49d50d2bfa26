/*
 * Holds one sub-route: its id, text, note, start GPS position, last message code and result, a
 * deleted flag and its ordered list of transports. The display methods derive their text from that
 * list: the header time and from-time come from the first transport, the to-time from the last,
 * and the status counts completed stops grouped by identical coordinates. Each display method
 * returns an empty string when the list is empty. Equality and hash code use id alone, so two
 * instances with the same id match in sets and maps whatever their other fields hold.
 */
package ssd.android.delrute;

import android.content.Context;

import ssd.android.R;
import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;

import app.data.checkin.BefordringList;

import app.driver.ui.DateFormatUtils;

import ssd.android.befordring.Befordring;

/**
 * DelRute: ApplicationData for en delrute : tekst, fraTidspunkt, tilTidspunkt, id og en liste med befordninger
 */
public class DelRute {

    /**
     * The list is final and getBefordringer returns it directly, so callers fill and change it in
     * place.
     */
    private final BefordringList befordringer = new BefordringList();

    /**
     * Stays 0 until setId is called, so all instances without an id are equal to each other.
     */
    private int id = 0;

    private BeskedFraFS beskedFraFS = BeskedFraFS.bffsUkendt;

    private BeskedResultat beskedResultat = BeskedResultat.brtOK;

    /**
     * Both coordinates default to 0.0 until they are set.
     */
    private double latStart;  // Start tid GPS position for delrute latitude/X

    private double longStart; // Start tid GPS position for delrute longitude/Y

    private String tekst = "";

    private boolean deleted = false;
    private String delruteNote = "";

    public BefordringList getBefordringer() {
        return this.befordringer;
    }

    /**
     * Liste item-header for at identificere DelRuten
     *
     * @return String: Det samlede header
     */
    public String getListHeader(Context context) {
        if (this.befordringer.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(this.getTekst());
        builder.append(" ");
        java.util.Date timePoint = this.getBefordringer().get(0).getTidspunkt();
        // The format is a shared static built from the resource pattern on first use; later calls
        // reuse it.
        if (DateFormatUtils.timeFormat == null)
            DateFormatUtils.timeFormat = new SimpleDateFormat(context.getString(R.string.chuaffoer_time_format));
        builder.append(DateFormatUtils.timeFormat.format(timePoint));
        builder.append("  ");
        builder.append(context.getString(R.string.som)).append(" ");
        // The header reads: tekst, the first transport's time, two spaces, the "som" text, then
        // from-time " - " to-time.
        builder.append(this.getFraTidspunkt(context)).append(" - ").append(this.getTilTidspunkt(context));
        return builder.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Comparing exact classes means a subclass instance is never equal to a DelRute.
        if (o == null || o.getClass() != this.getClass()) {
            return false;
        }
        DelRute delRute = (DelRute)o;
        return delRute.id == this.id;
    }

    public BeskedFraFS getBeskedFraFS() {

        return this.beskedFraFS;
    }

    public BeskedResultat getBeskedResultat() {
        return this.beskedResultat;
    }

    /**
     * getFraTidspunkt - Planlagt tidspunkt for start påbegyndelse af delruten
     *
     * @return String
     */
    public String getFraTidspunkt(Context context) {
        if (this.befordringer.isEmpty()) {
            return "";
        }
        java.util.Date fromTimePoint = this.getBefordringer().getFirst().getTidspunkt();
        return DateFormatUtils.formatDate(context, fromTimePoint);
    }

    public int getId() {
        return this.id;
    }

    public double getLatStart() {
        return this.latStart;
    }

    public String getListHeaderStatus() {
        if (this.befordringer.isEmpty()) {
            return "";
        }
        Pair<Integer, Integer> statusPair = this.getStatusPerForskeligeStop();
        StringBuilder builder = new StringBuilder();
        // Shows completed over total distinct stops, for example "3/5".
        builder.append(statusPair.first).append("/").append(statusPair.second);
        return builder.toString();
    }

    public double getLongStart() {
        return this.longStart;
    }

    /**
     * Notat tilknyttet denne DelRute
     */
    public String getNote() {
        return this.delruteNote;
    }

    /**
     *
     * @return  Pair: antal afsluttede stop / antal forskellige stop
     */
    public Pair<Integer, Integer> getStatusPerForskeligeStop() {
        Pair<Integer, Integer> opsamlingerAfsluttetIalt = new Pair<>(0, 0);
        // Works on a copy so the removals below leave the real transport list untouched.
        LinkedList<Befordring> list = new LinkedList<>(this.getBefordringer());
        while (!list.isEmpty()) {
            Befordring befordring = list.removeFirst();
            // Gennemløb alle start befordringer for ens befordringer for at finde ens positioner
            boolean erAfsluttet = befordring.erStopAfsluttet();
            Iterator<Befordring> iterator = list.iterator();
            // Gennemløb rest af listen, hvis position er ens, og stop er afsluttet flytter status til afsluttet
            while (iterator.hasNext()) {
                Befordring other = iterator.next();
                // Only exact equality of both coordinates groups transports; a transport with a
                // null latitude or longitude always counts as a stop of its own.
                if (befordring.getLatitude() != null && befordring.getLatitude().equals(other.getLatitude())
                        && befordring.getLongitude() != null && befordring.getLongitude().equals(other.getLongitude())) {
                    // A group counts as completed only if every member is completed; once false,
                    // it stays false.
                    if (erAfsluttet && other.erStopAfsluttet()) {
                        erAfsluttet = true;
                    } else {
                        erAfsluttet = false;
                    }
                    // Removes each grouped transport so it is not counted again as the start of
                    // another group.
                    iterator.remove();
                }
            }
            // Example: A (done) and B (not done) share position P, and C (done) is at Q; group P
            // is not completed and Q is, giving (1, 2).
            opsamlingerAfsluttetIalt = new Pair<>(erAfsluttet? opsamlingerAfsluttetIalt.first + 1: opsamlingerAfsluttetIalt.first, opsamlingerAfsluttetIalt.second + 1);
        }
        return opsamlingerAfsluttetIalt;
    }

    public String getTekst() {
        return tekst;
    }

    /**
     * getTilTidspunkt - Planlagt tidspunkt for start re-initialisering/afslutning  af delruten
     *
     * @return String
     */
    public String getTilTidspunkt(Context context) {
        if (this.befordringer.isEmpty()) {
            return "";
        }
        // The times shown are the planned times of the first and last transport, in list order.
        java.util.Date toTimePoint = this.getBefordringer().getLast().getTidspunkt();
        return DateFormatUtils.formatDate(context, toTimePoint);
    }

    @Override
    public int hashCode() {
        // Hashes only id, which keeps it consistent with equals.
        return Objects.hash(this.id);
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setBeskedFraFS(BeskedFraFS beskedFraFS) {

        this.beskedFraFS = beskedFraFS;
    }

    public void setBeskedResultat(BeskedResultat beskedResultat) {
        this.beskedResultat = beskedResultat;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLatStart(double latStart) {
        this.latStart = latStart;
    }

    public void setLongStart(double longStart) {
        this.longStart = longStart;
    }

    /**
     * Sæt Notat tilknyttet denne DelRute
     *
     */
    public void setNote(String notat) {
        this.delruteNote = notat;
    }

    public void setTekst(String tekst) {
        this.tekst = tekst;
    }
}
