package com.peldelia.virtux.noinstall.stub;

import android.app.Activity;

/**
 * 占位 Activity。
 */
public class StubActivity extends Activity {
}
