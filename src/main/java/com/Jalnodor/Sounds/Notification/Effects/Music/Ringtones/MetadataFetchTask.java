package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Asks a live stream's server for its status page, /7.html at the server root, and reads the
 * listener counts, bitrate and current song from it.
 */
public class MetadataFetchTask extends TrackInfoLoader<String> {

    private static final int TIMEOUT_MILLISECS = 10000;

    /**
     * Creates the task.
     *
     * @param listener receives the result
     */
    public MetadataFetchTask(CompletionListener<TrackInfo> listener) {
        super(listener);
    }

    /**
     * Fetches and parses the status page of the stream at the first URL.
     *
     * @param urls the stream's URL
     * @return the status, or TrackInfo.empty() when the server cannot be reached or its answer
     *         cannot be read
     */
    @Override
    protected TrackInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(urls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // The server answers the status page only to a browser; anyone else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackInfo.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while (!isCancelled() && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return parseStatus(out.toString("UTF-8"));
        }
        catch (IOException | RuntimeException e) {
            // Malformed URL, server down, connection refused or timed out.
            return TrackInfo.empty();
        }
        finally {
            if (null != connection) {
                connection.disconnect();
            }
        }
    }

    /**
     * Parses a status page. Its body holds one line
     * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle",
     * for example "12,1,40,100,9,128,Artist - Song, live"; the song title is everything after
     * the sixth comma and may itself hold commas. Text outside the body element is ignored; a page
     * without one is read whole.
     *
     * @param page the page
     * @return the status, or TrackInfo.empty() when the page has fewer than seven fields or a
     *         number field is not a number
     */
    static TrackInfo parseStatus(String page) {
        String body = page;
        String lower = page.toLowerCase(Locale.US);
        int bodyTag = lower.indexOf("<body");
        if (bodyTag >= 0) {
            int start = lower.indexOf('>', bodyTag) + 1;
            int end = lower.indexOf("</body", start);
            body = page.substring(start, (end >= 0) ? end : page.length());
        }
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            return TrackInfo.empty();
        }
        try {
            return new TrackInfo(fields[6].trim(),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()));
        }
        catch (NumberFormatException e) {
            return TrackInfo.empty();
        }
    }
}
