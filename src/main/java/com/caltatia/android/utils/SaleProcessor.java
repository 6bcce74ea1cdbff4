/*
 * Fetches promotion and ad settings from a remote server on a background thread, stores them
 * through PrefsUtils, and reports back to a listener through a Handler. process does nothing once
 * PrefsUtils.isSalePeriod reports that the window has passed. Otherwise it requests a per-device
 * URL, reads seven text values from the XML reply with XPath, and passes them to storeSale and
 * storeAds. The public static strings hold status text: rate tracks progress or the last error,
 * and the usage fields are filled by PrefsUtils.loadV1, loadV2, loadG1 and loadG2.
 */
package com.caltatia.android.utils;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Handler;

import java.io.ByteArrayInputStream;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;

public class SaleProcessor
{

    /**
     * Rewritten at each stage of process, from both the calling thread and the worker thread.
     */
    public static String rate = "not yet processed";

    public static String usagev1 = "?";

    public static String usagev2 = "?";

    public static String usageg1 = "?";

    public static String usageg2 = "?";

    /**
     * Handler() binds to the Looper of the thread that first initializes this class, so listener
     * callbacks run on that thread. That thread must have a Looper, or initialization throws.
     */
    private static final Handler HANDLER = new Handler();

    /**
     * One of the two methods is posted per run that passes the sale period check; neither is
     * called once the period has ended.
     */
    public interface SaleProcessorListener
    {
        public void onSaleProcessError();

        public void onSaleProcessSuccess(final String msg);
    }

    public static void process(final Context ctx, final SaleProcessorListener listener)
    {
        // isSalePeriod also stamps the start time on its first call, so the very first process
        // call always continues.
        if (!PrefsUtils.isSalePeriod(ctx))
        {
            rate = "not processing, too late";
            return;
        }

        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    rate = "data transfer";
                    // The same value is appended to the request path and is used for the key hash
                    // in loadV2 and loadG2.
                    String android_id = Utils.getSec(ctx);
                    // app gratis using?
                    HttpGet request;
                    if (Utils.appGratisExists(ctx))
                    {
                        request = new HttpGet("https://www.promo-server.example/and/grts/" + android_id);
                    }
                    else
                    {
                        request = new HttpGet("https://www.promo-server.example/and/val/" + android_id);
                    }
                    AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
                    HttpResponse response = client.execute(request);

                    String responseString = EntityUtils.toString(response.getEntity());
                    client.close();

                    // Each evaluate gets a fresh InputSource because the previous parse consumed
                    // the byte stream. A missing element yields empty text, which storeSale turns
                    // into false and which leaves storeAds at its default frequency.
                    XPath xpath = XPathFactory.newInstance().newXPath();
                    InputSource inputSource = new InputSource(new ByteArrayInputStream(
                            responseString.getBytes("utf-8")));
                    String key = (String)xpath.evaluate("/configuration/key", inputSource,
                            XPathConstants.STRING);

                    inputSource = new InputSource(new ByteArrayInputStream(
                            responseString.getBytes("utf-8")));
                    // v and g are passed to storeSale as keyv and keyg, so the vip element drives
                    // the V flag and fsgallery drives the G flag.
                    String v = (String)xpath.evaluate("/configuration/iap/vip", inputSource,
                            XPathConstants.STRING);

                    inputSource = new InputSource(new ByteArrayInputStream(
                            responseString.getBytes("utf-8")));
                    String g = (String)xpath.evaluate("/configuration/iap/fsgallery", inputSource,
                            XPathConstants.STRING);

                    inputSource = new InputSource(new ByteArrayInputStream(
                            responseString.getBytes("utf-8")));
                    String ads = (String)xpath.evaluate("/configuration/ads", inputSource,
                            XPathConstants.STRING);

                    inputSource = new InputSource(new ByteArrayInputStream(
                            responseString.getBytes("utf-8")));
                    String wm = (String)xpath.evaluate("/configuration/wm", inputSource,
                            XPathConstants.STRING);

                    inputSource = new InputSource(new ByteArrayInputStream(
                            responseString.getBytes("utf-8")));
                    String wall = (String)xpath.evaluate("/configuration/wall", inputSource,
                            XPathConstants.STRING);

                    inputSource = new InputSource(new ByteArrayInputStream(
                            responseString.getBytes("utf-8")));
                    // Declared final so the posted Runnable can capture it.
                    final String msg = (String)xpath.evaluate("/configuration/msg", inputSource,
                            XPathConstants.STRING);

                    // Combines the fetched values with the usage fields last set by the PrefsUtils
                    // loaders.
                    rate = android_id + " " + key + " " + v + " " + g
                            + " V" + usagev1 + "/" + usagev2
                            + " G" + usageg1 + "/" + usageg2
                            + " ad" + ads + " wm" + wm + " wall" + wall;

                    // Both commits happen on this worker thread before the success callback is
                    // posted, so the listener sees the new values.
                    PrefsUtils.storeSale(ctx, key, v, g);
                    PrefsUtils.storeAds(ctx, ads, wm, wall);

                    HANDLER.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            listener.onSaleProcessSuccess(msg);
                        }
                    });

                }
                catch (final Exception e)
                {
                    // Network, parsing and storage failures all end here. A failure before
                    // storeSale leaves the previously stored values unchanged.
                    HANDLER.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            listener.onSaleProcessError();
                        }
                    });
                    // rate is set after the error callback is posted, so the listener may still
                    // read the earlier progress text.
                    rate = "exception while processing: " + e.toString();
                }
            }
        }).start();
    }

}
