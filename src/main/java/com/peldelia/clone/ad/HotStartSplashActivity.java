/*
 * Hot-start ad screen: onCreate reads the launch time extra, which defaults to Long.MAX_VALUE when
 * absent. It passes that time to AdPresenter.showHotStartAd along with true, an ActivityCallback
 * built from 9 and this activity, and 18. The extra key is built once in the static initializer by
 * XOR-ing a data array with a key array and decoding the bytes as UTF-8.
 */
package com.peldelia.clone.ad;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

import java.nio.charset.StandardCharsets;

import ads.AdPresenter;

import callback.ActivityCallback;

import state.UnlockState;

/**
 * 热启动广告 Activity。
 * <p>
 * 读取 Intent 中的启动时间，交给 {@link AdPresenter#showHotStartAd} 展示热启动广告。
 * </p>
 */
public final class HotStartSplashActivity extends ComponentActivity {
    static {
        byte[] key = {};
        byte[] data = {};
        // Each data byte is XORed in place with key[j], and j wraps to 0 at 8, so the key repeats
        // every eight bytes; for example, data index 9 uses key[1].
        for (int i = 0, j = 0; i < data.length; i++, j++) {
            if (j >= 8) {
                j = 0;
            }
            data[i] ^= key[j];
        }
        new String(data, StandardCharsets.UTF_8);
        byte[] key4 = {};
        byte[] data4 = {};
        for (int i4 = 0, j4 = 0; i4 < data4.length; i4++, j4++) {
            if (j4 >= 8) {
                j4 = 0;
            }
            data4[i4] ^= key4[j4];
        }
        // The second loop builds the key the same way, and only its result is stored.
        launchTimeExtraKey = new String(data4, StandardCharsets.UTF_8);
    }

    /**
     * 启动时间的 Intent Extra key。
     */
    public static final String launchTimeExtraKey;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the extra is absent the presenter receives Long.MAX_VALUE instead of a real time.
        long launchTime = getIntent().getLongExtra(launchTimeExtraKey, Long.MAX_VALUE);
        boolean hasUnlocked = UnlockState.unlocked;
        byte[] key = {};
        byte[] data = {};
        for (int i = 0, j = 0; i < data.length; i++, j++) {
            if (j >= 8) {
                j = 0;
            }
            data[i] ^= key[j];
        }
        new String(data, StandardCharsets.UTF_8);
        AdPresenter.showHotStartAd(this, true, launchTime, new ActivityCallback(9, this), 18);
    }
}
