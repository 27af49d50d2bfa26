/*
 * Holds one stop of a transport booking inside a DelRute. A stop is a pickup (bstOp), a drop-off
 * (bstAf) or a plain bstBefordring, and carries its address, coordinates, planned and wished
 * times, status and the message reported back (beskedTilFS). Identity is the pair of id and stop
 * type, so the pickup and drop-off of one booking share an id but stay distinct; getOpsamling
 * relies on this to find a stop's pickup in the owning DelRute's list. The time helpers choose
 * between planned and wished time, and statusTekst and responseForklaringSomHTML build localized
 * display text through a Context. delRute must be set before any method that walks the route's
 * list.
 */
package ssd.android.befordring;

import android.content.Context;
import android.text.Html;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;

import app.driver.ui.DateFormatUtils;

import ssd.android.R;
import ssd.android.delrute.BeskedTilFS;
import ssd.android.delrute.DelRute;

public class Befordring {
    private int befordringsId;
    /**
     * Boxed coordinates; erSammeStop compares latitude and longitude with equals, so this object's
     * values must be non-null when it is called.
     */
    private Double latitude, longitude, adresseLatitude, adresseLongitude, opsamlingLatitude, opsamlingLongitude;
    private String gade, husnr, etage, postnr, bynavn;
    private String mobilitet, mobilitetsBogstav;
    private String noter, htmlDirections;
    private String navn;
    private String destTelefon;
    private String personTelefon;
    private String destination;
    private Date responseTime;
    private Date tidspunktPlan;
    private Date tidspunktOensket;
    private BefordringsStatus befordringsStatus;
    /**
     * btfsUkendt means nothing has been reported for the stop yet; erSammeStop, erStopAfsluttet
     * and statusTekst treat any other value as a reported stop.
     */
    private BeskedTilFS beskedTilFS = BeskedTilFS.btfsUkendt;
    private BefordringsStopType stopType;
    private DelRute delRute;
    private boolean deleted = false;
    /**
     * The free-text cancelReason is only shown when the type is crAndet; for other types the
     * enum's own long text is used.
     */
    private CancelReasonType cancelReasonType = CancelReasonType.crUkendt;
    private String cancelReason = "";
    /**
     * Opaque map object set by callers; transient, so Java serialization skips it.
     */
    private transient Object mapLine;

    public Object getMapLine() {
        return mapLine;
    }

    /**
     * Linear scan of the route for the bstOp entry with this id; returns null when the route holds
     * no such pickup. Called on a pickup, it finds the pickup itself.
     */
    public Befordring getOpsamling() {
        for (Befordring bef : delRute.getBefordringer()) {
            if (BefordringsStopType.bstOp.equals(bef.stopType) && bef.befordringsId == befordringsId) {
                return bef;
            }
        }
        return null;
    }

    /**
     * True if another entry of the route is the same physical stop; the entry itself never
     * matches, because erSammeStop rejects equal ids.
     */
    public boolean moreThanOne() {
        for (Befordring bef : delRute.getBefordringer()) {
            if (erSammeStop(bef)) {
                return true;
            }
        }
        return false;
    }

    public void setMapLine(Object mapLine) {
        this.mapLine = mapLine;
    }

    /**
     * Stop type starts as bstBefordring; id, address and times stay unset until the setters fill
     * them.
     */
    public Befordring(DelRute delRute) {
        this.delRute = delRute;
        this.stopType = BefordringsStopType.bstBefordring;
        this.mapLine = null;
    }

    /**
     * Equality uses only id and stop type, matching hashCode, so a pickup and drop-off of one
     * booking are different keys in hash collections.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) return false;
        Befordring other = (Befordring) o;
        return other.befordringsId == this.befordringsId &&
                other.stopType == this.stopType;
    }

    /**
     * Same stop means different booking ids, equal stop type, nothing reported on either side, and
     * exact equality of coordinates, destination, street, house number and postcode. Example:
     * pickups with ids 7 and 9 at the same address, both btfsUkendt, give true; once one has a
     * message, false. This object's compared fields must be non-null.
     */
    public boolean erSammeStop(Befordring other) {
        if (befordringsId == other.befordringsId ||
                !stopType.equals(other.stopType) ||
                !BeskedTilFS.btfsUkendt.equals(beskedTilFS) ||
                !BeskedTilFS.btfsUkendt.equals(other.beskedTilFS) ||
                !latitude.equals(other.latitude) ||
                !longitude.equals(other.longitude) ||
                !destination.equals(other.destination) ||
                !gade.equals(other.gade) ||
                !husnr.equals(other.husnr) ||
                !postnr.equals(other.postnr)) {
            return false;
        }
        return true;
    }

