package ssd.android.preferences;

import java.util.ArrayList;

import ssd.android.delrute.AendringsBesked;
import com.google.gson.reflect.TypeToken;

/** Captures the generic list type used when reading the history preferences. */
public final class HistoryPrefsListType extends TypeToken<ArrayList<AendringsBesked>> {
   /**
    * Instances exist only so their type field can be read when parsing.
    */
   public HistoryPrefsListType() { }
}
