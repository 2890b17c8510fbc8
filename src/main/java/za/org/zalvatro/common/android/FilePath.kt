/*
 * Resolves a picked Uri to a readable path: file Uris pass through, and content Uris try the _data
 * column, else copy the stream into cacheDir under the display name. Other schemes or a failed
 * copy give null.
 */
package za.org.zalvatro.common.android

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

/** Turns a picked file:// or content:// Uri into a readable file path, copying into the cache dir when needed. */
object FilePath {
    fun getPath(context: Context, uri: Uri): String? {
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return null
        val resolver = context.contentResolver
        val data = runCatching {
            resolver.query(uri, arrayOf("_data"), null, null, null)?.use {
                if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null
            }
        }.getOrNull()
        // A _data path that cannot be read falls through to the copy.
        if (data != null && File(data).canRead()) return data
        val name = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null
            }
        }.getOrNull()
        // File(name).name keeps only the last segment, so "a/b.pdf" becomes "b.pdf"; an earlier
        // same-named copy is overwritten.
        val file = File(context.cacheDir, File(name ?: "upload").name)
        return runCatching {
            resolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            file.absolutePath
        }.getOrNull()
    }
}
