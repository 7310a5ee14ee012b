/*
 * Shows a details page under its own toolbar: the page config supplies the title, subtitle and one
 * right-hand bar button, and the button either opens another details page or forwards an action to
 * the attached Cordova fragment. loadConfig and updatePage write into the toolbar, and
 * invalidateOptionsMenu reruns onPrepareOptionsMenu so the single menu item follows the current
 * config. The toolbar exists only after onCreateView, so a config loaded earlier does not reach it
 * until initToolbar runs again.
 */
package app.auth;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import rocks.castl.castl.MainActivity;
import rocks.castl.castl.R;
import rocks.castl.castl.cordova.CastlCordovaFragment;
import rocks.castl.castl.cordova.CordovaFragmentInstanceManager;
import rocks.castl.castl.model.config.DetailsPageConfig;
import rocks.castl.castl.model.config.UpdatePageConfig;

public class DetailsToolbarFragment extends DetailsFragment implements PageUpdateListener {
    public static final String TAG2 = DetailsToolbarFragment.class.getSimpleName();
    public Toolbar toolbar;

    public DetailsToolbarFragment() {

    }

    @Override
    public void init() {
    }

    @Override
    public void loadConfig(DetailsPageConfig config)
    {
        super.loadConfig(config);
        // Reapplied after every config load so the toolbar text and the menu item match the new
        // config.
        initToolbar();
    }

    public void initToolbar()
    {
        AppLogger.debug(TAG2,"initToolbar");
        // Each step checks toolbar first because loadConfig can run before onCreateView has found
        // it; a missing title or subtitle leaves the previous text in place.
        if (toolbar != null && config != null && config.getTitle() != null) {
            toolbar.setTitle(config.getTitle());
        }
        if (toolbar != null && config != null && config.getSubTitle() != null) {
            toolbar.setSubtitle(config.getSubTitle());
        }
        if (toolbar != null && getActivity() != null) {
            ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
            // Forces onPrepareOptionsMenu to run again so the bar button's visibility, icon and
            // title reflect this config.
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onCordovaFragment(CordovaFragmentInstanceManager fragmentInstanceManager, CastlCordovaFragment cordovaFragment) {
        super.onCordovaFragment(fragmentInstanceManager, cordovaFragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the menu callbacks below are never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so the menu holds only what super and toolbar_detail add, which matters
        // because onPrepareOptionsMenu reads the button by index.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.toolbar_detail, menu);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        AppLogger.debug(TAG2,"onCreateView");
        // Inflated without a parent, so the layout root's params are not resolved against the
        // container.
        fragmentView = inflater.inflate(R.layout.fragment_details_toolbar, null);

        toolbar = fragmentView.findViewById(R.id.toolbar);
        return fragmentView;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        AppLogger.debug(TAG2,"onOptionsItemSelected "+item.toString());

        MainActivity mainActivity = (MainActivity)getActivity();
        // Any selected item is treated as the right bar button. A target takes precedence: its
        // config gets the Cordova fragment's uuid and is opened as a new details page; otherwise
        // an action is forwarded to the Cordova fragment and MainActivity's stack handler is
        // called. Both paths do nothing while no Cordova fragment is attached.
        if (config != null && config.getRightBarButtonItem() != null) {
            if (config.getRightBarButtonItem().getTarget() != null) {
                if (cordovaFragment != null) {
                    config.getRightBarButtonItem().getTarget().getConfig().setUuid(cordovaFragment.getUuid());
                    mainActivity.openDetailsPage(config.getRightBarButtonItem().getTarget().getConfig());
                }
            } else if (config.getRightBarButtonItem().getAction() != null) {
                // forward the event to the cordovaFragment
                if (cordovaFragment != null) {
                    cordovaFragment.triggerUpdateHandlerAsync(config.getRightBarButtonItem().getAction(), null);
                    ((MainActivity)this.getActivity()).onFragmentStackChanged(getActivity().getSupportFragmentManager(),0);
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Assumes the right bar button is the menu's first item; on an empty menu getItem throws.
        MenuItem menuItem = menu.getItem(0);
        // The button is shown only when it has an image or a title; for example, a title with no
        // image gives a text-only item.
        if (config != null && config.getRightBarButtonItem() != null && ( config.getRightBarButtonItem().getImage() != null || config.getRightBarButtonItem().getTitle() != null )) {
            menuItem.setVisible(true);
            if (config.getRightBarButtonItem().getImage() != null) {
                menuItem.setIcon(config.getRightBarButtonItem().getImage().getIconResource());
                // mutate gives this icon its own drawable state, so the colorPrimary tint does not
                // spread to other users of the same drawable resource.
                menuItem.getIcon().mutate();
                menuItem.getIcon().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            } else {
                // Cleared so an image from an earlier config does not stay next to a title-only
                // button.
                menuItem.setIcon(null);
            }
            menuItem.setTitle(config.getRightBarButtonItem().getTitle());
        } else {
            menuItem.setVisible(false);
        }
    }

    @Override
    public void updatePage(UpdatePageConfig config) {
        if (toolbar != null && config != null && config.getData().getTitle() != null) {
            toolbar.setTitle(config.getData().getTitle());
            // The parameter shadows the field. The page config's title is updated too, so a later
            // initToolbar keeps the new title instead of restoring the old one. The code requires
            // getData() to be non-null.
            this.config.setTitle(config.getData().getTitle());
        }
    }
}
