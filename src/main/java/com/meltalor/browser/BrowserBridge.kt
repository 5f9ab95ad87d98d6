/*
 * Exposes Android device features to JavaScript in a WebView through one bridge object whose
 * public methods each return a JSON string. The methods cover listing audio input and output
 * devices, queuing URL downloads with DownloadManager, and writing data: URLs into the
 * GP3D-Downloads folder under the public Downloads directory. They also list, open and read files
 * in that folder, and report file-type and device details. File names from JavaScript go through
 * resolveInside before any file is touched, and the test helpers reuse downloadDataUrl rather than
 * writing files themselves. Most methods catch every exception and return a success flag with an
 * error message instead of throwing into JavaScript.
 */
package com.meltalor.browser

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast

import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state between calls, only the context and two system-service handles. Every
 * method builds a fresh JSON response, so calls can arrive in any order.
 */
class BrowserBridge(private val context: Context) {
    private val TAG = "BrowserBridge"
    /**
     * Both service handles are looked up once at construction, so the context passed in must be
     * able to supply the audio and download services.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /**
     * Canonicalizes both paths, resolving "..", "." and symlinks, before comparing them. With the
     * base at Downloads/GP3D-Downloads, "a/../b.txt" resolves to GP3D-Downloads/b.txt and passes.
     * "../x.txt" resolves to Downloads/x.txt and throws, and an empty name resolves to the base
     * itself and also throws. Subfolders such as "sub/x.txt" are accepted.
     */
    private fun resolveInside(baseDir: File, name: String): File {
        val base = baseDir.canonicalFile
        val target = File(base, name).canonicalFile
        // Appending the separator stops a sibling folder such as GP3D-Downloads2 from passing a
        // plain prefix test, and it also rejects the base folder itself as a target.
        if (!target.path.startsWith(base.path + File.separator)) {
            throw IllegalArgumentException("Invalid filename: $name")
        }
        return target
    }

    /**
     * Returns only inputs whose type is TYPE_USB_HEADSET or TYPE_USB_DEVICE, together with their
     * count and a message for the user. Any other input, such as a built-in or Bluetooth
     * microphone, is logged but left out of the result.
     */
    @JavascriptInterface
    fun detectUsbMicrophones(): String {
        return try {
            val audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            val usbDevices = mutableListOf<JSONObject>()
            
            for (device in audioDevices) {
                // Logs every input device before filtering, so logcat shows devices the result
                // leaves out.
                Log.i(TAG, "Audio device: ${device.productName} - Type: ${device.type}")
                
                // Check for USB audio device types
                if (device.type == AudioDeviceInfo.TYPE_USB_HEADSET || 
                    device.type == AudioDeviceInfo.TYPE_USB_DEVICE) {
                    
                    val usbDevice = JSONObject().apply {
                        put("id", device.id)
                        // productName is a CharSequence that may be null, so it is converted to a
                        // string with a fallback label.
                        put("name", device.productName?.toString() ?: "Unknown USB-C Device")
                        put("type", device.type)
                        put("isUsbDevice", true)
                    }
                    usbDevices.add(usbDevice)
                    Log.i(TAG, "✅ Found USB-C Mic: ${device.productName}")
                }
            }
            
            JSONObject().apply {
                put("success", true)
                put("usbMicrophoneCount", usbDevices.size)
                put("usbMicrophones", JSONArray(usbDevices))
                // The message depends only on the count: zero USB matches gives the "connect a
                // microphone" text, even when other inputs are present.
                put("message", if (usbDevices.isNotEmpty()) 
                    "Found ${usbDevices.size} USB-C microphone(s)"
                else 
                    "No USB-C microphones detected. Connect a USB-C microphone.")
            }.toString()
        } catch (e: Exception) {
            // Failures from getDevices or JSON building end here, and the error message falls back
            // to "Unknown error" when the exception has none.
            JSONObject().apply {
                put("success", false)
                put("error", e.message ?: "Unknown error")
                put("message", "Microphone detection failed")
            }.toString().also {
                Log.e(TAG, "USB microphone detection error", e)
            }
        }
    }

