/*
 * Produces a tinted copy of a bitmap resource by decoding it, wrapping it as a drawable, tinting
 * it, and then drawing it onto a new bitmap. The rendering helper is private, so callers reach it
 * only through tintedBitmap.
 */
package app.eq.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat

class  BitmapTint {

    companion object {
        private var cachedColor = -1
        private fun drawableToBitmap(drawable: Drawable): Bitmap {

            val intrinsicWidth = drawable.intrinsicWidth

            val intrinsicHeight = drawable.intrinsicHeight

            drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight)

            // Opaque drawables get RGB_565, which has no alpha channel, while anything translucent
            // needs ARGB_8888 to keep its transparency.
            val bitmap =
                Bitmap.createBitmap(intrinsicWidth, intrinsicHeight,
                    if (drawable.opacity != PixelFormat.OPAQUE) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)

            val canvas = Canvas(bitmap)
            drawable.draw(canvas)
            return bitmap
        }

        fun tintedBitmap(context: Context, resId: Int, tintColor: Int?): Bitmap {
            val drawable: Drawable = DrawableCompat.wrap(
                BitmapDrawable(context.resources,
                    BitmapFactory.decodeResource(context.resources, resId)
                )
            )
            // A null tint falls back to a fixed default color instead of leaving the image
            // untinted.
            DrawableCompat.setTint(drawable,
                tintColor ?: Color.parseColor("#b2b2b2"))
            return drawableToBitmap(drawable)
        }
    }
}
