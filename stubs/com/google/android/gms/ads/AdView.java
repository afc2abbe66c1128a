// Stand-in for Google Mobile Ads (AdMob, not served here): a banner view that shows a plain
// "Ad" placeholder of the requested size once loadAd is called. No ad network is contacted.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private AdSize size = AdSize.BANNER;

    public AdView(Context context) { super(context); }

    public void setAdSize(AdSize size) { this.size = size; }

    public void setAdUnitId(String id) { setContentDescription(id); }

    public void loadAd(AdRequest request) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (size.width * density));
        setMinimumHeight((int) (size.height * density));
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFFE0E0E0);
        setTextColor(0xFF424242);
        setText("Ad");
    }
}