    /**
     * Counts all input devices without filtering by type, so the count includes non-USB inputs.
     */
    @JavascriptInterface
    fun getAudioDeviceCount(): String {
        return try {
            val audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            JSONObject().apply {
                put("success", true)
                put("totalDeviceCount", audioDevices.size)
            }.toString()
        } catch (e: Exception) {
            JSONObject().apply {
                put("success", false)
                put("error", e.message ?: "Unknown error")
            }.toString()
        }
    }

    /**
     * Lists inputs first, then outputs, in a single array, and tags each entry with a "direction"
     * field so the two lists can be told apart after merging.
     */
    @JavascriptInterface
    fun getAllAudioDevices(): String {
        return try {
            // Get both input and output devices
            val inputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            val outputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            
            val allDevices = mutableListOf<JSONObject>()
            
            // Process input devices
            for (device in inputDevices) {
                val deviceInfo = JSONObject().apply {
                    put("id", device.id)
                    put("name", device.productName?.toString() ?: "Unknown")
                    put("type", device.type)
                    put("direction", "input")
                    // Uses the same two-type USB test as detectUsbMicrophones, so the isUsb flags
                    // agree with that method's filter.
                    put("isUsb", device.type == AudioDeviceInfo.TYPE_USB_HEADSET || device.type == AudioDeviceInfo.TYPE_USB_DEVICE)
                }
                allDevices.add(deviceInfo)
            }
            
            // Process output devices
            for (device in outputDevices) {
                val deviceInfo = JSONObject().apply {
                    put("id", device.id)
                    put("name", device.productName?.toString() ?: "Unknown")
                    put("type", device.type)
                    put("direction", "output")
                    put("isUsb", device.type == AudioDeviceInfo.TYPE_USB_HEADSET || device.type == AudioDeviceInfo.TYPE_USB_DEVICE)
                }
                allDevices.add(deviceInfo)
            }
            
            JSONObject().apply {
                put("success", true)
                put("allDevices", JSONArray(allDevices))
                put("totalCount", allDevices.size)
            }.toString()
        } catch (e: Exception) {
            JSONObject().apply {
                put("success", false)
                put("error", e.message ?: "Unknown error")
            }.toString().also {
                Log.e(TAG, "Error getting all audio devices", e)
            }
        }
    }

    /**
     * Unlike the other methods, this one returns a bare JSON array with no success envelope. The
     * caller cannot tell an error from having no devices.
     */
    @JavascriptInterface
    fun getAudioDevices(): String {
        return try {
            val audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            val jsonArray = JSONArray()
            
            for (device in audioDevices) {
                val deviceJson = JSONObject().apply {
                    put("id", device.id)
                    put("name", device.productName?.toString() ?: "Unknown")
                    put("type", device.type)
                    put("isUsb", device.type == AudioDeviceInfo.TYPE_USB_HEADSET || 
                               device.type == AudioDeviceInfo.TYPE_USB_DEVICE)
                }
                jsonArray.put(deviceJson)
            }
            
            Log.i(TAG, "Found ${audioDevices.size} audio devices")
            jsonArray.toString()
        } catch (e: Exception) {
            Log.e(TAG, "Error getting audio devices: ${e.message}")
            // On failure the result is "[]", the same output as a device with no inputs; the cause
            // only appears in logcat.
            JSONArray().toString()
        }
    }

