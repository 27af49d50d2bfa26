package ssd.android.preferences;

import java.util.ArrayList;

import app.typeref.TypeReference;

/** Captures the generic list type used when reading the saved routes. */
public final class DelRuteListType extends TypeReference<ArrayList<FSDriverSharedState.DelRuteWrapper>> {
   /**
    * Instances exist only so their type field can be read when parsing.
    */
   public DelRuteListType() { }
}
