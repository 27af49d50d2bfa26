/*
 * Overlays settings from fsdriver.properties in the app's files directory onto a new
 * AppPreferences. For each setting whose plain or prefixed key is in the file, applyPropertyEntry
 * picks a typed reader by the class of the setting's default. That reader takes the .locked,
 * .default and .managed companion keys and then the value itself, in that order. Any field whose
 * key is missing, or whose number or enum text does not parse, keeps its current value. Settings
 * with no key in the file are left as AppPreferences created them.
 */
package ssd.android.preferences;

import android.content.Context;

import java.io.FileInputStream;
import java.util.Properties;


public final class PropertiesFileStore {
   
   /**
    * Created in the constructor; loadProperties writes the values from the file into its settings.
    */
   public final AppPreferences store;
   public final String path;
   
   public PropertiesFileStore(Context base) {
      path = base.getFilesDir().getPath() + "/fsdriver.properties";
      store = new AppPreferences(base);
   }
   
   /**
    * A missing or unreadable file fails before the loop, so every setting keeps its value.
    */
   public void loadProperties() {
      FileInputStream propsFile = null;
      try {
         Properties props = new Properties(); 
         propsFile = new FileInputStream(path);
         props.load(propsFile);
         // Example: for a setting with key k, either k or ssd.android.FSDriver.pref.k in the file
         // triggers the apply step.
         for (Setting entry: store.settingsByKey.values()) {
            if (props.containsKey(entry.key))
               applyPropertyEntry(props, entry);
            else if (props.containsKey("ssd.android.FSDriver.pref." + entry.key))
               applyPropertyEntry(props, entry);
         }
      } catch(Exception e) {
         // properties that cannot be read are ignored
      } finally {
         try {
            propsFile.close();
         } catch(Exception ex) {
            // nothing to close
         }
      }
   }   
   
   public static void applyPropertyEntry(Properties props, Setting setting) {
      try {
         String key;
         
         Object defaultValue = setting.defaultValue;
         
         key = setting.key;
         // The class of the default value decides the parser. A default of any other class matches
         // no branch and the setting is left as it was; a null default throws and is absorbed
         // below.
         Class<?> type = defaultValue.getClass();
         // A key with the package prefix takes precedence over the plain key
         String prefixedKey = "ssd.android.FSDriver.pref." + key;
         if (props.containsKey(prefixedKey))
            key = prefixedKey;
         
         if (type == String.class) {
            applyStringEntry(props, key, setting);
         } else if (type == Integer.class) {
            applyIntEntry(props, key, setting);
         } else if (type == Float.class) {
            applyFloatEntry(props, key, setting);
         } else if (type == Boolean.class) {
            applyBooleanEntry(props, key, setting);
         } else if (type.isEnum()) {
            applyEnumEntry(props, key, setting);
         }
      } catch (Exception e) {
         // the setting keeps its current values
      }
   }

   public static void applyBooleanEntry(Properties props, String key, Setting setting) {
      // Both the default and the value come from readValue here, so present text other than true
      // turns them false instead of keeping them.
      boolean readOnly = readValue(props, key + ".locked", setting.readOnly);
      setting.readOnly = readOnly;

      boolean defaultValue = readValue(props, key + ".default", (Boolean) setting.defaultValue);
      setting.defaultValue = defaultValue;
      boolean managed = readValue(props, key + ".managed", setting.managed);
      setting.managed = managed;
      boolean value = readValue(props, key, (Boolean) setting.value);
      // The value is set last, through setValue, after readOnly, the default and managed have been
      // updated from the file.
      setting.setValue(value);
   }

