/*
 * Shows a full-screen, swipeable pager of images and videos and lets the viewer send star
 * reactions to the item on screen. init builds mediaItems in one of four ways: album pages loaded
 * by cursor into null placeholder slots, a list taken from the config, a post's media fetched in
 * two requests, or bare URLs. It then installs MediaPagerAdapter, which makes a zoomable image
 * view or an ExoPlayer view per page and tags each with its item id, so other methods can find the
 * page for the current item. A star click changes the item's counters at once and adds to one
 * pending AddStarsRequest; pushStars sends it after a 500 ms pause, on page change or on pause,
 * and restores the backed-up counters if the call fails. The instance is retained across rotation,
 * and the saved page, play flag and seek position are applied once, when that page is built again.
 */
package rocks.castl.castl.mediaviewer;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.auth.AppLogger;
import app.auth.VoidCallback;
import app.main.MediaPickerFragment;
import app.media.PermissionUtil;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

import rocks.castl.castl.R;
import rocks.castl.castl.mediaviewer.zoomable.AnimatedZoomableController;
import rocks.castl.castl.mediaviewer.zoomable.ZoomableDraweeView;
import rocks.castl.castl.model.api.Currencies;
import rocks.castl.castl.model.api.CurrenciesStars;
import rocks.castl.castl.model.api.Cursor;
import rocks.castl.castl.model.api.MediaItem;
import rocks.castl.castl.model.appnotification.AppNotification;
import rocks.castl.castl.model.appnotification.MediaDeleteRequestNotification;
import rocks.castl.castl.model.appnotification.ProfileChangedNotification;
import rocks.castl.castl.model.config.MediaViewerConfig;
import rocks.castl.castl.model.config.MediaViewerConfigAlbum;
import rocks.castl.castl.model.config.MediaViewerConfigItems;
import rocks.castl.castl.model.config.MediaViewerConfigPost;
import rocks.castl.castl.model.config.MediaViewerConfigUrls;
import rocks.castl.castl.model.config.ReadyConfig;
import rocks.castl.castl.restclient.CastlCallback;
import rocks.castl.castl.restclient.CastlRestClient;
import rocks.castl.castl.restclient.mobileapi.MobileCallback;
import rocks.castl.castl.restclient.mobileapi.data.Media;
import rocks.castl.castl.restclient.mobileapi.data.Post;
import rocks.castl.castl.restclient.mobileapi.response.SingleResponse;
import rocks.castl.castl.restclient.requests.AddStarsRequest;
import rocks.castl.castl.restclient.response.AddStarsResonse;
import rocks.castl.castl.restclient.response.OkResponse;
import rocks.castl.castl.restclient.response.PagedListResponse;

/**
 * Fragment whose fragmentView, prune and lifecycle base come from MediaPickerFragment; it also
 * serves as the StarsOverlay's click listener.
 */
@SuppressWarnings("all")
public class MediaViewerFragment extends MediaPickerFragment implements StarClickListener {

    private static final String TAG = MediaViewerFragment.class.getSimpleName();

    private ViewPager viewPager;
    private MediaPagerAdapter adapter;
    /**
     * True while the toolbar and star overlay are faded out. toggleUiVisibility flips it, and
     * onCreateView resets it to false for a new view.
     */
    public boolean uiHidden = false;

    private LayoutInflater inflater;
    private int orientation;
    /**
     * One slot per pager page. For albums, null slots stand for items not loaded yet. prune sets
     * the list to null, and the album callback checks for that before writing into it.
     */
    private List<MediaItem> mediaItems = new ArrayList<>();
    /**
     * Album page requests, kept so prune can cancel any still running.
     */
    private List<Call> calls = new ArrayList<>();
    /**
     * Makes init run once per instance. Because the instance is retained, onActivityCreated uses
     * this flag to rebind the existing adapter instead of loading again.
     */
    private boolean initialized = false;

    /**
     * Media id mapped to the JSON of that item's currencies taken before its first unsent star. A
     * failed send restores it; the entry is removed once the response arrives. Created in init.
     */
    private HashMap<Long, String> backupCurrencies;
    /**
     * Created with the fragment, so it posts pushStars to the looper of the thread that builds the
     * fragment.
     */
    private Handler handler = new Handler();
    /**
     * The unsent star batch for one media item, or null when nothing is pending.
     */
    private AddStarsRequest addStarsRequest;
    private Runnable pushStars = new Runnable() {
        @Override
        public void run() {
            pushStars();
        }
    };

    private Toolbar toolbar;
    private StarsOverlay starsOverlay;
    /**
     * Kept while storage permission is missing, so onRequestPermissionsResult can retry the same
     * download.
     */
    private Uri pendingDownloadUri;

    /**
     * isPlaying, videoSeek and restoreItem hold saved playback state. -1 means there is no saved
     * value; instantiateItem applies them once to the restored page and then clears them.
     */
    private boolean isPlaying;
    private long videoSeek;
    private int restoreItem = -1;
    private MediaViewerConfig config;

    /**
     * Hands the player of the given page to the overlay, or detaches it when null. The cast holds
     * because instantiateItem only ever puts a SimpleExoPlayer into a PlayerView.
     */
    private void attachPlayerView(PlayerView playerView) {
        if (playerView == null) {
            starsOverlay.setPlayer(null);
        } else {
            final SimpleExoPlayer player = (SimpleExoPlayer) playerView.getPlayer();
            starsOverlay.setPlayer(player);
        }
    }

