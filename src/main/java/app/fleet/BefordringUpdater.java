/*
 * Merges data from SOAP response elements into in-memory DelRute and Befordring objects and
 * appends AendringsBesked notices to a shared changes list. readDelRute copies the DelRute fields
 * and then passes the same element to applyBefordringChange. That method either updates a matching
 * Befordring or creates and appends a new one, and both paths go through readBefordring.
 * readBefordring copies every field and compares the values before and after through
 * addTimeChangeMessage and addStatusChangeMessage. The changes list is read as well as appended
 * to, so earlier entries decide whether a new Befordring gets a notice. Any exception inside a
 * public reader ends that reader without output, leaving whatever fields were already set.
 */
package app.fleet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

import app.driver.ui.DateFormatUtils;

import ssd.android.befordring.Befordring;
import ssd.android.befordring.BefordringsStatus;
import ssd.android.befordring.BefordringsStopType;
import ssd.android.delrute.AendringsBesked;
import ssd.android.delrute.AendringsType;
import ssd.android.delrute.BeskedFraFS;
import ssd.android.delrute.BeskedResultat;
import ssd.android.delrute.DelRute;

public final class BefordringUpdater {
    /**
     * A Befordring matches only when both BefordringsId and stop type are equal. For example, id
     * 42 with bstOp and id 42 with another stop type are kept as two separate entries in
     * getBefordringer().
     */
    public static void applyBefordringChange(SoapObject element, DelRute delRute, LinkedList<AendringsBesked> changes, Context context) {
        try {
            int befordringsId = Integer.parseInt(element.getPropertyAsString("BefordringsId"));
            BefordringsStopType stopType = BefordringsStopType.fromString(element.getPropertyAsString("StopType"));
            Iterator<Befordring> iterator = delRute.getBefordringer().iterator();

            while (iterator.hasNext()) {
                Befordring befordring = iterator.next();
                // The first match is updated in place and the method returns, so an existing
                // Befordring never gets the new-entry notice; isNewRide=false lets time and status
                // notices fire for it.
                if (befordring.getBefordringsId() == befordringsId && befordring.getStopType() == stopType) {
                    readBefordring(element, befordring, changes, false, context);
                    return;
                }
            }

            // new ride
            Befordring befordring = new Befordring(delRute);
            // isNewRide=true suppresses time and status notices for the fresh object; it is
            // appended to the DelRute list only after its fields have been read.
            readBefordring(element, befordring, changes, true, context);
            delRute.getBefordringer().add(befordring);

            // ensure a message is generated - unless this is the same new ride or delrute a previous update already reported
            boolean notify = true;
            // The notice is skipped if changes already holds a NyDelRute entry for this DelRute
            // id, or any entry, of any type, with the same BefordringsId. For example, an earlier
            // NyTidPaaBefordring for id 42 stops a notice for a new Befordring 42.
            for (AendringsBesked change : changes) {
                if (change.getAendringsType() == AendringsType.NyDelRute
                        && befordring.getDelRute().getId() == change.getDelRuteId()) {
                    notify = false;
                    break;
                }
                if (befordringsId == change.getBefordringsId()) {
                    notify = false;
                    break;
                }
            }
            if (notify) {
                // The time shown is getTidspunkt(), read after readBefordring has set the
                // Tidspunkt fields; the stop type picks the wording and the type is NyBefordring.
                changes.add(new AendringsBesked("Ny tur",
                        "Ny tur modtaget: " + (befordring.getStopType() == BefordringsStopType.bstOp ? "opsamling kl. " : "aflevering kl. ")
                                + DateFormatUtils.formatDate(context, befordring.getTidspunkt()) + " (" + befordring.getNavn() + ")", delRute.getId(), befordring.getBefordringsId(), AendringsType.NyBefordring));
            }
        } catch (Exception e) {
        }
    }

