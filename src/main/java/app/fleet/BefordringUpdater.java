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

import ssd.android.FSDriver;
import ssd.android.befordring.Befordring;
import ssd.android.befordring.BefordringsStatus;
import ssd.android.befordring.BefordringsStopType;
import ssd.android.delrute.AendringsBesked;
import ssd.android.delrute.AendringsType;
import ssd.android.delrute.BeskedFraFS;
import ssd.android.delrute.BeskedResultat;
import ssd.android.delrute.DelRute;

public final class BefordringUpdater {
    public static void applyBefordringChange(SoapObject createSoap, DelRute d, LinkedList<AendringsBesked> changes, Context context) {
        try {
            int befordringsId = Integer.parseInt(createSoap.getPropertyAsString("BefordringsId"));
            BefordringsStopType stopType = BefordringsStopType.fromString(createSoap.getPropertyAsString("StopType"));
            Iterator<Befordring> iterator = d.getBefordringer().iterator();

            while (iterator.hasNext()) {
                Befordring b = (Befordring)iterator.next();
                // One ride id can occur with more than one stop type, so the id and the stop type
                // together identify the entry to update.
                if (b.getBefordringsId() == befordringsId && b.getStopType() == stopType) {
                    readBefordring(createSoap, b, changes, false, context);
                    return;
                }
            }

            // new ride
            Befordring b = new Befordring(d);
            // Read as a new ride, so no time or status change messages are produced.
            // readBefordring catches its own exceptions, so the ride is added even if only some
            // fields were read.
            readBefordring(createSoap, b, changes, true, context);
            d.getBefordringer().add(b);

            // ensure a message is generated - unless this is the same new ride or delrute a previous update already reported
            boolean notify = true;
            // Stops at the first NyDelRute message for this delrute, or the first message of any
            // type with the same ride id.
            for (AendringsBesked change : changes) {
                if (change.getAendringsType() == AendringsType.NyDelRute
                        && b.getDelRute().getId() == change.getDelRuteId()) {
                    notify = false;
                    break;
                }
                if (befordringsId == change.getBefordringsId()) {
                    notify = false;
                    break;
                }
            }
            if (notify) {
                changes.add(new AendringsBesked("Ny tur",
                        "Ny tur modtaget: " + (b.getStopType() == BefordringsStopType.bstOp ? "opsamling kl. " : "aflevering kl. ")
                                + DateFormatUtils.formatDate(context, b.getTidspunkt()) + " (" + b.getNavn() + ")", d.getId(), b.getBefordringsId(), AendringsType.NyBefordring));
            }
        } catch (Exception e) {
            int level = FSDriver.logLevel;
        }
    }

    public static void readBefordring(SoapObject createSoap, Befordring b, LinkedList<AendringsBesked> changes, boolean isNewRide, Context context) {
        try {
            // Fields are set in order; any exception stops reading, and the fields already set
            // keep their new values.
            b.setBefordringsId(Integer.parseInt(createSoap.getPropertyAsString("BefordringsId")));
            b.setStopType(BefordringsStopType.fromString(createSoap.getPropertyAsString("StopType")));
            b.setNavn(getStringProperty(createSoap, "Navn"));
            b.setMobilitet(getStringProperty(createSoap, "Mobilitet"));
            b.setMobilitetsBogstav(getStringProperty(createSoap, "MobilitetsBogstav"));
            b.setNoter(getStringProperty(createSoap, "Noter"));
            b.setDestination(getStringProperty(createSoap, "Destination"));
            b.setGade(getStringProperty(createSoap, "Gade"));
            b.setHusnr(getStringProperty(createSoap, "Husnr"));
            b.setEtage(getStringProperty(createSoap, "Etage"));
            b.setPostnr(getStringProperty(createSoap, "PostNr"));
            b.setBynavn(getStringProperty(createSoap, "ByNavn"));
            b.setLatitude(Double.valueOf(createSoap.getPropertyAsString("Latitude")));
            b.setLongitude(Double.valueOf(createSoap.getPropertyAsString("Longitude")));
            b.setAdresseLatitude(Double.valueOf(createSoap.getPropertyAsString("AdresseLatitude")));
            b.setAdresseLongitude(Double.valueOf(createSoap.getPropertyAsString("AdresseLongitude")));
            b.setOpsamlingLatitude(Double.valueOf(createSoap.getPropertyAsString("OpsamlingLatitude")));
            b.setOpsamlingLongitude(Double.valueOf(createSoap.getPropertyAsString("OpsamlingLongitude")));
            b.setPersonTelefon(getStringProperty(createSoap, "PersonTelefon"));
            b.setDestTelefon(getStringProperty(createSoap, "DestTelefon"));
            // Captured before the Tidspunkt setters run, so the comparison below is between the
            // stored time and the one just read. For a ride without a time yet, no time message is
            // made.
            Date oldTime = b.getTidspunkt();
            b.setTidspunktOensket(parseDateProperty(createSoap, "Tidspunkt"));
            b.setTidspunktPlan(parseDateProperty(createSoap, "TidspunktPlan"));
            if (oldTime != null && b.getTidspunkt() != null) {
                addTimeChangeMessage(b, changes, isNewRide, oldTime, b.getTidspunkt(), context);
            }

            // The status message must be built before setBefordringsStatus, because it compares
            // the new status with the stored one.
            BefordringsStatus status = BefordringsStatus.fromString(createSoap.getPropertyAsString("BefordringStatus"));
            addStatusChangeMessage(b, changes, isNewRide, status, context);
            b.setBefordringsStatus(status);
        } catch (Exception e) {
            int level = FSDriver.logLevel;
        }
    }

