/*
 * Finds and taps the popups and dialogs an Activity shows, as seen through Robolectric shadows.
 * pick and choose scan the views in the shadow window manager for ListViews and keep the last one
 * found, which they treat as the popup shown last. pick matches items by their adapter text, and
 * choose matches laid-out rows by the text they display. message and answer wait for the latest
 * dialog to be a showing androidx AlertDialog, then read its message or press a button.
 */
package app.feed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Objects;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import rocks.castl.castl.cordova.Page;

/** Picks what a person picks in the popups the app shows. */
public final class Ui {

    /** The item with the title in the popup menu shown last. */
    public static void pick(Activity activity, String title) {
        // Popup windows are added straight to the window manager rather than to the activity's own
        // view tree, so they are found through its shadow.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        ListView[] items = new ListView[1];
        // reduce((a, b) -> b) keeps the last ListView, and the wait lasts until at least one is
        // present.
        Page.waitFor(() -> windows.getViews().stream().map(Ui::listIn).filter(Objects::nonNull)
                .reduce((a, b) -> b).map(l -> items[0] = l).isPresent());
        for (int i = 0; i < items[0].getAdapter().getCount(); i++) {
            // Items are compared by their toString, which for a string adapter is the item's
            // title.
            if (items[0].getAdapter().getItem(i).toString().equals(title)) {
                // No row view is passed, so the click is handled from position and id alone.
                items[0].performItemClick(null, i, i);
                return;
            }
        }
        // The popup was found but had no item with this title.
        throw new AssertionError("no menu item " + title);
    }

    /** The row showing the text in the popup list shown last, tapped where the row is. */
    public static void choose(Activity activity, String text) {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        View[] row = new View[1];
        // When no row shows the text yet, rowWith gives null and map yields an empty Optional, so
        // the wait goes on until the row is laid out.
        Page.waitFor(() -> windows.getViews().stream().map(Ui::listIn).filter(Objects::nonNull).reduce((a, b) -> b)
                .map(list -> row[0] = rowWith(list, text)).isPresent());
        ListView list = (ListView) row[0].getParent();
        // The row's real position and id are looked up and passed with the click, as a finger tap
        // on it would give.
        int position = list.getPositionForView(row[0]);
        list.performItemClick(row[0], position, list.getItemIdAtPosition(position));
    }

    private static View rowWith(ListView list, String text) {
        // Only the rows currently attached are searched, so the wanted row must be laid out on
        // screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return list.getChildAt(i);
        }
        return null;
    }

    /** The message of the dialog shown last. */
    public static String message() {
        // Waits until the latest dialog is both an androidx AlertDialog and showing.
        Page.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * A depth-first search that returns the first ListView it meets, or null when the tree has
     * none.
     */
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
        // Fails with a ClassCastException-free wait first, then presses the button of that same
        // latest dialog.
        Page.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }
}
