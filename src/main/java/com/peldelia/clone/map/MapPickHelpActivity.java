package com.peldelia.clone.map;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

import b.v_2;

import c.i_2;

import mappick.MapPickHelpContent;

/**
 * 地图选点辅助功能 Activity。
 */
public final class MapPickHelpActivity extends ComponentActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        v_2.b(this);
        i_2.a(this, MapPickHelpContent.content);
    }
}
