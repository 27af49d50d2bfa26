/*
 * Reads a change history from fsdriver_historik.properties in the app's files directory. The
 * historik property holds a Gson JSON list of AendringsBesked, and loadHistory replaces the public
 * history list with the entries stamped today or later. A missing file or any error before parsing
 * leaves the list unchanged.
 */
package ssd.android.preferences;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import com.google.gson.Gson;
import ssd.android.FSDriver;
import ssd.android.delrute.AendringsBesked;

public final class HistoryFileStore {
   
   public final String path;
   /**
    * loadHistory refills this list in place, and clears it only when parsing yields a non-null
    * list.
    */
   public final ArrayList<AendringsBesked> history = new ArrayList<AendringsBesked>();   

   public HistoryFileStore(FSDriver fsDriver) {
      path = fsDriver.getFilesDir().getPath() + "/fsdriver_historik.properties";
   }
   
   public void loadHistory() {
      FileInputStream historyFile = null;
      try {
         List<AendringsBesked> savedHistory = null;
         Properties props = new Properties(); 
         historyFile = new FileInputStream(path);
         props.load(historyFile);
         
         Gson serializer = new Gson();
         String json = "";
         try {
            json = props.getProperty("historik", "");
         } catch (Exception ex) {
            // keep the empty history
         }
         // Gson returns null for an empty string, so an empty or missing historik property leaves
         // history untouched.
         savedHistory = serializer.fromJson(json, new HistoryListType().getType()); 
         if (savedHistory != null) {
            history.clear();
            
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
                  history.add(besked);
         }
         
      } catch(Exception | AssertionError e) {
         // history that cannot be read is ignored
      } finally {
         try {
            historyFile.close();
         } catch(Exception | AssertionError ex) {
            // nothing to close
         }
      }
   }   
}
