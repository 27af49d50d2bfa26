package ssd.android.preferences;

import java.util.ArrayList;

import ssd.android.delrute.AendringsBesked;
import app.typeref.TypeReference;

/** Captures the generic list type used when reading the history preferences. */
public final class HistoryPrefsListType extends TypeReference<ArrayList<AendringsBesked>> {
   /**
    * Instances exist only so their type field can be read when parsing.
    */
   public HistoryPrefsListType() { }
}
