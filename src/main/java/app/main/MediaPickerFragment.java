/*
 * Lets page code show an action sheet or a media chooser as a context menu on fragmentView and
 * returns the results through stored callbacks. A request runs in steps: actionSheet or
 * chooseMedia stores a mode, config and callback and opens the menu; onCreateContextMenu builds
 * items for that mode; onContextItemSelected resolves the choice or starts a pick or capture
 * intent; and onActivityResult turns returned URIs into MediaAssets, optionally passing them
 * through uCrop and the photo editor first. Each callback field holds one pending request and is
 * cleared once delivered; prune clears the chooser request. A static helper finds which picker
 * fragment hosts a given Cordova fragment.
 */
package app.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.auth.AppLogger;
import app.details.DetailsFragment;
import app.media.MediaIntents;
import app.media.MediaMenus;
import app.media.PhotoEditorLauncher;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rocks.castl.castl.R;
import rocks.castl.castl.cordova.CastlCordovaFragment;
import rocks.castl.castl.cordova.plugin.ActionSheetProvider;
import rocks.castl.castl.cordova.plugin.MediaChooserProvider;
import rocks.castl.castl.model.app.MediaAsset;
import rocks.castl.castl.model.config.ActionSheetConfig;
import rocks.castl.castl.model.config.ChooseMediaConfig;
import rocks.castl.castl.model.config.EditMediaAssetConfig;
import rocks.castl.castl.model.config.ReadyConfig;
import rocks.castl.castl.model.config.UpdatePageConfig;
import rocks.castl.castl.restclient.CastlCallback;

public abstract class MediaPickerFragment extends Fragment implements ActionSheetProvider, MediaChooserProvider {
    private static final String TAG = MediaPickerFragment.class.getSimpleName();
    /**
     * Anchor for every context menu. Subclasses must set it: the menus register on it, and
     * onActivityCreated skips the ready listener when it is null.
     */
    public View fragmentView;
    public String masterPageUuid;
    public abstract void init();
    public abstract void ready(ReadyConfig config);
    /**
     * Selects what onCreateContextMenu builds and how onContextItemSelected reads the choice; when
     * null, both ignore the menu.
     */
    public MediaMenus.MenuMode contextMenuMode;
    public ActionSheetConfig actionSheetConfig;
    public ChooseMediaConfig chooseMediaConfig;
    public CastlCallback<ActionSheetConfig.Action> actionSheetcallback;
    public CastlCallback<List<MediaAsset>> chooseMediaCallback;
    public CastlCallback<MediaAsset> editMediaCallback;
    /**
     * The last intent built by MediaIntents. Capture results read their file URI back from its
     * "output" extra, and a permission grant passes it to MediaIntents.handleResult.
     */
    public Intent pendingIntent;

    // necesito saber cuando se termino de renderear
    public interface FragmentReadyListener {
        void onFragmentReady(MediaPickerFragment fragment);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (fragmentView == null) return;
        // One-shot: on the first layout pass with a FragmentReadyListener activity, the activity
        // is told this fragment has rendered and the listener removes itself. With any other
        // activity it stays registered and returns early on each pass.
        fragmentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (getActivity() == null) return;
                        if (!(getActivity() instanceof FragmentReadyListener)) return;
                        ((FragmentReadyListener)getActivity()).onFragmentReady(MediaPickerFragment.this);
                        fragmentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed results return without clearing the stored callbacks, so the request
        // stays pending.
        if (resultCode != Activity.RESULT_OK) return;

        final List<MediaAsset> assets = new ArrayList<>();
        // Every crop writes to this one cache file, so a new crop overwrites the previous one.
        Uri destinationUri = Uri.fromFile(new File(getActivity().getExternalCacheDir(), "ucrop.jpg"));

