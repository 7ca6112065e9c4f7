// Part of the image picker replacement (see ImagePicker.kt): asks the system for an image, then writes the scaled,
// compressed copy to the cache and returns its file Uri.
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Launches the pick only on first creation, so a recreated activity waits for the pending result
 * instead of asking twice; the result step then copies the image or finishes with RESULT_CANCELED.
 * Any failure, such as an unreadable or undecodable image, also gives RESULT_CANCELED with no
 * message, unlike the library, which returns ImagePicker.RESULT_ERROR with an error text.
 */
class ImagePickerActivity : Activity() {

    companion object {
        private const val PICK_REQUEST = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            startActivityForResult(Intent(Intent.ACTION_PICK).setType("image/*"), PICK_REQUEST)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val source = data?.data
        if (requestCode != PICK_REQUEST || resultCode != RESULT_OK || source == null) {
            setResult(RESULT_CANCELED)
        } else {
            try {
                setResult(RESULT_OK, Intent().setData(Uri.fromFile(copy(source))))
            } catch (e: Exception) {
                setResult(RESULT_CANCELED)
            }
        }
        finish()
    }

    private fun copy(source: Uri): File {
        val bytes = contentResolver.openInputStream(source)!!.use { it.readBytes() }
        var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalArgumentException("not an image: $source")
        val maxWidth = intent.getIntExtra(ImagePicker.EXTRA_MAX_WIDTH, 0)
        val maxHeight = intent.getIntExtra(ImagePicker.EXTRA_MAX_HEIGHT, 0)
        if (maxWidth > 0 && maxHeight > 0 && (bitmap.width > maxWidth || bitmap.height > maxHeight)) {
            val scale = minOf(maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
            bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
        }

        // The quality is lowered until the file fits the size limit.
        val maxBytes = intent.getIntExtra(ImagePicker.EXTRA_MAX_SIZE, 0) * 1024
        val out = ByteArrayOutputStream()
        var quality = 100
        do {
            out.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            quality -= 10
        } while (maxBytes > 0 && out.size() > maxBytes && quality > 0)

        val dir = File(cacheDir, "image_picker")
        dir.mkdirs()
        val file = File(dir, "IMG_" + System.currentTimeMillis() + ".jpg")
        file.writeBytes(out.toByteArray())

        // The copy keeps the picked image's orientation, which the callers read from its EXIF.
        val orientation = ExifInterface(bytes.inputStream()).getAttribute(ExifInterface.TAG_ORIENTATION)
        if (orientation != null) {
            val exif = ExifInterface(file)
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation)
            exif.saveAttributes()
        }
        return file
    }
}
