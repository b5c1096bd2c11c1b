/*
 * Loads station logos into ImageViews from a Base64 string cached on the Station row, or fetches
 * the logo over HTTP on a shared five-thread pool when nothing is cached. loadStationBitmap is the
 * entry point: it decodes the cached imagen field on the calling thread, or shows the placeholder
 * and hands off to downloadStationBitmap. The download re-encodes the fetched bitmap, writes it
 * back into the station through DatabaseManager so later loads skip the network, and posts the
 * result to a Handler that sets it on the view. Until setPlaceholder is called, every fallback
 * case sets a null bitmap.
 */
package com.soldelia.baseradio.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.widget.ImageView;

import com.soldelia.baseradio.utils.data.DatabaseManager;
import com.soldelia.baseradio.utils.misc.Misc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LazyBitmapManager {

    /**
     * Eagerly created single instance, so the placeholder and the thread pool are shared by every
     * caller.
     */
    private static final LazyBitmapManager ourInstance = new LazyBitmapManager();
    public static LazyBitmapManager getInstance() {
        return ourInstance;
    }

    private Bitmap placeholder;
    private LazyBitmapManager() {}

    public void setPlaceholder(Bitmap placeholder) {
        this.placeholder = placeholder;
    }

    /**
     * At most five downloads run at once; further tasks wait in the pool's queue.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(5);

    public void downloadStationBitmap(final  int nid, final ImageView imageView, final Bitmap.CompressFormat type) {

        // Delivers the downloaded bitmap (or the placeholder) back on the UI thread
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // A null payload means no logo was obtained for any reason, so the placeholder is
                // shown instead.
                if(msg.obj != null) imageView.setImageBitmap((Bitmap) msg.obj);
                else imageView.setImageBitmap(placeholder);
            }
        };

        pool.submit(new Runnable(){
            @Override
            public void run() {
                // The station is reloaded by nid on the worker thread rather than passed in.
                Station station = DatabaseManager.getInstance().station_load(nid);
                Bitmap bitmap = null;
                // An empty logo_webp means there is nothing to fetch, so the task goes straight to
                // posting a null bitmap.
                if (station != null && !station.getLogo_webp().equals(""))
                {
                    try
                    {
                        String url_string = Misc.add_domain(station.getLogo_webp());
                        HttpURLConnection conn;
                        // Each pass opens a fresh connection to the current URL; on 301 or 302 the
                        // Location header becomes the next URL and the loop repeats, and any other
                        // status leaves with that connection still open for reading.
                        while(true)
                        {
                            URL url = new URL(url_string);
                            conn = (HttpURLConnection) url.openConnection();
                            // Both timeouts are 15000 ms, that is 15 seconds each.
                            conn.setConnectTimeout(15000);
                            conn.setReadTimeout(15000);
                            conn.setInstanceFollowRedirects(true);
                            conn.connect();
                            int status = conn.getResponseCode();
                            // Se  debe controlar la htpp 301 y 302 que indican que hay una redireccin a otro servidor,
                            // para leer el header por el cambio de servidor.
                            if (status != HttpURLConnection.HTTP_MOVED_TEMP && status != HttpURLConnection.HTTP_MOVED_PERM) break;
                            url_string = conn.getHeaderField("Location");
                            conn.disconnect();
                        }
                        // Only a 200 response is decoded; any other final status leaves bitmap
                        // null.
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                        {
                            InputStream is = conn.getInputStream();
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bitmap = BitmapFactory.decodeStream(is);
                            is.close();
                            // The image is re-encoded in the caller's format at quality 100, and
                            // those bytes, not the downloaded ones, are what get cached.
                            bitmap.compress(type, 100, baos);
                            byte[] byteArray = baos.toByteArray();
                            // Stored as Base64 in imagen, which is exactly the field
                            // loadStationBitmap decodes on later calls.
                            station.setImagen(Base64.encodeToString(byteArray, Base64.DEFAULT));
                            DatabaseManager.getInstance().station_save(station);
                        }
                        conn.disconnect();
                    }
                    catch (Exception ignored) {}
                }
                // A message is posted whether or not the download succeeded, so the view is always
                // updated once.
                Message msg = Message.obtain();
                msg.obj = bitmap;
                handler.sendMessage(msg); // call android.os.handler
            }
        });
    }

    public void loadStationBitmap(int nid, ImageView imageView, Bitmap.CompressFormat compressFormat)
    {
        Station station = DatabaseManager.getInstance().station_load(nid);
        // An empty imagen means no logo has been cached yet for this station.
        if(station.getImagen().equals(""))
        {
            imageView.setImageBitmap(placeholder);
            downloadStationBitmap(nid, imageView, compressFormat);
        }
        else try
        {
            // Any failure while decoding the cached string falls back to the placeholder rather
            // than triggering a new download.
            byte[] imgByte = Base64.decode(station.getImagen(), Base64.DEFAULT);
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length));
        }
        catch (Exception e) { imageView.setImageBitmap(placeholder); }
    }
}
