/*
 * Builds a star animation from an asset image as soon as the object is constructed. The
 * constructor stores the context and calls init. For BasicStar, init adds basicstar.png as one
 * still frame. For every other subclass, it loads a sheet named after the lowercase class name,
 * cuts it into 135×135 cells in row-major order and adds each cell as a frame. If that sheet fails
 * to load, init falls back to the single basic frame. The static getIcon returns a still image:
 * the first cell of the sheet, or the basic image. The instance getIcon caches that result.
 */
package rocks.castl.castl.stars;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

public abstract class AnimatedStar extends AnimationDrawable {
    /**
     * Each frame lasts 1000 / FPS = 83 ms, because integer division drops the .33.
     */
    private final static int FPS = 12;
    /**
     * Sheets must be laid out in cells of this pixel size, or the frame count and offsets in init
     * no longer line up.
     */
    private final static int FRAME_W = 135;
    private final static int FRAME_H = 135;
    public Context context;
    private Drawable icon;

    public AnimatedStar(Context c) {
        // This must be assigned before init runs, because init reads the context for assets and
        // resources.
        context = c;
        init();
    }

    /**
     * For BasicStar this returns the whole basic image. For other classes it returns the top-left
     * cell of the class's sheet, which is the same image as the first animation frame. It falls
     * back to the basic image on an IOException and returns null only if that also fails.
     */
    public static Drawable getIcon(Context context, Class stars) {
        if (stars.equals(BasicStar.class)) {
            try {
                return new BitmapDrawable(context.getResources(), decodeAsset(context, "images/stars/basicstar.png"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // For example, HappyStar resolves to "images/stars/happystar.png".
                Bitmap bitmap = decodeAsset(context, "images/stars/" + stars.getSimpleName().toLowerCase() + ".png");
                return new BitmapDrawable(context.getResources(), Bitmap.createBitmap(bitmap, 0, 0, FRAME_W, FRAME_H));
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    return new BitmapDrawable(context.getResources(), decodeAsset(context, "images/stars/basicstar.png"));
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return null;
    }

    private static Bitmap decodeAsset(Context context, String path) throws IOException {
        // Try-with-resources closes the asset stream once decoding is done.
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    public void init() {
        if (this instanceof BasicStar) {
            try {
                Resources resources = context.getResources();
                Bitmap bitmap = decodeAsset(context, "images/stars/basicstar.png");
                Drawable frame = new BitmapDrawable(resources, bitmap);
                // A duration of 0 is enough because there is only one frame.
                addFrame(frame, 0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                Bitmap bitmap = decodeAsset(context, "images/stars/" + getClass().getSimpleName().toLowerCase() + ".png");
                // The frame count is the sheet area divided by the cell area. A 540×270 sheet
                // gives 145800 / 18225 = 8 frames across 4 columns.
                for (int i = 0; i < ((bitmap.getWidth() * bitmap.getHeight()) / (FRAME_W * FRAME_H)); i++) {
                    int x = i % (bitmap.getWidth() / FRAME_W);
                    // Frames advance left to right, then down. In the 4-column example, i = 5
                    // gives x = 1 and y = 1, so the crop starts at (135, 135).
                    int y = i / (bitmap.getWidth() / FRAME_W);
                    Resources resources = context.getResources();
                    Bitmap frameBitmap = Bitmap.createBitmap(bitmap, x * FRAME_W, y * FRAME_H, FRAME_W, FRAME_H);
                    Drawable frame = new BitmapDrawable(resources, frameBitmap);
                    addFrame(frame, 1000 / FPS);
                }
            } catch (IOException e) {
                // If the sheet cannot be read, the star still shows the basic image rather than an
                // empty animation.
                e.printStackTrace();
                try {
                    Resources resources = context.getResources();
                    Bitmap bitmap = decodeAsset(context, "images/stars/basicstar.png");
                    Drawable frame = new BitmapDrawable(resources, bitmap);
                    addFrame(frame, 0);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    public Drawable getIcon() {
        // A null result is not cached, so a failed lookup is retried on the next call.
        if (icon != null) return icon;
        icon = getIcon(context, getClass());
        return icon;
    }
}
