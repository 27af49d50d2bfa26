/*
 * Keeps the change history under the key historik in the SharedPreferences file
 * ssd.android.FSDriver.main.historik, as a Gson JSON list of AendringsBesked. loadFromPrefs hands
 * that file to parseHistory, which replaces entries with the items stamped today or later.
 * saveHistory writes the whole entries list back. With the two-argument constructor, loads and
 * saves act directly on the caller's list.
 */
package ssd.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;

import com.google.gson.Gson;
import ssd.android.FSDriver;
import ssd.android.delrute.AendringsBesked;

public final class HistoryPrefsStore {
   public final Context context;
   
   /**
    * Holds either the caller's list or a new empty one; parseHistory clears and refills it in
    * place instead of replacing it.
    */
   public final ArrayList<AendringsBesked> entries;
   
   public HistoryPrefsStore(FSDriver context, ArrayList<AendringsBesked> history) {
      this.context = context;
      entries = history;
   }
   
   public HistoryPrefsStore(FSDriver context) {
      this.context = context;
      entries = new ArrayList<AendringsBesked>();
   }
   
   public void loadFromPrefs() {
      try {
         SharedPreferences prefs = context.getSharedPreferences("ssd.android.FSDriver.main.historik", Context.MODE_PRIVATE);
         parseHistory(prefs);
      } catch(Exception | AssertionError e) {
         // history that cannot be read is ignored
      }
   }
   
   /**
    * An empty or missing value makes Gson return null and leaves entries untouched. Malformed JSON
    * throws from this method to its caller, which loadFromPrefs absorbs.
    */
   public void parseHistory(SharedPreferences prefs) {
      Gson serializer = new Gson();
      String json = "";
      try {
         json = prefs.getString("historik", "");
      } catch (Exception ex) {
         // keep the empty history
      }
      ArrayList<AendringsBesked> savedHistory = serializer.fromJson(json, new HistoryPrefsListType().getType()); 
      
      if (savedHistory != null) {
         entries.clear();
         
         // The cutoff is today at 00:00:00.000 local time.
         Calendar firstTimeInHistory = Calendar.getInstance();
         firstTimeInHistory.set(Calendar.HOUR_OF_DAY, 0);
         firstTimeInHistory.set(Calendar.MINUTE, 0);
         firstTimeInHistory.set(Calendar.SECOND, 0);
         firstTimeInHistory.set(Calendar.MILLISECOND, 0);
         
         // Skip history items that are older than today
         for (AendringsBesked besked : savedHistory)
            if (besked.getTidspunkt().before(firstTimeInHistory.getTime()))
               continue;
            else
               entries.add(besked);
      }
   }
   
   public void saveHistory() {
      try {
         // Preference file initialization
         SharedPreferences prefs = context.getSharedPreferences("ssd.android.FSDriver.main.historik", Context.MODE_PRIVATE);
         SharedPreferences.Editor prefsEdit = prefs.edit();
         
         Gson serializer = new Gson();
         // Writes every entry now in the list, including any added since the last load.
         prefsEdit.putString("historik", serializer.toJson(entries));
         
         prefsEdit.apply();
      } catch(Exception | AssertionError e) {
         // history that cannot be written is ignored
      }
   }
}