    /**
     * Stores the URI before the permission check. Without permission nothing is queued and the URI
     * stays pending for the permission callback; after the download is queued it is cleared.
     * Calling with null only clears it. Title, description and target file name all use the last
     * path segment; for example, a URL ending in /clips/a.mp4 is saved as a.mp4 in the public
     * Downloads folder.
     */
    private void downloadMedia(Uri pendingDownloadUri) {
        this.pendingDownloadUri = pendingDownloadUri;
        if (pendingDownloadUri == null) {
            return;
        }

        if (PermissionUtil.hasPermission(this, PermissionUtil.storagePermissions)) {
            DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(pendingDownloadUri);
            request.setTitle(pendingDownloadUri.getLastPathSegment());
            request.setDescription(pendingDownloadUri.getLastPathSegment());
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, pendingDownloadUri.getLastPathSegment());
            downloadManager.enqueue(request);
            Toast.makeText(getContext(), getString(R.string.download_started), Toast.LENGTH_SHORT).show();
            this.pendingDownloadUri = null;
        }
    }

    /**
     * Loads one album page at the cursor and writes it into the placeholder slots. It then
     * recurses: forward follows the cursor's next position, backward follows its prev position,
     * and null, used only for the first call from init, runs both branches. The recursion stops
     * when next is null going forward, or when the current position is 0 going backward.
     */
    private void loadMediaItemsAlbum(final MediaViewerConfigAlbum config, final Cursor cursor, final Boolean forward){
        AppLogger.debug(TAG, "loadMediaItemsAlbum " + cursor.toString() + " forward " + forward);

        Call call = CastlRestClient.getInstance().getAlbumMedias(config.getProfileId(), config.getAlbumId(), new CastlCallback<List<MediaItem>>() {
            @Override
            public void onResult(List<MediaItem> result) {
                // prune has run, so the view is gone and the result is dropped.
                if(mediaItems == null){
                    return;
                }

                int offset = 0;
                for (MediaItem mediaItem : result) {
                    // Slots are filled in order from the cursor's current position. For example,
                    // with current 10 and three results, slots 10, 11 and 12 are replaced.
                    int replaceIndex = (int) (getCursor().getCurrent() + offset);
                    // Results past the album's total are dropped rather than appended, so the page
                    // count stays equal to the total.
                    if(mediaItems.size() > replaceIndex){
                        mediaItems.remove(replaceIndex);
                        mediaItems.add(replaceIndex, mediaItem);
                    }
                    offset++;
                }
                // An existing adapter is only told to refresh. getItemPosition makes pages that
                // were null rebuild with their new item.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                // The adapter is created only once both neighbours of the initial index are
                // loaded, so the first visible page and its swipe targets have data.
                if (adapter == null) {
                    boolean nextPrepared = true;
                    try {
                        if (mediaItems.get(config.getInitialIndex() + 1) == null) {
                            nextPrepared = false;
                        }
                    } catch (IndexOutOfBoundsException e) {
                        nextPrepared = true;
                    }

                    boolean prevPrepared = true;
                    try {
                        if (mediaItems.get(config.getInitialIndex() - 1) == null) {
                            prevPrepared = false;
                        }
                    } catch (IndexOutOfBoundsException e) {
                        prevPrepared = true;
                    }

                    if (nextPrepared && prevPrepared) {
                        adapter = new MediaPagerAdapter();
                        viewPager.setAdapter(adapter);
                        // A page saved across recreation wins over the config's initial index.
                        if (restoreItem != -1) {
                            viewPager.setCurrentItem(restoreItem);
                        } else {
                            viewPager.setCurrentItem(config.getInitialIndex());
                        }
                        starsOverlay.setCurrencies(mediaItems.get(viewPager.getCurrentItem()).getCurrencies());
                        // Stars cannot be given to media of the profile currently in use.
                        starsOverlay.setCanGiveStars(CastlRestClient.getInstance().getMandators().getCurrentProfileId() != mediaItems.get(viewPager.getCurrentItem()).getProfileId());

                        if (getActivity() != null) {
                            getActivity().invalidateOptionsMenu();
                        }
                    }
                }
                if (forward == null || forward) {
                    if (getCursor().getNext() != null) {
                        getCursor().setCurrent(getCursor().getNext());
                        loadMediaItemsAlbum(config, getCursor(), true);
                    }
                }
                if (forward == null || !forward) {
                    if (getCursor().getCurrent() > 0) {
                        long prevCurrent = 0;
                        // A missing or negative prev falls back to 0, the album's first slot.
                        if (getCursor().getPrev() != null && getCursor().getPrev() >= 0) {
                            prevCurrent = getCursor().getPrev();
                        }
                        getCursor().setCurrent(prevCurrent);
                        loadMediaItemsAlbum(config, getCursor(), false);
                    }
                }
            }
        }, cursor);
        // Kept so prune can cancel the request if the viewer closes first.
        calls.add(call);
    }

    /**
     * Removes any queued run first, so a direct call from a page change or onPause does not send a
     * second time when the delay ends. The resource id is copied because addStarsRequest is
     * cleared right after sending, before the response arrives.
     */
    private void pushStars() {
        handler.removeCallbacks(pushStars);

        if (addStarsRequest != null) {
            AppLogger.debug(TAG, "TRANSMIT  " + addStarsRequest.getResourceId() + " " + addStarsRequest.toString());

            final long id = addStarsRequest.getResourceId();

            CastlRestClient.getInstance().addStarsToResource(addStarsRequest, new CastlCallback<AddStarsResonse>() {
                @Override
                public void onResult(AddStarsResonse result) {
                    // The server accepted the stars, so the optimistic counts stand. The own
                    // profile is announced with a changed star balance so other screens can
                    // refresh it.
                    backupCurrencies.remove(id);
                    AppLogger.debug(TAG, "TRANSMIT ADD STARS RESPONSE " + result.toString());
                    ProfileChangedNotification profileChangedNotification = new ProfileChangedNotification();
                    profileChangedNotification.setProfileId(CastlRestClient.getInstance().getMandators().getOwnProfileId());
                    profileChangedNotification.setProperties(new ArrayList<ProfileChangedNotification.ProfileChangedProperty>());
                    profileChangedNotification.getProperties().add(ProfileChangedNotification.ProfileChangedProperty.stars);
                    EventBus.getDefault().post(profileChangedNotification);
                }

                @Override
                public void onException(Throwable reason) {
                    // The item is looked up by id, since the viewer may have swiped to another
                    // page before the failure arrived.
                    MediaItem mediaItem = null;
                    if (mediaItems != null) {
                        for (MediaItem item : mediaItems) {
                            if (item != null && item.getId() == id) {
                                mediaItem = item;
                                break;
                            }
                        }
                    }

                    if (mediaItem != null && backupCurrencies.get(id) != null) {
                        // roll back the optimistic update to the currencies stored before the stars were added
                        Currencies currencies = CastlRestClient.getGson().fromJson(backupCurrencies.get(id), Currencies.class);
                        mediaItem.setCurrencies(currencies);
                        backupCurrencies.remove(id);
                        // The overlay only shows the current page, so it is refreshed only when
                        // the restored item is that page.
                        if (mediaItem.equals(mediaItems.get(viewPager.getCurrentItem()))) {
                            starsOverlay.setCurrencies(currencies);
                        }
                    }

                    AppLogger.debug(TAG, "TRANSMIT LIMIT EXCEEDED!");
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getString(R.string.transfer_limit_exceeded), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Clicks arriving before the response start a new batch. Their item's backup still
            // exists, so no new one is taken, and a failure rolls back to the counts from before
            // the first of those clicks.
            addStarsRequest = null;
        }
    }

    /**
     * Takes a View so it fits the toolbar's navigation click lambda.
     */
    private void finishActivity(View view) {
        getActivity().finish();
    }

    /**
     * Builds mediaItems and the adapter from the config kind. Only album and post loading are
     * asynchronous; the items and URL cases set up the pager before returning.
     */
    public void init(final MediaViewerConfig config) {
        if (initialized) {
            return;
        }

        AppLogger.debug(TAG, "init");
        this.config = config;

        fragmentView.findViewById(R.id.toolbar_container).setAlpha(1f);

        // Without restored state, play and seek come from the config. A config seek above 0 also
        // sets restoreItem to the initial index, so instantiateItem applies the seek to that page.
        // The videoSeek == -1 check relies on onViewStateRestored having set -1 when nothing was
        // saved.
        if (restoreItem == -1) {
            if (!isPlaying) {
                isPlaying = config.isPlay();
            }
            if (videoSeek == -1 && config.getSeek() > 0) {
                videoSeek = config.getSeek();
                restoreItem = config.getInitialIndex();
            }
        }

        if (config instanceof MediaViewerConfigAlbum) {
            final MediaViewerConfigAlbum mvConfig = (MediaViewerConfigAlbum) config;
            // Album mode: one null placeholder per album entry, filled as pages arrive.
            mediaItems = new ArrayList<>();
            for (int i = 0; i < mvConfig.getTotal(); i++) {
                mediaItems.add(null);
            }

            final Cursor cursor = new Cursor();
            // The start position is clamped to the last slot. For example, with a total of 5 and
            // initial index 7, loading starts at 4.
            if (mvConfig.getInitialIndex() >= mediaItems.size()) {
                cursor.setCurrent(mediaItems.size() - 1L);
            } else {
                cursor.setCurrent((long) mvConfig.getInitialIndex());
            }

            loadMediaItemsAlbum(mvConfig, cursor, null);
        } else if (config instanceof MediaViewerConfigItems) {
            final MediaViewerConfigItems itemsConfig = (MediaViewerConfigItems) config;
            mediaItems = itemsConfig.getItems();

            adapter = new MediaPagerAdapter();
            viewPager.setAdapter(adapter);
            if (restoreItem != -1) {
                viewPager.setCurrentItem(restoreItem);
            } else {
                viewPager.setCurrentItem(config.getInitialIndex());
            }
            starsOverlay.setCurrencies(mediaItems.get(viewPager.getCurrentItem()).getCurrencies());
            starsOverlay.setCanGiveStars(CastlRestClient.getInstance().getMandators().getCurrentProfileId() != mediaItems.get(viewPager.getCurrentItem()).getProfileId());

            getActivity().invalidateOptionsMenu();
        } else if (config instanceof MediaViewerConfigPost) {
            final MediaViewerConfigPost mvConfig = (MediaViewerConfigPost) config;
            AppLogger.debug(TAG, "loadMediaItemsPost " + mvConfig.getPostId());
            // Post mode takes two requests: the post gives the media ids, then pollMedia returns
            // the full items.
            CastlRestClient.getInstance().getPost(mvConfig.getPostId(), new MobileCallback<SingleResponse<Post>, Post>() {
                @Override
                public void onSingleResponse(final Post result, long requestCode) {
                    super.onSingleResponse(result, requestCode);
                    // The fragment may be detached by the time the response arrives.
                    if (getActivity() == null) {
                        return;
                    }

                    List<Media> mediaIds = null;
                    if (result != null) {
                        mediaIds = result.getMedia();
                    }
                    // A post without media gets no adapter; only the menu is refreshed.
                    if (mediaIds == null) {
                        getActivity().invalidateOptionsMenu();
                        return;
                    }

                    // Ids keep the post's media order, which becomes the page order.
                    ArrayList<Long> mediaIdList = new ArrayList<>(mediaIds.size());
                    if (mediaIds.size() > 0) {
                        for (Media media : mediaIds) {
                            mediaIdList.add(media.getId());
                        }
                    }

                    CastlRestClient.getInstance().pollMedia(mediaIdList, new CastlCallback<PagedListResponse<MediaItem>>() {
                        @Override
                        public void onResult(PagedListResponse<MediaItem> result) {
                            if (getActivity() == null) {
                                return;
                            }
                            getActivity().invalidateOptionsMenu();
                            mediaItems = result.getData();

                            adapter = new MediaPagerAdapter();
                            viewPager.setAdapter(adapter);
                            viewPager.setCurrentItem(config.getInitialIndex());
                            if (restoreItem != -1) {
                                viewPager.setCurrentItem(restoreItem);
                            } else {
                                viewPager.setCurrentItem(mvConfig.getInitialIndex());
                            }
                            starsOverlay.setCurrencies(mediaItems.get(viewPager.getCurrentItem()).getCurrencies());
                            starsOverlay.setCanGiveStars(CastlRestClient.getInstance().getMandators().getCurrentProfileId() != mediaItems.get(viewPager.getCurrentItem()).getProfileId());
                        }
                    });
                }
            });
        } else if (config instanceof MediaViewerConfigUrls) {
            final MediaViewerConfigUrls itemsConfig = (MediaViewerConfigUrls) config;
            // URL mode builds local items that have no star data. A video URL marks the item as a
            // video; the plain URL is used for every image size.
            mediaItems = new ArrayList<>();
            for (MediaViewerConfigUrls.MediaItemUrl item : itemsConfig.getUrls()) {
                MediaItem mediaItem = new MediaItem();
                if (item.getVideoUrl() != null) {
                    mediaItem.setType(MediaItem.MediaItemType.VIDEO);
                    mediaItem.getUrls().setMp4(item.getVideoUrl());
                } else {
                    mediaItem.setType(MediaItem.MediaItemType.IMAGE);
                }

                mediaItem.getUrls().setOriginal(item.getUrl());
                mediaItem.getUrls().setMedium(item.getUrl());
                mediaItem.getUrls().setSquare(item.getUrl());

                mediaItems.add(mediaItem);
            }

            adapter = new MediaPagerAdapter();
            viewPager.setAdapter(adapter);
            if (restoreItem != -1) {
                viewPager.setCurrentItem(restoreItem);
            } else {
                viewPager.setCurrentItem(config.getInitialIndex());
            }

            // These items belong to no profile, so stars and the options menu are switched off,
            // and the navigation icon just closes the activity.
            this.starsOverlay.setDisabled(true);

            this.setHasOptionsMenu(false);

            this.toolbar.setNavigationOnClickListener(view -> MediaViewerFragment.this.finishActivity(view));
        }

        // The listener and backup map are set after any synchronous setup. Album and post pages
        // can still appear later, when their responses arrive.
        initialized = true;

        starsOverlay.setStarClickListener(this);
        this.backupCurrencies = new HashMap<>();
    }

    /**
     * Sets up the toolbar as the action bar with a close icon and no title, and on a retained
     * instance reconnects the existing adapter and overlay settings to the new view. In landscape
     * the UI starts hidden.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLogger.debug(TAG, "onActivityCreated");

        // The root view takes every touch that its children do not handle, so nothing beneath the
        // viewer receives it.
        fragmentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                return true;
            }
        });

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_window_close_white_24dp);

        // A retained instance's items go to the new view, set up as init set up the first one.
        if (initialized) {
            if (adapter != null) {
                viewPager.setAdapter(adapter);
                // An album slot may still be null here, so overlay data is only set for loaded
                // items.
                if (mediaItems.get(viewPager.getCurrentItem()) != null) {
                    starsOverlay.setCurrencies(mediaItems.get(viewPager.getCurrentItem()).getCurrencies());
                    starsOverlay.setCanGiveStars(CastlRestClient.getInstance().getMandators().getCurrentProfileId() != mediaItems.get(viewPager.getCurrentItem()).getProfileId());
                }
            }
            if (config instanceof MediaViewerConfigUrls) {
                this.starsOverlay.setDisabled(true);
                this.toolbar.setNavigationOnClickListener(view -> MediaViewerFragment.this.finishActivity(view));
            }
            starsOverlay.setStarClickListener(this);
        }

        orientation = getResources().getConfiguration().orientation;
        // uiHidden is forced to false first so the toggle always hides the UI in landscape.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            uiHidden = false;
            toggleUiVisibility();
        }

        AppLogger.debug(TAG, "BAR SIZE " + getSoftButtonsBarSizePort());
        // getSoftButtonsBarSizePort returns 0, so the overlay gets no extra bottom margin.
        int navSize = getSoftButtonsBarSizePort();
        starsOverlay.setBottomMargin(navSize);
    }

    /**
     * Returns true when detached. Otherwise, on API 21 and up, it sets the decor view to a stable,
     * full-screen layout in low-profile mode, then returns false.
     */
    public boolean onBackPressed() {
        if (getActivity() == null) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= 21) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so mediaItems, the adapter and
        // the pending star request survive rotation. onCreateView then inflates a new view for
        // the new activity.
        this.setRetainInstance(true);
        // Menu items are filled in onPrepareOptionsMenu from the current item's type and owner.
        this.setHasOptionsMenu(true);

        AppLogger.debug(TAG, "onCreate");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.media_viewer, menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.debug(TAG, "onCreateView");
        // A retained instance keeps its items and adapter, but views belong to the activity that
        // inflated them: the old pager lets its pages (and their players) go, a new view is
        // inflated, and onActivityCreated hands it the adapter.
        if(fragmentView != null){
            viewPager.setAdapter(null);
            uiHidden = false;
        }

        this.inflater = inflater;

        // Inflated with no parent; the fragment manager adds the returned view to the container.
        fragmentView = inflater.inflate(R.layout.fragment_media_viewer, null);
        viewPager = fragmentView.findViewById(R.id.pager);
        // Keeps one page on each side alive, so at most three pages, and so at most three players,
        // exist at once.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                AppLogger.debug(TAG, "POSITION SELECTED " + position);
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
                if (mediaItems.get(position) != null) {
                    starsOverlay.setCurrencies(mediaItems.get(position).getCurrencies());
                    starsOverlay.setCanGiveStars(CastlRestClient.getInstance().getMandators().getCurrentProfileId() != mediaItems.get(position).getProfileId());
                }
                pushStars();
                attachPlayerView();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Looked up on each new view, so the fields always point at the current view's widgets.
        toolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);
        starsOverlay = (StarsOverlay) fragmentView.findViewById(R.id.animated_stars);
        return fragmentView;
    }

    /**
     * mediaItems is set to null so callbacks that arrive late drop their results. Clearing the
     * adapter destroys the pages, which releases their players, and running album requests are
     * cancelled. The list may hold null entries, which are skipped.
     */
    @Override
    public void prune() {
        mediaItems = null;
        viewPager.setAdapter(null);
        adapter = null;

        for (Call call : calls) {
            if (call == null) {
                continue;
            }
            call.cancel();
        }
        calls.clear();

        super.prune();
    }

    /**
     * Only logs; all loading starts from init(MediaViewerConfig).
     */
    @Override
    public void ready(ReadyConfig config) {
        AppLogger.debug(TAG, "ready received");
    }

    @Override
    public void init() {
        // dummy
    }

    /**
     * Home finishes at once. Every other action needs a loaded current item, and returns false
     * when the slot is null or out of range.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (getActivity() == null) {
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return super.onOptionsItemSelected(item);
        }

        MediaItem mediaItem;
        try {
            mediaItem = mediaItems.get(viewPager.getCurrentItem());
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
        if (mediaItem == null) {
            return false;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                break;
            case R.id.delete_picture:
            case R.id.delete_video:
                // Deletion is requested by an event scoped to the window whose uuid came with the
                // config; the viewer then closes without waiting for the result.
                MediaDeleteRequestNotification mediaDeleteRequestNotification = new MediaDeleteRequestNotification();
                mediaDeleteRequestNotification.setWindowUuid(config.getUuid());
                mediaDeleteRequestNotification.setScope(AppNotification.Scope.target);
                mediaDeleteRequestNotification.setMediaItemId(mediaItem.getId());
                EventBus.getDefault().post(mediaDeleteRequestNotification);
                getActivity().finish();
                break;
            case R.id.save_picture:
            case R.id.save_vid:
                try {
                    // Videos save their mp4 URL, other items their original URL. A null urls
                    // object throws inside the try and is caught, so nothing is downloaded.
                    downloadMedia(Uri.parse(item.getItemId() == R.id.save_vid ? mediaItem.getUrls().getMp4() : mediaItem.getUrls().getOriginal()));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.set_as_main_pic:
                // Sets the current item as the main picture of the profile in use. On success, the
                // pics change is announced so other screens can reload.
                CastlRestClient.getInstance().setMainPic(CastlRestClient.getInstance().getMandators().getCurrentProfileId(), mediaItems.get(viewPager.getCurrentItem()).getId(), new CastlCallback<OkResponse>() {
                    @Override
                    public void onResult(OkResponse result) {
                        AppLogger.debug(TAG, result.isOk() ? "SUCCESS" : "FAILED");
                        if (result.isOk()) {
                            ProfileChangedNotification ntf = new ProfileChangedNotification();
                            ntf.setProfileId(CastlRestClient.getInstance().getCurrentProfileId());
                            ntf.getProperties().add(ProfileChangedNotification.ProfileChangedProperty.pics);
                            EventBus.getDefault().post(ntf);
                        }
                    }
                });
                break;
            case R.id.set_as_profile_pic:
                CastlRestClient.getInstance().setProfilePic(mediaItems.get(viewPager.getCurrentItem()).getId(), new CastlCallback<OkResponse>() {
                    @Override
                    public void onResult(OkResponse result) {
                        AppLogger.debug(TAG, result.isOk() ? "SUCCESS" : "FAILED");
                        if (result.isOk()) {
                            ProfileChangedNotification ntf = new ProfileChangedNotification();
                            ntf.setProfileId(CastlRestClient.getInstance().getCurrentProfileId());
                            ntf.getProperties().add(ProfileChangedNotification.ProfileChangedProperty.pics);
                            EventBus.getDefault().post(ntf);
                        }
                    }
                });
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends any pending stars at once instead of leaving them queued in the handler, and detaches
     * the player from the overlay.
     */
    @Override
    public void onPause() {
        super.onPause();
        pushStars();
        attachPlayerView(null);
    }

    /**
     * Shows the image group or the video group to match the current item. Delete and
     * picture-setting actions are shown only when the item's profile is one the user manages. A
     * null slot leaves the menu as inflated.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (mediaItems.size() > 0) {
            MediaItem item = mediaItems.get(viewPager.getCurrentItem());
            if (item != null && MediaItem.MediaItemType.IMAGE.equals(item.getType())) {
                menu.setGroupVisible(R.id.group_image, true);
                menu.setGroupVisible(R.id.group_video, false);
                if (CastlRestClient.getInstance().getMandators().isMandatorOfId(item.getProfileId())) {
                    menu.findItem(R.id.delete_picture).setVisible(true);
                    menu.findItem(R.id.set_as_main_pic).setVisible(true);
                    menu.findItem(R.id.set_as_profile_pic).setVisible(true);
                } else {
                    menu.findItem(R.id.delete_picture).setVisible(false);
                    menu.findItem(R.id.set_as_main_pic).setVisible(false);
                    menu.findItem(R.id.set_as_profile_pic).setVisible(false);
                }
            } else if (item != null && MediaItem.MediaItemType.VIDEO.equals(item.getType())) {
                menu.setGroupVisible(R.id.group_image, false);
                menu.setGroupVisible(R.id.group_video, true);
                if (CastlRestClient.getInstance().getMandators().isMandatorOfId(item.getProfileId())) {
                    menu.findItem(R.id.delete_video).setVisible(true);
                } else {
                    menu.findItem(R.id.delete_video).setVisible(false);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // An empty result leaves the download pending.
        if (grantResults.length == 0) {
            return;
        }

        for (int grantResult : grantResults) {
            // If any permission is denied, the download is dropped; downloadMedia(null) then only
            // clears the field.
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                pendingDownloadUri = null;
            }
        }

        downloadMedia(pendingDownloadUri);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pages may have been rebuilt while paused, so the overlay is given the current page's
        // player again.
        attachPlayerView();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        AppLogger.debug(TAG, "onSaveInstanceState");

        // CURRENT_ITEM is always saved. IS_PLAYING and VIDEO_SEEK are saved only when the current
        // page is a video showing a PlayerView, found by its item-id tag.
        int currentItem = viewPager.getCurrentItem();

        MediaItem mediaItem = null;
        if (mediaItems != null && mediaItems.size() > 0) {
            mediaItem = mediaItems.get(viewPager.getCurrentItem());
        }

        // These locals shadow the fields; the fields get the values back in onViewStateRestored.
        boolean isPlaying = false;
        long videoSeek = 0;
        if (mediaItem != null && MediaItem.MediaItemType.VIDEO.equals(mediaItem.getType())) {
            View child = viewPager.findViewWithTag(mediaItem.getId());
            if (child instanceof PlayerView) {
                PlayerView playerView = (PlayerView) child;
                if (playerView != null) {
                    isPlaying = playerView.getPlayer().getPlayWhenReady();
                    videoSeek = playerView.getPlayer().getCurrentPosition();

                    outState.putBoolean("IS_PLAYING", isPlaying);
                    outState.putLong("VIDEO_SEEK", videoSeek);
                }
            }
        }

        outState.putInt("CURRENT_ITEM", currentItem);

        super.onSaveInstanceState(outState);
    }

    /**
     * Applies a star to the current item right away and adds it to the pending batch. The balance
     * check uses the locally tracked count, which drops by one per click, so for example a balance
     * of 2 allows two clicks before the not-enough-stars toast.
     */
    @Override
    public void onStarClicked(StarsOverlay.Star star, VoidCallback callback) {
        if (getActivity() == null) {
            return;
        }
        AppLogger.debug(TAG, "clicked star " + star);

        boolean enoughStars = CastlRestClient.getInstance().getMandators().getCurrentProfile().getStarCount() > 0;
        if (!enoughStars) {
            Toast.makeText(getActivity(), getString(R.string.not_enough_stars), Toast.LENGTH_SHORT).show();
            return;
        }
        // Each click cancels the queued send, so the 500 ms wait restarts, and a quick run of
        // clicks goes out as one request.
        handler.removeCallbacks(pushStars);

        MediaItem mediaItem = mediaItems.get(viewPager.getCurrentItem());
        if(mediaItem.getProfileId() == CastlRestClient.getInstance().getMandators().getCurrentProfileId()){
            return;
        }
        // A pending request always belongs to the current item, because a page change sends it
        // first. For example, love, love, star within half a second become one request with love 2
        // and star 1.
        if (addStarsRequest == null) {
            addStarsRequest = new AddStarsRequest();
            addStarsRequest.setStars(new CurrenciesStars());
            addStarsRequest.setResourceId(mediaItems.get(viewPager.getCurrentItem()).getId());
            addStarsRequest.setResource(AddStarsRequest.ResourceType.media);
        }

        String backupJson = null;
        // The backup is taken only when none exists for this id, so it holds the counts from
        // before the first unconfirmed click.
        if (backupCurrencies.get(mediaItem.getId()) == null) {
            backupJson = CastlRestClient.getGson().toJson(mediaItem.getCurrencies());
            backupCurrencies.put(mediaItem.getId(), backupJson);
        }

        Currencies currencies = mediaItem.getCurrencies();
        // Items without star data get empty counters here, so the increments below have something
        // to update.
        if (currencies == null) {
            currencies = new Currencies();
            mediaItem.setCurrencies(currencies);
        }
        CurrenciesStars stars = currencies.getStars();
        if (stars == null) {
            stars = new CurrenciesStars();
            currencies.setStars(stars);
        }

        // Both the total and the personal count go up by one per click, together with the counter
        // for the chosen kind.
        currencies.setStarCount(currencies.getStarCount() + 1);
        currencies.setStarCountPersonal(currencies.getStarCountPersonal() + 1);
        switch (star) {
            case angry:
                stars.setAngry(stars.getAngry() + 1);
                addStarsRequest.getStars().setAngry(addStarsRequest.getStars().getAngry() + 1);
                break;
            case oh:
                stars.setOh(stars.getOh() + 1);
                addStarsRequest.getStars().setOh(addStarsRequest.getStars().getOh() + 1);
                break;
            case sad:
                stars.setSad(stars.getSad() + 1);
                addStarsRequest.getStars().setSad(addStarsRequest.getStars().getSad() + 1);
                break;
            case love:
                stars.setLove(stars.getLove() + 1);
                addStarsRequest.getStars().setLove(addStarsRequest.getStars().getLove() + 1);
                break;
            case star:
                stars.setStar(stars.getStar() + 1);
                addStarsRequest.getStars().setStar(addStarsRequest.getStars().getStar() + 1);
                break;
            case wink:
                stars.setWink(stars.getWink() + 1);
                addStarsRequest.getStars().setWink(addStarsRequest.getStars().getWink() + 1);
                break;
            case devil:
                stars.setDevil(stars.getDevil() + 1);
                addStarsRequest.getStars().setDevil(addStarsRequest.getStars().getDevil() + 1);
                break;
            case happy:
                stars.setHappy(stars.getHappy() + 1);
                addStarsRequest.getStars().setHappy(addStarsRequest.getStars().getHappy() + 1);
                break;
        }

        // The own balance is lowered locally. A failed send restores only the item's counts, not
        // this balance.
        CastlRestClient.getInstance().getMandators().getCurrentProfile().setStarCount(CastlRestClient.getInstance().getMandators().getCurrentProfile().getStarCount() - 1);

        currencies.setStars(stars);

        callback.callback();
        starsOverlay.setCurrencies(currencies, true);

        // batch quick successive clicks into one request
        handler.postDelayed(pushStars, 500);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        AppLogger.debug(TAG, "onViewStateRestored");
        super.onViewStateRestored(savedInstanceState);

        // Each view restore clears the saved values first, so -1 and false mean nothing was saved
        // when there is no bundle or a key is missing.
        restoreItem = -1;
        isPlaying = false;
        videoSeek = -1;
        if (savedInstanceState == null) {
            return;
        }

        restoreItem = savedInstanceState.getInt("CURRENT_ITEM", -1);
        isPlaying = savedInstanceState.getBoolean("IS_PLAYING", false);
        videoSeek = savedInstanceState.getLong("VIDEO_SEEK", -1);

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Fades the toolbar container, and the star overlay unless it is disabled, in or out over the
     * system's medium animation time. Fill-after keeps the final alpha once the animation ends,
     * which keeps hidden UI invisible.
     */
    public void toggleUiVisibility() {
        if (getActivity() == null) {
            return;
        }
        Animation anim;
        View toolbarContainer = fragmentView.findViewById(R.id.toolbar_container);
        if (uiHidden) {
            anim = AnimationUtils.loadAnimation(getActivity(), R.anim.enter_fade_in);
            uiHidden = false;
        } else {
            anim = AnimationUtils.loadAnimation(getActivity(), R.anim.exit_fade_out);
            uiHidden = true;
        }
        anim.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        anim.setFillAfter(true);

        toolbarContainer.startAnimation(anim);
        if (!starsOverlay.isDisabled()) {
            starsOverlay.startAnimation(anim);
        }
    }

    /**
     * Finds the current page by its item-id tag and gives its player to the overlay, or null for
     * image pages. An empty list, a null slot or a pruned list throws, and the exception is
     * ignored, which leaves the overlay unchanged.
     */
    private void attachPlayerView() {
        try {
            View child = viewPager.findViewWithTag(mediaItems.get(viewPager.getCurrentItem()).getId());
            if (child instanceof PlayerView) {
                PlayerView playerView = (PlayerView) child;
                starsOverlay.setPlayer((SimpleExoPlayer) playerView.getPlayer());
            } else {
                starsOverlay.setPlayer(null);
            }
        } catch (IndexOutOfBoundsException | NullPointerException ignored) {
        }
    }

    /**
     * One page per mediaItems slot. Each page view is its own key object and is tagged with its
     * item's id.
     */
    public class MediaPagerAdapter extends PagerAdapter {

        public MyOnCompletionListener myOnCompletionListener = new MyOnCompletionListener();

        @Override
        public int getCount() {
            return mediaItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages of slots not loaded yet are rebuilt when the data set changes.
            return object == null ? POSITION_NONE : POSITION_UNCHANGED;
        }

        /**
         * Video pages release their player here, so pages that scroll out of the offscreen window
         * free playback resources.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            AppLogger.debug(TAG, "destroyItem " + position + " " + object);
            if (object instanceof PlayerView) {
                ((PlayerView) object).getPlayer().release();
            }
            container.removeView((View) object);
        }

        /**
         * A null or untyped slot adds no view and returns null, which leaves the page blank until
         * the data set changes and getItemPosition has it rebuilt.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            AppLogger.debug(TAG, "instantiateItem");
            MediaItem mediaItem = mediaItems.get(position);
            View view = null;
            if (mediaItem == null || mediaItem.getType() == null) {
                return view;
            }

            switch (mediaItem.getType()) {
                case IMAGE:
                    if(getActivity() == null){
                        break;
                    }

                    final ZoomableDraweeView zoomableDraweeView = new ZoomableDraweeView(getActivity());
                    view = zoomableDraweeView;

                    // Images load the medium-size URL through Fresco.
                    DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                            .setUri(mediaItem.getUrls().getMedium())
                            .setCallerContext("CastlApp-MediaViewer")
                            .build();

                    zoomableDraweeView.setController(draweeController);

                    final AnimatedZoomableController zc = (AnimatedZoomableController) zoomableDraweeView.getZoomableController();
                    zoomableDraweeView.setTapListener(new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onDoubleTapEvent(MotionEvent e) {
                            PointF tapPoint = new PointF(e.getX(), e.getY());
                            PointF startPoint = zc.mapViewToImage(tapPoint);
                            // Acts once per double tap, on its final ACTION_UP. Below a scale of
                            // 1.5 it zooms to 2x around the tapped point; otherwise it zooms back
                            // to 1x; both animate over 300 ms.
                            if (e.getAction() == MotionEvent.ACTION_UP) {
                                if (zc.getScaleFactor() < 1.5f) {
                                    zc.zoomToPoint(2, startPoint, tapPoint, 7, 300, null);
                                } else {
                                    zc.zoomToPoint(1, startPoint, tapPoint, 7, 300, null);
                                }
                            }
                            return true;
                        }

                        @Override
                        public boolean onSingleTapConfirmed(MotionEvent event) {
                            // A single tap closes an open star picker first; only when it is
                            // closed does a tap toggle the UI.
                            if (starsOverlay.getContainerState() == StarsOverlay.ContainerState.OPEN) {
                                starsOverlay.close();
                            } else {
                                toggleUiVisibility();
                            }
                            return true;
                        }
                    });
                    break;
                case VIDEO:
                    // A video that is not ready or has no mp4 URL shows a centred white
                    // placeholder text instead of a player.
                    if (!mediaItem.isVideoReady() || mediaItem.getUrls() == null || mediaItem.getUrls().getMp4() == null) {
                        TextView textView = new TextView(getContext());
                        textView.setText("Das Video wird gerade verarbeitet ...");
                        textView.setTextColor(Color.WHITE);
                        textView.setGravity(Gravity.CENTER);
                        view = textView;
                    } else {
                        ExoTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
                        DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
                        // Each video page owns its own player, built with adaptive track selection
                        // and a progressive MP4 source whose user agent carries the app name. It
                        // is prepared here but only starts playing when restored state says so.
                        final SimpleExoPlayer player = new SimpleExoPlayer.Builder(getActivity()).setTrackSelector(trackSelector).build();

                        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                                getContext(),
                                Util.getUserAgent(getContext(), getString(R.string.app_name))
                        );
                        ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
                        MediaSource mediaSource = mediaSourceFactory.createMediaSource(Uri.parse(mediaItem.getUrls().getMp4()));

                        player.prepare(mediaSource);

                        final PlayerView playerView = new PlayerView(getContext());
                        view = playerView;
                        playerView.setPlayer(player);
                        playerView.setId(View.generateViewId());
                        playerView.setUseController(false);
                        playerView.setControllerAutoShow(false);
                        playerView.setControllerHideOnTouch(false);

                        try {
                            // Only the page for the current item gives its player to the overlay.
                            // A null current slot throws, and the exception is ignored.
                            if (mediaItem.getId() == mediaItems.get(viewPager.getCurrentItem()).getId()) {
                                attachPlayerView(playerView);
                            }
                        } catch (NullPointerException ignored) {
                        }

                        // Saved seek and play state apply only to the page at restoreItem. All
                        // three values are cleared afterwards, so a later rebuild of the same page
                        // does not seek again.
                        if (restoreItem != -1 && mediaItems.get(restoreItem) != null && mediaItem.getId() == mediaItems.get(restoreItem).getId()) {
                            if (videoSeek != -1) {
                                player.seekTo(videoSeek);
                            }
                            if (isPlaying) {
                                player.setPlayWhenReady(true);
                            }

                            videoSeek = -1;
                            isPlaying = false;
                            restoreItem = -1;
                        }
                    }
                    // Video and placeholder pages route taps through onItemTouch.
                    view.setOnTouchListener((touchedView, motionEvent) -> onItemTouch(touchedView, motionEvent));
                    break;
                default:
                    break;
            }

            // The id tag lets attachPlayerView and onSaveInstanceState find this page again with
            // findViewWithTag.
            view.setTag(mediaItem.getId());
            container.addView(view);

            return view;
        }

        /**
         * Consumes every event but acts only on ACTION_UP, so one tap closes the star picker or
         * toggles the UI once. performClick is called on every event.
         */
        private boolean onItemTouch(View view, MotionEvent motionEvent) {
            view.performClick();
            if (MotionEvent.ACTION_UP != motionEvent.getAction()) {
                return true;
            }
            if (starsOverlay.getContainerState() == StarsOverlay.ContainerState.OPEN) {
                starsOverlay.close();
            } else {
                toggleUiVisibility();
            }
            return true;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Refreshes the options menu when a MediaPlayer finishes playing. Its private constructor
         * lets only the adapter's own field create one.
         */
        public class MyOnCompletionListener implements MediaPlayer.OnCompletionListener {
            private MyOnCompletionListener() {
            }

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
            }
        }
    }

    /**
     * Always 0, so onActivityCreated gives the star overlay no bottom margin.
     */
    public int getSoftButtonsBarSizePort() {
        return 0;
    }
}
