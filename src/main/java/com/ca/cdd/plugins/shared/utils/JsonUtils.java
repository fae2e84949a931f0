/*
 * Parses a byte stream as UTF-8 JSON with json-simple and casts the root to an object or an array.
 * The reader wrapping the stream is never closed here, so the caller still owns the stream.
 */
package com.ca.cdd.plugins.shared.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JsonUtils {

    private static Object parse (InputStream inputStream) throws IOException, ParseException {
        return new JSONParser ().parse (new InputStreamReader (inputStream, StandardCharsets.UTF_8));
    }

    /**
     * A root of the other kind, or a bare scalar, fails with ClassCastException rather than a
     * parse error.
     */
    public static JSONObject jsonObjectFromInputStream (InputStream inputStream) throws IOException, ParseException {
        return (JSONObject) parse (inputStream);
    }

    public static JSONArray jsonArrayFromInputStream (InputStream inputStream) throws IOException, ParseException {
        return (JSONArray) parse (inputStream);
    }
}
