/*
 * Adds a listing as member 2001 and publishes it. publish sends the fields to the sale or rent
 * edit method, reads the new id from the reply's data, then sends that id to the batch sale
 * method. call posts each request to the URL in system property zennotia.server and parses the
 * whole reply as one JSON object.
 */
package com.zennotia.mobile.map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** Listings the agent (2001) adds and publishes through the server's publishing API, as the posting screens do. */
public final class Listings {
    private Listings() {
    }

    /** A new listing in zipcode zip (placed at the district's centre), published; returns its hid. */
    public static long publish(String objind, String zip, String name, long price) {
        JsonObject p = new JsonObject();
        p.addProperty("hname", name);
        p.addProperty("zipcode", zip);
        // Any objind other than S is taken as a rental, so its price goes under rental.
        p.addProperty("S".equals(objind) ? "listprice" : "rental", price);
        // Size is derived from price: 1500 gives 20 + 1500 % 17 = 24, 15000 gives 26 and 42000
        // gives 30.
        p.addProperty("totalsize", 20 + price % 17);
        String method = "S".equals(objind) ? "item.publish.edit.sellitem" : "item.publish.edit.rentitem";
        JsonObject saved = call(method, p).getAsJsonObject("data");
        long hid = saved.get("ehid").getAsLong();
        JsonObject sale = new JsonObject();
        // The id goes as a one-element JSON array of strings, such as ["42"].
        sale.add("hid", JsonParser.parseString("[\"" + hid + "\"]"));
        call("item.publish.batch.sale", sale);
        return hid;
    }

    static JsonObject call(String method, JsonObject params) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("zennotia.server") + "/api/" + method).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("X-Member-Id", "2001");
            c.setRequestProperty("X-Member-Pass", md5("hua56789"));
            try (OutputStream out = c.getOutputStream()) {
                // The body is one form field, params, holding the URL-encoded JSON.
                out.write(("params=" + URLEncoder.encode(params.toString(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
            }
            // The \A delimiter makes the whole reply a single token.
            try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return JsonParser.parseString(s.next()).getAsJsonObject();
            }
        } catch (Exception e) {
            // Any failure becomes an IllegalStateException carrying the method name, including an
            // HTTP error status that makes getInputStream throw.
            throw new IllegalStateException(method, e);
        }
    }

    private static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            // Each byte becomes two lowercase hex digits, negative bytes included, so the digest
            // gives 32 characters.
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }
}
