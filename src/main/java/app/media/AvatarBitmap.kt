/*
 * Renders a 400×400 avatar bitmap: a solid background color chosen from the gender value and the
 * first character of the initials, with the initials drawn centered in bold white text.
 * createAvatar is the only public entry point and delegates to drawAvatar. The two palettes are
 * fixed lookup tables.
 */
package app.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect

class AvatarBitmap {

    companion object {
        /**
         * Used when gender is non-null and is not "m" in any case. It is indexed by a character
         * code modulo its size of three.
         */
        private val palettePrimary = arrayOf("#EB7171", "#91D16A", "#F8C563")
        /**
         * Used for gender "m" or "M". It shares two entries with the primary palette in shifted
         * positions, so the same initial can map to different colors.
         */
        private val paletteSecondary = arrayOf("#91D16A", "#F8C563", "#86B6F7")

        private fun getPalettePrimary(): Array<String> {
            return palettePrimary
        }

        private fun getPaletteSecondary(): Array<String> {
            return paletteSecondary
        }

        @JvmStatic
        fun createAvatar(initials: String, gender: String?): Bitmap {
            return drawAvatar(initials, gender)
        }

        private fun drawAvatar(initials: String, gender: String?): Bitmap {
            // This default background survives only when gender is null.
            var bitmapBackgroundColor: String = "#AFB7C0"
            when (gender) {
                null -> {
                }
                else -> {
                    // Lowercasing makes "M" and "m" equivalent. Any other string, including an
                    // empty one, falls through to the primary palette.
                    val c = gender.lowercase()
                    if (c == "m") {
                        bitmapBackgroundColor = if (initials.isBlank()) {
                            // Blank initials fall back to the code of 'A', which is 65. Since 65 %
                            // 3 = 2, the third entry is picked.
                            getPaletteSecondary()["A"[0].code % getPaletteSecondary().size]
                        } else {
                            // Example: initials "JD" use 'J', whose code is 74. Since 74 % 3 = 2,
                            // this picks the third secondary color.
                            getPaletteSecondary()[initials[0].code % getPaletteSecondary().size]
                        }
                    } else {
                        bitmapBackgroundColor = if (initials.isBlank()) {
                            getPalettePrimary()["A"[0].code % getPalettePrimary().size]
                        } else {
                            getPalettePrimary()[initials[0].code % getPalettePrimary().size]
                        }
                    }
                }
            }
            val bitmapWidth = 400
            val bitmapHeight = 400

            // RGB_565 stores no alpha channel, which is enough for a fully opaque square.
            val returnedBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565)
            val canvas = Canvas(returnedBitmap)
            val paint = Paint()
            paint.color = Color.parseColor(bitmapBackgroundColor)
            canvas.drawRect(0f, 0f, returnedBitmap.width.toFloat(), returnedBitmap.height.toFloat(), paint)
            paint.isAntiAlias = true
            paint.color = Color.WHITE
            paint.textAlign = Paint.Align.CENTER
            // The text size is 400 / 2.5 = 160 px.
            paint.textSize = returnedBitmap.width / 2.5f
            paint.isFakeBoldText = true
            val xPos = returnedBitmap.width/ 2
            val bounds = Rect()
            paint.getTextBounds(initials, 0, initials.length, bounds)
            // The baseline is placed half the glyph height below the center, so the text is
            // centered vertically. Example: a bounds height of 120 gives (400 + 120) / 2 = 260,
            // using integer division.
            val yPos = (returnedBitmap.height + bounds.height()) / 2
            canvas.drawText(initials, xPos.toFloat(), yPos.toFloat(), paint)
            return returnedBitmap
        }
    }
}
