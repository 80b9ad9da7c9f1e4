/*
 * OkHttp callback for one image download. On success the body is decoded on OkHttp's background
 * thread, and the bitmap is then posted to the main looper. There it is set only when the view's
 * tag is null or still equals this request's URL. Failures are only logged, and undecodable bodies
 * are dropped.
 */
package app.ui.image

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Decodes a downloaded image and sets it on the view on the main thread, unless the view has since
 * been tagged with another URL.
 */
class ImageTarget(private val imageView: ImageView) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.e("ImageTarget", "Image download failed: ${call.request().url}", e)
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response even when decoding throws; a non-2xx status or a null body
        // yields no bitmap.
        val bitmap = response.use { if (it.isSuccessful) BitmapFactory.decodeStream(it.body?.byteStream()) else null }
        if (bitmap != null) {
            Handler(Looper.getMainLooper()).post {
                // The check runs on the main thread at post time, so a view that was re-tagged for
                // another URL meanwhile keeps its newer image.
                if (imageView.tag == null || imageView.tag == call.request().url) imageView.setImageBitmap(bitmap)
            }
        }
    }
}
