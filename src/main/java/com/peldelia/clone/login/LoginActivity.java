/*
 * Login screen host: onCreate draws edge-to-edge with transparent system bars, then reads a
 * parcelable Intent stored under intentExtraKey. It sets Compose content from a LoginContent that
 * holds that Intent. Both startActivity overloads and finish override the window animation, so
 * every start and finish from this activity gets the custom open or close transition, chosen by
 * API level.
 */
package com.peldelia.clone.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.compose.ComponentActivityKt;
import androidx.core.view.WindowCompat;

import compat.Api33Compat;

import java.nio.charset.StandardCharsets;

import loginui.LaunchConfig;
import loginui.LoginContent;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class LoginActivity extends ComponentActivity {
    public static Function2 pendingBiConsumer;

    public static Function0 pendingAction;

    public static Function1 pendingConsumer;

    /**
     * 传递原始 Intent 的 Intent Extra key。
     */
    public static final String intentExtraKey;

    static {
        byte[] data = {};
        byte[] key = {};
        for (int i = 0, j = 0; i < data.length; i++, j++) {
            if (j >= 8) {
                j = 0;
            }
            data[i] ^= key[j];
        }
        // The key comes from XOR-ing each data byte with key[j], where j wraps to 0 at 8 so the
        // key repeats every eight bytes, and the bytes are then decoded as UTF-8.
        intentExtraKey = new String(data, StandardCharsets.UTF_8);
    }

    static {
        launchConfig = new LaunchConfig(9, 0);
    }

    public static final LaunchConfig launchConfig;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // Contrast enforcement exists from API 29, and turning it off stops the system from
        // drawing a scrim behind the transparent bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }
        Intent originalIntent;
        // The typed getParcelableExtra exists from API 33, and older versions use the untyped
        // call. In both cases the result is null when the extra is missing, and LoginContent
        // receives that null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            originalIntent = Api33Compat.getParcelableExtra(getIntent(), intentExtraKey);
        } else {
            originalIntent = getIntent().getParcelableExtra(intentExtraKey);
        }

        LoginContent content = new LoginContent(2, originalIntent);
        ComponentActivityKt.setContent(this, null, content);
    }

    /**
     * API 34 and up uses overrideActivityTransition with enter and exit animation resources and
     * background color 0, API 33 delegates to Api33Compat, and older versions pass the same two
     * resources to overridePendingTransition.
     */
    public final void applyOpenTransition() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN,
                    2130772026,
                    2130772025,
                    0);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Api33Compat.overrideOpenTransition(this);
        } else {
            overridePendingTransition(
                    2130772026,
                    2130772025);
        }
    }

    @Override
    public final void startActivity(Intent intent) {
        // The override comes after super.startActivity because a pending transition applies to the
        // start that was just requested.
        super.startActivity(intent);
        applyOpenTransition();
    }

    @Override
    public final void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
        applyOpenTransition();
    }

    @Override
    public final void finish() {
        // The close animation is set after super.finish so it applies to this finish, using the
        // same API-level split as applyOpenTransition but with the close resources.
        super.finish();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE,
                    2130772024,
                    2130772027,
                    0);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Api33Compat.overrideCloseTransition(this);
        } else {
            overridePendingTransition(
                    2130772024,
                    2130772027);
        }
    }
}
