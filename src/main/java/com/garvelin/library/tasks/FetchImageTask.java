/*
 * Downloads one image with an HTTP GET on a background thread, decodes the response body into a
 * Drawable and passes it to the listener's onSuccess on the main thread. Failures are only logged,
 * so onSuccess then receives null.
 */
package com.garvelin.library.tasks;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.garvelin.networking.ApiListener;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class FetchImageTask extends AsyncTask<String, Void, Drawable> {

    private final ApiListener<Drawable> apiListener;

    public FetchImageTask(ApiListener<Drawable> apiListener) {
        this.apiListener = apiListener;
    }

    @Override
    protected Drawable doInBackground(String... urls) {
        // Only the first URL is used; any others are ignored.
        String urlDisplay = urls[0];
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet request = new HttpGet(urlDisplay);
        Drawable image = null;
        try {
            HttpResponse response = httpclient.execute(request);
            HttpEntity entity = response.getEntity();
            InputStream content = entity.getContent();
            try {
                image = Drawable.createFromStream(content, "src");
            } finally {
                // Closes the body stream even when decoding throws.
                content.close();
            }
        } catch (ClientProtocolException e) {
            Log.e("image", "Error loading image");
        } catch (IOException e) {
            Log.e("image", "Error loading image");
        } finally {
            // Shutting down the connection manager releases the client's connections after success
            // and failure alike.
            httpclient.getConnectionManager().shutdown();
        }
        return image;
    }

    @Override
    protected void onPostExecute(Drawable result) {
        apiListener.onSuccess(result);
    }

}