    /**
     * Hands the URL to the system DownloadManager, which saves the file under
     * Downloads/GP3D-Downloads/<filename> in the background. Success here means only that the
     * request was queued, not that the download finished.
     */
    @JavascriptInterface
    fun downloadFile(url: String, filename: String): String {
        return try {
            Log.i(TAG, "Downloading file: $filename from $url")
            
            // Runs the containment check before the request is built, so a name that resolves
            // outside the folder throws and returns the failure JSON without enqueuing anything.
            resolveInside(
                File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "GP3D-Downloads"),
                filename
            )
            
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setTitle(filename)
                setDescription("Downloading $filename")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // This destination path is relative to the public Downloads directory and uses the
                // same folder name that the other methods read from.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "GP3D-Downloads/$filename")
                setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            }
            
            // The returned id identifies the queued request in DownloadManager and is passed back
            // to JavaScript.
            val downloadId = downloadManager.enqueue(request)
            
            JSONObject().apply {
                put("success", true)
                put("downloadId", downloadId)
                put("message", "Download started: $filename")
            }.toString().also {
                (context as? MainActivity)?.runOnUiThread {
                    Toast.makeText(context, "Download started: $filename", Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            JSONObject().apply {
                put("success", false)
                put("error", e.message ?: "Unknown error")
                put("message", "Download failed")
            }.toString().also {
                Log.e(TAG, "Download error", e)
            }
        }
    }

    /**
     * Reports where the download folder is and whether it exists, without creating it.
     */
    @JavascriptInterface
    fun getDownloadsDirectory(): String {
        return try {
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val gp3dDir = File(downloadsDir, "GP3D-Downloads")
            
            JSONObject().apply {
                put("success", true)
                put("path", gp3dDir.absolutePath)
                put("exists", gp3dDir.exists())
            }.toString()
        } catch (e: Exception) {
            JSONObject().apply {
                put("success", false)
                put("error", e.message ?: "Unknown error")
            }.toString()
        }
    }

    /**
     * Lists only the direct entries of the download folder, not the contents of subfolders,
     * including each entry's size, modification time and directory flag.
     */
    @JavascriptInterface
    fun listDownloadedFiles(): String {
        return try {
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val gp3dDir = File(downloadsDir, "GP3D-Downloads")
            
            // listFiles returns null when the folder is missing or is not a directory, so those
            // cases yield an empty list with success true.
            val files = gp3dDir.listFiles() ?: emptyArray()
            val fileArray = JSONArray()
            
            for (file in files) {
                val fileJson = JSONObject().apply {
                    put("name", file.name)
                    put("size", file.length())
                    put("lastModified", file.lastModified())
                    put("isDirectory", file.isDirectory)
                }
                fileArray.put(fileJson)
            }
            
            JSONObject().apply {
                put("success", true)
                put("files", fileArray)
                // The count includes subdirectories as well as files, because it is the length of
                // the raw listing.
                put("count", files.size)
                put("folder", "GP3D-Downloads")
            }.toString()
        } catch (e: Exception) {
            JSONObject().apply {
                put("success", false)
                put("error", e.message ?: "Unknown error")
            }.toString().also {
                Log.e(TAG, "Error listing files", e)
            }
        }
    }

    /**
     * Resolves the name inside the download folder and asks the system to show the file with an
     * ACTION_VIEW intent. A missing file gives a failure response that includes the path that was
     * searched.
     */
    @JavascriptInterface
    fun openFile(filename: String): String {
        return try {
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val gp3dDir = File(downloadsDir, "GP3D-Downloads")
            val file = resolveInside(gp3dDir, filename)
            
            if (file.exists()) {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.fromFile(file)
                    // NEW_TASK is set because startActivity is called on a plain Context, which
                    // may not be an Activity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intent)
                
                JSONObject().apply {
                    put("success", true)
                    put("message", "File opened: $filename")
                    put("path", file.absolutePath)
                }.toString()
            } else {
                JSONObject().apply {
                    put("success", false)
                    put("error", "File not found: $filename")
                    put("searchPath", file.absolutePath)
                }.toString()
            }
        } catch (e: Exception) {
            JSONObject().apply {
                put("success", false)
                put("error", e.message ?: "Unknown error")
            }.toString().also {
                Log.e(TAG, "Error opening file", e)
            }
        }
    }

    /**
     * Does not read or save the blob. It only echoes the URL and name back with method
     * "fallback_trigger" and shows a toast, leaving any further handling to the JavaScript side.
     */
    @JavascriptInterface
    fun downloadBlobWithFallback(blobUrl: String, filename: String): String {
        return try {
            Log.i(TAG, "Attempting blob download with fallback: $filename")
            
            val result = JSONObject().apply {
                put("success", true)
                put("method", "fallback_trigger")
                put("filename", filename)
                put("message", "Blob download fallback attempted")
                put("blobUrl", blobUrl)
            }
            
            (context as? MainActivity)?.runOnUiThread {
                Toast.makeText(context, "Trying fallback for: $filename", Toast.LENGTH_SHORT).show()
            }
            
            Log.i(TAG, "Blob fallback method called for: $filename")
            result.toString()
        } catch (e: Exception) {
            JSONObject().apply {
                put("success", false)
                put("error", e.message ?: "Unknown error")
                put("filename", filename)
            }.toString().also {
                Log.e(TAG, "Blob fallback error", e)
            }
        }
    }

    /**
     * Decodes a data: URL in memory and writes the bytes into the GP3D-Downloads folder, creating
     * the folder if needed. If the name is already taken, a timestamp is added to the name instead
     * of overwriting. Any failure returns JSON that includes the stack trace and also shows an
     * error toast. The other download and test helpers route through this method.
     */
    @JavascriptInterface
    fun downloadDataUrl(dataUrl: String, filename: String): String {
        return try {
            Log.i(TAG, "🔄 downloadDataUrl called for: '$filename'")
            Log.i(TAG, "🎯 RECEIVED FILENAME: '$filename' (length: ${filename.length})")
            Log.i(TAG, "📊 Data URL length: ${dataUrl.length}")
            Log.i(TAG, "📝 Data URL prefix: ${dataUrl.take(100)}...")
            
            // Validate filename parameter
            if (filename.isBlank()) {
                Log.e(TAG, "❌ FILENAME IS BLANK! Using fallback")
                throw IllegalArgumentException("Filename cannot be blank")
            }
            
            if (!dataUrl.startsWith("data:")) {
                Log.e(TAG, "❌ Invalid data URL format - doesn't start with 'data:'")
                throw IllegalArgumentException("Invalid data URL format")
            }
            
            // The split happens at the first comma. If there is no comma, Kotlin returns the whole
            // string for both parts, so "data:abc" gives header and data both equal to "data:abc".
            val dataPart = dataUrl.substringAfter(",")
            val headerPart = dataUrl.substringBefore(",")
            
            Log.i(TAG, "📋 Header part: $headerPart")
            Log.i(TAG, "📊 Data part length: ${dataPart.length}")
            
            // Check if it's Base64 encoded
            val isBase64 = headerPart.contains("base64")
            Log.i(TAG, "🔢 Is base64: $isBase64")
            
            val data: ByteArray = if (isBase64) {
                // Decode Base64 data
                try {
                    // Base64.DEFAULT accepts line breaks in the input. Malformed input throws and
                    // drops to the fallback below.
                    val decoded = Base64.decode(dataPart, Base64.DEFAULT)
                    Log.i(TAG, "✅ Base64 decode successful, size: ${decoded.size} bytes")
                    decoded
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Base64 decode failed", e)
                    // Fallback to treating it as plain text
                    dataPart.toByteArray()
                }
            } else {
                // URL-decode for plain text data
                try {
                    // URLDecoder turns "+" into a space and %XX sequences into characters. This
                    // reverses the URLEncoder output built by the test helpers, where spaces
                    // become "+".
                    val decoded = URLDecoder.decode(dataPart, "UTF-8")
                    Log.i(TAG, "✅ URL decode successful, length: ${decoded.length}")
                    decoded.toByteArray()
                } catch (e: Exception) {
                    Log.e(TAG, "❌ URL decode failed", e)
                    // Fallback to treating it as plain text
                    dataPart.toByteArray()
                }
            }
            
            Log.i(TAG, "📦 Final decoded data size: ${data.size} bytes")
            
            // Check external storage availability
            val externalStorageState = Environment.getExternalStorageState()
            Log.i(TAG, "💾 External storage state: $externalStorageState")
            if (externalStorageState != Environment.MEDIA_MOUNTED) {
                Log.e(TAG, "❌ External storage not available")
                throw Exception("External storage not available: $externalStorageState")
            }
            
            // Create downloads directory structure
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val gp3dDir = File(downloadsDir, "GP3D-Downloads")
            
            Log.i(TAG, "📂 Downloads dir: ${downloadsDir.absolutePath}")
            Log.i(TAG, "📁 GP3D folder path: ${gp3dDir.absolutePath}")
            Log.i(TAG, "📁 GP3D folder exists: ${gp3dDir.exists()}")
            
            // mkdirs also creates any missing parent folders. A false return throws, so the write
            // is never attempted in a missing folder.
            if (!gp3dDir.exists()) {
                val created = gp3dDir.mkdirs()
                Log.i(TAG, "📁 GP3D folder created: $created")
                if (!created) {
                    Log.e(TAG, "❌ Failed to create GP3D folder")
                    throw Exception("Failed to create GP3D-Downloads folder")
                }
            } else {
                Log.i(TAG, "✅ GP3D folder already exists")
            }
            
            // Create the file with original filename (PRESERVE ORIGINAL NAME)
            val file = resolveInside(gp3dDir, filename)
            Log.i(TAG, "📄 Target file path: ${file.absolutePath}")
            
            // Keep original filename - only handle conflicts if file already exists
            var finalFile = file
            // For "report.csv" when that file already exists, the new name is
            // "report_<timestamp>.csv", with the timestamp in yyyy-MM-dd_HH-mm-ss-SSS form.
            if (file.exists()) {
                Log.i(TAG, "⚠️ File already exists: $filename - creating unique name to prevent overwrite")
                
                // Create unique filename with timestamp to prevent overwriting (ONLY if file exists)
                val timestamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.getDefault()).format(Date())
                // For a name without a dot, substringBeforeLast returns the whole name and the
                // extension is empty, so "notes" becomes "notes_<timestamp>". For "a.tar.gz", only
                // ".gz" counts as the extension, giving "a.tar_<timestamp>.gz".
                val nameWithoutExt = filename.substringBeforeLast(".")
                val extension = if (filename.contains(".")) "." + filename.substringAfterLast(".") else ""
                val uniqueFilename = "${nameWithoutExt}_${timestamp}${extension}"
                
                // The timestamped name is checked again by resolveInside because it is built from
                // the caller's name.
                finalFile = resolveInside(gp3dDir, uniqueFilename)
                Log.i(TAG, "📄 Using unique filename: $uniqueFilename")
            } else {
                Log.i(TAG, "✅ Using original filename as-is: $filename")
            }
            
            // Write the file, logging any failure before rethrowing
            try {
                // writeBytes creates the file or replaces its contents. The inner catch only logs,
                // then rethrows to the outer handler.
                finalFile.writeBytes(data)
                Log.i(TAG, "✅ File written successfully!")
                Log.i(TAG, "📊 Written file size: ${finalFile.length()} bytes")
                Log.i(TAG, "📄 File exists after write: ${finalFile.exists()}")
                Log.i(TAG, "📝 File readable: ${finalFile.canRead()}")
            } catch (writeException: Exception) {
                Log.e(TAG, "❌ File write failed", writeException)
                throw writeException
            }
            
            // Create success response
            val result = JSONObject().apply {
                put("success", true)
                put("filename", finalFile.name)
                put("path", finalFile.absolutePath)
                // "size" is the number of decoded bytes in memory, while "fileSize" is what the
                // file system reports after the write, so the two can be compared to confirm the
                // write.
                put("size", data.size)
                put("fileSize", finalFile.length())
                put("message", "Data URL downloaded successfully")
            }
            
            // Show success toast
            (context as? MainActivity)?.runOnUiThread {
                // The toast shows the requested name, while the JSON "filename" gives the name
                // actually written, which differs after a timestamp was added.
                Toast.makeText(context, "✅ Downloaded: ${filename}\nSize: ${data.size} bytes\nSaved to: Downloads/GP3D-Downloads\nFull path: ${finalFile.absolutePath}", Toast.LENGTH_LONG).show()
            }
            
            Log.i(TAG, "🎉 Data URL download complete: ${finalFile.absolutePath}")
            result.toString()
            
        } catch (e: Exception) {
            val errorResult = JSONObject().apply {
                put("success", false)
                put("error", e.message ?: "Unknown error")
                put("filename", filename)
                // The full stack trace is returned to JavaScript as well as logged.
                put("stackTrace", e.stackTraceToString())
            }
            
            Log.e(TAG, "💥 Data URL download error for $filename", e)
            
            // Show error toast
            (context as? MainActivity)?.runOnUiThread {
                Toast.makeText(context, "❌ Download failed: ${filename}\nError: ${e.message}", Toast.LENGTH_LONG).show()
            }
            
            errorResult.toString()
        }
    }
    
