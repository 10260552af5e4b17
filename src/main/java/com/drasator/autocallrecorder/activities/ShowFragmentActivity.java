package com.drasator.autocallrecorder.activities;

import android.content.Context;

import app.base.ui.BaseActivity;
import app.enums.FragmentType;

public class ShowFragmentActivity extends BaseActivity {

    public static void start(Context context, FragmentType type) {
    }
}
