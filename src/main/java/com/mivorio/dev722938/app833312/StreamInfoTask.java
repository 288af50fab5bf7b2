package com.mivorio.dev722938.app833312;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its stream server. Execute with the stream's URL.
 *
 * The status comes from the Shoutcast-style status page "/7.html" at the root of the stream's
 * server (same scheme, host and port as the stream). The page is HTML whose body holds one line
 * of seven comma-separated fields:
 *
 * <pre>
 * &lt;html&gt;&lt;body&gt;CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE&lt;/body&gt;&lt;/html&gt;
 * for example &lt;html&gt;&lt;body&gt;3,1,5,32,2,128,Band - Song, live&lt;/body&gt;&lt;/html&gt;
 * </pre>
 *
 * The first six are whole numbers (STREAMSTATUS 1 while the stream is on air, BITRATE in kbit/s);
 * SONGTITLE is the rest of the body and may itself hold commas. The request names a browser as
 * its user agent, since Shoutcast servers send the stream itself to any other client.
 *
 * The listener gets ShoutcastInfo.empty() when the page cannot be fetched (no answer, an HTTP
 * status other than 200) or does not have this form, after a failure report with its code.
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    private static final int TIMEOUT_MS = 10000;
    /**
     * A status page is a few hundred bytes; reading stops here so a server that sends its stream
     * instead cannot keep the task busy.
     */
    private static final int MAX_PAGE_BYTES = 8192;

    private final ShoutcastInfoListener listener;
    private String url;
    private int failure;

    public StreamInfoTask(ShoutcastInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        url = params[0];
        failure = -2;
        try {
            Uri stream = Uri.parse(url);
            URL statusUrl = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                failure = -1;
                return ShoutcastInfo.empty();
            }
            ShoutcastInfo info = parseStatusPage(readPage(connection.getInputStream()));
            failure = (info == ShoutcastInfo.empty()) ? -3 : 0;
            return info;
        } catch (IOException | RuntimeException e) {
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (failure != 0) {
            listener.shoutcastInfoFailed(url, failure);
        }
        listener.shoutcastInfoUpdated(info);
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((page.size() < MAX_PAGE_BYTES) && ((count = in.read(buffer)) != -1)) {
                page.write(buffer, 0, count);
            }
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The page's fields as described above, or ShoutcastInfo.empty() for a page of another form.
     */
    static ShoutcastInfo parseStatusPage(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if ((start == -1) || (end < start)) {
            return ShoutcastInfo.empty();
        }

        String[] fields = page.substring(start + "<body>".length(), end).trim().split(",", 7);
        if (fields.length != 7) {
            return ShoutcastInfo.empty();
        }
        try {
            int[] numbers = new int[6];
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
            return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
        } catch (NumberFormatException e) {
            return ShoutcastInfo.empty();
        }
    }
}