        switch (requestCode) {
            case 2:
            case 3:
                // When square or portrait output is required, the captured file is cropped first
                // and nothing is delivered here; delivery waits for the UCrop.REQUEST_CROP result.
                if (this.chooseMediaConfig != null && this.chooseMediaConfig.getPostProcessing() != null &&
                        (this.chooseMediaConfig.getPostProcessing().contains(ChooseMediaConfig.Mode.enforce_square) ||
                                this.chooseMediaConfig.getPostProcessing().contains(ChooseMediaConfig.Mode.enforce_portrait))){
                    Uri outputUri = (Uri)this.pendingIntent.getExtras().get("output");
                    startUcrop(outputUri, destinationUri,this.chooseMediaConfig.getPostProcessing());
                    return;
                }
                Uri cameraUri = null;
                // The capture app writes to the URI passed as the "output" extra, so the returned
                // Intent is not read; pendingIntent is cleared once used.
                if (pendingIntent != null) {
                    cameraUri = (Uri) pendingIntent.getExtras().get("output");
                    pendingIntent = null;
                }
                if (cameraUri != null) {
                    MediaAsset it = MediaAsset.makeMediaAsset(cameraUri, getActivity());
                    if (it != null) assets.add(it);
                }
                break;
            case 1:
                if (this.chooseMediaConfig != null && this.chooseMediaConfig.getPostProcessing() != null &&
                        (this.chooseMediaConfig.getPostProcessing().contains(ChooseMediaConfig.Mode.enforce_square) ||
                                this.chooseMediaConfig.getPostProcessing().contains(ChooseMediaConfig.Mode.enforce_portrait))){
                    // Only the single data URI is cropped, even if several items were picked.
                    startUcrop(intent.getData(), destinationUri,this.chooseMediaConfig.getPostProcessing());
                    return;
                }
                // A multi-selection arrives as ClipData. Items that fail to become a MediaAsset
                // are skipped, so the list can be shorter than the selection, or empty.
                if (intent.getClipData() != null) {
                    for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                        MediaAsset it = MediaAsset.makeMediaAsset(intent.getClipData().getItemAt(i).getUri(), getActivity());
                        if (it != null) assets.add(it);
                    }
                } else {
                    MediaAsset it = MediaAsset.makeMediaAsset(intent.getData(), getActivity());
                    if (it != null) assets.add(it);
                }
                break;
            case 4:
                // The editor result goes only to editMediaCallback, and only once. In the
                // crop-then-edit flow that callback is the one created below; it delivers to
                // chooseMediaCallback and clears it, so the check at the end of this method then
                // does nothing.
                if (editMediaCallback != null) {
                    editMediaCallback.onResult(MediaAsset.makeMediaAsset(intent.getData(), getActivity()));
                    editMediaCallback = null;
                }
                break;
            case UCrop.REQUEST_CROP:
                try {
                    // Pages whose config URL contains "stargate/edit" open the photo editor on the
                    // cropped file before delivering. The cast throws ClassCastException when this
                    // fragment is not a DetailsFragment, and a missing config or URL throws
                    // NullPointerException; both catches deliver the cropped file directly
                    // instead.
                    if (((DetailsFragment)this).getConfig().getUrl().contains("stargate/edit")) {

                        MediaAsset it = MediaAsset.makeMediaAsset(destinationUri, getActivity());
                        if (it != null) {
                            assets.add(it);
                        }
                        EditMediaAssetConfig editMediaAssetConfig = new EditMediaAssetConfig();
                        editMediaAssetConfig.setIdentifier(destinationUri.toString());


                        // Deferred delivery: the chooser gets the list captured here, for example
                        // the cropped asset followed by the edited asset, two entries when the
                        // cropped file converted.
                        editMediaAsset(editMediaAssetConfig, new CastlCallback<MediaAsset>() {
                            @Override
                            public void onResult(MediaAsset asset)
                            {
                                assets.add(asset);
                                if (chooseMediaCallback != null) {
                                    chooseMediaCallback.onResult(assets);
                                    chooseMediaConfig = null;
                                    chooseMediaCallback = null;
                                }
                            }
                        });
                        // Returns before the shared delivery below, so the chooser is called only
                        // from the editor callback.
                        return;
                    } else {

                        MediaAsset it = MediaAsset.makeMediaAsset(destinationUri, getActivity());
                        if (it != null) {
                            assets.add(it);
                        }
                    }
                } catch (ClassCastException e) {
                    MediaAsset it = MediaAsset.makeMediaAsset(destinationUri, getActivity());
                    if (it != null) {
                        assets.add(it);
                    }
                } catch (NullPointerException e) {
                    MediaAsset it = MediaAsset.makeMediaAsset(destinationUri, getActivity());
                    if (it != null) {
                        assets.add(it);
                    }
                }
                break;
        }
        // Delivers the assets and clears the request, so the next chooseMedia starts without a
        // stale config.
        if (chooseMediaCallback != null) {
            chooseMediaCallback.onResult(assets);
            chooseMediaConfig = null;
            chooseMediaCallback = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // Context item selections are offered to fragments in turn; returning false for a hidden
        // fragment lets a visible one handle the item.
        if (!getUserVisibleHint()) return false;
        // Registration lasts for one request only, so a long press on the view cannot reopen a
        // stale menu.
        unregisterForContextMenu(fragmentView);
        if (contextMenuMode == null) return false;
        switch (contextMenuMode) {
            case MODE_ACTIONSHEET:
                // Item ids are the action indexes assigned in onCreateContextMenu; for example, id
                // 2 returns the third action.
                actionSheetcallback.onResult(actionSheetConfig.getActions().get(item.getItemId()));
                break;
            case MODE_MEDIACHOOSER:
                // Proceeds only if MediaMenus.consumePendingFragment accepts this fragment;
                // otherwise the selection is left for another handler.
                if (!MediaMenus.consumePendingFragment(this)) {
                    return false;
                }
                onContextItemSelectedMediaChooser(item.getItemId());
                break;
        }
        return true;
    }

