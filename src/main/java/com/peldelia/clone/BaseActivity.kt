/*
 * The common ComponentActivity parent for the app's screens; it adds nothing of its own.
 */
package com.peldelia.clone

import androidx.activity.ComponentActivity

open class BaseActivity : ComponentActivity()