    /**
     * Never downloads anything. It always returns success false, because a blob URL alone carries
     * no data the app can read; the error text points callers to the cached-data path.
     */
    @JavascriptInterface
    fun downloadBlobWithFilename(blobUrl: String, filename: String): String {
        return try {
            Log.i(TAG, "🎯 Real blob download called")
            Log.i(TAG, "📄 Blob URL: $blobUrl")
            Log.i(TAG, "🏷️ Specified filename: $filename")
            
            Log.e(TAG, "❌ downloadBlobWithFilename called but we need the actual blob data, not the URL")
            
            // Return error - this method needs the actual blob data, not the URL
            JSONObject().apply {
                put("success", false)
                put("error", "This method needs actual blob data, not blob URL. Use the blob caching system instead.")
                put("filename", filename)
                put("blobUrl", blobUrl)
            }.toString()
            
        } catch (e: Exception) {
            Log.e(TAG, "🎯 Direct blob download failed", e)
            JSONObject().apply {
                put("success", false)
                put("error", "Direct blob download failed: ${e.message}")
                put("filename", filename)
            }.toString()
        }
    }
    
    /**
     * Expects the blob already converted into a data: URL and hands it to downloadDataUrl
     * unchanged, so all decoding, naming and collision rules come from that method.
     */
    @JavascriptInterface
    fun downloadBlobData(blobDataUrl: String, filename: String): String {
        return try {
            Log.i(TAG, "🎯 Real blob data download called")
            Log.i(TAG, "🏷️ Filename: $filename")
            Log.i(TAG, "📊 Data URL length: ${blobDataUrl.length}")
            
            // This is a data: URL containing the actual blob data
            downloadDataUrl(blobDataUrl, filename)
            
        } catch (e: Exception) {
            Log.e(TAG, "🎯 Blob data download failed", e)
            JSONObject().apply {
                put("success", false)
                put("error", "Blob data download failed: ${e.message}")
                put("filename", filename)
            }.toString()
        }
    }
    
