/*
 * A change notice holding a title, message text, sub-route id, transport id, change type, creation
 * time and an importance flag. It implements Parcelable so lists of notices can travel in an
 * Intent extra, as HistorikActivity reads them under "HISTORIK". writeToParcel and the Parcel
 * constructor must keep the same field order, or every field after a mismatch is read wrongly.
 */
package ssd.android.delrute;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class AendringsBesked implements Parcelable {

    // -------------------------------------------------------------------------------------------------------
    // parcelable implementation
    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(besked);
        dest.writeString(titel);
        dest.writeInt(delRuteId);
        dest.writeInt(befordringsId);
        // Stored as epoch milliseconds; tidspunkt is never null because both constructors assign
        // it.
        dest.writeLong(tidspunkt.getTime());
        // The change type is written by name so that a null type can travel as a null string.
        dest.writeString(aendringsType == null ? null : aendringsType.name());
        // Written as 1 or 0; the reader treats any nonzero value as true.
        dest.writeInt(vigtig ? 1 : 0);
    }

    /**
     * Reads in exactly the order writeToParcel writes: besked, titel, delRuteId, befordringsId,
     * the timestamp, the change type by name, then vigtig.
     */
    public AendringsBesked(Parcel in) {
        besked = in.readString();
        titel = in.readString();
        delRuteId = in.readInt();
        befordringsId = in.readInt();
        tidspunkt = new Date(in.readLong());
        String type = in.readString();
        // valueOf throws IllegalArgumentException for a name with no matching constant, so the
        // names written and the AendringsType constants must match.
        aendringsType = type == null ? null : AendringsType.valueOf(type);
        vigtig = in.readInt() != 0;
    }


    /**
     * Android uses this creator to rebuild instances, for example when getParcelableArrayListExtra
     * reads the list in HistorikActivity.
     */
    public static final Parcelable.Creator<AendringsBesked> CREATOR =
            new Parcelable.Creator<AendringsBesked>() {
                public AendringsBesked createFromParcel(Parcel in) {
                    return new AendringsBesked(in);
                }
                public AendringsBesked[] newArray(int size) {
                    return new AendringsBesked[size];
                }
            };
    // -------------------------------------------------------------------------------------------------------
    private AendringsType aendringsType;

    private final String besked;

    private final String titel;

    private final int delRuteId;

    private final int befordringsId;

    /**
     * The moment of creation, not a time the caller supplies.
     */
    private final Date tidspunkt;

    private boolean vigtig;

    /**
     * The parameters come as titel then besked, which is the reverse of the field and parcel
     * order; swapping the arguments silently swaps the texts.
     */
    public AendringsBesked(String titel, String besked, int delRuteId, int befordringsId, AendringsType aendringsType) {
        this.aendringsType = aendringsType;
        this.besked = besked;
        this.titel = titel;
        this.delRuteId = delRuteId;
        this.befordringsId = befordringsId;
        this.tidspunkt = new Date();
        this.vigtig = false;
    }

    public AendringsType getAendringsType() {
        return aendringsType;
    }

    public int getBefordringsId() {
        return befordringsId;
    }

    public String getBesked() {
        return besked;
    }

    public int getDelRuteId() {
        return delRuteId;
    }

    public Date getTidspunkt() {
        // Returns the stored Date itself, so a caller that changes it changes this notice.
        return tidspunkt;
    }

    public String getTitel() {
        return titel;
    }

    public boolean isVigtig() {
        return vigtig;
    }

    public void setVigtig(boolean vigtig) {
        this.vigtig = vigtig;
    }

}
