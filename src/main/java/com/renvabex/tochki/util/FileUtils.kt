/*
 * Maps integer storage codes to directories under the app's cache and external files dirs, and
 * offers file, bitmap and zip helpers over them. The code-to-directory table is built once, on
 * first access to paths. The cache root is always stored under STORAGE_CACHE_DIR. The named
 * subdirectories are added only when external storage is mounted and each one exists as a
 * directory. A lookup by an unregistered code yields a null directory, and File(parent, name) then
 * treats the name as having no parent. Relative photo names resolve inside TEMPORARY_DIR, which
 * clearTempDir empties.
 */
package com.renvabex.tochki.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Environment
import android.util.Log
import android.util.SparseArray
import androidx.exifinterface.media.ExifInterface
import com.renvabex.tochki.app.MainApplication
import com.renvabex.tochki.util.log.Logs
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import com.renvabex.tochki.util.RTime.dtId

object FileUtils {
    private val LOG_TAG = className(this)

    // in fact id and storage dir address
    const val STORAGE_CACHE_DIR = 1
    const val STORAGE_IMAGES = 3
    const val STORAGE_AVATARS = 4
    const val STORAGE_LOG = 5
    const val STORAGE_VENDORS_IMAGES = 6
    const val STORAGE_TASK_EVENTS_IMAGES = 7
    const val TEMPORARY_DIR = 8
    const val TRACKS = 9
    const val STORAGE_DATA = 10

    /**
     * Used both as the read buffer length in zip and as the BufferedInputStream size (32 KiB).
     */
    private const val ZIP_BUFFER_SIZE = 32768


    /**
     * Kotlin's default lazy is synchronized, so concurrent first callers share one table; later
     * storage changes are not picked up.
     */
    private val mPaths: SparseArray<File> by lazy { createStoragePaths() }

    private val paths: SparseArray<File>
        get() = mPaths


    /**
     * With create=true any existing file is deleted and an empty one made, so the caller always
     * starts from zero bytes; createNewFile throws IOException if the directory cannot be made.
     */
    fun getFile(dir: Int, name: String, create: Boolean): File {
        val file = File(getDirOrTryCreate(dir), name)
        if (create) {
            if (file.exists()) {
                file.delete()
            }
            file.createNewFile()
        }
        return file
    }


    /**
     * Returns null for an unregistered code. A registered directory that was removed after startup
     * is recreated with a single-level mkdir, so its parent must still exist.
     */
    private fun getDirOrTryCreate(dir: Int): File? {
        val dirFile = paths[dir]
        if (dirFile != null) {
            if (!dirFile.exists()) {
                Logs.e(
                    LOG_TAG,
                    "getDirOrTryCreate(): not exists dir ${dirFile.absolutePath}, try to recreate"
                )
                dirFile.mkdir()
            }
        }
        return dirFile
    }


    fun getFilePath(dir: Int, name: String): String {
        return File(getDirOrTryCreate(dir), name).absolutePath
    }


    /**
     * Unlike getFilePath this does not recreate a missing directory.
     */
    fun isFileExists(dir: Int, name: String): Boolean {
        return File(paths[dir], name).exists()
    }


    /**
     * Returns false, and logs, also when the file simply did not exist.
     */
    fun deleteFile(dir: Int, name: String): Boolean {
        val r = File(paths[dir], name).delete()
        if (!r) {
            Log.e(LOG_TAG, "Can't delete file: " + paths[dir] + "/" + name + "!")
        }
        return r
    }


    @Throws(IOException::class)
    fun copyFile(sourceFile: File, destFile: File): Boolean {
        val p: File? = destFile.parentFile
        if (p == null) {
            Logs.e(LOG_TAG, "copyFile(): Wrong value of destFile = $destFile")
            return false
        }
        if (!p.exists()) {
            p.mkdirs()
        }
        if (!destFile.exists()) {
            destFile.createNewFile()
        }
        val source: FileChannel? = FileInputStream(sourceFile).channel
        var destination: FileChannel? = null
        try {
            destination = FileOutputStream(destFile).channel
            destination.transferFrom(source, 0, source!!.size())
        } finally {
            source?.close()
            destination?.close()
        }
        return true
    }


    /**
     * Prefers the external cache and falls back to the internal cache. A null state, when the
     * query threw, is treated like a mounted one.
     */
    private val cacheDir: File
        get() {
            var state: String? = null
            try {
                state = Environment.getExternalStorageState()
            } catch (e: Exception) {
                Logs.e(LOG_TAG, e)
            }
            // startsWith also lets the read-only mounted state through, unlike the exact equality
            // check in createStoragePaths.
            if (state == null || state.startsWith(Environment.MEDIA_MOUNTED)) {
                try {
                    val cacheDir = MainApplication.context.externalCacheDir
                    if (cacheDir != null) {
                        return cacheDir
                    }
                } catch (e: Exception) {
                    Logs.e(LOG_TAG, e)
                }
            }
            try {
                val cacheDir = MainApplication.context.cacheDir
                if (cacheDir != null) {
                    return cacheDir
                }
            } catch (e: Exception) {
                Logs.e(LOG_TAG, e)
            }
            return File("")
        }


