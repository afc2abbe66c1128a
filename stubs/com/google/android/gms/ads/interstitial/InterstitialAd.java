// Stand-in for Google Mobile Ads' interstitial (AdMob, not served here): load hands over a
// placeholder ad on the main thread; show puts up a plain full-screen "Ad" dialog, and closing it
// calls the content callback's dismissal. No ad network is contacted.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
    private FullScreenContentCallback callback;

    private InterstitialAd() {}

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback cb) {
        new Handler(Looper.getMainLooper()).post(() -> cb.onAdLoaded(new InterstitialAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

    public void show(Activity activity) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView ad = new TextView(activity);
        ad.setText("Ad\n\nTap to close");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(0xFFFFFFFF);
        ad.setTextSize(24);
        ad.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(ad);
        dialog.setOnDismissListener(d -> { if (callback != null) callback.onAdDismissedFullScreenContent(); });
        dialog.show();
    }
}