    public boolean onContextItemSelectedMediaChooser(int itemId) {
        // Maps a chooser item to a MediaIntents launch and keeps the built intent for the result
        // and permission handlers. The boolean passed to the pickers is true exactly when a config
        // exists whose max media count is 0. Unknown ids leave pendingIntent unchanged, and the
        // method returns true either way.
        switch (itemId) {
            case R.id.pick_foto_video:
                pendingIntent = MediaIntents.pickMedia(this,
                        chooseMediaConfig != null && chooseMediaConfig.getMaxMediaCount() == 0);
                break;
            case R.id.pick_video:
                pendingIntent = MediaIntents.pickVideo(this,
                        chooseMediaConfig != null && chooseMediaConfig.getMaxMediaCount() == 0);
                break;
            case R.id.pick_foto:
                pendingIntent = MediaIntents.pickImage(this,
                        chooseMediaConfig != null && chooseMediaConfig.getMaxMediaCount() == 0);
                break;
            case R.id.record_video:
                pendingIntent = MediaIntents.captureVideo(this);
                break;
            case R.id.record_foto:
                pendingIntent = MediaIntents.captureImage(this);
                break;
        }

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (contextMenuMode == null) return;
        switch (contextMenuMode) {
            case MODE_ACTIONSHEET:
                // Ids run from 0 in list order, matching the index lookup in
                // onContextItemSelected; three actions get ids 0, 1 and 2.
                int i = 0;
                for (ActionSheetConfig.Action action : actionSheetConfig.getActions()) {
                    menu.add(Menu.NONE, i, Menu.NONE, action.getTitle());
                    i++;
                }
                break;
            case MODE_MEDIACHOOSER:
                MediaMenus.showMediaMenu(getActivity(), menu, chooseMediaConfig);
                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the menu registration and, through prune, the pending chooser state.
        unregisterForContextMenu(fragmentView);
        prune();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        AppLogger.debug(TAG,"onHiddenChanged "+hidden+" "+this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the request was interrupted. A single denial also stops
        // here, so the pending intent resumes only when every permission was granted.
        if (grantResults.length == 0) return;
        // Check whether all permissions were granted
        for (int gr : grantResults) {
            if (gr != PackageManager.PERMISSION_GRANTED) return;
        }
        pendingIntent = MediaIntents.handleResult(this, pendingIntent);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void actionSheet(ActionSheetConfig config, CastlCallback<ActionSheetConfig.Action> callback) {
        // Mode, config and callback are set before the menu opens because onCreateContextMenu and
        // onContextItemSelected read them.
        contextMenuMode = MediaMenus.MenuMode.MODE_ACTIONSHEET;
        this.actionSheetConfig = config;
        this.actionSheetcallback = callback;
        registerForContextMenu(fragmentView);
        getActivity().openContextMenu(fragmentView);
    }

    @Override
    public void chooseMedia(ChooseMediaConfig config, CastlCallback<List<MediaAsset>> callback) {
        contextMenuMode = MediaMenus.MenuMode.MODE_MEDIACHOOSER;
        this.chooseMediaConfig = config; // needed for context menu
        // A library source skips the menu and goes straight to the photo-or-video picker.
        if (ChooseMediaConfig.Source.library.equals(config.getSource())) {
            this.chooseMediaCallback = callback;
            onContextItemSelectedMediaChooser(R.id.pick_foto_video);
        } else {
            // The callback is stored only if the menu actually opened; otherwise it is dropped and
            // never called, while the config stays set.
            if (MediaMenus.openMediaContextMenu(getActivity(), this, fragmentView)) {
                this.chooseMediaCallback = callback;
            }
        }
    }

    @Override
    public void editMediaAsset(EditMediaAssetConfig config, CastlCallback<MediaAsset> callback) {
        this.editMediaCallback = callback;

        // Chooser configs with enforce_square start the editor with
        // PhotoEditorLauncher.hideToolsFlags; all others pass no flags.
        int viewFlags = 0;
        if (this.chooseMediaConfig != null && this.chooseMediaConfig.getPostProcessing() != null &&
                this.chooseMediaConfig.getPostProcessing().contains(ChooseMediaConfig.Mode.enforce_square)) {
            viewFlags = PhotoEditorLauncher.hideToolsFlags;
        }

        // Request code 4 routes the editor's result to the case 4 branch of onActivityResult. A
        // second call before that result arrives replaces the stored callback.
        PhotoEditorLauncher.startEditor(this, config.getIdentifier(), 4, viewFlags);

    }

    // Returns the fragment under which the cordova fragment with the given uuid was found.
    public static MediaPickerFragment findMainFragmentOfCorodvaFragment(String uuid,
                                                                        MediaPickerFragment mainFragment,
                                                                        FragmentManager fragmentManager) {
        MediaPickerFragment tempInternal = null;
        if (uuid == null) throw new IllegalArgumentException("UUID must not be null.");

        // Depth-first search. A matching Cordova fragment in fragmentManager makes mainFragment
        // the answer; otherwise each MediaPickerFragment's child manager is searched with that
        // fragment as owner. The loop stops at the first hit, and null means no match. For
        // example, with picker P in the activity's manager and the Cordova fragment with uuid u
        // among P's children, calling with (u, null, activity manager) recurses into P and returns
        // P.
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments == null) return null;

        for (Fragment fragment : fragmentManager.getFragments()) {
            if (tempInternal != null) break;
            if (fragment == null) continue;
            if (fragment instanceof CastlCordovaFragment && uuid.equals(((CastlCordovaFragment) fragment).getUuid())) {
                tempInternal = mainFragment;
            }
            if (tempInternal == null && fragment instanceof MediaPickerFragment) {
                tempInternal = findMainFragmentOfCorodvaFragment(uuid, (MediaPickerFragment)fragment, fragment.getChildFragmentManager());
            }
        }
        return tempInternal;

    }

    public void showError() {
        Toast.makeText(getContext(), getString(R.string.generic_error_content), Toast.LENGTH_SHORT).show();
    }

    public void updatePage(UpdatePageConfig config) {
        // Only logs in this class.
        AppLogger.debug(TAG,"updatePage "+config+" "+this);
    }

    public void startUcrop (Uri sourceUri, Uri destinationUri, List<ChooseMediaConfig.Mode> postProcessing)
    {
        UCrop.Options options = new UCrop.Options();
        // A null source launches nothing; because onActivityResult has already returned, the
        // chooser callback stays pending.
        if (sourceUri == null) return;
        AppLogger.debug(TAG,"startUcrop "+sourceUri.toString()+" "+destinationUri.toString());
        options.setActiveWidgetColor(getResources().getColor(R.color.colorPrimary));

        options.setToolbarColor(getResources().getColor(R.color.colorPrimary));

        options.setStatusBarColor(getResources().getColor(R.color.colorPrimaryVariant));
        options.setToolbarTitle(getString(R.string.edit_image));
        int ratioX = 1;
        int ratioY = 1;
        // A square 1:1 crop is the default; enforce_portrait switches it to 9:16 and wins when
        // both modes are listed.
        if (postProcessing != null && postProcessing.contains(ChooseMediaConfig.Mode.enforce_portrait)) {
            ratioX = 9;
            ratioY = 16;
        }
        UCrop uCrop = UCrop.of(sourceUri, destinationUri);
        uCrop.withAspectRatio(ratioX, ratioY);

        // Caps the cropped output at 2048 pixels per side.
        uCrop.withMaxResultSize(2048,2048);
        uCrop.withOptions(options);
        // The result returns as UCrop.REQUEST_CROP in onActivityResult, with the image written to
        // destinationUri.
        startActivityForResult(uCrop.getIntent(getContext()), UCrop.REQUEST_CROP);
    }

    public String getMasterPageUuid() {
        return masterPageUuid;
    }

    public void setMasterPageUuid(String masterPageUuid) {
        this.masterPageUuid = masterPageUuid;
    }

    public void prune() {
        // Resets the chooser request and the master page uuid; the action sheet state and
        // editMediaCallback are left as they are.
        masterPageUuid = null;
        chooseMediaCallback = null;
        chooseMediaConfig = null;
        pendingIntent = null;
        unregisterForContextMenu(fragmentView);
    }
}
