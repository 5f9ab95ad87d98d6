/*
 * Saves the content named by a URL under a given filename by trying a fixed sequence of storage
 * destinations, stopping at the first one that works. nuclearDownload drives the sequence. Each
 * attempt builds its own target, writes the bytes through downloadToFile or downloadToStream, and
 * turns any exception into false so the next destination gets its turn. resolveInside keeps file
 * targets inside their directory, and getMimeType supplies the type for content-provider entries.
 * forceDownload runs the whole chain on a new thread and reports the outcome through a callback.
 */
package com.meltalor.browser

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * 🚀 NUCLEAR DOWNLOAD SYSTEM
 * Multiple download strategies, tried one after another
 */
class NuclearDownloadManager(private val context: Context) {

    /**
     * Shared by every log call in this class.
     */
    private val TAG = "NuclearDownload"

    /**
     * Try EVERY possible way to download and save a file
     * Returns true if ANY method succeeds
     */
    fun nuclearDownload(url: String, filename: String): Boolean {
        // The order matters: private app locations come first, so public shared locations are
        // reached only after those fail. The first true result ends the chain, and the later
        // methods never run.
        Log.i(TAG, "🚀 NUCLEAR DOWNLOAD INITIATED: $filename from $url")
        
        // Method 1: App-specific external storage
        if (tryAppSpecificDownload(url, filename)) return true
        
        // Method 2: Internal storage
        if (tryInternalStorageDownload(url, filename)) return true
        
        // Method 3: Cache directory
        if (tryCacheDownload(url, filename)) return true
        
        // Method 4: MediaStore Downloads (Android 10+)
        if (tryMediaStoreDownload(url, filename)) return true
        
        // Method 5: Storage Access Framework
        if (tryDocumentsContractDownload(url, filename)) return true
        
        // Method 6: Brute force all possible directories
        if (tryRootDirectoryDownload(url, filename)) return true
        
        // Method 7: Temporary file approach
        if (tryTempFileDownload(url, filename)) return true
        
        // Each attempt catches its own exceptions, so this false return is how a failure of the
        // whole chain reaches the caller.
        Log.e(TAG, "💥 ALL NUCLEAR METHODS FAILED - This should be impossible!")
        return false
    }
    
    private fun tryAppSpecificDownload(url: String, filename: String): Boolean {
        return try {
            Log.i(TAG, "🎯 Method 1: App-specific storage")
            val appDir = File(context.getExternalFilesDir(null), "GP3D_Nuclear_Downloads")
            // mkdirs returns false when the directory already exists, so its result is ignored. A
            // directory that cannot be created shows up later as an exception when the file is
            // opened.
            appDir.mkdirs()
            // A filename such as "../x" makes resolveInside throw SecurityException. The catch
            // below turns that into false, and the chain moves on.
            val file = resolveInside(appDir, filename)
            
            downloadToFile(url, file)
            Log.i(TAG, "✅ Method 1 SUCCESS: ${file.absolutePath}")
            true
        } catch (e: Exception) {
            Log.w(TAG, "❌ Method 1 failed: ${e.message}")
            false
        }
    }
    
    private fun tryInternalStorageDownload(url: String, filename: String): Boolean {
        return try {
            Log.i(TAG, "🎯 Method 2: Internal storage")
            // Lives in the app's private internal storage.
            val internalDir = File(context.filesDir, "downloads")
            internalDir.mkdirs()
            val file = resolveInside(internalDir, filename)
            
            downloadToFile(url, file)
            Log.i(TAG, "✅ Method 2 SUCCESS: ${file.absolutePath}")
            true
        } catch (e: Exception) {
            Log.w(TAG, "❌ Method 2 failed: ${e.message}")
            false
        }
    }
    
    private fun tryCacheDownload(url: String, filename: String): Boolean {
        return try {
            Log.i(TAG, "🎯 Method 3: Cache directory")
            // The system may clear cacheDir contents when space runs low, so a file saved here is
            // the least durable of the file-based targets.
            val cacheDir = File(context.cacheDir, "downloads")
            cacheDir.mkdirs()
            val file = resolveInside(cacheDir, filename)
            
            downloadToFile(url, file)
            Log.i(TAG, "✅ Method 3 SUCCESS: ${file.absolutePath}")
            true
        } catch (e: Exception) {
            Log.w(TAG, "❌ Method 3 failed: ${e.message}")
            false
        }
    }
    
