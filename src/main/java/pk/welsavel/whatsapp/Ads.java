/*
 * Shows Google AdMob ads, but only when the caller passes true for the free flag. `banner` builds
 * a white, centred strip that holds a banner and starts loading it. `preload` fetches one
 * full-screen ad into `loaded`. `showIfReady` takes that ad, clears the field and shows it at most
 * once a minute, then loads the next one when it is dismissed or fails to show. Nothing is shown
 * unless `preload` has finished a load first.
 */
package pk.welsavel.whatsapp;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/** Google AdMob banner + interstitial for the FREE version. */
final class Ads {
    private static final String BANNER_AD_UNIT = "ca-app-pub-0000000000000000/0000000001";
    private static final String INTERSTITIAL_AD_UNIT = "ca-app-pub-0000000000000000/0000000002";
    /**
     * One minute, in milliseconds. `lastShown` starts at 0, so the first ready ad always passes
     * the gap check.
     */
    private static final long MIN_GAP_MS = 60_000;

    private final Activity activity;
    /**
     * The one ad that is ready to show. It is null before a load succeeds, after a failed load,
     * and once `showIfReady` has taken it.
     */
    private InterstitialAd loaded;
    private long lastShown;

    Ads(Activity activity) {
        this.activity = activity;
    }

    /** Free-plan banner, or null for paid users. */
    View banner(boolean free) {
        if (!free) return null;
        AdView ad = new AdView(activity);
        ad.setAdSize(AdSize.BANNER);
        ad.setAdUnitId(BANNER_AD_UNIT);
        LinearLayout holder = new LinearLayout(activity);
        holder.setGravity(Gravity.CENTER);
        holder.setBackgroundColor(Color.WHITE);
        // The holder is returned instead of the bare AdView, so callers get the white, centred
        // strip.
        holder.addView(ad, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ad.loadAd(new AdRequest.Builder().build());
        return holder;
    }

    /** Loads the next full-screen ad if one is not already ready. */
    void preload(boolean free) {
        // A ready ad blocks a new load, so at most one loaded ad is kept at a time.
        if (!free || loaded != null) return;
        InterstitialAd.load(activity, INTERSTITIAL_AD_UNIT, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        loaded = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        loaded = null;
                    }
                });
    }

    /** Shows the ad that was loaded earlier, if the per-minute cap allows. */
    void showIfReady(boolean free) {
        if (!free || loaded == null) return;
        // Example: an ad shown at 10,000 ms and a call at 50,000 ms gives a gap of 40,000, which
        // is below 60,000, so the call returns and the ad stays loaded for a later call.
        if (System.currentTimeMillis() - lastShown < MIN_GAP_MS) return;
        InterstitialAd ad = loaded;
        // The field is cleared before showing, so the same ad object can't be shown twice. The
        // callbacks below refill it.
        loaded = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // This passes true because only the free path ever reaches a shown ad.
                preload(true);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                preload(true);
            }
        });
        // The time is stamped before `show`, so a failed show still starts the one-minute gap.
        lastShown = System.currentTimeMillis();
        ad.show(activity);
    }
}
