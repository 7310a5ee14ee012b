package app.feed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.Objects;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import rocks.castl.castl.cordova.Page;

/** Picks what a person picks in the popups the app shows. */
public final class Ui {

    /** The item with the title in the popup menu shown last. */
    public static void pick(Activity activity, String title) {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        ListView[] items = new ListView[1];
        Page.waitFor(() -> windows.getViews().stream().map(Ui::listIn).filter(Objects::nonNull)
                .reduce((a, b) -> b).map(l -> items[0] = l).isPresent());
        for (int i = 0; i < items[0].getAdapter().getCount(); i++) {
            if (items[0].getAdapter().getItem(i).toString().equals(title)) {
                items[0].performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The button of the dialog shown last. */
    public static void answer(int button) {
        Page.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }
}
