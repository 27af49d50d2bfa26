/*
 * Turns a JSON number of milliseconds since the epoch back into a Date for Gson, the form
 * DateSerializer writes; a null element gives a null Date.
 */
package ssd.android.preferences;

import java.util.Date;

import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

public final class DateDeserializer implements JsonDeserializer<Date> {

   @Override
   public Date deserialize(JsonElement src, Type typeOfT, JsonDeserializationContext context) {
      return src == null ? null : new Date(src.getAsLong());
   }
}