    /**
     * A stop counts as finished when its status is not bsBefordret, when it has any message, or
     * when its pickup reported failed or no one home, so a drop-off whose pickup failed also
     * counts as finished.
     */
    public boolean erStopAfsluttet() {
        if (!BefordringsStatus.bsBefordret.equals(befordringsStatus)) {
            return true;
        }
        if (!BeskedTilFS.btfsUkendt.equals(beskedTilFS)) {
            return true;
        }
        Befordring opsamling = getOpsamling();
        return opsamling != null &&
                (BeskedTilFS.btfsOpsamlingForgaeves.equals(opsamling.beskedTilFS) ||
                        BeskedTilFS.btfsOpsamlingIngenHjemme.equals(opsamling.beskedTilFS)
                );
    }

    /**
     * A planned time counts as set only if its year is after 1900 and its time of day is not
     * exactly midnight; the method is true only when it is set and differs from the wished time.
     * Example: plan 10:15, wished 10:00 gives true; a plan at 00:00:00.000 gives false whatever
     * the wished time. Reads fields in the default time zone and expects both times to be present.
     */
    public Boolean erTidspunktIkkeOensket() {
        Calendar cal = new GregorianCalendar();
        cal.setTime(tidspunktPlan);
        boolean tidspunktIndsat = cal.get(Calendar.YEAR) > 1900 &&
                (cal.get(Calendar.HOUR_OF_DAY) != 0 ||
                        cal.get(Calendar.MINUTE) != 0 ||
                        cal.get(Calendar.SECOND) != 0 ||
                        cal.get(Calendar.MILLISECOND) != 0);
        return tidspunktIndsat && !tidspunktOensket.equals(tidspunktPlan);
    }

    public Double getAdresseLatitude() {
        return adresseLatitude;
    }

    public Double getAdresseLongitude() {
        return adresseLongitude;
    }

    public int getBefordringsId() {
        return befordringsId;
    }

    public BefordringsStatus getBefordringsStatus() {
        return this.befordringsStatus;
    }

    public BeskedTilFS getBeskedTilFS() {
        return beskedTilFS;
    }

