/*
 * Draws a red circular badge with a centred white count, showing "9+" for any value above nine.
 * Setting count clamps negative values to zero and calls invalidate, which schedules onDraw to
 * paint the new value. The circle's radius is half the width, and both the text size and the text
 * position scale with the canvas size.
 */
package rocks.castl.castl.ui.badges

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.res.ResourcesCompat

import rocks.castl.castl.R

class SelriVo(context: Context?, attrs: AttributeSet?) : View(context, attrs) {
    private var circlePaint: Paint = Paint()
    private val textPaint: Paint = Paint()
    var count: Int = 0
        set(count) {
            field = if (count < 0) 0 else count
            invalidate()
        }

    init {
        // context!! throws when the view is built with a null context.
        textPaint.typeface = ResourcesCompat.getFont(context!!, R.font.nunito_sans_regular)
        textPaint.color = Color.WHITE
        textPaint.isAntiAlias = true
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.letterSpacing = 0.05f
        circlePaint.isAntiAlias = true
        circlePaint.color = Color.RED
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.also {
            it.drawARGB(0, 0, 0, 0)
            it.drawCircle(it.width / 2.0f, it.height / 2.0f, it.width / 2.0f, circlePaint)
            // A single digit is drawn at 75% of the width, while the two-character "9+" label is
            // drawn at 55%.
            val textSize = (if (count < 10) it.width * 0.75f else it.width * 0.55f).also {
                textPaint.textSize = it
            }
            // The baseline sits textSize/2.5 below the centre to lift the glyphs towards the
            // middle. "9+" is also shifted right by 5% of the width; for example, a 40-pixel badge
            // moves it 2 pixels.
            it.drawText(if (count < 10) count.toString() else "9+", it.width * 0.5f + (if (count < 10) 0f else it.width * 0.05f), it.height * 0.5f + textSize / 2.5f, textPaint)
        }
    }
}
