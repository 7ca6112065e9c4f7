// Working replacement for the image picker com.github.dhaval2404:imagepicker, which no registry here serves. It lets
// the user pick an image with the system's pick intent (ImagePickerActivity), copies it to the app's cache, scaled
// to maxResultSize and compressed, and hands its file Uri back as the result of REQUEST_CODE. crop() is taken but
// there is no cropping screen here.
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent

class ImagePicker {

    companion object {
        const val REQUEST_CODE = 2404
        internal const val EXTRA_MAX_SIZE = "imagepicker.max_size"
        internal const val EXTRA_MAX_WIDTH = "imagepicker.max_width"
        internal const val EXTRA_MAX_HEIGHT = "imagepicker.max_height"

        @JvmStatic
        fun with(activity: Activity): Builder = Builder(activity)
    }

    class Builder(private val activity: Activity) {
        private var maxSize = 0
        private var maxWidth = 0
        private var maxHeight = 0

        /** The largest file in KB; 0 for no limit. */
        fun compress(maxSize: Int): Builder {
            this.maxSize = maxSize
            return this
        }

        fun maxResultSize(width: Int, height: Int): Builder {
            maxWidth = width
            maxHeight = height
            return this
        }

        /** No cropping screen here: the picked image is kept whole. */
        fun crop(): Builder = this

        /** The gallery is the only source here. */
        fun galleryOnly(): Builder = this

        fun start() {
            val intent = Intent(activity, ImagePickerActivity::class.java)
                .putExtra(EXTRA_MAX_SIZE, maxSize)
                .putExtra(EXTRA_MAX_WIDTH, maxWidth)
                .putExtra(EXTRA_MAX_HEIGHT, maxHeight)
            activity.startActivityForResult(intent, REQUEST_CODE)
        }
    }
}
