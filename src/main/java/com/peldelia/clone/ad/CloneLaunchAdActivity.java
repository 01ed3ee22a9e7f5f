/*
 * Launch-ad screen: onCreate reads three Intent extras (launch-ad flag, launch time, second-ad
 * flag), takes the current package from CloneSession and passes it to AdGate.prepare before any
 * check. If the flag is set and AdGate.isLaunchValid rejects the time and package, the activity
 * ends with RESULT_CANCELED. Otherwise every value goes to AdPresenter.showLaunchAd, together with
 * an ActivityCallback built from 8 and this activity.
 */
package com.peldelia.clone.ad;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

import ads.AdGate;
import ads.AdPresenter;
import ads.CloneSession;

import callback.ActivityCallback;

import state.UnlockState;

import codec.XorDecoder;

/**
 * 启动广告 Activity。
 * <p>
 * 读取 Intent 中的启动参数；启动广告校验不通过时以取消结果结束，否则交给
 * {@link AdPresenter#showLaunchAd} 展示广告。
 * </p>
 */
public final class CloneLaunchAdActivity extends ComponentActivity {
    static {
        XorDecoder.decode(new byte[]{},
                new byte[]{});
        flagExtraKey = XorDecoder.decode(new byte[]{},
                new byte[]{});
        timeExtraKey = XorDecoder.decode(new byte[]{}, new byte[]{});
        secondFlagExtraKey = XorDecoder.decode(new byte[]{}, new byte[]{});
    }

    /**
     * Set in the static block above, which runs when the class initializes, so every extra key is
     * assigned before any onCreate reads it.
     */
    public static final String flagExtraKey;
    public static final String timeExtraKey;

    public static final String secondFlagExtraKey;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isLaunchAd = getIntent().getBooleanExtra(flagExtraKey, false);
        // A missing time defaults to Long.MAX_VALUE, and that value then reaches both
        // isLaunchValid and showLaunchAd.
        long launchTime = getIntent().getLongExtra(timeExtraKey, Long.MAX_VALUE);
        boolean isSecondAd = getIntent().getBooleanExtra(secondFlagExtraKey, false);
        String pkg = CloneSession.currentPackage;
        // Runs for every launch, whether or not the flag is set, and always before the validity
        // check below.
        AdGate.prepare(pkg);
        boolean hasUnlocked = UnlockState.unlocked;
        XorDecoder.decode(new byte[]{},
                new byte[]{});
        XorDecoder.decode(new byte[]{}, new byte[]{});
        XorDecoder.decode(new byte[]{},
                new byte[]{});
        XorDecoder.decode(new byte[]{},
                new byte[]{});
        // Only a launch-ad request is checked, so with the flag false or absent the ad is shown
        // whatever isLaunchValid would return.
        if (isLaunchAd && !AdGate.isLaunchValid(launchTime, pkg)) {
            XorDecoder.decode(new byte[]{},
                    new byte[]{});
            setResult(RESULT_CANCELED);
            finish();
            // Returning here keeps showLaunchAd from running on an activity that is already
            // finishing.
            return;
        }
        AdPresenter.showLaunchAd(this, pkg, isLaunchAd, launchTime, isSecondAd, new ActivityCallback(8, this));
    }
}
