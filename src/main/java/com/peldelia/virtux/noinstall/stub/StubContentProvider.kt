/*
 * Placeholder provider that starts successfully and answers every query, type lookup, insert,
 * delete and update with null or zero, so it exposes no data. All six overrides are final, so
 * subclasses keep this behaviour.
 */
package com.peldelia.virtux.noinstall.stub

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

/**
 * 占位 ContentProvider
 */
open class StubContentProvider : ContentProvider() {
    
    /**
     * Returning true reports the provider as loaded.
     */
    final override fun onCreate(): Boolean {
        return true
    }
    
    final override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        return null
    }
    
    final override fun getType(uri: Uri): String? {
        return null
    }
    
    final override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }
    
    final override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }
    
    final override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }
}
