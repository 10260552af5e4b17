package com.drasator.autocallrecorder.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.ui.BaseActivity;
import app.util.FileUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.drasator.acr.R;

import sdk.core.AdsManager;

/**
 * Shown after playback completes, offering replay and remove-ads actions.
 */
public class CallPlayerComplete extends BaseActivity{
    private TextView playedoption;
    private TextView playedremoveads;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playcomplete);
        LinearLayout bannerAdsHolderLinearLayout = (LinearLayout) findViewById(R.id.bannernativeads2);
        View adview = createAdViewMiddle();
        bannerAdsHolderLinearLayout.addView(adview);
        // The field names are swapped relative to their views: playedoption holds the remove-ads
        // view, and playedremoveads holds the replay view.
        playedoption=(TextView)findViewById(R.id.playedremoveads);
        playedremoveads=(TextView)findViewById(R.id.playedreplay);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(CallPlayerComplete.this);


        playedremoveads.setOnClickListener(view -> {
              // Only replay sets RESULT_OK and closes. Remove-ads leaves this screen open.
              setResult(RESULT_OK);
            FileUtils.logAnalyticsEvent(mFirebaseAnalytics, "Recording_Fragments", view.getId(), "AN_Call_Player_Complete_Replay");
            finish();
        });

        playedoption.setOnClickListener(view -> {
            FileUtils.logAnalyticsEvent(mFirebaseAnalytics, "Recording_Fragments", view.getId(), "AN_Call_Player_Complete_RemoveADs");
            AdsManager.getInstance().showRemoveAdsPage((Context) CallPlayerComplete.this);
        });
    }

}
