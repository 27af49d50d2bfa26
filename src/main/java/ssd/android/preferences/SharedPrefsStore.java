/*
 * Loads and saves every setting of an AppPreferences in the SharedPreferences file
 * ssd.android.FSDriver.main.prefs. Each setting is stored as its value under the key, plus
 * companion entries under key.locked, key.default and key.managed. loadAll reads each setting
 * whose plain or prefixed key exists, dispatching on the class of the default to a typed reader.
 * That reader keeps any field whose entry is missing or stored as another type. saveAll clears the
 * file and writes every setting back under its plain key; failures in either direction are
 * swallowed.
 */
package ssd.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;


public final class SharedPrefsStore {
   public final Context context;
   
   /**
    * Holds either the caller's AppPreferences or a new one; loadAll writes into its settings and
    * saveAll reads from them.
    */
   public final AppPreferences store;
   
   public SharedPrefsStore(Context context, AppPreferences appPreferences) {
      this.context = context;
      store = appPreferences;
   }
   
   public SharedPrefsStore(Context context) {
      this.context = context;
      store = new AppPreferences(context);
   }
   
   /**
    * A setting with neither key in the file keeps its values. A failure inside one setting is
    * absorbed by readEntry, so the loop goes on to the rest.
    */
   public void loadAll() {
      try {
         SharedPreferences prefs = context.getSharedPreferences("ssd.android.FSDriver.main.prefs", Context.MODE_PRIVATE);
         for (Setting entry: store.settingsByKey.values()) {
            if (prefs.contains(entry.key))
               readEntry(prefs, entry);
            else if (prefs.contains("ssd.android.FSDriver.pref." + entry.key))
               readEntry(prefs, entry);
         }
      } catch(Exception e) {
         // preferences that cannot be read are ignored
      }
   }   
   
   public void saveAll() {
      try {
         SharedPreferences prefs = context.getSharedPreferences("ssd.android.FSDriver.main.prefs", Context.MODE_PRIVATE);
         SharedPreferences.Editor prefsEdit = prefs.edit();
         // Clearing first drops keys that no setting writes, prefixed keys included, so after one
         // save only plain keys remain.
         prefsEdit.clear();
         
         for (Setting entry: store.settingsByKey.values())
            putEntry(prefsEdit, entry);
         
         // apply() commits the clear and all the puts as one edit and writes them to disk in the
         // background.
         prefsEdit.apply();
      } catch(Exception e) {
         // preferences that cannot be written are ignored
      }
   }
   
   /**
    * Chooses the plain or prefixed key and the typed reader by the class of the default. A default
    * of another class is left alone; a null default throws and is absorbed here.
    */
   public static void readEntry(SharedPreferences prefs, Setting setting) {
      try {
         String key;
         
         Object defaultValue = setting.defaultValue;

         key = setting.key;
         Class<?> type = defaultValue.getClass();
         // A key with the package prefix takes precedence over the plain key
         String prefixedKey = "ssd.android.FSDriver.pref." + key;
         if (prefs.contains(prefixedKey))
            key = prefixedKey;
         
         if (type == String.class) {
            readStringEntry(prefs, key, setting);
         } else if (type == Integer.class) {
            readIntEntry(prefs, key, setting);
         } else if (type == Float.class) {
            readFloatEntry(prefs, key, setting);
         } else if (type == Boolean.class) {
            readBooleanEntry(prefs, key, setting);
         } else if (type.isEnum()) {
            readEnumEntry(prefs, key, setting);
         }
      } catch(Exception e) {
         // the setting keeps its current values
      }
   }

   public static void readBooleanEntry(SharedPreferences prefs, String key, Setting setting) {
      // The four reads are independent: a missing or wrongly typed entry keeps only its own field,
      // and the other fields are still taken from the file.
      boolean readOnly = readValue(prefs, key + ".locked", setting.readOnly);
      setting.readOnly = readOnly;

      boolean defaultValue = readValue(prefs, key + ".default", (Boolean) setting.defaultValue);
      setting.defaultValue = defaultValue;
      boolean managed = readValue(prefs, key + ".managed", setting.managed);
      setting.managed = managed;
      boolean value = readValue(prefs, key, (Boolean) setting.value);
      setting.setValue(value);
   }