    private fun tryMediaStoreDownload(url: String, filename: String): Boolean {
        return try {
            Log.i(TAG, "🎯 Method 4: MediaStore")
            // MediaStore.Downloads and RELATIVE_PATH need API 29. Throwing here reuses the shared
            // catch, which returns false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                throw Exception("MediaStore method requires API 29+")
            }
            
            val contentResolver = context.contentResolver
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(filename))
                // Places the entry in a subfolder of the public Downloads collection rather than
                // at its top level.
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/GP3D")
            }
            
            // A null uri from insert makes this method return false. An entry that gets no content
            // is deleted again.
            val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
            uri?.let {
                try {
                    contentResolver.openOutputStream(it)?.use { outputStream ->
                        downloadToStream(url, outputStream)
                    } ?: throw Exception("No output stream for $it")
                } catch (e: Exception) {
                    contentResolver.delete(it, null, null)
                    // Rethrowing after the delete lets the outer catch log the error and return
                    // false.
                    throw e
                }
                Log.i(TAG, "✅ Method 4 SUCCESS: $uri")
                // A non-local return from inside let, which exits the method with true.
                return true
            }
            false
        } catch (e: Exception) {
            Log.w(TAG, "❌ Method 4 failed: ${e.message}")
            false
        }
    }
    
    private fun tryDocumentsContractDownload(url: String, filename: String): Boolean {
        return try {
            Log.i(TAG, "🎯 Method 5: DocumentsContract")
            
            // Try to get the Downloads directory URI
            val downloadsUri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload/document/primary%3ADownload")
            
            // Creates a new document under a fixed tree URI. Any exception from the provider falls
            // to the catch, and the chain continues.
            val documentUri = DocumentsContract.createDocument(
                context.contentResolver,
                downloadsUri,
                getMimeType(filename),
                filename
            )
            
            // A null document URI skips this block, and the method returns false.
            documentUri?.let {
                context.contentResolver.openOutputStream(it)?.use { outputStream ->
                    downloadToStream(url, outputStream)
                } ?: throw Exception("No output stream for $it")
                Log.i(TAG, "✅ Method 5 SUCCESS: $it")
                return true
            }
            false
        } catch (e: Exception) {
            Log.w(TAG, "❌ Method 5 failed: ${e.message}")
            false
        }
    }
    
    /**
     * The outer try guards only setup. Each path has its own catch, so one failing path does not
     * stop the others.
     */
    private fun tryRootDirectoryDownload(url: String, filename: String): Boolean {
        try {
            Log.i(TAG, "🎯 Method 6: Root directory brute force")
            // Try EVERY possible path
            val possiblePaths = listOf(
                "/storage/emulated/0/Download",
                "/storage/emulated/0/Downloads", 
                "/sdcard/Download",
                "/sdcard/Downloads",
                "/storage/self/primary/Download",
                "/storage/self/primary/Downloads",
                "/mnt/sdcard/Download",
                "/mnt/sdcard/Downloads"
            )
            
            // Paths are tried in list order. Several can name the same location through different
            // mounts, so the first usable one wins.
            for (path in possiblePaths) {
                try {
                    val dir = File(path, "GP3D")
                    // mkdirs returns false for a folder that already exists, so exists() lets that
                    // case through. A path that is neither created nor present is skipped without
                    // a log line.
                    if (dir.mkdirs() || dir.exists()) {
                        val file = resolveInside(dir, filename)
                        downloadToFile(url, file)
                        Log.i(TAG, "✅ Method 6 SUCCESS: ${file.absolutePath}")
                        return true
                    }
                } catch (e: Exception) {
                    // Logged at debug level because a single path failing is expected here; the
                    // loop continues.
                    Log.d(TAG, "Root path $path failed: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "❌ Method 6 failed: ${e.message}")
        }
        
        // Reached when no path could be used or every download attempt on them threw.
        return false
    }
    
    private fun tryTempFileDownload(url: String, filename: String): Boolean {
        return try {
            Log.i(TAG, "🎯 Method 7: Temp file fallback")
            val betterDir = File(context.getExternalFilesDir(null), "TempDownloads")
            // Resolved before any network work, so a bad filename fails before anything is
            // downloaded.
            val finalFile = resolveInside(betterDir, filename)
            // The filename becomes the suffix. For "a.txt" the name is "gp3d_", then generated
            // digits, then "_a.txt", inside cacheDir.
            val tempFile = File.createTempFile("gp3d_", "_$filename", context.cacheDir)
            // The trailing separator in the prefix stops a sibling directory whose name merely
            // begins with the cache path from passing.
            if (!tempFile.canonicalPath.startsWith(context.cacheDir.canonicalPath + File.separator)) {
                tempFile.delete()
                throw SecurityException("Filename resolves outside download directory")
            }
            try {
                downloadToFile(url, tempFile)
                
                // Try to move temp file to a better location
                betterDir.mkdirs()
                
                // Copy then delete, rather than rename, so the move also works when cache and
                // external storage are on different filesystems. A failed download deletes it too.
                tempFile.copyTo(finalFile, overwrite = true)
            } finally {
                // Runs on both success and failure, so no temp file is left in the cache.
                tempFile.delete()
            }
            
            // Reached only after the copy to finalFile has finished.
            Log.i(TAG, "✅ Method 7 SUCCESS: ${finalFile.absolutePath}")
            true
        } catch (e: Exception) {
            Log.w(TAG, "❌ Method 7 failed: ${e.message}")
            false
        }
    }
    
    private fun downloadToFile(url: String, file: File) {
        // substringAfter returns the whole string when there is no comma. Only a ";base64" header
        // is Base64-decoded, which throws on invalid input and makes the calling method fail; other
        // payloads are percent-decoded text.
        if (url.startsWith("data:")) {
            // Handle data URLs
            val payload = url.substringAfter(",")
            // For "data:text/plain,hello%20world" the header is "data:text/plain", which has no
            // ";base64". The payload is percent-decoded to "hello world", giving 11 bytes.
            val bytes = if (url.substringBefore(",").endsWith(";base64")) Base64.decode(payload, Base64.DEFAULT) else Uri.decode(payload).toByteArray()
            file.writeBytes(bytes)
        } else if (url.startsWith("http")) {
            // Handle HTTP URLs
            val connection = URL(url).openConnection() as HttpURLConnection
            // The "http" prefix also matches https. For error statuses HttpURLConnection throws
            // from inputStream, and the calling method then fails.
            connection.connect()
            connection.inputStream.use { input ->
                FileOutputStream(file).use { output ->
                    input.copyTo(output)
                }
            }
        } else {
            // Assume it's raw text/content
            file.writeText(url)
        }
        // The length is read after the streams are closed, so it reflects the size written.
        Log.i(TAG, "📁 Downloaded ${file.length()} bytes to ${file.name}")
    }
    
    /**
     * Uses the same three prefix cases as downloadToFile, but writes into a stream owned by the
     * caller, which also closes it.
     */
    private fun downloadToStream(url: String, outputStream: OutputStream) {
        if (url.startsWith("data:")) {
            val payload = url.substringAfter(",")
            val bytes = if (url.substringBefore(",").endsWith(";base64")) Base64.decode(payload, Base64.DEFAULT) else Uri.decode(payload).toByteArray()
            outputStream.write(bytes)
        } else if (url.startsWith("http")) {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connect()
            connection.inputStream.use { input ->
                input.copyTo(outputStream)
            }
        } else {
            // Anything that is neither a data URL nor http is written as the string itself,
            // encoded as UTF-8.
            outputStream.write(url.toByteArray())
        }
    }
    
    private fun resolveInside(dir: File, filename: String): File {
        // Canonical form resolves ".." and symlinks on both sides before they are compared.
        val base = dir.canonicalFile
        val file = File(base, filename).canonicalFile
        // With base /d/downloads and filename "../x", the file resolves to /d/x, which lacks the
        // "/d/downloads/" prefix, so this throws. A filename of "." resolves to base itself and
        // fails as well.
        if (!file.path.startsWith(base.path + File.separator)) {
            throw SecurityException("Filename resolves outside download directory")
        }
        return file
    }
    
    private fun getMimeType(filename: String): String {
        // Takes the text after the last dot, or the empty string if there is no dot.
        // "archive.tar.gz" gives "gz". An extension with no match falls back to
        // application/octet-stream.
        val extension = filename.substringAfterLast('.', "")
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
    }
    
    /**
     * Nuclear download with callback
     */
    fun forceDownload(url: String, filename: String, callback: (Boolean, String) -> Unit) {
        // The thread starts at once, and the callback runs on that background thread, not on the
        // caller's thread.
        thread {
            try {
                val success = nuclearDownload(url, filename)
                val message = if (success) "🚀 NUCLEAR DOWNLOAD SUCCESSFUL" else "💥 ALL METHODS FAILED"
                callback(success, message)
            } catch (e: Exception) {
                Log.e(TAG, "Nuclear download exception: ${e.message}", e)
                // Catches exceptions that escape nuclearDownload itself. The callback then
                // receives false with the exception message.
                callback(false, "Exception: ${e.message}")
            }
        }
    }
}
