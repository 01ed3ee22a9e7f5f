/*
 * Reads the activity's status, expiry and busy values each time it composes. The button hands the
 * ad flow to runEntitlementCheck along with two setters: one for busy, and one that replaces the
 * status with the failure text.
 */
package com.peldelia.clone

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.text.DateFormat
import java.util.Date

/** The unlock screen: the status, the expiry when there is one, and the button that shows the reward ad. */
@Composable
fun CloneEntitlementUnlockScreen(activity: CloneEntitlementUnlockActivity) {
    AppContent {
        Column {
            Text(activity.statusText.value)
            val expiresAt = activity.timestamp.value
            // An expiry of zero or less means there is none, so the line is left out. Otherwise it
            // is shown in the device's default date-time format.
            if (expiresAt > 0) Text(activity.getString(R.string.unlock_expires, DateFormat.getDateTimeInstance().format(Date(expiresAt))))
            val busy = activity.busy.value
            // While busy, the button below is disabled, so a second check cannot start over a
            // running one.
            if (busy) Text(activity.getString(R.string.unlock_busy))
            Button(onClick = {
                CloneEntitlementUnlockActivity.runEntitlementCheck(
                    activity,
                    { activity.busy.value = it },
                    { activity.statusText.value = activity.getString(R.string.unlock_ad_failed) }
                )
            }, enabled = !busy) { Text(activity.getString(R.string.unlock_watch_ad)) }
        }
    }
}
