/*
 * Manages a stack of details fragments through static state that init must set before any other
 * call. addFragment pushes a fragment into one of two alternating containers and hides the current
 * one. popFragment shows the fragment beneath, or a caller-supplied fallback, then removes the
 * popped fragment after the exit animation. Both methods read currentFragment and then replace it
 * with the fragment they show.
 */
package app.media;

import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import app.auth.AppLogger;
import app.auth.DetailsFragment;
import app.auth.DetailsToolbarFragment;
import app.main.MediaPickerFragment;

import rocks.castl.castl.CastlApp;
import rocks.castl.castl.R;
import rocks.castl.castl.model.config.DetailsPageConfig;

public class DetailsFragmentStack {

    public final static String TAG = DetailsFragmentStack.class.getSimpleName();
    public static AppCompatActivity activity;
    public static FragmentManager fragmentManager;
    public static ArrayList<ArrayList<MediaPickerFragment>> stacks;
    public static int currentContainerId;
    public static MediaPickerFragment currentFragment;

    /**
     * Both arguments are ignored, so every config maps to the toolbar details class.
     */
    public static Class fragmentClassFor(DetailsPageConfig config, Object extra) {

        return DetailsToolbarFragment.class;
    }


    public static MediaPickerFragment getCurrentFragment() {
        return currentFragment;
    }

    public static MediaPickerFragment addDetailsFragment(DetailsPageConfig config, Object extra) {

        // config must be non-null, since it is handed to the new fragment and its toString is
        // logged. extra is not forwarded.
        DetailsFragment fragment = DetailsFragment.createWithConfig(fragmentClassFor(config, null), config);
        AppLogger.debug(TAG, "addFragment " + fragment + " " + config.toString());
        return addFragment(fragment, null);
    }

    public static MediaPickerFragment addFragment(MediaPickerFragment fragment, Object extra) {
        if (fragment == null) return null;

        // init runs before the fragment is added, so a fragment that checks isAdded inside init
        // sees false here.
        fragment.init();

        // Only stack 0 is used, although init creates five lists.
        int stackLevel = 0;

        ArrayList<MediaPickerFragment> stack = stacks.get(stackLevel);
        stack.add(fragment);
        // alternate between the two details containers
        currentContainerId = currentContainerId == R.id.details_fragment_0 ? R.id.details_fragment_1 : R.id.details_fragment_0;
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
        transaction.add(currentContainerId, fragment, "DETAILS-" + stackLevel);
        // hide needs currentFragment, which init sets to the base fragment before the first push.
        transaction.hide(currentFragment);
        transaction.show(fragment);
        transaction.commit();

        // setElevation exists from API 21. Raising the incoming view above the outgoing one keeps
        // it drawn on top during the slide. commit is asynchronous, so a view may not exist yet,
        // and the resulting null is caught.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {

                activity.findViewById(currentFragment.getId()).setElevation(0f);
                activity.findViewById(fragment.getId()).setElevation(1f);

            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }
        currentFragment = fragment;

        return fragment;
    }

    public static MediaPickerFragment popFragment(Object extra, MediaPickerFragment... fallbacks) {
        int stackLevel = 0;

        ArrayList<MediaPickerFragment> stack = stacks.get(stackLevel);
        // An empty stack changes nothing and returns the first fallback, so callers must pass at
        // least one.
        if (stack.size() == 0) {
            return fallbacks[0];
        }

        final MediaPickerFragment removedFragment = stack.remove(stack.size() - 1);
        // For example, with stack [A, B], popping B makes A current. With [A] alone, popping A
        // makes the fallback current.
        if (stack.size() > 0) {
            currentFragment = stack.get(stack.size() - 1);
        } else {
            currentFragment = fallbacks[0];
        }

        if (removedFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
            transaction.hide(removedFragment);
            transaction.show(currentFragment);
            transaction.commit();
        } else {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
            transaction.show(currentFragment);
            transaction.commit();
        }

        // remove the popped fragment once the animation has finished
        CastlApp.postToMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                if (removedFragment != null && removedFragment.isAdded()) {
                    removedFragment.prune();
                    AppLogger.debug(TAG, "REMOVE " + removedFragment);
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.remove(removedFragment);
                    transaction.commit();
                }
            }
        }, activity.getResources().getInteger(R.integer.animation_duration_medium));

        return currentFragment;
    }

    /**
     * Calling init again replaces all stacks, dropping pushed fragments. It resets the container
     * to details_fragment_0, so the first push lands in details_fragment_1.
     */
    public static void init(AppCompatActivity mainActivity, MediaPickerFragment mediaPickerFragment) {

        activity = mainActivity;
        fragmentManager = mainActivity.getSupportFragmentManager();
        currentFragment = mediaPickerFragment;
        stacks = new ArrayList<>();
        stacks.add(new ArrayList<MediaPickerFragment>());
        stacks.add(new ArrayList<MediaPickerFragment>());
        stacks.add(new ArrayList<MediaPickerFragment>());
        stacks.add(new ArrayList<MediaPickerFragment>());
        stacks.add(new ArrayList<MediaPickerFragment>());
        currentContainerId = R.id.details_fragment_0;
    }
}