   public static void readEnumEntry(SharedPreferences prefs, String key, Setting setting) {
      boolean readOnly = readValue(prefs, key + ".locked", setting.readOnly);
      setting.readOnly = readOnly;

      String defaultKey = key + ".default";
      @SuppressWarnings("unchecked")
      Enum defaultValue = (Enum) setting.defaultValue;
      try {
         // Enums are stored by toString() and read back with Enum.valueOf, which needs the exact
         // constant name; an unknown name throws and keeps the current default.
         String storedDefault = prefs.getString(defaultKey, defaultValue.toString());
         defaultValue = Enum.valueOf(defaultValue.getDeclaringClass(), storedDefault);
      } catch(Exception ex) {
         // keep the current default
      }
      setting.defaultValue = defaultValue;
      
      boolean managed = readValue(prefs, key + ".managed", setting.managed);
      setting.managed = managed;

      @SuppressWarnings("unchecked")
      Enum value = (Enum) setting.value;
      try {
         String storedValue = prefs.getString(key, value.toString());
         value = Enum.valueOf(value.getDeclaringClass(), storedValue);
      } catch(Exception ex) {
         // keep the current value
      }
      
      setting.setValue(value);
   }

   public static void readFloatEntry(SharedPreferences prefs, String key, Setting setting) {
      boolean readOnly = readValue(prefs, key + ".locked", setting.readOnly);
      setting.readOnly = readOnly;

      String defaultKey = key + ".default";
      float defaultValue = (Float) setting.defaultValue;
      try {
         // getFloat throws ClassCastException for an entry stored as another type, so a 3 written
         // by putInt is not read as 3.0f and the current default stays.
         defaultValue = prefs.getFloat(defaultKey, defaultValue);
      } catch(Exception ex) {
         // keep the current default
      }
      setting.defaultValue = defaultValue;
      
      boolean managed = readValue(prefs, key + ".managed", setting.managed);
      setting.managed = managed;

      float value = (Float) setting.value;
      try {
         value = prefs.getFloat(key, value);
      } catch(Exception ex) {
         // keep the current value
      }
      
      setting.setValue(value);
   }

   public static void readIntEntry(SharedPreferences prefs, String key, Setting setting) {
      boolean readOnly = readValue(prefs, key + ".locked", setting.readOnly);
      setting.readOnly = readOnly;

      String defaultKey = key + ".default";
      int defaultValue = (Integer) setting.defaultValue;
      try {
         // A .default stored as the string 5 is not converted: getInt throws and the current
         // default stays.
         defaultValue = prefs.getInt(defaultKey, defaultValue);
      } catch(Exception ex) {
         // keep the current default
      }
      setting.defaultValue = defaultValue;
      
      boolean managed = readValue(prefs, key + ".managed", setting.managed);
      setting.managed = managed;

      int value = (Integer) setting.value;
      try {
         value = prefs.getInt(key, value);
      } catch(Exception ex) {
         // keep the current value
      }
      
      setting.setValue(value);
   }

   /**
    * A present key that holds a number makes getString throw, so that field keeps its current
    * value; an empty string is taken as it is.
    */
   public static void readStringEntry(SharedPreferences prefs, String key, Setting setting) {
      boolean readOnly = readValue(prefs, key + ".locked", setting.readOnly);
      setting.readOnly = readOnly;

      String defaultKey = key + ".default";
      String defaultValue = (String) setting.defaultValue;
      try {
         defaultValue = prefs.getString(defaultKey, defaultValue);
      } catch(Exception ex) {
         // keep the current default
      }
      setting.defaultValue = defaultValue;
      
      boolean managed = readValue(prefs, key + ".managed", setting.managed);
      setting.managed = managed;
      
      String value = (String) setting.value;
      try {
         value = prefs.getString(key, value);
      } catch(Exception ex) {
         // keep the current value
      }
      
      setting.setValue(value);
   }


