package com.valnozo.core;

import android.content.Context;
import android.view.View;

/**
 * Workspace with a place for a banner: the command and navigation menus kept in front, and the hooks
 * a banner layout overrides to put the speed gauge above the banner and follow the orientation.
 */
public class Workspace extends WorkspaceBase {

    protected View commandMenu = null;
    protected View menuNav = null;

    public Workspace(Context context) {
        super(context);
    }

    protected void layoutSpeedGaugeAboveAd(int t, int l, int r) {
        layoutSpeedGauge(t, l, r);
    }

    protected void processPortrait(boolean isPortrait) {
    }
}
