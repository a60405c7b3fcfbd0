/*
 * Acts as a holder for the application Context and serves no data: every query, insert, update,
 * delete and type call returns null or zero. The system calls onCreate, which saves the provider
 * in a static field, and getAppContext reads that provider's context.
 */
package com.example.miaow.base.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

class BaseContentProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        contentProvider = this
        return false
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int {
        return 0
    }

    companion object {
        private lateinit var contentProvider: ContentProvider

        @JvmStatic
        fun getAppContext(): Context {
            // Throws if called before onCreate has set the lateinit field, or if the provider has
            // no context.
            return contentProvider.context!!
        }
    }
}