   /**
    * Dispatches on the class of the default the same way readEntry does, so each setting is
    * written with the type it will be read back as; a class outside these five writes nothing.
    */
   public static void putEntry(SharedPreferences.Editor prefsEdit, Setting setting) {
      try {
         Object defaultValue = setting.defaultValue;
         
         if (defaultValue.getClass() == String.class) {
            putStringEntry(prefsEdit, setting);
         } else if (defaultValue.getClass() == Integer.class) {
            putIntEntry(prefsEdit, setting);
         } else if (defaultValue.getClass() == Float.class) {
            putFloatEntry(prefsEdit, setting);
         } else if (defaultValue.getClass() == Boolean.class) {
            putBooleanEntry(prefsEdit, setting);
         } else if (defaultValue.getClass().isEnum()) {
            putEnumEntry(prefsEdit, setting);
         }
      } catch (Exception e) {
         // the setting is not written
      }
   }

   public static void putStringEntry(SharedPreferences.Editor prefsEdit, Setting setting) {
      // The value is written under the plain key even when it was loaded from a prefixed one.
      prefsEdit.putString(setting.key, (String) setting.value);

      prefsEdit.putBoolean(new StringBuilder(setting.key).append(".locked").toString(), setting.readOnly);
      prefsEdit.putString(setting.key + ".default", (String) setting.defaultValue);
      prefsEdit.putBoolean(setting.key + ".managed", setting.managed);
   }

   public static void putIntEntry(SharedPreferences.Editor prefsEdit, Setting setting) {
      // Unboxing a null value or default throws NullPointerException. putEntry absorbs it and the
      // rest of this setting is not written, but puts already made for it stay in the edit.
      prefsEdit.putInt(setting.key, (Integer) setting.value);

      prefsEdit.putBoolean(setting.key + ".locked", setting.readOnly);
      prefsEdit.putInt(setting.key + ".default", (Integer) setting.defaultValue);
      prefsEdit.putBoolean(setting.key + ".managed", setting.managed);
   }

   public static void putFloatEntry(SharedPreferences.Editor prefsEdit, Setting setting) {
      prefsEdit.putFloat(setting.key, (Float) setting.value);

      prefsEdit.putBoolean(setting.key + ".locked", setting.readOnly);
      prefsEdit.putFloat(setting.key + ".default", (Float) setting.defaultValue);
      prefsEdit.putBoolean(setting.key + ".managed", setting.managed);
   }

   public static void putBooleanEntry(SharedPreferences.Editor prefsEdit, Setting setting) {
      prefsEdit.putBoolean(setting.key, (Boolean) setting.value);

      prefsEdit.putBoolean(setting.key + ".locked", setting.readOnly);
      prefsEdit.putBoolean(setting.key + ".default", (Boolean) setting.defaultValue);
      prefsEdit.putBoolean(setting.key + ".managed", setting.managed);
   }

   /** A boolean companion value; a missing key or one of another type gives the fallback. */
   private static boolean readValue(SharedPreferences prefs, String key, boolean fallback) {
      try {
         // Example: a .locked entry stored as the string true is not converted, and the fallback
         // is returned.
         return prefs.getBoolean(key, fallback);
      } catch (ClassCastException e) {
         return fallback;
      }
   }

   public static void putEnumEntry(SharedPreferences.Editor prefsEdit, Setting setting) {
      // Enum values are written with toString(), the text readEnumEntry passes to Enum.valueOf.
      prefsEdit.putString(setting.key, ((Enum<?>)setting.value).toString());

      prefsEdit.putBoolean(setting.key + ".locked", setting.readOnly);
      prefsEdit.putString(setting.key + ".default", ((Enum<?>)setting.defaultValue).toString());
      prefsEdit.putBoolean(setting.key + ".managed", setting.managed);
   }


}
