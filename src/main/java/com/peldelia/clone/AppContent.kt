/*
 * Wraps a screen's content in a full-size box painted with the Material theme's background colour.
 * Every screen that uses it fills the window over the same backdrop.
 */
package com.peldelia.clone

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The app's theme around a screen's content. */
@Composable
fun AppContent(content: @Composable () -> Unit) {
    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        content()
    }
}
