/*
 * Manages at most one banner ad view inside a container the caller supplies. The constructor
 * inserts the view at the given child index and starts loading; the view stays hidden until an ad
 * arrives, and the host forwards pause, resume and removal calls. The adView field is the shared
 * state: addAdView does nothing while it is set, and removeAdView clears it, so an add after a
 * remove builds a fresh view. The context must be an Activity, because the ad width is taken from
 * its display.
 */
package com.bradelin.appinstallerex.free;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdViewManager {

    @SuppressWarnings("unused")
    private static final String TAG = AppLog.truncateTag("AdViewManager");

    private Context context;
    private AdView adView;

    public AdViewManager(Context context, ViewGroup rootView, int index) {
        this.context = context;
        addAdView(rootView, index);
    }

    /**
     * Converts the screen width to density-independent units for the adaptive banner; for example,
     * 1080 px at density 3.0 gives an ad width of 360.
     */
    private AdSize buildAdSize() {
        Activity activity = (Activity) context;
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        AdSize adSize = buildAdSize();

        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    public void resumeAds() {
        if (adView != null) {
            adView.resume();
        }
    }

    public void addAdView(ViewGroup rootView, int index) {
        if (adView == null) {
            adView = new AdView(context);

            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

            // Kept GONE so the banner takes no layout space until onAdLoaded makes it visible; if
            // no ad ever loads, it stays hidden.
            adView.setVisibility(View.GONE);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                }
            });

            rootView.addView(adView, index);
            loadAd();
        }
    }

    public void pauseAds() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void removeAdView(ViewGroup rootView) {
        if (adView != null) {
            adView.removeAllViews();
            adView.setAdListener(null);
            adView.destroy();
            rootView.removeView(adView);
            adView = null;
        }
    }
}
