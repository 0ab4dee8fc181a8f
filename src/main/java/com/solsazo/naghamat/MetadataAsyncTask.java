package com.solsazo.naghamat;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page /7.html from a live stream's server. Its body reads "current
 * listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title", and
 * the song title may itself hold commas. The listener hears on the main thread, and not at all
 * when the task was cancelled: on a failure onError with the stream's URI and a negative code,
 * then onResult with LoadResult.empty().
 */
final class MetadataAsyncTask extends MetadataTask<String, LoadResult> {
    interface Listener {
        void onResult(LoadResult result);

        void onError(String uri, int errorCode);
    }

    private final Listener listener;
    private String uri;
    private int errorCode;

    MetadataAsyncTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... params) {
        uri = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            if (!("http".equals(stream.getProtocol()) || "https".equals(stream.getProtocol()))
                    || stream.getHost().length() == 0)
                throw new MalformedURLException(uri);

            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // SHOUTcast servers send the stream itself instead of the page to clients that
            // aren't browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) Mobile");

            String body;
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -3;
                    return null;
                }
                // The page is tiny; a server that streams instead is read no further than this.
                char[] buffer = new char[4096];
                int length = 0;
                Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                for (int count; length < buffer.length
                        && (count = reader.read(buffer, length, buffer.length - length)) != -1; )
                    length += count;
                body = new String(buffer, 0, length);
            } catch (IOException e) {
                errorCode = -1;
                return null;
            }

            String[] fields = Html.fromHtml(body).toString().trim().split(",", 7);
            if (fields.length < 7) {
                errorCode = -3;
                return null;
            }
            int[] values = new int[6];
            try {
                for (int i = 0; i < 6; i++)
                    values[i] = Integer.parseInt(fields[i].trim());
            } catch (NumberFormatException e) {
                errorCode = -3;
                return null;
            }
            return new LoadResult(values[0], values[1], values[2], values[3], values[4], values[5],
                    fields[6].trim());
        } catch (IOException | RuntimeException e) {
            errorCode = -2;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (result == null) {
            listener.onError(uri, errorCode);
            result = LoadResult.empty();
        }
        listener.onResult(result);
    }
}
