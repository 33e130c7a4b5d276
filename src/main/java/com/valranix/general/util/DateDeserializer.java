/*
 * Gson deserializer that turns US-locale month-name date strings into Date objects. It tries a
 * 12-hour pattern with an AM/PM marker first and a 24-hour pattern second. A string that matches
 * neither pattern yields null and a debug log instead of an exception.
 */
package com.valranix.general.util;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This custom deserializer turn the date string into a date object.
 */
public class DateDeserializer
        implements JsonDeserializer<Date> {

    private static final String TAG = "DateDeserializer";

    @Override
    public Date deserialize(JsonElement jsonElement, Type typeOfT,
                            JsonDeserializationContext context) throws JsonParseException {
        String dateStrValue = jsonElement.getAsString();
        Date date = null;

        try {
            DateFormat dateFormat12Hour =
                    new SimpleDateFormat("MMM dd, yyyy h:mm:ss a", Locale.US);

            date = dateFormat12Hour.parse(dateStrValue);
        } catch (ParseException e) {
            // A value without an AM/PM marker fails the first pattern and lands here, so 24-hour
            // timestamps still parse.
            try {
                DateFormat dateFormat24Hour =
                        new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.US);
                date = dateFormat24Hour.parse(dateStrValue);
            } catch (ParseException fallbackException) {
                Log.d(TAG, "Deserialize date failed: " + dateStrValue);
            }
        }

        // Null on failure means the Date field being filled stays null rather than aborting the
        // whole JSON parse.
        return date;
    }
}
