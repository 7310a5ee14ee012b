/*
 * Crops a bitmap to a circle whose size follows its shorter side, then strokes a colored ring
 * around it. The crop is drawn into an intermediate bitmap: a filled circle is painted first and
 * acts as a mask through SRC_IN. That result is then copied into a square output, optionally
 * through a color filter, and the ring is stroked on top. cropCircle is a preset with a white ring
 * 5% of the shorter side wide and no filter.
 */
package app.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF

class CircleImage {

    companion object Factory {
        fun cropCircle(bitmap: Bitmap): Bitmap {
            return cropCircleWithBorder(bitmap, Color.WHITE, 0.05f, null)
        }

        fun cropCircleWithBorder(bitmap: Bitmap, color: Int, borderRatio: Float, colorFilter: ColorMatrixColorFilter?): Bitmap {
            // The dimension is the shorter side. For example, a 300×200 bitmap gives 200.
            var dimension = bitmap.width
            if (bitmap.width >= bitmap.height) {
                dimension = bitmap.height
            }
            val borderWidth = dimension * borderRatio
            // Example: a side of 200 with ratio 0.05 gives a borderWidth of 10 and a
            // circleDimension of 190.
            val circleDimension = dimension - borderWidth.toInt()

            val circleBitmap = Bitmap.createBitmap(circleDimension, circleDimension, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(circleBitmap)
            val paint = Paint()
            // In the example this rectangle spans (10,10) to (190,190). The same rectangle is used
            // as source and destination, so pixels are taken from that region of the original at
            // the same position.
            val rect = Rect(borderWidth.toInt(), borderWidth.toInt(), circleDimension, circleDimension)
            val rectF = RectF(rect)

            paint.isAntiAlias = true
            paint.color = Color.parseColor("#FF424242")
            canvas.drawARGB(0, 0, 0, 0)
            // The circle is centered on the rectangle, at (100,100) in the example, with radius
            // dimension/2 = 100.
            canvas.drawCircle(rectF.left + rectF.width() / 2, rectF.top + rectF.height() / 2, dimension / 2.toFloat(), paint)
            // SRC_IN keeps source pixels only where the circle was painted. Everything else stays
            // transparent, because the canvas was cleared just before.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(bitmap, rect, rect, paint)

            val output = Bitmap.createBitmap(dimension, dimension, Bitmap.Config.ARGB_8888)
            val outputPaint = Paint()
            outputPaint.isAntiAlias = true
            if (colorFilter != null) {
                outputPaint.colorFilter = colorFilter
            }

            val paintBorder = Paint()
            paintBorder.style = Paint.Style.STROKE
            paintBorder.strokeWidth = borderWidth
            paintBorder.isAntiAlias = true
            paintBorder.color = color
            val inset = borderWidth / 2
            val rectCircle = Rect(0, 0, dimension, dimension)
            // The ring is inset by half the stroke width because a stroke is centered on its path.
            // In the example the inset is 5, so the oval runs from 5 to 195 and the 10-px stroke
            // stays inside the 200-px output.
            val rectFBorder = RectF( inset.toFloat(), inset.toFloat(), dimension - inset.toFloat(),  dimension - inset.toFloat())
            val outputCanvas = Canvas(output)
            outputCanvas.drawBitmap(circleBitmap, rectCircle, rectCircle, outputPaint)
            outputCanvas.drawArc(rectFBorder, 0f, 360f, false, paintBorder)
            return output
        }
    }
}
