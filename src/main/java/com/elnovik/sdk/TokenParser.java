/*
 * Reads one JSON object from a stream into a DeviceRecord, copying three known string fields and
 * skipping every other value. The bearerToken value goes to setName and grant_type to setAddress,
 * while expires_on is parsed as a date into a millisecond timestamp.
 */
package com.elnovik.sdk;

import android.util.JsonReader;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class TokenParser implements ResponseParser {
    /**
     * Reads the token fields from a JSON object; unknown fields are skipped.
     */
    public DeviceRecord parseToken(InputStream inputStream) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(inputStream, Xml.Encoding.UTF_8.name()));
        reader.beginObject();
        final String tokenKey = "bearerToken";
        final String tokenExpiryKey = "expires_on";
        final String grantTypeKey = "grant_type";
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
        DeviceRecord deviceRecord = new DeviceRecord();
        while (reader.hasNext()) {
            // A repeated key overwrites the earlier value, and skipValue skips nested objects or
            // arrays under unknown keys whole.
            switch (reader.nextName()) {
                case tokenKey:
                    deviceRecord.setName(reader.nextString());
                    break;
                case tokenExpiryKey:
                    String dateString = reader.nextString();
                    try {
                        Date date = dateFormat.parse(dateString);
                        deviceRecord.setTimestamp(date.getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                        deviceRecord.setTimestamp(0L);
                    }
                    break;
                case grantTypeKey:
                    deviceRecord.setAddress(reader.nextString());
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.close();
        return deviceRecord;
    }

    @Override
    public Object parse(InputStream inputStream) throws IOException {
        return parseToken(inputStream);
    }
}
