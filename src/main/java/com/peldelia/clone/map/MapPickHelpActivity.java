/*
 * Map point-picking help screen: it enables edge-to-edge drawing and sets its Compose content to
 * the shared MapPickHelpContent.content, with no Intent input.
 */
package com.peldelia.clone.map;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.compose.ComponentActivityKt;

import mappick.MapPickHelpContent;

/**
 * 地图选点辅助功能 Activity。
 */
public final class MapPickHelpActivity extends ComponentActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        ComponentActivityKt.setContent(this, null, MapPickHelpContent.content);
    }
}