    /**
     * BefordringsId and stop type are overwritten even on a matched object. The six coordinates
     * are required numbers, and each string property must exist, because getStringProperty throws
     * on an absent name.
     */
    public static void readBefordring(SoapObject element, Befordring befordring, LinkedList<AendringsBesked> changes, boolean isNewRide, Context context) {
        try {
            befordring.setBefordringsId(Integer.parseInt(element.getPropertyAsString("BefordringsId")));
            befordring.setStopType(BefordringsStopType.fromString(element.getPropertyAsString("StopType")));
            befordring.setNavn(getStringProperty(element, "Navn"));
            befordring.setMobilitet(getStringProperty(element, "Mobilitet"));
            befordring.setMobilitetsBogstav(getStringProperty(element, "MobilitetsBogstav"));
            befordring.setNoter(getStringProperty(element, "Noter"));
            befordring.setDestination(getStringProperty(element, "Destination"));
            befordring.setGade(getStringProperty(element, "Gade"));
            befordring.setHusnr(getStringProperty(element, "Husnr"));
            befordring.setEtage(getStringProperty(element, "Etage"));
            befordring.setPostnr(getStringProperty(element, "PostNr"));
            befordring.setBynavn(getStringProperty(element, "ByNavn"));
            befordring.setLatitude(Double.valueOf(element.getPropertyAsString("Latitude")));
            befordring.setLongitude(Double.valueOf(element.getPropertyAsString("Longitude")));
            befordring.setAdresseLatitude(Double.valueOf(element.getPropertyAsString("AdresseLatitude")));
            befordring.setAdresseLongitude(Double.valueOf(element.getPropertyAsString("AdresseLongitude")));
            befordring.setOpsamlingLatitude(Double.valueOf(element.getPropertyAsString("OpsamlingLatitude")));
            befordring.setOpsamlingLongitude(Double.valueOf(element.getPropertyAsString("OpsamlingLongitude")));
            befordring.setPersonTelefon(getStringProperty(element, "PersonTelefon"));
            befordring.setDestTelefon(getStringProperty(element, "DestTelefon"));
            // The old time is captured before both time setters run so the before and after values
            // can be compared; if either side is null, no time notice is made.
            Date oldTime = befordring.getTidspunkt();
            befordring.setTidspunktOensket(parseDateProperty(element, "Tidspunkt"));
            befordring.setTidspunktPlan(parseDateProperty(element, "TidspunktPlan"));
            if (oldTime != null && befordring.getTidspunkt() != null) {
                addTimeChangeMessage(befordring, changes, isNewRide, oldTime, befordring.getTidspunkt(), context);
            }

            // The notice is built before setBefordringsStatus, so addStatusChangeMessage compares
            // the new status with the stored one; swapping these two steps would make them always
            // equal and no notice would appear.
            BefordringsStatus status = BefordringsStatus.fromString(element.getPropertyAsString("BefordringStatus"));
            addStatusChangeMessage(befordring, changes, isNewRide, status, context);
            befordring.setBefordringsStatus(status);
        } catch (Exception e) {
        }
    }

    /**
     * The same element carries both the DelRute fields and one Befordring's fields. DelruteNote is
     * optional and defaults to "", while every other property read here must be present.
     */
    public static void readDelRute(SoapObject element, DelRute delRute, LinkedList<AendringsBesked> changes, Context context) {
        try {
            delRute.setId(Integer.parseInt(element.getPropertyAsString("DelruteId")));
            delRute.setTekst(getStringProperty(element, "DelruteOverskrift"));
            delRute.setBeskedResultat(BeskedResultat.fromString(getStringProperty(element, "BeskedResultat")));
            delRute.setBeskedFraFS(BeskedFraFS.fromString(getStringProperty(element, "Besked")));
            delRute.setNote(element.propertyIndex("DelruteNote") != null ? getStringProperty(element, "DelruteNote") : "");
            applyBefordringChange(element, delRute, changes, context);
        } catch (Exception e) {
        }
    }