    /**
     * The cache root is registered even when mkdirs fails. Subdirectories are created only under
     * the external files dir, so with no mounted storage only STORAGE_CACHE_DIR is registered.
     */
    private fun createStoragePaths(): SparseArray<File> {
        val paths = SparseArray<File>()
        val root = cacheDir
        if (!root.isDirectory) {
            try {
                root.mkdirs()
            } catch (e: Exception) {
                Logs.e(LOG_TAG, e)
            }
        }
        paths.put(STORAGE_CACHE_DIR, root)
        logD(LOG_TAG, "Root cache: $root")
        try {
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                val externalRoot = MainApplication.context.getExternalFilesDir(null)
                if (externalRoot != null) {
                    tryCreateSubDirs(paths, externalRoot)
                } else {
                    Log.e(LOG_TAG, "Can't get getExternalStorageState() - no access?")
                }
            } else {
                Log.e(LOG_TAG, "No media mounted!")
            }
        } catch (e: Exception) {
            Logs.e(LOG_TAG, e)
        }
        return paths
    }


    /**
     * mkdir returns false when the directory already exists, so isDirectory rather than that
     * result decides registration; a directory that cannot be made leaves its code absent.
     */
    private fun tryToCreateSubDir(
        paths: SparseArray<File>,
        root: File,
        subdir: String,
        tag: Int
    ) {
        try {
            val dir = File(root, subdir)
            dir.mkdir()
            if (dir.isDirectory) {
                paths.put(tag, dir)
                logD(LOG_TAG, "$subdir: $dir")
            }
        } catch (e: Exception) {
            Logs.e(LOG_TAG, e)
        }
    }


    private fun tryCreateSubDirs(paths: SparseArray<File>, root: File) {
        tryToCreateSubDir(paths, root, "Images", STORAGE_IMAGES)
        tryToCreateSubDir(paths, root, "Avatars", STORAGE_AVATARS)
        tryToCreateSubDir(paths, root, "Logs", STORAGE_LOG)
        tryToCreateSubDir(paths, root, "Temp", TEMPORARY_DIR)
        tryToCreateSubDir(paths, root, "Tracks", TRACKS)
        tryToCreateSubDir(paths, root, "ImgVendors", STORAGE_VENDORS_IMAGES)
        tryToCreateSubDir(paths, root, "ImgEvents", STORAGE_TASK_EVENTS_IMAGES)
        tryToCreateSubDir(paths, root, "Data", STORAGE_DATA)
    }


    /**
     * Names starting with "/" are taken as absolute paths, and any other name resolves inside the
     * temporary directory. EXIF orientation 0 (undefined) or 1 (normal) is decoded unchanged.
     * Example: a 4000x3000 photo tagged ROTATE_90 becomes 3000x4000 before
     * Draw.getRectangularBitmap is called with maxWidth. Returns null when the file is missing or
     * cannot be decoded.
     */
    fun decodeFileIntoBitmapAndFixOrientation(photoFileName: String, maxWidth: Int): Bitmap? {

        var rbitmap: Bitmap? = null

        val file: File = if (photoFileName.startsWith("/")) // maybe this is full path, dont add dir name
            File(photoFileName)
        else
            getTemporaryFile(photoFileName, false)

        if (file.exists()) {
            val exif = ExifInterface(file)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)

            if (orientation != 0 && orientation != 1) {
                val obitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return null

                val matrix = Matrix()

                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
                    // other orientations are returned as decoded, without scaling
                    else -> return obitmap
                }

                // The rotation matrix is never identity, so createBitmap returns a new bitmap and
                // the source can be recycled at once to free its memory.
                rbitmap = Bitmap.createBitmap(obitmap, 0, 0, obitmap.width, obitmap.height, matrix, true)
                obitmap.recycle()
            } else {
                rbitmap = BitmapFactory.decodeFile(file.absolutePath)
            }
        } else {
            Log.e(LOG_TAG, "Not found file: " + file.absolutePath)
        }

        var dbitmap: Bitmap? = null
        if (rbitmap != null) dbitmap = Draw.getRectangularBitmap(rbitmap, maxWidth)
        return dbitmap
    }

    /**
     * filename is a full path and quality follows Bitmap.compress (0 to 100). Failures are
     * reported through toastErr instead of being thrown.
     */
    fun saveBitmapToJPEGFile(filename: String, bmp: Bitmap, quality: Int = 90) {
        try {
            val out = FileOutputStream(filename)
            try {
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                    toastErr(LOG_TAG, "saveBitmapToFile: could not save a Bitmap to file $filename")
                }
                out.flush()
            } finally {
                out.close()
            }

        } catch (e: Exception) {
            toastErr(LOG_TAG, "saveBitmapToFile: could not save a Bitmap to file " + filename + ", error: " + e.message)
        }
    }

    /**
     * Returns null rather than an empty list when the code is unregistered, the directory cannot
     * be listed or it has no entries; order is whatever listFiles returns.
     */
    fun getFilesInDir(dir: Int): List<String>? {
        val result = mutableListOf<String>()
        val dir_f = paths[dir]

        dir_f?.listFiles()?.forEach { result.add(it.absolutePath) }

        return if (result.isEmpty()) null else result
    }

    /**
     * Sorts absolute paths as strings, which within one directory orders them by file name.
     * Example: a, b, c with maxSize 2 gives [c, b] when descending and [a, b] otherwise. maxSize
     * of 0 or less returns an empty list, not null.
     */
    fun getOrderedByNameFilesInDir(dir: Int, maxSize: Int, descending: Boolean): List<String>? {
        var result: MutableList<String>? = mutableListOf()
        val dir_f = paths[dir]

        dir_f?.listFiles()?.forEach { result!!.add(it.absolutePath) }

        result!!.sortDescending()

        if (result.isEmpty()) {
            result = null
        } else {
            if (descending) {
                result.sortDescending()
            } else {
                result.sort()
            }
            // keep at most maxSize entries from the head of the sorted list
            val rmcount = (result.size - maxSize).coerceAtLeast(0)
            for (i in 0 until rmcount) {
                result.removeLast()
            }
        }

        return result
    }

    /**
     * Falls back to the public Pictures directory when the Temp code was never registered, and
     * recreates the directory if it was removed.
     */
    private fun getTemporaryDir(): File? {
        var temp_dir = paths[TEMPORARY_DIR]
        if (temp_dir == null) {
            Logs.e(LOG_TAG, "Null paths[TEMPORARY_DIR]!")
            temp_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        }
        if (!temp_dir.exists()) {
            Logs.e(LOG_TAG, "getTemporaryDir(): not exists dir, try to recreate: " + temp_dir.absolutePath)
            temp_dir.mkdir()
        }
        return temp_dir
    }

    /**
     * Same create semantics as getFile: an existing file is replaced by an empty one.
     */
    fun getTemporaryFile(name: String, create: Boolean): File {
        val temp_dir = getTemporaryDir()
        if (temp_dir != null && !temp_dir.exists())
            Logs.e(LOG_TAG, "Not exists temporary dir: " + temp_dir.absolutePath)

        val file_temp = File(temp_dir, name)
        if (create) {
            if (file_temp.exists())
                file_temp.delete()
            file_temp.createNewFile()
        }
        return file_temp
    }

    /**
     * Null entries are skipped. An existing zip file is overwritten. Any exception is printed and
     * null returned, which may leave a partial archive on disk.
     */
    fun zip(files: Array<String?>, zipFileName: String): File? {
        try {
            Log.d(LOG_TAG, "zip(): start, files: " + files.size)
            val out = ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFileName)))
            try {
                val data = ByteArray(ZIP_BUFFER_SIZE)

                for (file in files) {
                    if (file == null) continue

                    Log.d(LOG_TAG, "Zip - adding: $file")
                    val fi = FileInputStream(file)
                    val origin = BufferedInputStream(fi, ZIP_BUFFER_SIZE)
                    try {
                        // Entries are flat, named after the last path segment only. Two inputs
                        // with the same name in different directories make ZipOutputStream throw
                        // on the duplicate, so zip returns null.
                        val filename = file.substring(file.lastIndexOf("/") + 1)
                        val entry = ZipEntry(filename)
                        out.putNextEntry(entry)

                        while (true) {
                            val count = origin.read(data, 0, ZIP_BUFFER_SIZE)
                            if (count == -1) break
                            out.write(data, 0, count)
                        }
                    } finally {
                        origin.close()
                    }
                }
            } finally {
                out.close()
            }
            return File(zipFileName)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Deletes only direct children; File.delete fails on non-empty subdirectories, so they remain.
     * Does nothing when the Temp code is unregistered.
     */
    fun clearTempDir() {
        val temp_dir = paths[TEMPORARY_DIR] ?: return
        val children = temp_dir.list() ?: return
        if (children.isNotEmpty()) {
            Logs.i(LOG_TAG, "Clearing temp dir. Files number: " + children.size)
            for (child in children) {
                File(temp_dir, child).delete()
            }
        }
    }

    /**
     * Same as clearTempDir for any registered code, but logs and returns when the directory is
     * gone.
     */
    fun clearDir(dirCode: Int) {
        val dir = paths[dirCode] ?: return
        if (!dir.exists()) {
            Logs.e(LOG_TAG, "clearDir(): not exists dir with code: " + dirCode + ". Path: " + dir.absolutePath)
            return
        }

        val children = dir.list() ?: return
        if (children.isNotEmpty()) {
            Logs.i(LOG_TAG, "Clearing temp dir. Files number: " + children.size)
            for (child in children) {
                File(dir, child).delete()
            }
        }
    }

    /**
     * Example: prefix "img_" and extension "jpg" give "img_" + dtId + ".jpg".
     */
    fun uniqueName(prefix: String, extension: String): String {
        return prefix + RTime.exact.dtId + "." + extension
    }

}