    public String getBynavn() {
        return bynavn;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    public CancelReasonType getCancelReasonType() {
        return cancelReasonType;
    }

    public DelRute getDelRute() {
        return delRute;
    }

    public String getDestTelefon() {
        return destTelefon;
    }

    public String getDestination() {
        return destination;
    }

    public String getEtage() {
        return etage;
    }

    public String getGade() {
        return gade;
    }

    public String getHtmlDirections() {
        return htmlDirections;
    }

    public String getHusnr() {
        return husnr;
    }

    public Double getLatitude() { return latitude; }

    public Double getLongitude() { return longitude; }

    public String getMobilitet() {
        return mobilitet;
    }

    public String getMobilitetsBogstav() {
        return mobilitetsBogstav;
    }

    public String getNavn() {
        return navn;
    }

    public String getNoter() {
        return noter;
    }

    public Double getOpsamlingLatitude() {
        return opsamlingLatitude;
    }

    public Double getOpsamlingLongitude() {
        return opsamlingLongitude;
    }

    public String getPersonTelefon() {
        return personTelefon;
    }

    public String getPostnr() {
        return postnr;
    }

    public Date getResponseTime() {
        return responseTime;
    }

    public BefordringsStopType getStopType() {
        return stopType;
    }

    /**
     * With both times, the plan wins only when erTidspunktIkkeOensket is true, otherwise the
     * wished time is returned; with one time, that one is returned; with neither, null.
     */
    public Date getTidspunkt() {
        if (tidspunktPlan != null && tidspunktOensket != null) {
            if (erTidspunktIkkeOensket()) {
                return tidspunktPlan;
            } else {
                return tidspunktOensket;
            }
        } else if (tidspunktPlan == null && tidspunktOensket == null) {
            return null;
        } else if (tidspunktPlan != null) {
            return tidspunktPlan;
        } else {
            return tidspunktOensket;
        }
    }

    public Date getTidspunktOensket() {
        return tidspunktOensket;
    }

    public Date getTidspunktPlan() {
        return tidspunktPlan;
    }

    @Override
    public int hashCode() {
        return Objects.hash(befordringsId, stopType);
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Builds "reported <response time>: <long message>" and escapes it. For a failed pickup it
     * adds the escaped short reason in parentheses, then a literal <br/> appended after escaping
     * so it stays markup, then either the free text (crAndet has no long text) or the reason's
     * long text.
     */
    public String responseForklaringSomHTML(Context context) {
        String beskedStreng = Html.escapeHtml(
                context.getString(R.string.befordring_meldt) + " " +
                        DateFormatUtils.formatDate(context, responseTime) +
                        ": " + beskedTilFS.toLongString(context));
        if (BeskedTilFS.btfsOpsamlingForgaeves.equals(beskedTilFS)) {
            beskedStreng += " (" + Html.escapeHtml(cancelReasonType.toString(context)) + ")" + "<br/>";
            if (CancelReasonType.crAndet.equals(cancelReasonType)) {
                beskedStreng += Html.escapeHtml(cancelReason);
            } else {
                beskedStreng += Html.escapeHtml(cancelReasonType.toLongString(context));
            }
        }
        return beskedStreng;
    }

    public void setAdresseLatitude(Double adresseLatitude) {
        this.adresseLatitude = adresseLatitude;
    }

    public void setAdresseLongitude(Double adresseLongitude) {
        this.adresseLongitude = adresseLongitude;
    }

    public void setBefordringsId(int befordringsId) {
        this.befordringsId = befordringsId;
    }

    public void setBefordringsStatus(BefordringsStatus befordringsStatus) {
        this.befordringsStatus = befordringsStatus;
    }

    public void setBeskedTilFS(BeskedTilFS newBeskedTilFS) {
        this.beskedTilFS = newBeskedTilFS;
    }

    public void setBynavn(String bynavn) {
        this.bynavn = bynavn;
    }

    public void setCancelReason(String cancelReason) {
        this.cancelReason = cancelReason;
    }

    public void setCancelReasonType(CancelReasonType cancelReasonType) {
        this.cancelReasonType = cancelReasonType;
    }

    public void setDelRute(DelRute delRute) {
        this.delRute = delRute;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setDestTelefon(String destTelefon) {
        this.destTelefon = destTelefon;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setEtage(String etage) {
        this.etage = etage;
    }

    public void setGade(String gade) {
        this.gade = gade;
    }

    public void setHtmlDirections(String htmlDirections) {
        this.htmlDirections = htmlDirections;
    }

    public void setHusnr(String husnr) {
        this.husnr = husnr;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setMobilitet(String mobilitet) {
        this.mobilitet = mobilitet;
    }

    public void setMobilitetsBogstav(String mobilitetsBogstav) {
        this.mobilitetsBogstav = mobilitetsBogstav;
    }

    public void setNavn(String navn) {
        this.navn = navn;
    }

    public void setNoter(String noter) {
        this.noter = noter;
    }

    public void setOpsamlingLatitude(Double opsamlingLatitude) {
        this.opsamlingLatitude = opsamlingLatitude;
    }

    public void setOpsamlingLongitude(Double opsamlingLongitude) {
        this.opsamlingLongitude = opsamlingLongitude;
    }

    public void setPersonTelefon(String personTelefon) {
        this.personTelefon = personTelefon;
    }

    public void setPostnr(String postnr) {
        this.postnr = postnr;
    }

    public void setResponseTime(Date date) {
        this.responseTime = date;
    }

    public void setStopType(BefordringsStopType stopType) {
        this.stopType = stopType;
    }

    public void setTidspunktOensket(Date tidspunktOensket) {
        this.tidspunktOensket = tidspunktOensket;
    }

    public void setTidspunktPlan(Date tidspunktPlan) {
        this.tidspunktPlan = tidspunktPlan;
    }

    /**
     * Checked in order: cancelled or failed statuses return fixed text; with nothing reported, the
     * text depends on stop type; once reported, it shows the message label and response time.
     */
    public String statusTekst(Context context){
        switch (befordringsStatus) {
            case bsForgaeves:
                return "Aflyst!";
            case bsAfbestilt:
                return "Afbestilt!";
            default: {
                if (BeskedTilFS.btfsUkendt.equals(beskedTilFS)) {
                    String text;
                    switch (stopType) {
                        case bstOp:
                            text = context.getString(R.string.befordring_opsamling_kl) + " " + DateFormatUtils.formatDate(context, getTidspunkt());
                            // When the plan differs from the wish, the wished time follows in
                            // parentheses, e.g. "... 10:15(10:00)".
                            if (erTidspunktIkkeOensket()) {
                                return text + "(" + DateFormatUtils.formatDate(context, tidspunktOensket) + ")";
                            } else {
                                return text;
                            }
                        case bstAf:
                            Befordring opsamling = getOpsamling();
                            // Without a pickup in this route, only the time is shown, with no
                            // label.
                            if (opsamling == null) {
                                text = DateFormatUtils.formatDate(context, getTidspunkt());
                                if (erTidspunktIkkeOensket()) {
                                    return text + "(" + DateFormatUtils.formatDate(context, tidspunktOensket) + ")";
                                } else {
                                    return text;
                                }
                            } else {
                                // A failed or no-one-home pickup turns the drop-off text into the
                                // cancelled-delivery message.
                                if (!BeskedTilFS.btfsOpsamlingForgaeves.equals(opsamling.beskedTilFS) &&
                                        !BeskedTilFS.btfsOpsamlingIngenHjemme.equals(opsamling.beskedTilFS)) {
                                    text = context.getString(R.string.befordring_aflevering_kl) + " " + DateFormatUtils.formatDate(context, getTidspunkt());
                                    if (erTidspunktIkkeOensket()) {
                                        return text + "(" + DateFormatUtils.formatDate(context, tidspunktOensket) + ")";
                                    } else {
                                        return text;
                                    }
                                } else {
                                    return context.getString(R.string.befordring_aflevering_aflyst);
                                }
                            }
                        // A bstBefordring stop with nothing reported gets empty text.
                        default:
                            return "";
                    }
                }
                return beskedTilFS.toString(context) + " " + DateFormatUtils.formatDate(context, responseTime);
            }
        }
    }
}
