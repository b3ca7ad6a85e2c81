/*
 * Posts the map as a UTF-8 URL-encoded form and returns the body as UTF-8; a status of 400 or more
 * makes getInputStream throw.
 */
package com.ai.ipu.common.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Stand-in for ipu-common's UnirestUtil: a form POST over HttpURLConnection.
 */
public class UnirestUtil {

    /**
     * @return the body of the answer
     */
    public static String requestByPost(String url, Map<String, Object> form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> entry : form.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                answer.write(buf, 0, n);
            }
            return answer.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
