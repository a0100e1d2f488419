/*
 * Sends a multipart/form-data POST to SERVER_URL plus a page path and returns the whole response
 * body decoded as UTF-8. Each JSON field becomes one text part, and an optional stream becomes a
 * file part named upfile. DEVICE_ID and SERVER_URL are static state that MainActivity sets and the
 * upload code reads.
 */
package com.selronix.ursmart07;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;

public class Common {

    public static String DEVICE_ID;
    public static String SERVER_URL = "http://app.example";

    public static String post(String page, JSONObject fields, String fileName, InputStream file) throws Exception {
        String part = "--ursmart07\r\nContent-Disposition: form-data; name=\"";
        URLConnection conn = new URL(SERVER_URL + page).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=ursmart07");
        OutputStream out = conn.getOutputStream();
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Values pass through string concatenation, so a JSON boolean true is sent as the text
            // true.
            out.write((part + key + "\"\r\n\r\n" + fields.get(key) + "\r\n").getBytes("UTF-8"));
        }
        if (file != null) {
            out.write((part + "upfile\"; filename=\"" + fileName + "\"\r\n\r\n").getBytes("UTF-8"));
            file.transferTo(out);
            out.write("\r\n".getBytes());
        }
        out.write("--ursmart07--\r\n".getBytes());
        return new String(conn.getInputStream().readAllBytes(), "UTF-8");
    }
}