    @SuppressLint("SimpleDateFormat")
    public static Date parseDateProperty(SoapObject soapObject, String name) throws ParseException {
        DateFormat format;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        } else {
            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        }
        return format.parse(soapObject.getPropertyAsString(name));
    }

    public static Integer parseIntProperty(SoapObject soapObject, String name) {
        // Throws NumberFormatException when the property text is not an integer.
        return Integer.parseInt(soapObject.getPropertyAsString(name));
    }

    public static String getStringProperty(SoapObject soapObject, String name) {
        // An absent name throws. A property typed as SoapObject (a complex or empty element) or
        // with a null value yields "", so an empty value and a missing value look the same to
        // callers.
        Integer idx = soapObject.propertyIndex(name);
        if (idx == null) {
            throw new RuntimeException("illegal property: ".concat(name));
        } else {
            PropertyInfo property = (PropertyInfo)soapObject.properties.elementAt(idx);
            return property.type == SoapObject.class ? "" : (property.value != null ? property.value.toString() : "");
        }
    }

    public static void addStatusChangeMessage(Befordring befordring, LinkedList<AendringsBesked> changes, boolean isNewRide, BefordringsStatus newStatus, Context context) {
        Date now = new Date();
        // A notice needs three conditions: the Befordring is not new, the status has changed, and
        // its time is no more than 900000 ms (15 minutes) in the past. A Befordring 20 minutes
        // overdue gets no notice. getTidspunkt() must be non-null here.
        if (!isNewRide && newStatus != befordring.getBefordringsStatus() && befordring.getTidspunkt().getTime() >= now.getTime() - 900000L) {
            String text = "Turen " + (befordring.getStopType() == BefordringsStopType.bstOp ? "med opsamling kl. " : "med aflevering kl. ") + DateFormatUtils.formatDate(context, befordring.getTidspunkt()) + " (" + befordring.getNavn() + ")";
            String msg;
            String title;
            // bsAfbestilt and bsForgaeves give the "aflyst" title; every other changed status,
            // whatever it is, gives "genbestilt".
            switch (newStatus) {
                case bsAfbestilt:
                case bsForgaeves:
                    title = "Tur aflyst";
                    msg = text + " er AFBESTILT";
                    break;
                default:
                    title = "Tur genbestilt";
                    msg = text + " skal BEFORDRES";
            }

            // Both titles are recorded with the same AendringsType, BefordringAflyst.
            AendringsBesked change = new AendringsBesked(title, msg, befordring.getDelRute().getId(), befordring.getBefordringsId(), AendringsType.BefordringAflyst);
            if (newStatus == BefordringsStatus.bsAfbestilt || newStatus == BefordringsStatus.bsForgaeves) {
                Calendar oneHourFromNow = Calendar.getInstance();
                // This is 60 minutes from now. Cancellations of
                // rides before that point, including ones already past, are marked important.
                oneHourFromNow.add(Calendar.MINUTE, 60);
                if (befordring.getTidspunkt().before(oneHourFromNow.getTime())) {
                    change.setVigtig(true);
                }
            }

            changes.add(change);
        }

    }

    public static void addTimeChangeMessage(Befordring befordring, LinkedList<AendringsBesked> changes, boolean isNewRide, Date oldTime, Date newTime, Context context) {
        // Shifts of one minute (60000 ms) or less are ignored; for example, a 30-second change
        // produces nothing.
        if (!isNewRide && Math.abs(newTime.getTime() - oldTime.getTime()) > 60000L) {
            String msg = "Tid ændret til " + DateFormatUtils.formatDate(context, newTime) + (befordring.getStopType() == BefordringsStopType.bstOp ? " for opsamling af " : " for aflevering af ") + befordring.getNavn() + "(før: " + DateFormatUtils.formatDate(context, oldTime) + ")";
            AendringsBesked change = new AendringsBesked("Ny tid", msg, befordring.getDelRute().getId(), befordring.getBefordringsId(), AendringsType.NyTidPaaBefordring);
            Calendar oneHourFromNow = Calendar.getInstance();
            oneHourFromNow.add(Calendar.MINUTE, 60);
            // The notice is important if either the old or the new time falls before one hour from
            // now, past times included. Example: with now at 13:30, moving 15:00 to 14:20 is
            // important because of the new time.
            if (newTime.before(oneHourFromNow.getTime()) || oldTime.before(oneHourFromNow.getTime())) {
                change.setVigtig(true);
            }

            changes.add(change);
        }

    }
}
