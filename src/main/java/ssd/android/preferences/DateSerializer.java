package ssd.android.preferences;

import java.util.Date;

import json.JsonLong;
import json.ValueWriter;

public final class DateSerializer implements ValueWriter {
   /**
    * Writes a Date as its epoch milliseconds; a null Date gives null.
    */
   @Override public JsonLong serialize(Object src) { 
      Date d = (Date) src;
      return d == null ? null : new JsonLong(Long.valueOf(d.getTime()));
   }
}