    /**
     * Writes a small text file under the given name through downloadDataUrl, so JavaScript can
     * check that a name survives the bridge and is reported back in the result.
     */
    @JavascriptInterface
    fun testFilenamePassthrough(testFilename: String): String {
        return try {
            Log.i(TAG, "🧪 Testing filename passthrough")
            Log.i(TAG, "📝 Input filename: '$testFilename'")
            
            // Create simple test content
            val testContent = "Filename Test\n=============\nRequested filename: $testFilename\nTimestamp: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}\n"
            
            // Create data URL
            val dataUrl = "data:text/plain;charset=utf-8," + URLEncoder.encode(testContent, "UTF-8")
            
            // Use our downloadDataUrl method
            val result = downloadDataUrl(dataUrl, testFilename)
            
            Log.i(TAG, "🧪 Test result: $result")
            result
            
        } catch (e: Exception) {
            Log.e(TAG, "🧪 Filename test failed", e)
            JSONObject().apply {
                put("success", false)
                put("error", "Filename test failed: ${e.message}")
                put("testFilename", testFilename)
            }.toString()
        }
    }
    
    /**
     * Reads a filename parameter from a URL without downloading anything. A query parameter is
     * preferred over a fragment, and only a "filename=" that directly follows "?" or "#" is
     * recognized.
     */
    @JavascriptInterface
    fun testFilenameExtraction(url: String): String {
        return try {
            Log.i(TAG, "🧪 Testing filename extraction for URL: $url")
            
            val extractedFilename = when {
                url.contains("?filename=") -> {
                    val rawFilename = url.substringAfter("?filename=").substringBefore("&")
                    // A malformed percent sequence, such as "%zz", makes decode throw, and the
                    // outer catch reports it.
                    val decodedFilename = URLDecoder.decode(rawFilename, "UTF-8")
                    Log.i(TAG, "🔗 Raw filename: $rawFilename")
                    Log.i(TAG, "📝 Decoded filename: $decodedFilename")
                    decodedFilename
                }
                // The fragment case is used only when no "?filename=" is present; its value also
                // stops at the first "&".
                url.contains("#filename=") -> {
                    val rawFilename = url.substringAfter("#filename=").substringBefore("&")
                    val decodedFilename = URLDecoder.decode(rawFilename, "UTF-8")
                    Log.i(TAG, "🔗 Raw filename from fragment: $rawFilename")
                    Log.i(TAG, "📝 Decoded filename from fragment: $decodedFilename")
                    decodedFilename
                }
                else -> {
                    Log.i(TAG, "❌ No filename parameter found")
                    null
                }
            }
            
            JSONObject().apply {
                put("success", true)
                put("url", url)
                // No match is reported as the literal string "null", not a JSON null.
                put("extractedFilename", extractedFilename ?: "null")
                put("hasFilenameParam", url.contains("?filename=") || url.contains("#filename="))
            }.toString()
            
        } catch (e: Exception) {
            Log.e(TAG, "🧪 Filename extraction test failed", e)
            JSONObject().apply {
                put("success", false)
                put("error", e.message)
                put("url", url)
            }.toString()
        }
    }
    
