/*
 * Drives a context menu for choosing media. openMediaContextMenu records the requesting fragment's
 * id and opens the menu on a view. showMediaMenu inflates the menu and sets visible the item ids
 * matching the config's source and type. consumePendingFragment lets a fragment claim the pending
 * request.
 */
package app.media;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import rocks.castl.castl.R;
import rocks.castl.castl.model.config.ChooseMediaConfig;

public abstract class MediaMenus {

    /**
     * -1 means nothing is pending. There is a single slot, so opening the menu from another
     * fragment overwrites it.
     */
    public static int pendingFragmentId = -1;

    /**
     * showMediaMenu only makes the items in the chosen list visible. All other items keep the
     * visibility the menu resource gives them.
     */
    public static ArrayList<Integer> imageIds = new ArrayList<Integer>() {{
        add(R.id.record_foto);
        add(R.id.pick_foto);
    }};

    public static ArrayList<Integer> videoIds = new ArrayList<Integer>() {{
        add(R.id.record_video);
        add(R.id.pick_video);
    }};

    /**
     * Used when no source is set and the type is neither image nor video.
     */
    public static ArrayList<Integer> allMediaIds = new ArrayList<Integer>() {{
        add(R.id.record_video);
        add(R.id.pick_foto_video);
        add(R.id.record_foto);
    }};

    public static ArrayList<Integer> cameraIds = new ArrayList<Integer>() {{
        add(R.id.record_video);
        add(R.id.record_foto);
    }};

    public static ArrayList<Integer> cameraImageIds = new ArrayList<Integer>() {{
        add(R.id.record_foto);
    }};

    public static ArrayList<Integer> cameraVideoIds = new ArrayList<Integer>() {{
        add(R.id.record_video);
    }};

    public static ArrayList<Integer> libraryIds = new ArrayList<Integer>() {{
        add(R.id.pick_video);
        add(R.id.pick_foto);
    }};

    public static ArrayList<Integer> libraryImageIds = new ArrayList<Integer>() {{
        add(R.id.pick_foto);
    }};

    public static ArrayList<Integer> libraryVideoIds = new ArrayList<Integer>() {{
        add(R.id.pick_video);
    }};

    public static boolean openMediaContextMenu(Activity activity, Fragment fragment, View view) {

        if (activity == null || view == null || fragment == null) return false;
        // The id is stored before the menu opens, so it is in place for any callback the menu
        // triggers.
        pendingFragmentId = fragment.getId();
        // The view is registered only for this call and unregistered right after opening, so later
        // long presses on it open no context menu.
        fragment.registerForContextMenu(view);
        activity.openContextMenu(view);
        activity.unregisterForContextMenu(view);
        return true;
    }

    /**
     * Returns false for a null fragment or one whose id differs. A match clears the slot, so only
     * the first check for a request returns true.
     */
    public static boolean consumePendingFragment(Fragment fragment) {
        if (fragment != null && fragment.getId() == pendingFragmentId) {
            pendingFragmentId = -1;
            return true;
        }
        return false;
    }

    public static void showMediaMenu(Activity activity, ContextMenu menu, ChooseMediaConfig config) {
        activity.getMenuInflater().inflate(R.menu.media_chooser, menu);

        ArrayList<Integer> ids = new ArrayList<>();

        // A null source uses the mixed lists. With a set source the lists narrow; for example,
        // source library with type video shows only pick_video.
        if (config.getSource() == null) {

            switch (config.getType()) {

                case image: {
                    ids = imageIds;
                    break;
                }

                case video: {
                    ids = videoIds;
                    break;
                }

                default: {
                    ids = allMediaIds;
                    break;
                }

            }

        } else {

            // A source other than library or camera leaves ids empty, so no item is made visible.
            if (config.getSource() == ChooseMediaConfig.Source.library) {

                switch (config.getType()) {

                    case image: {
                        ids = libraryImageIds;
                        break;
                    }

                    case video: {
                        ids = libraryVideoIds;
                        break;
                    }

                    default: {
                        ids = libraryIds;
                        break;
                    }

                }
            } else if (config.getSource() == ChooseMediaConfig.Source.camera) {

                switch (config.getType()) {

                    case image: {
                        ids = cameraImageIds;
                        break;
                    }

                    case video: {
                        ids = cameraVideoIds;
                        break;
                    }

                    default: {
                        ids = cameraIds;
                        break;
                    }
                }
            }
        }

        for (Integer id : ids) {

            // Every listed id must exist in media_chooser, since the result of findItem is used
            // directly.
            menu.findItem(id).setVisible(true);
        }
    }


    public enum MenuMode {

        MODE_ACTIONSHEET,
        MODE_MEDIACHOOSER
    }
}