   public static void applyEnumEntry(Properties props, String key, Setting setting) {
      boolean readOnly = readValue(props, key + ".locked", setting.readOnly);
      setting.readOnly = readOnly;

      String defaultKey = key + ".default";
      @SuppressWarnings("unchecked")
      Enum defaultValue = (Enum) setting.defaultValue;
      try {
         String storedDefault = props.getProperty(defaultKey, String.valueOf(defaultValue));
         // Enum.valueOf needs the exact constant name, so an unknown or differently cased name
         // throws and the current default stays; getDeclaringClass gives the enum type even for a
         // constant with its own body.
         defaultValue = Enum.valueOf(defaultValue.getDeclaringClass(), storedDefault);
      } catch(Exception ex) {
         // keep the current default
      }
      setting.defaultValue = defaultValue;
      
      boolean managed = readValue(props, key + ".managed", setting.managed);
      setting.managed = managed;

      @SuppressWarnings("unchecked")
      Enum value = (Enum) setting.value;
      try {
         String storedValue = props.getProperty(key, String.valueOf(value));
         value = Enum.valueOf(value.getDeclaringClass(), storedValue);
      } catch(Exception ex) {
         // keep the current value
      }
      
      setting.setValue(value);
   }

   public static void applyFloatEntry(Properties props, String key, Setting setting) {
      boolean readOnly = readValue(props, key + ".locked", setting.readOnly);
      setting.readOnly = readOnly;

      String defaultKey = key + ".default";
      float defaultValue = (Float) setting.defaultValue;
      try {
         String storedDefault = props.getProperty(defaultKey, String.valueOf(defaultValue));
         // Example: a .default of 2.5 sets the default to 2.5f, while abc throws and the current
         // default is kept.
         defaultValue = Float.parseFloat(storedDefault);
      } catch(Exception ex) {
         // keep the current default
      }
      setting.defaultValue = defaultValue;
      
      boolean managed = readValue(props, key + ".managed", setting.managed);
      setting.managed = managed;

      float value = (Float) setting.value;
      try {
         String storedValue = props.getProperty(key, String.valueOf(value));
         value = Float.parseFloat(storedValue);
      } catch(Exception ex) {
         // keep the current value
      }
      
      setting.setValue(value);
   }

   public static void applyIntEntry(Properties props, String key, Setting setting) {
      boolean readOnly = readValue(props, key + ".locked", setting.readOnly);
      setting.readOnly = readOnly;

      String defaultKey = key + ".default";
      int defaultValue = (Integer) setting.defaultValue;
      try {
         String storedDefault = props.getProperty(defaultKey, String.valueOf(defaultValue));
         // Integer.parseInt accepts only a plain decimal within int range, so 3.0 or 3000000000
         // throws and the current default is kept.
         defaultValue = Integer.parseInt(storedDefault);
      } catch(Exception ex) {
         // keep the current default
      }
      setting.defaultValue = defaultValue;
      
      boolean managed = readValue(props, key + ".managed", setting.managed);
      setting.managed = managed;

      int value = (Integer) setting.value;
      try {
         String storedValue = props.getProperty(key, String.valueOf(value));
         value = Integer.parseInt(storedValue);
      } catch(Exception ex) {
         // keep the current value
      }
      
      setting.setValue(value);
   }

   public static void applyStringEntry(Properties props, String key, Setting setting) {
      boolean readOnly = readValue(props, key + ".locked", setting.readOnly);
      setting.readOnly = readOnly;
      String defaultKey = key + ".default";
      String defaultValue = (String) setting.defaultValue;
      try {
         // Strings need no parsing, so any present key replaces the current default, even one with
         // an empty value.
         defaultValue = props.getProperty(defaultKey, defaultValue);
      } catch(Exception ex) {
         // keep the current default
      }
      setting.defaultValue = defaultValue;
      
      boolean managed = readValue(props, key + ".managed", setting.managed);
      setting.managed = managed;
      
      String value = (String) setting.value;
      try {
         value = props.getProperty(key, value);
      } catch(Exception ex) {
         // keep the current value
      }
      
      setting.setValue(value);
   }

   /** A boolean entry; a missing key gives the fallback. */
   private static boolean readValue(Properties props, String key, boolean fallback) {
      // Only the word true, in any letter case and after trimming, gives true; a present key with
      // any other text gives false, not the fallback.
      return props.containsKey(key) ? Boolean.parseBoolean(props.getProperty(key).trim()) : fallback;
   }

}
