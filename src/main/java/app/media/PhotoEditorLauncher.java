/*
 * Builds and starts an Intent for an external photo editor activity. The intent carries the image
 * URI, the key, and drawable ids for tool, orientation and toolbar button icons. It also carries
 * the sticker set and an int array of tool ids to hide, which the flags argument controls.
 * startEditor launches it for a result from a fragment.
 */
package app.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.dsphotoeditor.sdk.activity.DsPhotoEditorActivity;

import java.util.ArrayList;

import rocks.castl.castl.R;

public final class PhotoEditorLauncher {

    /**
     * Bit mask tested against flags, and all of its bits must be set. With value 1, flags 3 (3 & 1
     * = 1) hides tool 6, while flags 2 (2 & 1 = 0) hides nothing.
     */
    public static int hideToolsFlags = 1;
    public static String apiKey = "YOUR_DS_PHOTO_EDITOR_API_KEY";
    /**
     * Sent as is under the custom stickers extra, in this order.
     */
    public static int[] stickerDrawables = new int[]{
            R.drawable.sticker_star_1,
            R.drawable.sticker_star_2,
            R.drawable.sticker_star_3,
            R.drawable.sticker_star_4,
            R.drawable.sticker_star_5,
            R.drawable.sticker_star_6,

            R.drawable.sticker_beer_1,
            R.drawable.sticker_cat_1,
            R.drawable.sticker_dog_1,
            R.drawable.sticker_dog_2,
            R.drawable.sticker_dragon_1,
            R.drawable.sticker_food_1,
            R.drawable.sticker_food_2,
            R.drawable.sticker_fx_1,
            R.drawable.sticker_fx_2,
            R.drawable.sticker_fx_3,
            R.drawable.sticker_photo_1,
            R.drawable.sticker_photo_2,
            R.drawable.sticker_photo_3,
            R.drawable.sticker_photo_4,
            R.drawable.sticker_shelby_1,
            R.drawable.sticker_shelby_2,
            R.drawable.sticker_skull_1,
            R.drawable.sticker_skull_2,
            R.drawable.sticker_unicorn_1,
            R.drawable.sticker_unicorn_2,
            R.drawable.sticker_unicorn_3};

    public static Intent createEditorIntent(Context context, String fileUri, int flags) {
        Intent intent = new Intent(context, DsPhotoEditorActivity.class);
        // fileUri is parsed as given, so it must already be a complete URI string.
        intent.setData(Uri.parse(fileUri));

        // The editor reads these extras by their string keys, so the key names must stay exactly
        // as written.
        intent.putExtra("ds_photo_editor_api_key", apiKey);

        // add your own tools icons:
        intent.putExtra("ds_tool_filter_drawable", R.drawable.ic_ds_tool_filter);
        intent.putExtra("ds_tool_frame_drawable", R.drawable.ic_ds_tool_frame);
        intent.putExtra("ds_tool_round_drawable", R.drawable.ic_ds_tool_round);
        intent.putExtra("ds_tool_exposure_drawable", R.drawable.ic_ds_tool_exposure);
        intent.putExtra("ds_tool_contrast_drawable", R.drawable.ic_ds_tool_contrast);
        intent.putExtra("ds_tool_vignette_drawable", R.drawable.ic_ds_tool_vignette);
        intent.putExtra("ds_tool_crop_drawable", R.drawable.ic_ds_tool_crop);
        intent.putExtra("ds_tool_orientation_drawable", R.drawable.ic_ds_tool_orientation);
        intent.putExtra("ds_tool_saturation_drawable", R.drawable.ic_ds_tool_saturation);
        intent.putExtra("ds_tool_sharpness_drawable", R.drawable.ic_ds_tool_sharpness);
        intent.putExtra("ds_tool_warmth_drawable", R.drawable.ic_ds_tool_warmth);
        intent.putExtra("ds_tool_pixelate_drawable", R.drawable.ic_ds_tool_pixelate);
        intent.putExtra("ds_tool_draw_drawable", R.drawable.ic_ds_tool_draw);
        intent.putExtra("ds_tool_sticker_drawable", R.drawable.ic_ds_tool_sticker);
        intent.putExtra("ds_tool_text_drawable", R.drawable.ic_ds_tool_text);

        // add your own orientation icons:
        intent.putExtra("ds_orientation_left_drawable", R.drawable.ic_ds_orientation_left);
        intent.putExtra("ds_orientation_right_drawable", R.drawable.ic_ds_orientation_right);
        intent.putExtra("ds_orientation_horizontal_drawable", R.drawable.ic_ds_orientation_horizontal);
        intent.putExtra("ds_orientation_vertical_drawable", R.drawable.ic_ds_orientation_vertical);

        // add icon for toolbar's apply and cancel actions
        intent.putExtra("ds_top_button_apply_drawable", R.drawable.ic_ds_top_button_apply);
        intent.putExtra("ds_top_button_cancel_drawable", R.drawable.ic_ds_top_button_cancel);

        // add your own stickers
        intent.putExtra("ds_custom_stickers", stickerDrawables);

        // Tool ids to hide are gathered in a list, then copied into an int[] because the extra is
        // sent as a primitive array.
        ArrayList<Integer> hideTools = new ArrayList<>();

        if ((flags & hideToolsFlags) == hideToolsFlags) {
            hideTools.add(6);
        }

        // When the flag is absent the array is empty and no tool is hidden.
        int[] toolIdArray = new int[hideTools.size()];

        for (int i = 0; i < hideTools.size(); i++) {
            toolIdArray[i] = hideTools.get(i);
        }

        // Clearing the list after the copy leaves toolIdArray unchanged.
        hideTools.clear();

        // tools hidden in the editor
        intent.putExtra("ds_photo_editor_tools_to_hide", toolIdArray);

        return intent;
    }

    /**
     * Returns silently when the fragment or its activity is null. The result comes back to the
     * fragment's onActivityResult with REQUEST_CODE.
     */
    public static void startEditor(Fragment fragment, String fileUri, int REQUEST_CODE, int flags) {
        if (fragment == null ||
                fragment.getActivity() == null) {
            return;
        }
        // The fragment's activity serves as the intent's context.
        fragment.startActivityForResult(createEditorIntent(fragment.getActivity(), fileUri, flags), REQUEST_CODE);
    }
}