    /**
     * Saves a fixed text file through downloadDataUrl to check the full write path.
     */
    @JavascriptInterface
    fun testDownload(): String {
        return try {
            Log.i(TAG, "🧪 Testing download system...")
            
            // Create test content
            val testContent = "GP3D Download Test\n==================\nTimestamp: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}\nStatus: Test download successful!\n\nThis file was created by the GP3D browser download test function."
            
            // Create data URL (URL-encoded)
            val dataUrl = "data:text/plain;charset=utf-8," + URLEncoder.encode(testContent, "UTF-8")
            
            Log.i(TAG, "🧪 Created test data URL, length: ${dataUrl.length}")
            
            // The name is fixed, so the first run writes gp3d-download-test.txt and later runs get
            // timestamped copies through the collision rule.
            downloadDataUrl(dataUrl, "gp3d-download-test.txt")
            
        } catch (e: Exception) {
            Log.e(TAG, "🧪 Test download failed", e)
            JSONObject().apply {
                put("success", false)
                put("error", "Test download failed: ${e.message}")
            }.toString()
        }
    }
    
    /**
     * Returns success as soon as the toast is posted to the UI thread, before it is shown. When
     * the context is not a MainActivity, nothing is posted, yet success is still returned.
     */
    @JavascriptInterface
    fun showToast(message: String): String {
        return try {
            (context as? MainActivity)?.runOnUiThread {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
            
            JSONObject().apply {
                put("success", true)
                put("message", "Toast shown")
            }.toString()
        } catch (e: Exception) {
            Log.e(TAG, "Error showing toast", e)
            JSONObject().apply {
                put("success", false)
                put("error", e.message ?: "Unknown error")
            }.toString()
        }
    }

    /**
     * Reads a whole file from the download folder as text and returns it inside the JSON. The name
     * passes the same containment check as the write and open paths.
     */
    @JavascriptInterface
    fun readFileContent(fileName: String): String {
        return try {
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val gp3dDir = File(downloadsDir, "GP3D-Downloads")
            val file = resolveInside(gp3dDir, fileName)
            
            // Directories and missing paths both return this early failure, and the response
            // includes the resolved path to help with diagnosis.
            if (!file.exists() || !file.isFile) {
                return JSONObject().apply {
                    put("success", false)
                    put("error", "File not found or not accessible")
                    put("fileName", fileName)
                    put("path", file.absolutePath)
                }.toString()
            }
            
            // readText loads the entire file into memory and decodes it as UTF-8.
            val content = file.readText()
            
            JSONObject().apply {
                put("success", true)
                put("content", content)
                put("fileName", fileName)
                put("size", file.length())
                put("message", "File read successfully")
            }.toString()
        } catch (e: Exception) {
            JSONObject().apply {
                put("success", false)
                put("error", e.message ?: "Unknown error")
                put("fileName", fileName)
            }.toString().also {
                Log.e(TAG, "Error reading file content", e)
            }
        }
    }

    /**
     * Decides support from the name's ending only; the file is never opened.
     */
    @JavascriptInterface
    fun validateFileType(fileName: String): String {
        return try {
            // Lowercasing makes the check case-insensitive, so "DATA.CSV" is reported as supported
            // with fileType "csv".
            val lowerFileName = fileName.lowercase()
            val isSupported = lowerFileName.endsWith(".txt") || 
                            lowerFileName.endsWith(".csv") ||
                            lowerFileName.endsWith(".tsv") ||
                            lowerFileName.endsWith(".log")
            
            JSONObject().apply {
                put("success", true)
                put("fileName", fileName)
                put("isSupported", isSupported)
                // The branches test the same four endings as isSupported, so "unknown" appears
                // exactly when isSupported is false.
                put("fileType", when {
                    lowerFileName.endsWith(".txt") -> "text"
                    lowerFileName.endsWith(".csv") -> "csv"
                    lowerFileName.endsWith(".tsv") -> "tsv"
                    lowerFileName.endsWith(".log") -> "log"
                    else -> "unknown"
                })
                put("message", if (isSupported) "File type supported" else "File type not supported. Please select a text or CSV file.")
            }.toString()
        } catch (e: Exception) {
            JSONObject().apply {
                put("success", false)
                put("error", e.message ?: "Unknown error")
                put("fileName", fileName)
            }.toString().also {
                Log.e(TAG, "Error validating file type", e)
            }
        }
    }

    /**
     * Reports manufacturer, model, OS release, SDK level and whether external storage is mounted.
     */
    @JavascriptInterface
    fun getDeviceInfo(): String {
        return try {
            JSONObject().apply {
                put("success", true)
                put("manufacturer", Build.MANUFACTURER)
                put("model", Build.MODEL)
                put("version", Build.VERSION.RELEASE)
                put("sdk", Build.VERSION.SDK_INT)
                // Uses the same MEDIA_MOUNTED test that downloadDataUrl runs before writing, so
                // JavaScript can check it in advance.
                put("hasExternalStorage", Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED)
            }.toString()
        } catch (e: Exception) {
            JSONObject().apply {
                put("success", false)
                put("error", e.message ?: "Unknown error")
            }.toString()
        }
    }
}
