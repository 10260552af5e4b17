package com.startapp.android.publish.adsCommon.k;

import app.measurement.viewdata.ViewDataBuilder;

/**
 * Stand-in for the ad SDK's source of the view data builder: b() gives the builder that a snapshot
 * pass starts from at the root.
 */
public class a {
    private final ViewDataBuilder builder = new ViewDataBuilder();

    public ViewDataBuilder b() {
        return builder;
    }
}
