package ssd.android.preferences;

import java.util.ArrayList;

import com.google.gson.reflect.TypeToken;

/** Captures the generic list type used when reading the saved routes. */
public final class DelRuteListType extends TypeToken<ArrayList<FSDriverSharedState.DelRuteWrapper>> {
   /**
    * Instances exist only so their type field can be read when parsing.
    */
   public DelRuteListType() { }
}