    public static void readDelRute(SoapObject element, DelRute d, LinkedList<AendringsBesked> changes, Context context) {
        try {
            d.setId(Integer.parseInt(element.getPropertyAsString("DelruteId")));
            d.setTekst(getStringProperty(element, "DelruteOverskrift"));
            d.setBeskedResultat(BeskedResultat.fromString(getStringProperty(element, "BeskedResultat")));
            d.setBeskedFraFS(BeskedFraFS.fromString(getStringProperty(element, "Besked")));
            // DelruteNote is optional and defaults to ""; the other properties must be present, or
            // getStringProperty throws and the rest is skipped.
            d.setNote(element.propertyIndex("DelruteNote") != null ? getStringProperty(element, "DelruteNote") : "");
            // The ride data is read from the same element as the delrute.
            applyBefordringChange(element, d, changes, context);
        } catch (Exception e) {
            int level = FSDriver.logLevel;
        }
    }

    @SuppressLint("SimpleDateFormat")
    public static Date parseDateProperty(SoapObject soapObject, String name) throws ParseException {
        DateFormat df;
        // The XXX offset pattern is only used on API level 24 and above. Below that, the text is
        // parsed without an offset, in the device's default time zone.
        if (Build.VERSION.SDK_INT >= 24) {
            df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        } else {
            df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        }
        return df.parse(soapObject.getPropertyAsString(name));
    }

    public static Integer parseIntProperty(SoapObject soapObject, String name) {
        return Integer.parseInt(soapObject.getPropertyAsString(name));
    }

    /**
     * Throws if the property is missing. A nested SoapObject or a null value gives "" rather than
     * null.
     */
    public static String getStringProperty(SoapObject soapObject, String name) {
        Integer idx = soapObject.propertyIndex(name);
        if (idx == null) {
            throw new RuntimeException("illegal property: ".concat(name));
        } else {
            PropertyInfo pi = (PropertyInfo)soapObject.properties.elementAt(idx);
            return pi.type == SoapObject.class ? "" : (pi.value != null ? pi.value.toString() : "");
        }
    }

    public static void addStatusChangeMessage(Befordring b, LinkedList<AendringsBesked> changes, boolean isNewRide, BefordringsStatus newStatus, Context context) {
        Date now = new Date();
        // Only for existing rides whose status changed and whose time is no more than 900000 ms
        // (15 minutes) in the past. For example, a ride at 10:00 still gets a message at 10:14 but
        // not at 10:16. getTidspunkt must not be null here.
        if (!isNewRide && newStatus != b.getBefordringsStatus() && b.getTidspunkt().getTime() >= now.getTime() - 900000L) {
            String text = "Turen " + (b.getStopType() == BefordringsStopType.bstOp ? "med opsamling kl. " : "med aflevering kl. ") + DateFormatUtils.formatDate(context, b.getTidspunkt()) + " (" + b.getNavn() + ")";
            String msg;
            String title;
            // Afbestilt and Forgaeves count as cancelled; any other new status is reported as
            // rebooked. Both use the BefordringAflyst type.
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

            AendringsBesked change = new AendringsBesked(title, msg, b.getDelRute().getId(), b.getBefordringsId(), AendringsType.BefordringAflyst);
            if (newStatus == BefordringsStatus.bsAfbestilt || newStatus == BefordringsStatus.bsForgaeves) {
                Calendar twoHoursFromNow = Calendar.getInstance();
                // Field 12 is Calendar.MINUTE, so this is 60 minutes from now. Cancellations of
                // rides before that point, including ones already past, are marked important.
                twoHoursFromNow.add(12, 60);
                if (b.getTidspunkt().before(twoHoursFromNow.getTime())) {
                    change.setVigtig(true);
                }
            }

            changes.add(change);
        }

    }

    public static void addTimeChangeMessage(Befordring b, LinkedList<AendringsBesked> changes, boolean isNewRide, Date oldTime, Date newTime, Context context) {
        // Changes of 60000 ms (one minute) or less are ignored. For example, 10:00 to 10:01 gives
        // no message, but 10:00 to 10:02 does.
        if (!isNewRide && Math.abs(newTime.getTime() - oldTime.getTime()) > 60000L) {
            String msg = "Tid ændret til " + DateFormatUtils.formatDate(context, newTime) + (b.getStopType() == BefordringsStopType.bstOp ? " for opsamling af " : " for aflevering af ") + b.getNavn() + "(før: " + DateFormatUtils.formatDate(context, oldTime) + ")";
            AendringsBesked change = new AendringsBesked("Ny tid", msg, b.getDelRute().getId(), b.getBefordringsId(), AendringsType.NyTidPaaBefordring);
            Calendar oneHourFromNow = Calendar.getInstance();
            // 60 minutes from now. The change is important if either the old or the new time falls
            // before it.
            oneHourFromNow.add(12, 60);
            if (newTime.before(oneHourFromNow.getTime()) || oldTime.before(oneHourFromNow.getTime())) {
                change.setVigtig(true);
            }

            changes.add(change);
        }

    }
}
