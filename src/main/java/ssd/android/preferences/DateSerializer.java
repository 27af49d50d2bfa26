/*
 * Writes a Date for Gson as a JSON number holding its milliseconds since the epoch, which
 * DateDeserializer reads back; a null Date gives null.
 */
package ssd.android.preferences;

import java.util.Date;

import java.lang.reflect.Type;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

public final class DateSerializer implements JsonSerializer<Date> {
   @Override public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) { 
      return src == null ? null : new JsonPrimitive(Long.valueOf(src.getTime()));
   }
}
