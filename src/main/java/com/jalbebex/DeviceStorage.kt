/*
 * Downloads a remote file into a subfolder of the shared movies directory and reports the result
 * through an abstract callback. getFile wraps the URL and filename in a message sent to the
 * receiver actor, whose handler runs the download and passes the File, or null, to
 * onFileDownloaded, which a subclass implements.
 */
package com.jalbebex

import android.app.Activity
import android.os.Environment
import com.jalbebex.actors.Actor
import com.jalbebex.actors.actor
import com.vtech.vtechconnect.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

abstract class DeviceStorage(
    val context: Activity
) {
    /**
     * Messages of other types are ignored, and any exception from the download becomes a null
     * callback instead of escaping the handler.
     */
    val receiver: Actor = actor<Any> { message ->
        if (message is DownloadFileMessage) {
            try {
                val download = getRemoteFile(message.remoteUrl, message.filename)
                this@DeviceStorage.onFileDownloaded(download)
            } catch (ex: Exception) {
                this@DeviceStorage.onFileDownloaded(null)
            }
        }
    }

    fun getFile(remoteUrl: String, filename: String) {
        receiver.send(DownloadFileMessage(remoteUrl, filename))
    }

    abstract fun onFileDownloaded(file: File?)

    private companion object {
        val TAG = "DeviceStorage"
    }

    private data class DownloadFileMessage(val remoteUrl: String, val filename: String)

    @Throws(IOException::class)
    private fun getRemoteFile(fileUrl: String, fileName: String): File? {
        /**
         * Returns null without touching the network when external storage is not mounted
         * read-write.
         */
        if (!this.isExternalStorageWritable()) {
            return null
        } else  {
            val url = URL(fileUrl)
            val connection = url.openConnection() as HttpURLConnection

            connection.setReadTimeout(15000)

            // The caller's filename is placed under a folder named by the app_brand string, and
            // FileOutputStream overwrites any existing file of that name.
            var file = File(
                    getAlbumStorageDir(context.getString(R.string.app_brand)),
                    fileName
            )

            // Write data from the remote URL to the local file
            connection.connect()
            val responseCode: Int = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
            }
            val input = connection.inputStream
            val output = FileOutputStream(file)
            try {
                val data = ByteArray(1024)
                var count = input.read(data)
                // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream, so
                // a 2500-byte body typically takes writes of 1024, 1024 and 452 bytes.
                while (count > 0) {
                    output.write(data, 0, count)
                    count = input.read(data)
                }
            } finally {
                // Closing in finally releases the file handle even when a read or write throws,
                // and that exception then reaches the actor's catch.
                output.close()
            }

            return file
        }
    }

    private fun isExternalStorageWritable(): Boolean {
        var state: String? = Environment.getExternalStorageState()
        return if (Environment.MEDIA_MOUNTED == state) {
            true
        } else false
    }

    private fun isExternalStorageReadable(): kotlin.Boolean {
        val state = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED_READ_ONLY == state
    }

    private fun getAlbumStorageDir(albumName: String): File {
        // Subfolder named after the album in the public movies directory.
        val file = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), albumName)
        file.mkdir()
        return file
    }
}
