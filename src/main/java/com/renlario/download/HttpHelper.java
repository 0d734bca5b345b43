/*
 * Blocking HTTP helpers: sendRequest builds a form body, POSTs it and returns the UTF-8 answer,
 * and readAll drains and closes any stream, which MetadataTagger also uses for thumbnails. Both
 * block, so on Android they must not run on the main thread.
 */
package com.renlario.download;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpHelper {
    /**
     * POSTs the form URL-encoded in UTF-8 and returns the answer's body. Throws when the request
     * fails or the answer is not 200.
     */
    public static String sendRequest(String url, Map<String, String> form) throws IOException {
        StringBuilder body = new StringBuilder();
        // An empty map yields an empty body, and a null key or value makes URLEncoder throw
        // NullPointerException.
        for (Map.Entry<String, String> field : form.entrySet()) {
            // The separator goes only between fields, so {a=1, b=x y} gives a=1&b=x+y, in the
            // map's iteration order.
            if (body.length() > 0)
                body.append('&');
            body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os = connection.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
            // Any status but 200, including other 2xx codes, ends in an IOException that names the
            // code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            return new String(readAll(connection.getInputStream()), "UTF-8");
        } finally {
            // Runs on every path, including the thrown non-200 case.
            connection.disconnect();
        }
    }

    static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] data = new byte[4096];
        int count;
        // Reads in 4096-byte chunks until end of stream, so the whole body is held in memory.
        while ((count = is.read(data)) != -1)
            bytes.write(data, 0, count);
        // Closes the stream it was given, so callers must not use it afterwards.
        is.close();
        return bytes.toByteArray();
    }
}
