/*
 * Shows the screen after playback ends, with a middle ad view placed in its banner holder and two
 * actions. Each action is logged to Firebase Analytics under the same category, along with the
 * clicked view's id. Replay sets RESULT_OK and closes the screen. Remove-ads opens the ads
 * manager's remove-ads page and leaves this screen open.
 */
package com.drasator.autocallrecorder.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.ui.BaseActivity;
import app.util.FileUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.drasator.acr.R;

import sdk.core.AdsManager;

public class CallPlayerComplete extends BaseActivity{
    private TextView removeAdsButton;
    private TextView replayButton;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playcomplete);
        LinearLayout bannerAdsHolderLinearLayout = (LinearLayout) findViewById(R.id.bannernativeads2);
        View adview = createAdViewMiddle();
        bannerAdsHolderLinearLayout.addView(adview);
        removeAdsButton=findViewById(R.id.playedremoveads);
        replayButton=findViewById(R.id.playedreplay);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(CallPlayerComplete.this);


        replayButton.setOnClickListener(view -> {
              // Only the replay path sets a result; leaving any other way returns Android's
              // default canceled result.
              setResult(RESULT_OK);
            FileUtils.logAnalyticsEvent(mFirebaseAnalytics, "Recording_Fragments", view.getId(), "AN_Call_Player_Complete_Replay");
            finish();
        });

        removeAdsButton.setOnClickListener(view -> {
            FileUtils.logAnalyticsEvent(mFirebaseAnalytics, "Recording_Fragments", view.getId(), "AN_Call_Player_Complete_RemoveADs");
            AdsManager.getInstance().showRemoveAdsPage(CallPlayerComplete.this);
        });
    }

}
