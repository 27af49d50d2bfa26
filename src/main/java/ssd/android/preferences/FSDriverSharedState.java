/*
 * saveState wraps each route with a copy of its befordringer list and serializes the wrappers and
 * the check-in record with Gson, then stamps the save time and file version 1; restoreState
 * reverses this. BefordringerFieldFilter drops the befordringer field from each route's own JSON,
 * so the wrapper carries that list separately. On restore the list is added back to the route and
 * each Befordring is pointed at that route. The stored file version picks the Gson setup, and any
 * failure in either direction is swallowed. A restore that fails midway can leave routes already
 * appended to the caller's list.
 */
package ssd.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;


import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import app.delivery.ui.RouteList;
import ssd.android.delrute.CheckInRecord;
import ssd.android.befordring.Befordring;
import ssd.android.delrute.DelRute;

/**
 * Saves the route list and the check-in record to one SharedPreferences file and restores them only when
 * they were saved on the same calendar day.
 */
public final class FSDriverSharedState {
   /**
    * Opens the SharedPreferences file ssd.android.FSDriver.main.state in both restoreState and
    * saveState.
    */
   public final Context context;

   public FSDriverSharedState(Context base) {
      this.context = base;
   }

   /**
    * Pairs a route with its befordringer list, because the filter skips that field in the route's
    * own JSON; Gson fills both fields by reflection on restore.
    */
   public static class DelRuteWrapper {
      DelRute wrappedDelRute;
      List<Befordring> wrappedBefordringer;
   }

   
   /**
    * Appends the saved routes to delrutelist and copies the saved check-in state into
    * checkInRecord, but only when the save timestamp falls on today; a missing timestamp reads as
    * 0, which is not today, so nothing is restored.
    */
   public void restoreState(CheckInRecord checkInRecord, RouteList delrutelist) {
      try {
         SharedPreferences prefs = context.getSharedPreferences("ssd.android.FSDriver.main.state", Context.MODE_PRIVATE);
                  
         long savedDate = prefs.getLong("saved_delruteliste_date", 0L);
         if (!DateUtils.isToday(savedDate))
               return;
         
         // Files written without a version key read as 0, which selects the Gson setup without the
         // Date adapters.
         int fileVersion = prefs.getInt("fsdriver_fileversion", 0);
         Gson serializer = createSerializer(fileVersion);

         String json = prefs.getString("saved_delruteliste", "");
         if (!"".equals(json)) {
            // Example: two saved wrappers give two routes appended in saved order, and a wrapper
            // whose route is null is skipped.
            List<DelRuteWrapper> wrapped = serializer.fromJson(json, new DelRuteListType().getType());
            for (DelRuteWrapper wrapper : wrapped)
               if (wrapper.wrappedDelRute != null) {
                  delrutelist.add(wrapper.wrappedDelRute);
                  // A null saved list makes addAll throw, which ends the restore in the catch
                  // below; otherwise each Befordring is re-linked to this restored route object.
                  wrapper.wrappedDelRute.getBefordringer().addAll(wrapper.wrappedBefordringer);
                  for (Iterator<Befordring> iterator = wrapper.wrappedDelRute.getBefordringer().iterator(); iterator.hasNext();)
                     iterator.next().setDelRute(wrapper.wrappedDelRute);
               }
         }

         json = prefs.getString("saved_fsdriverstate", "");
         if (!"".equals(json)) {
            if (fileVersion >= 1) {
               // Only the state field is copied from the parsed record; the caller's record object
               // itself is kept.
               CheckInRecord saved = serializer.fromJson(json, CheckInRecord.class);
               checkInRecord.state = saved.state;
            } else {
               // Older files are parsed, but their state is not taken over
               serializer.fromJson(json, Object.class);
            }
            // Even after a same-day restore, a check-in record dated another day is cleared; a null date
            // keeps it.
            Date recordDate = checkInRecord.getDate();
            if (recordDate != null && !DateUtils.isToday(recordDate.getTime()))
               checkInRecord.clear();
         }
      } catch(Exception | AssertionError e) {
         // state that cannot be read is ignored
      }
   }
   
   /**
    * Each route's befordringer are copied into a new list for its wrapper. All four keys go into
    * one editor, and apply() stores them together in the background.
    */
   public void saveState(CheckInRecord checkInRecord, RouteList delrutelist) {
      try {
         List<DelRuteWrapper> wrapped = new ArrayList<DelRuteWrapper>();
         for (DelRute delRute : delrutelist) {
            DelRuteWrapper wrapper = new DelRuteWrapper();
            wrapper.wrappedDelRute = delRute;
            wrapper.wrappedBefordringer = new ArrayList<Befordring>(delRute.getBefordringer());
            wrapped.add(wrapper);
         }
         
         SharedPreferences.Editor prefs = context.getSharedPreferences("ssd.android.FSDriver.main.state", Context.MODE_PRIVATE).edit();
         // Saving always uses version 1, so Date fields are written as milliseconds and the
         // version-1 reader is chosen on restore.
         Gson serializer = createSerializer(1);
         prefs.putString("saved_delruteliste", serializer.toJson(wrapped));
         prefs.putString("saved_fsdriverstate", serializer.toJson(checkInRecord));         
         // restoreState checks this time with DateUtils.isToday, so state saved on an earlier day
         // is dropped on the next read.
         prefs.putLong("saved_delruteliste_date", Calendar.getInstance().getTimeInMillis());
         prefs.putInt("fsdriver_fileversion", 1);
         prefs.apply();
      } catch(Exception | AssertionError e) {
         // state that cannot be written is ignored
      }
   }
   
   /**
    * Both setups skip the befordringer field; version 1 and higher also registers the Date
    * adapters, so dates travel as milliseconds, while lower versions keep Gson's default Date
    * handling.
    */
   public static Gson createSerializer(int fileVersion) {
      if (fileVersion >= 1) {
         DateSerializer dateSerializer = new DateSerializer();
         DateDeserializer dateDeserializer = new DateDeserializer();
         GsonBuilder builder = new GsonBuilder();
         builder.setExclusionStrategies(new BefordringerFieldFilter());
         builder.registerTypeAdapter(Date.class, dateSerializer);
         builder.registerTypeAdapter(Date.class, dateDeserializer);
         return builder.create(); 
      } else {
         GsonBuilder builder = new GsonBuilder();
         builder.setExclusionStrategies(new BefordringerFieldFilter());
         return builder.create(); 
      }
   }
   
   // Leaves out the befordringer field; they are stored separately in DelRuteWrapper
   public static final class BefordringerFieldFilter implements ExclusionStrategy {
      @Override public boolean shouldSkipField(FieldAttributes attributes) {
         // Matches by field name only, so a field called befordringer in any serialized class is
         // skipped.
         return "befordringer".equals(attributes.getName());
      }

      @Override public boolean shouldSkipClass(Class<?> clazz) {
         return false;
      }
   }
}
