package ssd.android.preferences;

import java.util.Date;

import json.JsonLongNode;
import json.ValueReader;

public final class DateDeserializer implements ValueReader {

   @Override
   public Date deserialize(JsonLongNode src) {
      // Rebuilds a Date from epoch milliseconds; a null node gives null.
      return src == null ? null : new Date(src.getValue());
   }
}
