package rocks.castl.castl.restclient;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.exifinterface.media.ExifInterface;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import app.net.gson.GsonConverterFactory;

import app.auth.AppLogger;
import app.media.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rocks.castl.castl.model.api.Campaign;
import rocks.castl.castl.model.api.CurrenciesStars;
import rocks.castl.castl.model.api.Cursor;
import rocks.castl.castl.model.api.FriendRequest;
import rocks.castl.castl.model.api.Galaxy;
import rocks.castl.castl.model.api.GalaxyMemberRequest;
import rocks.castl.castl.model.api.Invite;
import rocks.castl.castl.model.api.InviteCategories;
import rocks.castl.castl.model.api.InviteImages;
import rocks.castl.castl.model.api.KarmaMeter;
import rocks.castl.castl.model.api.MediaItem;
import rocks.castl.castl.model.api.Meteor;
import rocks.castl.castl.model.api.MeteorData;
import rocks.castl.castl.model.api.NgoProject;
import rocks.castl.castl.model.api.PostLegacy;
import rocks.castl.castl.model.api.Privacy;
import rocks.castl.castl.model.api.Product;
import rocks.castl.castl.model.api.Profile;
import rocks.castl.castl.model.api.Reward;
import rocks.castl.castl.model.api.RockRecord;
import rocks.castl.castl.model.api.Torch;
import rocks.castl.castl.model.api.article.Contact;
import rocks.castl.castl.model.app.Mandators;
import rocks.castl.castl.model.appnotification.AppNotification;
import rocks.castl.castl.model.config.ActionSheetConfig;
import rocks.castl.castl.model.config.AlertConfig;
import rocks.castl.castl.model.config.BridgeConfig;
import rocks.castl.castl.model.config.ChecksumConfig;
import rocks.castl.castl.model.config.ConfirmConfig;
import rocks.castl.castl.model.config.DetailsPageConfig;
import rocks.castl.castl.model.config.EditMediaAssetConfig;
import rocks.castl.castl.model.config.ImageConfig;
import rocks.castl.castl.model.config.IntentConfig;
import rocks.castl.castl.model.config.InviteConfig;
import rocks.castl.castl.model.config.LogStringConfig;
import rocks.castl.castl.model.config.MediaViewerConfig;
import rocks.castl.castl.model.config.NgoProjectConfig;
import rocks.castl.castl.model.config.ParticleConfig;
import rocks.castl.castl.model.config.PlayAudioConfig;
import rocks.castl.castl.model.config.ProfileConfig;
import rocks.castl.castl.model.config.ReadyConfig;
import rocks.castl.castl.model.config.RestRequestConfig;
import rocks.castl.castl.model.config.SaveImageConfig;
import rocks.castl.castl.model.config.ShareSheetConfig;
import rocks.castl.castl.model.config.TransferStarsConfig;
import rocks.castl.castl.model.config.UpdateMasterPageConfig;
import rocks.castl.castl.model.config.UpdatePageConfig;
import rocks.castl.castl.model.config.UploadConfig;
import rocks.castl.castl.model.config.UploadTaskConfig;
import rocks.castl.castl.restclient.mobileapi.CastlMobileAPI;
import rocks.castl.castl.restclient.mobileapi.MobileCallback;
import rocks.castl.castl.restclient.mobileapi.data.ChallengeBet;
import rocks.castl.castl.restclient.mobileapi.data.Configs;
import rocks.castl.castl.restclient.mobileapi.data.DailyWinCp;
import rocks.castl.castl.restclient.mobileapi.data.Level;
import rocks.castl.castl.restclient.mobileapi.data.Post;
import rocks.castl.castl.restclient.mobileapi.data.ProfileMinimal;
import rocks.castl.castl.restclient.mobileapi.data.ProfileOverview;
import rocks.castl.castl.restclient.mobileapi.data.SearchUser;
import rocks.castl.castl.restclient.mobileapi.request.DeleteAccountRequest;
import rocks.castl.castl.restclient.mobileapi.request.GalaxyMembersAddRequest;
import rocks.castl.castl.restclient.mobileapi.request.ReportProfileRequest;
import rocks.castl.castl.restclient.mobileapi.request.TrackRequest;
import rocks.castl.castl.restclient.mobileapi.response.ListResponse;
import rocks.castl.castl.restclient.mobileapi.response.Meta;
import rocks.castl.castl.restclient.mobileapi.response.SingleResponse;
import rocks.castl.castl.restclient.post.PostMediaId;
import rocks.castl.castl.restclient.requests.AddStarsRequest;
import rocks.castl.castl.restclient.requests.AddUserDeviceRequest;
import rocks.castl.castl.restclient.requests.CachedObjectRequest;
import rocks.castl.castl.restclient.requests.CommentRequest;
import rocks.castl.castl.restclient.requests.CreateMeteorRequest;
import rocks.castl.castl.restclient.requests.GalaxyAddMemberRequestLegacy;
import rocks.castl.castl.restclient.requests.GalaxyCheckMemberRequestLegacy;
import rocks.castl.castl.restclient.requests.GalaxyCreateMemberRequestLegacy;
import rocks.castl.castl.restclient.requests.MeteorDataRequest;
import rocks.castl.castl.restclient.requests.TorchRelayRockRequest;
import rocks.castl.castl.restclient.response.AddStarsResonse;
import rocks.castl.castl.restclient.response.AlbumMediasResponse;
import rocks.castl.castl.restclient.response.BadgeCountsResponse;
import rocks.castl.castl.restclient.response.GalaxyBumpResponse;
import rocks.castl.castl.restclient.response.GalaxyCheckMemberResponse;
import rocks.castl.castl.restclient.response.GenericResponse;
import rocks.castl.castl.restclient.response.InvitesResponse;
import rocks.castl.castl.restclient.response.LegacyListResponse;
import rocks.castl.castl.restclient.response.MeteorDataResponse;
import rocks.castl.castl.restclient.response.OkResponse;
import rocks.castl.castl.restclient.response.PagedListResponse;
import rocks.castl.castl.restclient.response.ProfilesResponse;
import rocks.castl.castl.restclient.response.StarSymbolsResponse;
import rocks.castl.castl.restclient.response.TokenRemovedResponse;
import rocks.castl.castl.restclient.response.TokenResponse;
import rocks.castl.castl.restclient.response.TorchRelayRockResponse;
import rocks.castl.castl.restclient.response.VersionResponse;

public class CastlRestClient {

    /**
     * Content type for the JSON bodies that restRequest builds for PATCH, POST and DELETE.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * The servers, each one setting: runs and tests point them at a server of their own.
     */
    public static final String SERVICE_URL = System.getProperty("castl.service.url", "https://app.service.example");
    /**
     * Second host that isServiceUrl accepts for auth headers; bumpGalaxy posts here, and
     * restRequest does not flag error statuses for any URL that contains this string.
     */
    private static final String ROCK_URL = System.getProperty("castl.bump.url", "https://bump.service.example/galaxy-rock");
    private static final String TAG = CastlRestClient.class.getSimpleName();
    /**
     * Shared by every instance and read by the interceptor on each request; while it is null no
     * authentication or profile header is added.
     */
    private static String authToken;
    /**
     * This field and the next three are assigned only in init(), so they stay null until
     * getInstance() or getGson() has run once.
     */
    private static CastlAPI castlApi;
    private static CastlMobileAPI castlMobileApi;
    private static Gson gson;
    private static OkHttpClient httpClient;
    /**
     * Filled by the first successful getStarSymbols call, after which that method answers from
     * memory without a request; reset() does not clear it.
     */
    private static StarSymbolsResponse starSymbolsResponse = null;
    private static CastlRestClient instance;
    private static boolean pause;

    static {
        // Turns on debug output for this class's tag as soon as the class is loaded.
        AppLogger.enableTag(TAG);
    }

    /**
     * Stored by setUnAuthorizedHandler and handed back by getUnAuthorizedHandler.
     */
    private UnAuthorizedHandler unAuthorizedHandler;
    /**
     * Set from the pinged profile by the login methods and cleared to 0 by reset(); bumpGalaxy and
     * logout send the own id through Mandators or directly.
     */
    private long ownProfileId = 0; //stands for your own user

    /**
     * One cached answer of isUserOnline(long, ...): the moment the profile was fetched and whether
     * it counted as online then; entries are created only inside this class.
     */
    public class UserIdOnline {

        private long lastQueryTimestamp;

        private boolean online;

        private UserIdOnline() {
        }

        public long getLastQueryTimestamp() {
            return lastQueryTimestamp;
        }

        public boolean isOnline() {
            return online;
        }

        public void setLastQueryTimestamp(long lastQueryTimestamp) {
            this.lastQueryTimestamp = lastQueryTimestamp;
        }

        public void setOnline(boolean online) {
            this.online = online;
        }
    }

    /**
     * Sent by the interceptor as the castl-profile header on service requests; setCurrentProfileId
     * also copies it into the current Mandators.
     */
    private long currentProfileId = 0;

    /**
     * Shape of a JSON error message, parsed by Gson in rockTorchRelay from an exception message;
     * only the error field is checked there, for "rock_failed".
     */
    public class ErrorBody {
        public long status;

        public String error;

        public JsonObject debug;

        private ErrorBody() {
        }

        public JsonObject getDebug() {
            return debug;
        }

        public String getError() {
            return error;
        }

        public long getStatus() {
            return status;
        }

        public void setDebug(JsonObject debug) {
            this.debug = debug;
        }

        public void setError(String error) {
            this.error = error;
        }

        public void setStatus(long status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return status + ", " + error;
        }
    }

    /**
     * Tracked the same way as currentProfileId: set at login, forwarded into Mandators by its
     * setter, and reset to 0.
     */
    private long selectedProfileId = 0;
    /**
     * Built by getMandators(long, boolean, ...) from the managed profiles and reused until a
     * reload is asked for; reset() sets it to null, so code reading it after logout, such as
     * bumpGalaxy, needs a fresh login first.
     */
    private Mandators mandators;

    /**
     * Uuids of image loads that are still wanted: loadImage adds one and cancelLoadImage removes
     * it. loadImageBitmap checks it before the second Picasso load, and ProcessImageTask checks it
     * before encoding, so a load cancelled early gets no callback and one cancelled after decoding
     * gets null.
     */
    private Set<String> loadImageWebvies = new HashSet<>();

    /**
     * Targets of image loads in progress, held here because Picasso keeps them only weakly.
     */
    private Set<Target> loadImageTargets = new HashSet<>();

    /**
     * Maps a task id from upload() to its UploadTask. Progress and status are written from OkHttp
     * and FFmpeg callback threads while callers read the map through getUploadTasks, so a
     * concurrent map is used.
     */
    private ConcurrentHashMap<String, UploadTask> uploadTasks = new ConcurrentHashMap<>();

    /**
     * Cache behind isUserOnline(long, ...), keyed by profile id; entries are replaced when older
     * than two minutes and not otherwise removed.
     */
    private ConcurrentHashMap<Long, UserIdOnline> lastRequestByUser = new ConcurrentHashMap<>();

    /**
     * Reachable only through getInstance(), which also runs init().
     */
    private CastlRestClient() {

    }

    /**
     * Fetches the image into Picasso's cache first, and only if the uuid is still wanted loads it
     * again into a TargetLoadImage, whose bitmap ProcessImageTask turns into a data URI. A fetch
     * error gives the callback null. A cancel that arrives before the fetch completes means the
     * callback is never called.
     */
    private void loadImageBitmap(String url, String uuid, final CastlCallback<String> callback) {
        final String finalUrl = url;
        final RequestCreator requestCreator = Picasso.get().load(finalUrl);
        // ARGB_8888 keeps full colour and alpha, so a PNG with transparency can be re-encoded as
        // PNG later without loss.
        requestCreator.config(Bitmap.Config.ARGB_8888);

        // fetch first, then decode into the target only if the request was not cancelled meanwhile
        requestCreator.fetch(new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                // The target is created before the cancel check and simply dropped when the uuid
                // has been removed.
                TargetLoadImage targetLoadImage = new TargetLoadImage(url, uuid, callback);
                if (!loadImageWebvies.contains(uuid)) {
                    return;
                }
                final RequestCreator requestCreator = Picasso.get().load(finalUrl);
                requestCreator.config(Bitmap.Config.ARGB_8888);
                // Added before into() so the target is strongly reachable for the whole load;
                // onBitmapLoaded and onBitmapFailed remove it again.
                loadImageTargets.add(targetLoadImage);
                requestCreator.into(targetLoadImage);
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                callback.onResult(null);
            }
        });
    }

    /**
     * Posts a prepared file as a multipart form to the upload target and tracks the outcome in the
     * UploadTask under taskId. Files over 300 MB are rejected at once with an upload_error entry.
     * Otherwise the form carries the media's major type, the URL-encoded file name with the file
     * body, an optional checksum and any additional data. The request goes through httpClient, so
     * the interceptor adds the token headers for service hosts.
     */
    private void doHttpUpload(UploadConfig uploadConfig, File file, UploadTask uploadTask, String taskId, MediaType mediaType, String checksum) {

        final int maxSizeMb = 300;
        double fileSizeInKB = file.length() / 1024.0f;
        double fileSizeInMB = fileSizeInKB / 1024;

        // Size is rounded up to whole megabytes: 314,572,800 bytes is exactly 300.0 MB and passes,
        // while one byte more gives 300.000001, which rounds to 301 and is rejected.
        int fileSizeMbInt = (int) Math.ceil(fileSizeInMB);

        final String taskIdFinal = taskId;

        if (fileSizeMbInt > maxSizeMb) {
            GenericResponse error = new GenericResponse();
            error.put("upload_error", "file_size_exceeded");
            uploadTask.setResponse(error);
            uploadTask.setStatus(UploadTask.Status.error);
            uploadTask.setProgress(0.0);
            return;
        }
        MultipartBody.Builder builder;
        try {
            builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);


            // MediaType.type() is only the major part, so an image/jpeg upload sends "image" here.
            builder.addFormDataPart("type", mediaType.type());
            builder.addFormDataPart("file", URLEncoder.encode(file.getName(), "utf-8"), RequestBody.create(mediaType, file));
            if (checksum != null) {
                // Only a 32-character value is sent, the length of a hex MD5 digest as upload()
                // computes it; a null or differently sized checksum is left out and the upload
                // goes ahead anyway.
                if (checksum.length() == 32) {
                    builder.addFormDataPart("checksum", checksum);
                }
            }
        } catch (UnsupportedEncodingException e) {
            GenericResponse error = new GenericResponse();
            error.put("upload_error", "file_size_exceeded");
            uploadTask.setResponse(error);
            uploadTask.setStatus(UploadTask.Status.error);
            uploadTask.setProgress(0.0);
            return;
        }



        // Extra fields come after the file and checksum parts, in the map's iteration order.
        if (uploadConfig.getAdditionalData() != null) {
            for (Map.Entry<String, String> entry : uploadConfig.getAdditionalData().entrySet()) {
                builder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }

        String url = uploadConfig.getTargetUrl();

        if (url != null) {
            // A relative target such as "/apiv1/media" becomes SERVICE_URL plus that path, while
            // any value starting with "http" is used as given.
            if (!url.startsWith("http")) {
                url = SERVICE_URL + url;
            }
        }

        HttpUrl.Builder urlBuilder = null;
        try {
            urlBuilder = HttpUrl.get(new URL(url)).newBuilder();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(urlBuilder.build());

        // the upload part fills the progress left over by a preceding transcode step
        requestBuilder.method("POST", new ProgressRequestBody(builder.build(), new ProgressRequestBody.ProgressListener() {

            // Captured once when the listener is built. Both the image path and the video path in
            // upload() leave progress at 0.0 before calling here, which makes initial 0 and rest
            // 1; if a caller left it at 0.33, a half-sent body would show 0.33 + 0.67 × 0.5 =
            // 0.665.
            public double initial = uploadTasks.get(taskId).getProgress();

            public double rest = 1.0 - uploadTasks.get(taskId).getProgress();

            @Override
            public void onProgress(float percent) {
                // Looks the task up in the map on each progress report instead of using the
                // uploadTask parameter, so it writes to whatever object is registered under that
                // id at that moment.
                uploadTasks.get(taskId).setProgress(initial + rest * percent);
            }
        }));

        OkHttpClient client = httpClient;

        // Asynchronous; both callbacks run on an OkHttp worker thread, not the caller's thread.
        client.newCall(requestBuilder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                AppLogger.debug(TAG, "-- API FAILURE --");
                AppLogger.debug(TAG, "-- API FAILURE --");
                e.printStackTrace();
                // Network failure leaves the task at progress 0.9 with status error, the same
                // marker used for the HTTP-error and IOException paths in upload().
                uploadTasks.get(taskIdFinal).setProgress(0.9);
                uploadTasks.get(taskIdFinal).setStatus(UploadTask.Status.error);
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                try {
                    // The okhttp3 overload of handleResponse throws for any code other than 200,
                    // so even a 201 or 204 from the upload target ends in the error branch below.
                    handleResponse(response);
                    final String result = response.body().string();
                    // Progress is set before the body is parsed; the task turns finished once its
                    // response is set (a poll that sees finished removes it), also for a body that
                    // is not JSON.
                    uploadTasks.get(taskIdFinal).setProgress(1.0);
                    AppLogger.debug(TAG, "UPLOAD RESPONSE " + result);
                    uploadTasks.get(taskIdFinal).setResponse(gson.fromJson(result, GenericResponse.class));
                    uploadTasks.get(taskIdFinal).setStatus(UploadTask.Status.finished);
                } catch (CastlAPIException e) {
                    AppLogger.debug(TAG, "-- UPLOAD EXCEPTION --");
                    AppLogger.debug(TAG, "" + response.code());
                    AppLogger.debug(TAG, "" + response.message());
                    // The body is read here only for logging; with the error status already set,
                    // pollers see no response object on this path.
                    AppLogger.debug(TAG, "" + response.body().string());
                    e.printStackTrace();
                    uploadTasks.get(taskIdFinal).setProgress(0.9);
                    uploadTasks.get(taskIdFinal).setStatus(UploadTask.Status.error);
                } catch (final JsonSyntaxException je) {
                    uploadTasks.get(taskIdFinal).setResponse(
                            new GenericResponse()
                    );
                    uploadTasks.get(taskIdFinal).setStatus(UploadTask.Status.finished);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static String getAuthToken() {
        return authToken;
    }

    /**
     * Calls init() when gson is unset, which also builds httpClient and both API interfaces; if
     * getInstance() runs init() again afterwards, all of these are replaced.
     */
    public static Gson getGson() {
        if (gson == null) {
            init();
        }
        return gson;
    }

    /**
     * The first call creates the instance and runs init(); later calls return the same object.
     */
    public static CastlRestClient getInstance() {
        if (instance == null) {
            instance = new CastlRestClient();
            init();
        }
        return instance;
    }

    /**
     * Builds the shared Gson, the OkHttp client with its header interceptor, and both Retrofit
     * APIs; every method that uses castlApi, castlMobileApi, httpClient or gson needs this to have
     * run.
     */
    private static void init() {
        AppLogger.debug(TAG, "init");


        GsonBuilder gb = new GsonBuilder();

        // Dates are written and read with a numeric zone offset such as +0100 after the seconds,
        // with no fractional seconds.
        gb.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        // Each config and model type gets its own adapter; Profile is the only type here that also
        // gets a custom serializer, which toJSONObject(Object) and Retrofit request bodies then
        // use.
        gb.registerTypeAdapter(ShareSheetConfig.class, new ShareSheetConfig.Deserializer());
        gb.registerTypeAdapter(Contact.class, new Contact.Deserializer());
        gb.registerTypeAdapter(Profile.class, new Profile.Deserializer());
        gb.registerTypeAdapter(Profile.class, new Profile.Serializer());
        gb.registerTypeAdapter(RestRequestConfig.class, new RestRequestConfig.Deserializer());
        gb.registerTypeAdapter(UploadConfig.class, new UploadConfig.Deserializer());
        gb.registerTypeAdapter(UploadTaskConfig.class, new UploadTaskConfig.Deserializer());
        gb.registerTypeAdapter(IntentConfig.class, new IntentConfig.Deserializer());
        gb.registerTypeAdapter(LogStringConfig.class, new LogStringConfig.Deserializer());
        gb.registerTypeAdapter(ImageConfig.class, new ImageConfig.Deserializer());
        gb.registerTypeAdapter(ProfileConfig.class, new ProfileConfig.Deserializer());
        gb.registerTypeAdapter(DetailsPageConfig.class, new DetailsPageConfig.Deserializer());
        gb.registerTypeAdapter(MediaViewerConfig.class, new MediaViewerConfig.Deserializer());
        gb.registerTypeAdapter(ConfirmConfig.class, new ConfirmConfig.Deserializer());
        gb.registerTypeAdapter(AlertConfig.class, new AlertConfig.Deserializer());
        gb.registerTypeAdapter(UpdateMasterPageConfig.class, new UpdateMasterPageConfig.Deserializer());
        gb.registerTypeAdapter(ReadyConfig.class, new ReadyConfig.Deserializer());
        gb.registerTypeAdapter(BridgeConfig.class, new BridgeConfig.Deserializer());
        gb.registerTypeAdapter(PlayAudioConfig.class, new PlayAudioConfig.Deserializer());
        gb.registerTypeAdapter(NgoProjectConfig.class, new NgoProjectConfig.Deserializer());
        gb.registerTypeAdapter(ActionSheetConfig.class, new ActionSheetConfig.Deserializer());
        gb.registerTypeAdapter(InviteConfig.class, new InviteConfig.Deserializer());
        gb.registerTypeAdapter(TransferStarsConfig.class, new TransferStarsConfig.Deserializer());
        gb.registerTypeAdapter(UpdatePageConfig.class, new UpdatePageConfig.Deserializer());
        gb.registerTypeAdapter(SaveImageConfig.class, new SaveImageConfig.Deserializer());
        gb.registerTypeAdapter(EditMediaAssetConfig.class, new EditMediaAssetConfig.Deserializer());
        gb.registerTypeAdapter(CurrenciesStars.class, new CurrenciesStars.Deserializer());
        gb.registerTypeAdapter(InviteImages.class, new InviteImages.Deserializer());
        gb.registerTypeAdapter(ChecksumConfig.class, new ChecksumConfig.Deserializer());
        gb.registerTypeAdapter(ParticleConfig.class, new ParticleConfig.Deserializer());
        gb.registerTypeAdapter(AppNotification.class, new AppNotification.Deserializer());

        gson = gb.create();

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        // Connect, write and read each allow 60 seconds; large uploads through doHttpUpload share
        // these limits.
        clientBuilder.connectTimeout(60, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(60, TimeUnit.SECONDS);
        clientBuilder.readTimeout(60, TimeUnit.SECONDS);

        // adds the auth token and the active profile to every request that does not set them itself
        clientBuilder.addInterceptor(chain -> {
            Request request = chain.request();

            Request.Builder builder = request.newBuilder();
            // Token and profile headers go only to the service's scheme on the service or rock hosts,
            // and only while a token is set. Headers the request already carries are kept.
            // castl-profile is the current profile id, which is 0 after reset().
            if (getAuthToken() != null && isServiceUrl(request.url().toString())) {
                if (request.header("authentication-token") == null) {
                    builder.addHeader("authentication-token", getAuthToken());
                }
                if (request.header("castl-profile") == null) {
                    builder.addHeader("castl-profile", Long.toString(getInstance().getCurrentProfileId()));
                }
            }
            // Logs the request before the headers are added, so the token never appears in this
            // line.
            AppLogger.debug(TAG, "REQUEST " + request.toString());

            return chain.proceed(builder.build());
        });

        httpClient = clientBuilder.build();

        // Both Retrofit instances share httpClient, and with it the interceptor and timeouts, and
        // the same Gson; base URLs end in "/" so relative endpoint paths resolve under /apiv1/ or
        // /mobile-api/.
        Retrofit.Builder builderApi = new Retrofit.Builder();
        builderApi.client(httpClient);
        builderApi.baseUrl(SERVICE_URL + "/apiv1/");
        builderApi.addConverterFactory(GsonConverterFactory.create(gson));
        Retrofit apiRetrofit = builderApi.build();
        Retrofit.Builder builderMobileApi = new Retrofit.Builder();
        builderMobileApi.client(httpClient);
        builderMobileApi.baseUrl(SERVICE_URL + "/mobile-api/");
        builderMobileApi.addConverterFactory(GsonConverterFactory.create(gson));
        Retrofit mobileRetrofit = builderMobileApi.build();

        castlApi = apiRetrofit.create(CastlAPI.class);

        castlMobileApi = mobileRetrofit.create(CastlMobileAPI.class);
    }

    /**
     * True only when the URL's scheme matches SERVICE_URL's and its host equals the host of
     * SERVICE_URL or ROCK_URL, ignoring case; port and path are not compared. An http URL against
     * an https service URL therefore gets no token, and neither does a URL without a host.
     */
    private static boolean isServiceUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null || !Uri.parse(SERVICE_URL).getScheme().equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        return host.equalsIgnoreCase(Uri.parse(SERVICE_URL).getHost())
                || host.equalsIgnoreCase(Uri.parse(ROCK_URL).getHost());
    }

    /**
     * Close errors are only printed, so callers can close on every path without their own try
     * block.
     */
    private static void closeStream(Closeable stream) {
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-encodes an image as JPEG in the external cache for upload. The longer side is capped at
     * the "image_upload_size" preference and quality comes from "jpeg_compression", and the
     * original's Orientation tag is copied across. When the output file cannot be opened, the
     * image cannot be decoded, or scaling throws, the original file is returned unchanged, so the
     * result is never null on these paths.
     */
    private File prepareImageForUpload(Context context, File file) {
        // Each call writes a new randomly named file; nothing in this class deletes it after the
        // upload.
        File uploadFile = new File(context.getExternalCacheDir().toString(), UUID.randomUUID().toString() + ".jpeg");
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;

        // Bounds-only decode: fills outWidth and outHeight without allocating pixels, so the scale
        // can be chosen before the full decode below.
        BitmapFactory.decodeFile(file.getPath(), boundsOptions);
        FileOutputStream fos;
        AppLogger.debug(TAG, "prepareImageForUpload original " + file.getName() + " " + boundsOptions.outWidth + "x" + boundsOptions.outHeight);
        try {
            fos = new FileOutputStream(uploadFile);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return file;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            closeStream(fos);
            return file;
        }

        ExifInterface exif = null;
        try {
            exif = new ExifInterface(file.getPath());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Preferences are stored as strings; a missing key yields "70", and a value that is not a
        // number keeps 70 after the printed exception.
        int jpegCompression = 70;
        try {
            jpegCompression = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("jpeg_compression", "70"));
        } catch (NumberFormatException | NullPointerException e) {
            e.printStackTrace();
        }

        // Same handling as the quality preference: a missing key yields 2048, and a bad value
        // keeps 2048.
        int imageUploadSize = 2048;
        try {
            imageUploadSize = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("image_upload_size", "2048"));
        } catch (NumberFormatException | NullPointerException e) {
            e.printStackTrace();
        }

        AppLogger.debug(TAG, "jpeg quality " + jpegCompression + " size " + imageUploadSize);

        // The longer side decides the scale. For a limit of 2048, 4000×3000 gives scale 0.512 and
        // 2048×1536, while 3000×4000 gives 1536×2048. A square image takes the width branch, and
        // casting truncates fractional pixels.
        if (boundsOptions.outHeight > imageUploadSize || boundsOptions.outWidth > imageUploadSize) {
            float scale;
            if (boundsOptions.outHeight > boundsOptions.outWidth) {
                scale = (float) imageUploadSize / (float) boundsOptions.outHeight;
            } else {
                scale = (float) imageUploadSize / (float) boundsOptions.outWidth;
            }

            int destWidth = (int) (boundsOptions.outWidth * scale);
            int destHeight = (int) (boundsOptions.outHeight * scale);

            AppLogger.debug(TAG, "dest " + destWidth + " / " + destHeight);

            try {
                // The filter flag smooths the downscale instead of using nearest-neighbour
                // sampling.
                Bitmap resized = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, true);

                resized.compress(Bitmap.CompressFormat.JPEG, jpegCompression, fos);
            } catch (NullPointerException ne) {
                // The partly written cache file is left behind and the original file is uploaded
                // instead.
                closeStream(fos);
                return file;
            }
        } else {
            // An image already within the limit is still re-encoded, so the quality setting
            // applies to it and its other EXIF data is dropped.
            bitmap.compress(Bitmap.CompressFormat.JPEG, jpegCompression, fos);
        }
        closeStream(fos);

        // keep the original orientation on the re-encoded file
        if (exif != null) {
            try {
                ExifInterface uploadExif = new ExifInterface(uploadFile.getPath());
                uploadExif.setAttribute("Orientation", exif.getAttribute("Orientation"));
                uploadExif.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        // Reads the result's bounds only so the log shows the uploaded size.
        BitmapFactory.Options boundsUploadOptions = new BitmapFactory.Options();
        boundsUploadOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(uploadFile.getPath(), boundsUploadOptions);
        AppLogger.debug(TAG, "prepareImageForUpload upload " + uploadFile.getName() + " " + boundsUploadOptions.outWidth + "x" + boundsUploadOptions.outHeight);
        return uploadFile;
    }

    /**
     * Counts the frames of the video, then transcodes it to 720p while reporting progress.
     * Falls back to the original file when ffmpeg is not supported or fails.
     */
    private void prepareVideoForUpload(Context context, File file, String taskId, CastlCallback<File> callback) {

        AppLogger.debug(TAG, "prepareVideoForUpload " + file);
        // Target of the transcode command; the -y flag there lets ffmpeg overwrite it, and a new
        // random name is used on each call.
        File uploadFile = new File(context.getExternalCacheDir().toString(), UUID.randomUUID().toString() + ".mp4");

        if (FFmpeg.getInstance(context).isSupported()) {
            // First pass: the first video stream is copied to the null muxer without re-encoding,
            // so ffmpeg only reads through the file and prints frame counters such as "frame= 1440
            // fps".
            String[] cmd = new String[]{"-i", file.getPath(), "-map", "0:v:0", "-c", "copy", "-f", "null", "-"};
            // Transcode pass: height becomes 720 and -2 keeps the aspect ratio with an even width;
            // the ultrafast preset, 24 frames per second and a 2 Mbit/s target with a 1 Mbit
            // buffer keep encoding time and output size down.
            final String[] cmdTranscode = {"-i", file.getPath(), "-vf", "scale=-2:720", "-preset", "ultrafast", "-r", "24", "-b:v", "2M", "-bufsize", "1M", "-y", uploadFile.getPath()
            };

            // Matches a progress fragment like "frame=  240 fps" including padding spaces; the
            // second pattern then pulls the digits out of it.
            final Pattern p = Pattern.compile("frame= *[0-9]+ fps");

            final Pattern n = Pattern.compile("[0-9]+");

            final FFmpeg instance = FFmpeg.getInstance(context);
            instance.execute(cmd, new ExecuteBinaryResponseHandler() {

                @Override
                public void onFailure(String s) {
                    callback.onResult(file);
                }

                @Override
                public void onSuccess(String s) {

                    Matcher m = p.matcher(s);

                    int totalFrames = -1;

                    // The search starts at the last "frame=" so the final counter is used; for
                    // output ending in "frame= 1440 fps", totalFrames becomes 1440.
                    if (m.find(s.lastIndexOf("frame="))) {
                        String frame = m.group();
                        Matcher k = n.matcher(frame);
                        if (k.find()) {
                            String frames = k.group();
                            try {
                                totalFrames = Integer.valueOf(frames);
                            } catch (NumberFormatException e) {
                                // -1 marks an unknown total; the transcode still runs but reports
                                // no progress.
                                totalFrames = -1;
                            }
                        }
                    }

                    final int finalTotalFrames = totalFrames;

                    instance.execute(cmdTranscode, new ExecuteBinaryResponseHandler() {
                        @Override
                        public void onFailure(String s) {
                            AppLogger.debug(TAG, "FFMPEG onFailure " + s);
                            callback.onResult(file);
                        }

                        @Override
                        public void onProgress(String s) {

                            Matcher m = p.matcher(s);

                            if (m.find()) {
                                String frame = m.group();
                                Matcher k = n.matcher(frame);
                                if (k.find()) {
                                    String frames = k.group();
                                    int frameNum = -1;
                                    try {
                                        frameNum = Integer.valueOf(frames);
                                    } catch (NumberFormatException e) {
                                    }
                                    if (frameNum != -1 && finalTotalFrames != -1) {
                                        // The transcode fills the first third of progress: frame
                                        // 720 of 1440 gives 0.5 × 0.33 = 0.165.
                                        uploadTasks.get(taskId).setProgress((float) frameNum / (float) finalTotalFrames * 0.33);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onSuccess(String s) {
                            AppLogger.debug(TAG, "FFMPEG onSuccess " + uploadFile.getName() + " " + uploadFile.exists() + " " + uploadFile.length());
                            // Hands back the transcoded file; upload() then resets progress to 0.0
                            // before posting it.
                            callback.onResult(uploadFile);
                        }
                    });
                }
            });
        } else {
            callback.onResult(file);
        }
    }

    /**
     * Static, so it is shared across instances; passing null, as reset() does, stops the
     * interceptor from adding auth and profile headers.
     */
    public static void setAuthToken(String authToken) {
        CastlRestClient.authToken = authToken;
    }

    /**
     * Thin wrapper: the Retrofit call result goes straight to the caller's callback, which handles
     * both success and error.
     */
    public void acceptInvite(long inviteId, final CastlCallback<OkResponse> callback) {
        Call<OkResponse> apiCall = castlApi.acceptInvite(inviteId);

        apiCall.enqueue(callback);
    }

    public void addComment(long profileId, String commentMessage, CastlCallback<Void> callback) {
        Call<Void> call;

        // The message is nested as Comment inside Articles inside CommentRequest, which gives the
        // JSON shape the endpoint reads.
        CommentRequest.Comment c = new CommentRequest.Comment(commentMessage);
        CommentRequest.Articles comment = new CommentRequest.Articles(c);

        CommentRequest request = new CommentRequest(comment);

        call = castlApi.addComment(profileId, request);

        call.enqueue(callback);
    }
    /**
     * Thin wrapper over the apiv1 favourite endpoint; the callback receives the parsed OkResponse.
     */
    public void addFav(long inviteId, CastlCallback<OkResponse> callback) {
        Call<OkResponse> call;

        call = castlApi.addFav(inviteId);

        call.enqueue(callback);
    }

    /**
     * Reports only whether the mobile-api call succeeded: true for a 2xx status, otherwise the
     * error body is logged and false is delivered. The empty onResult absorbs whatever the base
     * onResponse passes on.
     */
    public void addMemberToParentGalaxy(long member, long parent, final CastlCallback<Boolean> callback) {
        castlMobileApi.addGalaxy(new GalaxyMembersAddRequest(member, parent)).enqueue(new CastlCallback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                super.onResponse(call, response);
                if (response.isSuccessful()) {
                    callback.onResult(true);
                } else {
                    try {
                        AppLogger.debug(TAG, response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    callback.onResult(false);
                }
            }

            @Override
            public void onResult(Void result) {

            }
        });
    }

    /**
     * Packs the resource id, type and star amounts into an AddStarsRequest and delegates to the
     * overload at the end of the class.
     */
    public void addStarsToResource(long resourceId, AddStarsRequest.ResourceType resourceType, CurrenciesStars currencies, final CastlCallback<AddStarsResonse> callback) {
        AddStarsRequest request = new AddStarsRequest();
        request.setResource(resourceType);
        request.setResourceId(resourceId);
        request.setStars(currencies);
        addStarsToResource(request, callback);
    }

    /**
     * Fire-and-forget registration: the response is ignored and no caller is notified.
     */
    public void addUserDevice(AddUserDeviceRequest request) {

        castlApi.addUserDevice(request).enqueue(new CastlCallback<Void>() {
            @Override
            public void onResult(Void result) {

            }
        });
    }

    /**
     * Posts {"coordinate":{"lat":..,"lng":..},"profileId":..,"action":"add"} to ROCK_URL through
     * restRequest. Because that URL contains ROCK_URL, error statuses are not flagged, so an error
     * body is parsed as a GalaxyBumpResponse too, and an empty body gives null.
     */
    public void bumpGalaxy(double lat, double lng, final CastlCallback<GalaxyBumpResponse> callback) {
        RestRequestConfig config = new RestRequestConfig();
        config.setMethod("POST");
        config.setUrl(ROCK_URL);

        JsonObject params = new JsonObject();

        JsonObject coordinate = new JsonObject();
        coordinate.addProperty("lat", lat);
        coordinate.addProperty("lng", lng);

        params.add("coordinate", coordinate);

        // Reads the own id through Mandators, so this needs a completed login; after reset()
        // getMandators() returns null.
        params.addProperty("profileId", getMandators().getOwnProfileId());

        params.addProperty("action", "add");

        config.setParams(params);

        restRequest(config, new CastlCallback<String>() {
            @Override
            public void onResult(String result) {
                callback.onResult(getGson().fromJson(result, GalaxyBumpResponse.class));
            }
        });
    }

    /**
     * Only marks the uuid as unwanted; a Picasso request already running finishes, but its result
     * is dropped or reported as null.
     */
    public void cancelLoadImage(String uuid) {
        loadImageWebvies.remove(uuid);
    }

    /**
     * Thin wrapper; the caught meteor comes back as the callback's result.
     */
    public void catchMeteor(long id, CastlCallback<Meteor> callback) {
        Call<Meteor> call;

        call = castlApi.catchMeteor(id);

        call.enqueue(callback);
    }

    /**
     * Thin wrapper; the server's created Meteor is the result.
     */
    public void createMeteor(CreateMeteorRequest request, CastlCallback<Meteor> callback) {
        Call<Meteor> apiCall = castlApi.createMeteor(request);

        apiCall.enqueue(callback);
    }

    /**
     * Thin wrapper mirroring acceptInvite for the decline endpoint.
     */
    public void declineInvite(long inviteId, CastlCallback<OkResponse> callback) {
        Call<OkResponse> apiCall = castlApi.declineInvite(inviteId);

        apiCall.enqueue(callback);
    }

    /**
     * On success the callback gets an empty string with the error flag cleared. On failure it gets
     * {"status":code,"data":{...}} with the flag set, where data is the error body parsed as JSON
     * and is left out when the body is not JSON. When there is no error body at all, no result is
     * delivered.
     */
    public void deleteAccount(String password, final CastlCallback<String> callback) {
        DeleteAccountRequest request = new DeleteAccountRequest();
        request.setPassword(password);
        castlMobileApi.deleteAccount(request).enqueue(new CastlCallback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                super.onResponse(call, response);
                if (response.isSuccessful()) {
                    callback.setError(false);
                    callback.onResult("");
                } else {
                    JSONObject result = new JSONObject();
                    callback.setError(true);

                    try {
                        result.put("status", response.code());
                        if (response.errorBody() != null) {
                            result.put("data", toJSONObject(response.errorBody().string()));
                            callback.onResult(result.toString());
                        }
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onResult(Void result) {

            }
        });
    }

    /**
     * Thin wrapper; both ids identify the album under the profile.
     */
    public void deleteAlbumMedia(long profileId, long albumId, long mediaId, CastlCallback<OkResponse> callback) {

        castlApi.deleteAlbumMedia(profileId, albumId, mediaId).enqueue(callback);
    }

    /**
     * Maps the response to TRUE for 2xx and FALSE otherwise. The base onResponse is not called, so
     * only this mapping reaches the caller.
     */
    public void deleteFriendRequest(long profileId, final CastlCallback<Boolean> callback) {
        Call<Void> apiCall = castlApi.deleteFriendRequest(profileId);

        apiCall.enqueue(new CastlCallback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    callback.onResult(Boolean.TRUE);
                } else {
                    callback.onResult(Boolean.FALSE);
                }
            }

            @Override
            public void onResult(Void result) {

            }
        });


    }

    /**
     * Same mapping as deleteFriendRequest: success becomes true and any other status false,
     * without the base onResponse.
     */
    public void deleteFriendship(long profileId, final CastlCallback<Boolean> callback) {
        Call<Void> call;

        call = castlApi.deleteFriendship(profileId);


        call.enqueue(new CastlCallback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    callback.onResult(true);
                } else {
                    callback.onResult(false);
                }
            }

            @Override
            public void onResult(Void result) {

            }
        });

    }

    /**
     * Thin wrapper; a Void result means only the call's status matters to the caller.
     */
    public void deletePost(long profileId, long postId, CastlCallback<Void> callback) {
        Call<Void> apiCall = castlApi.deletePost(profileId, postId);

        apiCall.enqueue(callback);
    }

    /**
     * Thin wrapper; the server picks the meteor, so no argument is sent.
     */
    public void fetchMeteor(CastlCallback<Meteor> callback) {
        Call<Meteor> apiCall = castlApi.fetchMeteor();
        apiCall.enqueue(callback);
    }

    @Deprecated
    public void galaxyAcceptMemberRequest(String memberRequestUuid, CastlCallback<GalaxyMemberRequest> callback) {
        Call<GalaxyMemberRequest> call;

        call = castlApi.galaxyAcceptMemberRequest(memberRequestUuid);

        call.enqueue(callback);
    }

    /**
     * Delivers only response.isSuccessful(); the Galaxy body is discarded through the empty
     * onResult.
     */
    @Deprecated
    public void galaxyAddMember(GalaxyAddMemberRequestLegacy request, final CastlCallback<Boolean> callback) {
        Call<Galaxy> call;

        call = castlApi.galaxyAddMember(request);

        call.enqueue(new CastlCallback<Galaxy>() {
            @Override
            public void onResponse(Call<Galaxy> _call, Response<Galaxy> response) {
                super.onResponse(_call, response);
                AppLogger.debug(TAG, "GALAXY ADD MEMBER RESPONSE " + response.code());
                callback.onResult(response.isSuccessful());
                response.code();
            }

            @Override
            public void onResult(Galaxy result) {

            }

        });
    }

    @Deprecated
    public void galaxyCheckMember(GalaxyCheckMemberRequestLegacy request, final CastlCallback<GalaxyCheckMemberResponse> callback) {
        Call<GalaxyCheckMemberResponse> call;

        call = castlApi.galaxyCheckMember(request);

        call.enqueue(new CastlCallback<GalaxyCheckMemberResponse>() {
            @Override
            public void onResponse(Call<GalaxyCheckMemberResponse> call, Response<GalaxyCheckMemberResponse> response) {
                super.onResponse(call, response);
                if (!response.isSuccessful()) {
                    GalaxyCheckMemberResponse fallbackToAuthenticateResponse = new GalaxyCheckMemberResponse();
                    fallbackToAuthenticateResponse.setCheck(false);
                    callback.onResult(fallbackToAuthenticateResponse);
                }
            }

            @Override
            public void onResult(GalaxyCheckMemberResponse result) {
                callback.onResult(result);
            }

        });
    }

    @Deprecated
    public void galaxyCreateMemberRequest(GalaxyCreateMemberRequestLegacy request, CastlCallback<GalaxyMemberRequest> callback) {
        Call<GalaxyMemberRequest> call;

        call = castlApi.galaxyCreateMemberRequest(request);

        call.enqueue(callback);
    }

    @Deprecated
    public void galaxyPollMemberRequestExists(String memberRequestUuid, CastlCallback<GalaxyMemberRequest> callback, int pollCount) {
        // A call with pollCount 30 gives null without a request, so a chain started at 0 makes at
        // most 30 requests.
        if (pollCount == 30) {
            callback.onResult(null);
            return;
        }

        AppLogger.debug(TAG, "GALAXY ROCK POLL MEMBER REQUEST EXISTS COUNT " + pollCount);

        galaxyShowMemberRequest(memberRequestUuid, new CastlCallback<GalaxyMemberRequest>() {
            @Override
            public void onResult(GalaxyMemberRequest result) {
                callback.onResult(result);
            }

            @Override
            public void onResponse(Call<GalaxyMemberRequest> call, Response<GalaxyMemberRequest> response) {
                super.onResponse(call, response);
                AppLogger.debug(TAG, "GALAXY ROCK POLL MEMBER REQUEST EXISTS CODE " + response.code());
                // Only a 404 triggers another poll. Each retry is scheduled 1000 ms later on the
                // main thread, and retrying stops once pollCount reaches 31.
                if (response.code() == 404 && pollCount < 31) {
                    new Handler(Looper.getMainLooper()).postDelayed(
                            () -> galaxyPollMemberRequestExists(memberRequestUuid, callback, pollCount + 1), 1000);
                }
            }
        });
    }

    /**
     * Keeps polling until the member request's status is accepted, either after a 404 or after a
     * result with another status. Each retry sleeps 1000 ms on the thread that delivers the
     * callback before sending the next request. At pollCount 30 the caller gets null without a
     * request.
     */
    public void galaxyPollMemberRequestIsAccepted(String memberRequestUuid, final CastlCallback<GalaxyMemberRequest> callback, int pollCount) {
        if (pollCount == 30) {
            callback.onResult(null);
            return;
        }

        AppLogger.debug(TAG, "GALAXY ROCK POLL MEMBER REQUEST ACCEPTED COUNT " + pollCount);

        galaxyShowMemberRequest(memberRequestUuid, new CastlCallback<GalaxyMemberRequest>() {
            @Override
            public void onResult(GalaxyMemberRequest result) {
                // A result that is not yet accepted is not reported; only accepted or the final
                // null reaches the caller.
                AppLogger.debug(TAG, "GALAXY ROCK POLL MEMBER REQUEST ACCEPTED STATUS " + result.getStatus());
                if (GalaxyMemberRequest.Status.accepted.equals(result.getStatus())) {
                    callback.onResult(result);
                } else {
                    if (pollCount < 31) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        galaxyPollMemberRequestIsAccepted(memberRequestUuid, callback, pollCount + 1);
                    }
                }
            }

            @Override
            public void onResponse(Call<GalaxyMemberRequest> call, Response<GalaxyMemberRequest> response) {
                super.onResponse(call, response);
                AppLogger.debug(TAG, "GALAXY ROCK POLL MEMBER REQUEST ACCEPTED CODE " + response.code());
                if (response.code() == 404 && pollCount < 31) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    galaxyPollMemberRequestIsAccepted(memberRequestUuid, callback, pollCount + 1);
                }
            }
        });
    }

    /**
     * Shared by both poll methods, which layer their own retry handling over its callback.
     */
    @Deprecated
    public void galaxyShowMemberRequest(String memberRequestUuid, CastlCallback<GalaxyMemberRequest> callback) {
        Call<GalaxyMemberRequest> call;

        call = castlApi.galaxyShowMemberRequest(memberRequestUuid);

        call.enqueue(callback);
    }

    public void getAlbumMedia(long profileId, long albumId, long mediaId, CastlCallback<MediaItem> callback) {
        Call<MediaItem> call;

        call = castlApi.getAlbumMedia(profileId, albumId, mediaId);

        call.enqueue(callback);
    }

    /**
     * A null cursor requests the first page with 0. Otherwise the cursor's current value is sent.
     * The next cursor from the response meta is stored on the caller's callback before the items
     * are delivered. The Call is returned so the caller can cancel it.
     */
    public Call getAlbumMedias(long profileId, long albumId, final CastlCallback<List<MediaItem>> callback, Cursor cursor) {

        Call<AlbumMediasResponse> call = null;

        call = castlApi.getAlbumMedias(profileId, albumId, cursor == null ? 0L : cursor.getCurrent().longValue());

        call.enqueue(new CastlCallback<AlbumMediasResponse>() {

            @Override
            public void onResult(AlbumMediasResponse mediaItems) {

                callback.setCursor(mediaItems.getMeta().getCursor());

                callback.onResult(mediaItems.getData());
            }

        });

        return call;
    }

    /**
     * Thin wrapper; the counts come back in one BadgeCountsResponse.
     */
    public void getBadgeCounts(CastlCallback<BadgeCountsResponse> callback) {
        Call<BadgeCountsResponse> call;


        call = castlApi.getBadgeCounts();

        call.enqueue(callback);

    }

    public void getCampaign(CastlCallback<Campaign> callback) {
        Call<Campaign> call;


        call = castlApi.getCampaign();

        call.enqueue(callback);
    }

    /**
     * Mobile-api call; the MobileCallback unwraps the SingleResponse itself.
     */
    public void getChallengeBet(long id, final MobileCallback<SingleResponse<ChallengeBet>, ChallengeBet> callback) {
        Call<SingleResponse<ChallengeBet>> call;


        call = castlMobileApi.getChallengeBet(id);

        call.enqueue(callback);
    }

    /**
     * Same pattern as getChallengeBet for the configs endpoint.
     */
    public void getConfigs(final MobileCallback<SingleResponse<Configs>, Configs> callback) {
        Call<SingleResponse<Configs>> call;


        call = castlMobileApi.getConfigs();

        call.enqueue(callback);
    }

    public long getCurrentProfileId() {
        return currentProfileId;
    }

    /**
     * The count comes from the paged response's meta cursor, not from the list size, so it is the
     * server's total rather than the length of one page.
     */
    public void getFriendsCount(long profileId, final CastlCallback<Long> callback) {
        Call<PagedListResponse> call;

        call = castlApi.getFriendsCount(profileId);

        call.enqueue(new CastlCallback<PagedListResponse>() {
            @Override
            public void onResult(PagedListResponse result) {
                callback.onResult(result.getMeta().getCursor().getCount());
            }
        });
    }

    /**
     * A 404 is treated as "no galaxy" and delivered as null; successful bodies reach the caller
     * through onResult.
     */
    public void getGalaxy(CastlCallback<Galaxy> callback) {
        Call<Galaxy> call;

        call = castlApi.getGalaxy();

        call.enqueue(new CastlCallback<Galaxy>() {
            @Override
            public void onResponse(Call<Galaxy> call, Response<Galaxy> response) {
                super.onResponse(call, response);

                if (response.code() == 404) {
                    callback.onResult(null);
                }
            }

            @Override
            public void onResult(Galaxy result) {
                callback.onResult(result);
            }

        });
    }

    /**
     * Wraps the caller so that only results are forwarded; exceptions are handled by the wrapper's
     * base class and do not reach the caller's callback.
     */
    public void getInvite(long profileId, long inviteId, final CastlCallback<Invite> callback) {
        Call<Invite> call;

        CastlCallback<Invite> result = new CastlCallback<Invite>() {
            @Override
            public void onResult(Invite result) {
                callback.onResult(result);
            }
        };

        call = castlApi.getInvite(profileId, inviteId);

        call.enqueue(result);
    }

    public void getInviteCategories(CastlCallback<InviteCategories> callback) {
        Call<InviteCategories> call;

        call = castlApi.getInviteCategories();

        call.enqueue(callback);
    }

    public void getKarmaMeterForProfileId(long profileId, CastlCallback<KarmaMeter> callback) {
        Call<KarmaMeter> call;

        call = castlApi.getKarmaMeterForProfileId(profileId);

        call.enqueue(callback);
    }

    /**
     * Unwraps each managed entry into its Profile, copying the crew flag and phone-verification
     * flag onto it; an empty data list gives an empty list. A new list is made per call, so
     * concurrent calls do not share results.
     */
    public void getManagedProfiles(final CastlCallback<List<Profile>> callback) {
        Call<ProfilesResponse> call;

        call = castlApi.getManagedProfilesForId();
        final List<Profile> profiles = new ArrayList<>();
        call.enqueue(new CastlCallback<ProfilesResponse>() {
            @Override
            public void onResult(ProfilesResponse result) {
                if (result.getData().size() == 0) {
                    callback.onResult(profiles);
                } else {
                    for (ProfilesResponse.ProfilesResponseProfile profile : result.getData()) {
                        Profile p = profile.getProfile();
                        p.setIsCrew(profile.getCrew());
                        p.setPhoneVerificationRequired(profile.getPhoneVerificationRequired());
                        profiles.add(p);
                    }
                    callback.onResult(profiles);
                }
            }
        });
    }

    /**
     * Returns null before the first login completes and after reset().
     */
    public Mandators getMandators() {
        return this.mandators;
    }

    /**
     * Thin wrapper; the project is looked up under the given profile.
     */
    public void getNgoProject(long profileId, long ngoProjectId, CastlCallback<NgoProject> callback) {
        Call<NgoProject> call;

        call = castlApi.getNgoProject(profileId, ngoProjectId);

        call.enqueue(callback);

    }

    /**
     * Thin wrapper; the callback receives the whole paged response, meta included.
     */
    public void getNgoProjects(long profileId, CastlCallback<PagedListResponse<NgoProject>> callback) {
        Call<PagedListResponse<NgoProject>> call;

        call = castlApi.getNgoProjects(profileId);

        call.enqueue(callback);

    }

    public long getOwnProfileId() {
        return ownProfileId;
    }

    @Deprecated
    public void getPost(long profileId, long postId, CastlCallback<PostLegacy> callback) {
        Call<PostLegacy> call;

        call = castlApi.getPost(profileId, postId);

        call.enqueue(new CastlCallback<PostLegacy>() {
            @Override
            public void onResult(PostLegacy result) {
                callback.onResult(result);
            }

        });
    }

    public void getPost(long postId, final MobileCallback<SingleResponse<Post>, Post> callback) {
        Call<SingleResponse<Post>> call;

        call = castlMobileApi.getPost(postId);

        call.enqueue(callback);
    }

    /**
     * Thin wrapper; the settings come back as one Privacy object.
     */
    public void getPrivacy(CastlCallback<Privacy> callback) {
        Call<Privacy> call;

        call = castlApi.getPrivacy();

        call.enqueue(callback);
    }

    /**
     * Also used by isUserOnline(long, ...) to read the profile's last request time.
     */
    public void getProfileById(long profileId, CastlCallback<Profile> callback) {
        Call<Profile> call;

        call = castlApi.getProfileById(profileId);

        call.enqueue(callback);
    }

    /**
     * Unwraps the SingleResponse so the caller gets the bare ProfileOverview; the overload near
     * the end keeps the wrapper for a MobileCallback.
     */
    public void getProfileOverview(long profileId, CastlCallback<ProfileOverview> callback) {
        Call<SingleResponse<ProfileOverview>> call;

        call = castlMobileApi.getProfileOverview(profileId);

        call.enqueue(new CastlCallback<SingleResponse<ProfileOverview>>() {
            @Override
            public void onResult(SingleResponse<ProfileOverview> result) {
                callback.onResult(result.getData());
            }
        });
    }

    /**
     * Same unwrapping as getProfileOverview, for the level sub-resource.
     */
    public void getProfileOverviewLevel(long profileId, CastlCallback<Level> callback) {
        Call<SingleResponse<Level>> call;

        call = castlMobileApi.getProfileOverviewLevel(profileId);

        call.enqueue(new CastlCallback<SingleResponse<Level>>() {
            @Override
            public void onResult(SingleResponse<Level> result) {
                callback.onResult(result.getData());
            }
        });
    }

    /**
     * The username is sent as given, without trimming; the log line brackets it so stray spaces
     * stay visible.
     */
    public void getProfiles(String username, final MobileCallback<ListResponse<ProfileMinimal>, ProfileMinimal> callback) {
        AppLogger.debug(TAG, "getProfiles for [" + username + "]");
        Call<ListResponse<ProfileMinimal>> call;

        call = castlMobileApi.getProfiles(username);

        call.enqueue(callback);
    }

    /**
     * Fetches products and then subscriptions in sequence and delivers one list with products
     * first. The second request starts only after the first result, and if either step fails this
     * path delivers no combined result.
     */
    public void getPurchaseProducts(CastlCallback<LegacyListResponse<Product>> callback) {
        Call<LegacyListResponse<Product>> call;

        call = castlApi.getAppStoreProducts();

        call.enqueue(new CastlCallback<LegacyListResponse<Product>>() {

            public void onResult(final LegacyListResponse<Product> resultProducts) {

                Call<LegacyListResponse<Product>> call;

                call = castlApi.getAppStoreSubscriptons();

                call.enqueue(new CastlCallback<LegacyListResponse<Product>>() {
                    @Override
                    public void onResult(LegacyListResponse<Product> result) {
                        LegacyListResponse<Product> products = new LegacyListResponse<>();
                        products.addAll(resultProducts);
                        products.addAll(result);
                        callback.onResult(products);

                    }

                });
            }
        });
    }

    /**
     * Dates are formatted as yyyy-MM-dd in the device's default time zone. The cursor must not be
     * null because its current value is sent. If the returned Call has been cancelled, a late
     * result is dropped.
     */
    public Call getRangedInvites(double latitude, double longitude, long radiusInMiles, Date currentDate, Date date, Cursor cursor, final CastlCallback<List<Invite>> callback) {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");


        AppLogger.debug(TAG, "RANGED INVITES FROM TO " + formatter.format(currentDate) + " " + formatter.format(date) + " " + radiusInMiles + " " + cursor);

        Call<InvitesResponse> call;

        call = castlApi.getRangedInvites(latitude, longitude, radiusInMiles, formatter.format(currentDate), formatter.format(date), cursor.getCurrent());

        call.enqueue(new CastlCallback<InvitesResponse>() {
            @Override
            public void onResult(InvitesResponse result) {

                if (call.isCanceled()) {
                    return;
                }
                // The next-page cursor is stored on the callback before the data so the caller can
                // ask for the following page from inside onResult.
                callback.setCursor(result.getMeta().getCursor());
                callback.onResult(result.getData());

            }
        });

        return call;
    }

    public void getRecord(CastlCallback<RockRecord> callback) {
        Call<RockRecord> call;

        call = castlApi.getRecord();

        call.enqueue(callback);
    }

    public long getSelectedProfileId() {
        return selectedProfileId;
    }

    /**
     * After the first successful fetch the cached response is used, so the caller may get its
     * result synchronously, before this method returns.
     */
    public void getStarSymbols(final CastlCallback<List<String>> callback) {
        if (starSymbolsResponse != null) {
            callback.onResult(starSymbolsResponse.getStar());
        } else {
            Call<StarSymbolsResponse> call;

            call = castlApi.getStarSymbols();

            call.enqueue(new CastlCallback<StarSymbolsResponse>() {
                @Override
                public void onResult(StarSymbolsResponse result) {
                    starSymbolsResponse = result;
                    callback.onResult(result.getStar());
                }
            });
        }
    }

    /**
     * Thin wrapper; the paired setter is setStargateMeteorData.
     */
    public void getStargateMeteorData(CastlCallback<MeteorData> callback) {
        Call<MeteorData> call;

        call = castlApi.getStargateMeteorData();

        call.enqueue(callback);
    }

    /**
     * Copies the delivered list into a new ArrayList before handing it on; the cursor argument
     * selects the page.
     */
    public void getTimeline(String category, final CastlCallback<ArrayList<Post>> mainCallback, long cursor) {

        AppLogger.debug(TAG, "getTimeline " + category + " page " + cursor);

        castlMobileApi.getTimeLine(category, cursor).enqueue(new MobileCallback<ListResponse<Post>, Post>() {
            @Override
            public void onListResponse(List<? extends Post> result, Meta meta, long cursor) {
                super.onListResponse(result, meta, cursor);
                mainCallback.onResult(new ArrayList<>(result));
                AppLogger.debug(TAG, "FETCHED POSTS " + meta.toString() + " count " + result.size());
            }
        });
    }

    /**
     * Thin wrapper; the related rewards are fetched by getTorchRelayRewards.
     */
    public void getTorch(CastlCallback<Torch> callback) {
        Call<Torch> call;

        call = castlApi.getTorch();

        call.enqueue(callback);
    }

    public void getTorchRelayRewards(CastlCallback<PagedListResponse<Reward>> callback) {
        Call<PagedListResponse<Reward>> call;

        call = castlApi.getTorchRelayRewards();

        call.enqueue(callback);
    }

    public UnAuthorizedHandler getUnAuthorizedHandler() {
        return unAuthorizedHandler;
    }

    /**
     * Returns the live map, not a copy; pollers read task progress and status from it.
     */
    public ConcurrentHashMap<String, UploadTask> getUploadTasks() {
        return uploadTasks;
    }

    /**
     * Retrofit overload: any non-2xx status becomes a CastlAPIException carrying the code and the
     * raw error body text, or "no error body" when the body is missing or unreadable.
     */
    public void handleResponse(Response response) throws CastlAPIException {
        AppLogger.debug(TAG, "HANDLE RESPONSE " + response.code());
        if (!response.isSuccessful()) {
            try {
                throw new CastlAPIException(
                        response.code(),
                        response.errorBody().string()
                );
            } catch (IOException e) {
                throw new CastlAPIException(
                        response.code(),
                        "no error body"
                );
            } catch (NullPointerException e) {
                throw new CastlAPIException(
                        response.code(),
                        "no error body"
                );
            }
        }
    }

    /**
     * Online means a last request within the past 120,000 ms (two minutes): 90 s ago counts as
     * online, 150 s ago does not, and a missing timestamp never does.
     */
    public boolean isUserOnline(Profile profile) {
        boolean isOnline = profile.getLastRequestAt() != null && profile.getLastRequestAt().getTime() + 1000 * 60 * 2 >= System.currentTimeMillis();

        return isOnline;
    }

    /**
     * The uuid is registered before the work is posted to the UI thread, so a cancelLoadImage that
     * arrives before it runs is still seen; Picasso's into() has to be called on the main thread.
     */
    public void loadImage(final Activity activity, String uuid, ImageConfig imageConfig, CastlCallback<String> callback) {
        String url = imageConfig.getUrl();

        loadImageWebvies.add(uuid);
        activity.runOnUiThread(() -> loadImageBitmap(url, uuid, callback));
    }

    /**
     * Sends HTTP Basic credentials built from "email:password" in base64 with NO_WRAP, so no line
     * break ends up in the header. On success it pings with the new token, stores it, sets all
     * three profile ids, reloads the Mandators and only then gives the caller the TokenResponse.
     */
    public void login(String email, String password, final CastlCallback<TokenResponse> callback) {
        String base64 = "Basic " + Base64.encodeToString(
                (email + ":" + password).getBytes(),
                Base64.NO_WRAP
        );


        castlApi.login(base64).enqueue(new CastlCallback<TokenResponse>() {
            @Override
            public void onException(Call<TokenResponse> call, CastlAPIException e) {
                super.onException(call, e);
                callback.onException(call, e);
            }

            @Override
            public void onResult(final TokenResponse result) {
                Call<Profile> call = castlApi.ping(result.getToken());

                // Stored before the ping is enqueued, so the interceptor already adds the headers
                // to the ping and to everything after it.
                setAuthToken(result.getToken());
                call.enqueue(new CastlCallback<Profile>() {

                    @Override
                    public void onResult(final Profile profile) {
                        setOwnProfileId(profile.getId());
                        setSelectedProfileId(profile.getId());
                        setCurrentProfileId(profile.getId());
                        getMandators(ownProfileId, true, new CastlCallback<Mandators>() {
                            @Override
                            public void onResult(Mandators mandators) {
                                CastlRestClient.this.mandators = mandators;
                                // Set again after the reload because the setters forward ids only
                                // into an existing Mandators, and the new object built by
                                // getMandators has not received them yet.
                                setOwnProfileId(profile.getId());
                                setSelectedProfileId(profile.getId());
                                setCurrentProfileId(profile.getId());
                                callback.onResult(result);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Restores a session from the stored token. The ids are written directly, not through the
     * setters, and the profile handed to the caller comes from the reloaded Mandators rather than
     * from the ping.
     */
    public void loginGetProfile(final CastlCallback<Profile> callbackProfile, final CastlCallback<Boolean> callbackMandators) {
        Call<Profile> call = castlApi.ping(getAuthToken());

        CastlCallback<Profile> result = new CastlCallback<Profile>() {

            public void onResult(final Profile profile) {
                ownProfileId = profile.getId();
                currentProfileId = profile.getId();
                selectedProfileId = profile.getId();
                getMandators(ownProfileId, true, new CastlCallback<Mandators>() {
                    @Override
                    public void onResult(Mandators mandators) {
                        CastlRestClient.this.mandators = mandators;
                        callbackProfile.onResult(mandators.getOwnProfile());
                        callbackMandators.onResult(true);
                    }
                });
            }
        };

        call.enqueue(result);
    }

    /**
     * Sends the token and own profile id to the logout endpoint. On an API exception the session
     * is still cleared and the error passed on. On a result, the session is cleared and true
     * delivered only when the returned token equals the current one; otherwise the caller hears
     * nothing.
     */
    public void logout(CastlCallback<Boolean> callback) {
        Call<TokenRemovedResponse> call = castlApi.logout(getAuthToken(), ownProfileId);

        CastlCallback<TokenRemovedResponse> result = new CastlCallback<TokenRemovedResponse>() {
            @Override
            public void onException(Call<TokenRemovedResponse> call,
                                    CastlAPIException e) {
                super.onException(call, e);

                reset();
                callback.onException(e);
            }

            public void onResult(TokenRemovedResponse result) {
                if (result.getToken().equals(getAuthToken())) {
                    reset();
                    callback.onResult(true);

                }
            }
        };

        call.enqueue(result);
    }

    /**
     * The media ids travel in a CachedObjectRequest body, and the callback gets the paged media
     * list.
     */
    public void pollMedia(List<Long> mediaIds, final CastlCallback<PagedListResponse<MediaItem>> callback) {
        CachedObjectRequest request = new CachedObjectRequest();
        request.setMediaIds(mediaIds);
        castlApi.pollMedia(request).enqueue(callback);
    }

    /**
     * Thin wrapper; success is judged by the caller from the Void response.
     */
    public void recommendPost(long postId, CastlCallback<Void> callback) {
        Call<Void> apiCall = castlApi.recommendPost(postId);

        apiCall.enqueue(callback);
    }

    /**
     * Mobile-api wrapper; the MobileCallback unwraps the DailyWinCp.
     */
    public void redeemDailyWinCp(final MobileCallback<SingleResponse<DailyWinCp>, DailyWinCp> callback) {
        castlMobileApi.redeemDailyWinCp().enqueue(callback);
    }

    /**
     * Thin wrapper on apiv1.
     */
    public void redeemPrize(long prizeId, CastlCallback<Void> callback) {
        Call<Void> apiCall = castlApi.redeemPrize(prizeId);

        apiCall.enqueue(callback);
    }

    /**
     * Counterpart of addFav on the same invite id.
     */
    public void removeFav(long inviteId, CastlCallback<OkResponse> callback) {
        Call<OkResponse> call;

        call = castlApi.removeFav(inviteId);

        call.enqueue(callback);
    }

    /**
     * Thin wrapper; the callback gets the OkResponse.
     */
    public void removeInvite(long inviteId, CastlCallback<OkResponse> callback) {
        Call<OkResponse> call;

        call = castlApi.removeInvite(inviteId);

        call.enqueue(callback);
    }

    /**
     * Thin wrapper; reporting needs both the owning profile and the post id.
     */
    public void reportPost(long profileId, long postId, CastlCallback<Void> callback) {
        Call<Void> apiCall = castlApi.reportPost(profileId, postId);

        apiCall.enqueue(callback);
    }

    /**
     * The reason is sent as the body of a ReportProfileRequest on mobile-api.
     */
    public void reportProfile(long profileId, String reason, CastlCallback<Void> callback) {
        castlMobileApi.reportProfile(profileId, new ReportProfileRequest(reason)).enqueue(callback);
    }

    /**
     * Delivers only whether the request got a 2xx status; the empty onResult absorbs the base
     * class's delivery.
     */
    public void requestFriendship(FriendRequest friendRequest, final CastlCallback<Boolean> callback) {
        Call<Void> call;

        call = castlApi.requestFriendship(friendRequest);


        call.enqueue(new CastlCallback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                super.onResponse(call, response);
                callback.onResult(response.isSuccessful());
            }

            @Override
            public void onResult(Void result) {

            }
        });
    }

    /**
     * The token is cleared first, so no later request carries it. The id setters run while
     * mandators is still set and push the zeros into it before mandators is dropped.
     */
    public void reset() {
        setAuthToken(null);
        setOwnProfileId(0);
        setCurrentProfileId(0);
        setSelectedProfileId(0);
        setMandators(null);
    }

    /**
     * Sends a free-form request and always answers with a string. GET params become query
     * parameters, while PATCH, POST and DELETE send params as a JSON body; any other method, PUT
     * included, goes out as a plain GET. Network failures give {"message":...}, and non-2xx
     * statuses give {"status":..,"data":..} with the error flag set, except for rock URLs. A 204
     * gives "". A malformed URL produces no callback at all.
     */
    public void restRequest(RestRequestConfig requestConfig, CastlCallback<String> callback) {
        AppLogger.debug(TAG, "restRequest " + requestConfig.getMethod() + " " + requestConfig.getUrl());

        try {
            HttpUrl.Builder urlBuilder = HttpUrl.get(new URL(requestConfig.getUrl())).newBuilder();
            if ("GET".equals(requestConfig.getMethod())) {

                // For GET, params must be non-null, since its entries are read directly.
                Set<Map.Entry<String, JsonElement>> entrys = requestConfig.getParams().entrySet();

                // array values are sent as repeated "key[]" query parameters
                for (Map.Entry entry : entrys) {
                    if (((JsonElement) entry.getValue()).isJsonArray()) {
                        for (JsonElement arrayItem : ((JsonElement) entry.getValue()).getAsJsonArray()) {
                            urlBuilder.addQueryParameter(entry.getKey() + "[]", arrayItem.getAsString());
                        }
                        continue;
                    }
                    // Scalar values are sent in string form, so {"page":2,"q":"a b"} becomes
                    // page=2&q=a%20b after HttpUrl's encoding.
                    urlBuilder.addQueryParameter(entry.getKey().toString(), ((JsonElement) entry.getValue()).getAsString());
                }

            }

            Request.Builder builder = new Request.Builder();
            builder.url(urlBuilder.build());

            if ("PATCH".equals(requestConfig.getMethod()) || "POST".equals(requestConfig.getMethod()) || "DELETE".equals(requestConfig.getMethod())) {
                builder.method(requestConfig.getMethod(), RequestBody.create(JSON, requestConfig.getParams().toString()));
            }

            // Any URL containing ROCK_URL, for example one with a query string added, has its
            // error responses passed through as ordinary bodies.
            final boolean ignoreErrors = requestConfig.getUrl().contains(ROCK_URL);

            if (requestConfig.getHeaders() != null) {
                for (Map.Entry<String, JsonElement> entry : requestConfig.getHeaders().entrySet()) {
                    // Only primitive header values are sent; objects and arrays in the header
                    // config are skipped.
                    if (entry.getValue().isJsonPrimitive()) {
                        builder.addHeader(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }

            httpClient.newCall(builder.build()).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(final okhttp3.Call call, IOException e) {
                    AppLogger.debug(TAG, "-- API FAILURE --");
                    JSONObject jsonError = new JSONObject();
                    try {
                        jsonError.put("message", e.getMessage());
                    } catch (final JSONException jsone) {
                        jsone.printStackTrace();
                    }
                    AppLogger.debug(TAG, "ERROR " + call.request().url().toString());
                    e.printStackTrace();

                    // The error flag is not set on this path, so callers tell a network failure
                    // apart by the "message" field.
                    callback.onResult(jsonError.toString());
                    e.printStackTrace();
                }

                @Override
                public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                    try {
                        if (!response.isSuccessful() && !ignoreErrors) {
                            JSONObject result = new JSONObject();
                            result.put("status", response.code());
                            if (response.body() != null) {
                                // toJSONObject gives null for a body that is not JSON, and
                                // JSONObject.put with null removes the key, so "data" is then
                                // missing.
                                result.put("data", toJSONObject(response.body().string()));
                            }

                            callback.setError(true);
                            callback.onResult(result.toString());
                        } else {
                            String body = response.body().string();
                            if (response.code() == 204 || body == null || body == "") {
                                callback.onResult("");
                            } else {
                                callback.onResult(body);
                            }
                        }
                    } catch (final Exception jsone) {
                        AppLogger.debug(TAG, "EXCEPTION of " + call.request().url().toString());
                        // Any exception while reading or building the result, including a missing
                        // success body, is reported as an empty string.
                        callback.onResult("");
                        jsone.printStackTrace();
                    }
                }
            });
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writers send the request body and readers only the uuid. At count 10 a generic error is
     * returned without a request. A reader that gets an error other than rock_failed sleeps 2000
     * ms on the callback thread and tries again with count + 1, so a reader chain started at 0
     * makes at most 10 requests. Writers report their first error at once.
     */
    public void rockTorchRelay(boolean isWriter, final TorchRelayRockRequest request, String uuid, final CastlCallback<TorchRelayRockResponse> callback, final int _count) {

        final int count = _count;
        if (_count == 10) {
            TorchRelayRockResponse response = new TorchRelayRockResponse();
            response.setError(TorchRelayRockResponse.Error.generic);
            callback.onResult(response);
            return;
        }

        Call<TorchRelayRockResponse> call;

        if (isWriter) {
            call = castlApi.rockTorchRelayAsWriter(request, uuid);
        } else {
            call = castlApi.rockTorchRelayAsReader(uuid);
        }

        call.enqueue(new CastlCallback<TorchRelayRockResponse>() {

            @Override
            public void onResult(TorchRelayRockResponse result) {
                callback.onResult(result);
            }

            @Override
            public void onException(Throwable e) {
                AppLogger.debug(TAG, "EXCEPTION " + e.getMessage());
                ErrorBody errorBody = null;
                try {
                    // The exception message is expected to be the server's JSON error body; text
                    // that does not parse leaves errorBody null, which maps to the generic error.
                    errorBody = getGson().fromJson(e.getMessage(), ErrorBody.class);
                } catch (JsonSyntaxException je) {
                    je.printStackTrace();
                }
                AppLogger.debug(TAG, "ERROR BODY " + errorBody);
                TorchRelayRockResponse response = new TorchRelayRockResponse();
                if (errorBody != null && "rock_failed".equals(errorBody.getError())) {
                    response.setError(TorchRelayRockResponse.Error.rock_failed);
                } else {
                    response.setError(TorchRelayRockResponse.Error.generic);
                }

                // readers retry until the writer has rocked, unless the rock itself failed
                if (!isWriter && !TorchRelayRockResponse.Error.rock_failed.equals(response.getError()) && count < 11) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    rockTorchRelay(isWriter, request, uuid, callback, count + 1);
                } else {
                    callback.onResult(response);
                }
            }
        });
    }

    /**
     * Pages through user search results. The caller's callback gets the growing list after each
     * page, and the same list object is passed each time. The first page's Call acts as the cancel
     * token for all later pages. Paging stops when the meta has no next cursor or the list reaches
     * maxResults, where 0 means no limit; with pages of 15 and a limit of 20 it stops after 30
     * entries.
     */
    public Call<ListResponse<SearchUser>> searchUsers(String query, long cursor, long maxResults, final ArrayList<SearchUser> resultList, Call origCall, CastlCallback<ArrayList<SearchUser>> callback) {

        Call<ListResponse<SearchUser>> call = castlMobileApi.searchUsers(query, cursor);

        final Call _origCall = origCall == null ? call : origCall;

        final ArrayList<SearchUser> _resultList = resultList == null ? new ArrayList<>() : resultList;

        call.enqueue(new CastlCallback<ListResponse<SearchUser>>() {
            @Override
            public void onResponse(Call<ListResponse<SearchUser>> call, Response<ListResponse<SearchUser>> response) {
                super.onResponse(call, response);

                // Later pages check the first call's cancelled state, so cancelling the returned
                // Call stops the whole chain, and an empty body ends it silently.
                if (_origCall.isCanceled() || response.body() == null) {
                    AppLogger.debug(TAG, "canceled or empty response " + query + " " + _origCall);
                    return;
                }

                _resultList.addAll(response.body().getData());
                if (response.body().getMeta().getNext() != null && (maxResults == 0 || _resultList.size() < maxResults)) {
                    AppLogger.debug(TAG, "resume " + query + " " + response.body().getMeta().getNext() + " " + _origCall);
                    callback.onResult(_resultList);
                    searchUsers(query, response.body().getMeta().getNext(), maxResults, _resultList, _origCall, callback);
                } else {
                    AppLogger.debug(TAG, "finished " + query + " " + _origCall);
                    callback.onResult(_resultList);
                }
            }

            @Override
            public void onResult(ListResponse<SearchUser> searchUserListResponse) {

            }
        });

        return call;
    }

    /**
     * Also forwards the id into the current Mandators, when one exists, so both copies stay equal.
     */
    public void setCurrentProfileId(long currentProfileId) {
        this.currentProfileId = currentProfileId;
        if (getMandators() != null) {
            getMandators().setCurrentProfileId(currentProfileId);
        }
    }

    /**
     * Picks an already uploaded media item as the main picture; the Uri overload below uploads a
     * new image instead.
     */
    public void setMainPic(long profileId, long mediaId, CastlCallback<OkResponse> callback) {
        Call<OkResponse> call;

        PostMediaId postMediaId = new PostMediaId();

        postMediaId.setMediaId(mediaId);

        call = castlApi.setMainPic(profileId, postMediaId);

        call.enqueue(callback);
    }

    /**
     * Replaces the cached Mandators without pushing the current ids into the new object.
     */
    public void setMandators(Mandators mandators) {
        this.mandators = mandators;
    }

    /**
     * Forwards the id into Mandators as well, the same way setCurrentProfileId does.
     */
    public void setOwnProfileId(long ownProfileId) {
        this.ownProfileId = ownProfileId;
        if (getMandators() != null) {
            getMandators().setOwnProfileId(ownProfileId);
        }
    }

    /**
     * Sends the whole Privacy object as the request body.
     */
    public void setPrivacy(Privacy privacy, CastlCallback<Void> callback) {
        castlApi.setPrivacy(privacy).enqueue(callback);
    }

    /**
     * Sets the own profile picture from an existing media id, wrapped in PostMediaId.
     */
    public void setProfilePic(long mediaId, CastlCallback<OkResponse> callback) {
        Call<OkResponse> call;

        PostMediaId postMediaId = new PostMediaId();

        postMediaId.setMediaId(mediaId);

        call = castlApi.setProfilePic(postMediaId);

        call.enqueue(callback);
    }

    /**
     * Same forwarding into Mandators as the other id setters.
     */
    public void setSelectedProfileId(long selectedProfileId) {
        this.selectedProfileId = selectedProfileId;
        if (getMandators() != null) {
            getMandators().setSelectedProfileId(selectedProfileId);
        }
    }

    /**
     * Thin wrapper; the server's MeteorDataResponse is the result.
     */
    public void setStargateMeteorData(MeteorDataRequest setMeteorDataRequest, CastlCallback<MeteorDataResponse> callback) {
        Call<MeteorDataResponse> call;

        call = castlApi.setStargateMeteorData(setMeteorDataRequest);

        call.enqueue(callback);
    }

    public void setUnAuthorizedHandler(UnAuthorizedHandler unAuthorizedHandler) {
        this.unAuthorizedHandler = unAuthorizedHandler;
    }

    /**
     * Thin wrapper on apiv1 for the given invite.
     */
    public void showInterestInvite(long inviteId, CastlCallback<OkResponse> callback) {
        Call<OkResponse> call;

        call = castlApi.showInterestInvite(inviteId);

        call.enqueue(callback);
    }

    /**
     * Posts the event through the mobile-api track endpoint and reduces the outcome to true for
     * 2xx and false otherwise, logging the error body on failure.
     */
    public void syncEvent(TrackRequest request, CastlCallback<Boolean> callback) {
        Call<Void> call;

        call = castlMobileApi.track(request);

        call.enqueue(new CastlCallback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                super.onResponse(call, response);
                if (response.isSuccessful()) {
                    callback.onResult(true);
                } else {
                    try {
                        AppLogger.debug(TAG, response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    callback.onResult(false);
                }
            }

            @Override
            public void onResult(Void result) {

            }
        });
    }

    /**
     * Returns null instead of throwing when the text is not a JSON array.
     */
    public JSONArray toJSONArray(String raw) {
        try {
            JSONArray result = new JSONArray(raw);
            return result;
        } catch (JSONException e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Returns null for text that is not a JSON object; restRequest and deleteAccount rely on this
     * to drop their "data" field.
     */
    public JSONObject toJSONObject(String raw) {
        try {
            JSONObject result = new JSONObject(raw);
            return result;
        } catch (JSONException e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Registers a new task at progress 0 and resolves the source to a local file. It computes the
     * file's MD5, hands the task id to the caller, and then prepares and posts the file. Image
     * work runs synchronously on the calling thread, while video transcoding runs through FFmpeg
     * callbacks. A type that is neither image nor video leaves the task registered at 0 with no
     * upload.
     */
    public void upload(final UploadConfig uploadConfig, Context context, CastlCallback<String> callback) {
        final String taskId = UUID.randomUUID().toString();

        final UploadTask uploadTask = new UploadTask();

        uploadTask.setProgress(0.0);
        uploadTasks.put(taskId, uploadTask);

        try {
            final MediaType mediaType;
            // Bundled assets and plain file URIs are assumed to be JPEG images without checking
            // their content; other URIs take their type from the content resolver.
            if (uploadConfig.getSourceUri().toString().startsWith("castlasset")) {
                mediaType = MediaType.parse("image/jpeg");
            } else if (uploadConfig.getSourceUri().toString().startsWith("file:///")) {
                mediaType = MediaType.parse("image/jpeg");
            } else {
                mediaType = MediaType.parse(context.getContentResolver().getType(uploadConfig.getSourceUri()));
            }

            File tempUploadFileTmp;
            File tempUploadFile;
            // Recorded media paths are relative to the external cache directory, so the URI path
            // is appended to it.
            if (uploadConfig.getSourceUri().getPath().startsWith("/recorded_media")) {
                tempUploadFileTmp = new File(context.getExternalCacheDir().getPath() + uploadConfig.getSourceUri().getPath());
                AppLogger.debug(TAG, uploadConfig.getSourceUri().getPath());
            } else if (uploadConfig.getSourceUri().toString().startsWith("castlasset")) {
                AppLogger.debug(TAG, uploadConfig.getSourceUri().getPath());
                Uri assetUri = Uri.parse("file://android_asset/images/" + uploadConfig.getSourceUri().getPath().replace("/assets/img/signup/", ""));
                AppLogger.debug(TAG, "URI " + assetUri.toString() + " PATH " + assetUri.getPath());
                // copy the bundled asset into the cache so it can be uploaded as a file
                tempUploadFileTmp = new File(context.getExternalCacheDir().toString(), taskId + "." + mediaType.subtype());

                try (InputStream is = context.getAssets().open(assetUri.getPath().replace("/images", "images"));
                     FileOutputStream os = new FileOutputStream(tempUploadFileTmp)) {
                    FileUtils.copyStream(is, os);
                }
            } else if (uploadConfig.getSourceUri().toString().startsWith("file:///")) {
                tempUploadFileTmp = new File(uploadConfig.getSourceUri().getPath());
            } else {
                // A content URI without a real file path is copied into the cache under taskId and
                // the MIME subtype, for example "<taskId>.png".
                if (FileUtils.getRealPathFromUri(context, uploadConfig.getSourceUri()) == null) {
                    tempUploadFileTmp = new File(context.getExternalCacheDir().toString(), taskId + "." + mediaType.subtype());
                    try (InputStream is = context.getContentResolver().openInputStream(uploadConfig.getSourceUri());
                         FileOutputStream os = new FileOutputStream(tempUploadFileTmp)) {
                        FileUtils.copyStream(is, os);
                    }

                } else {
                    tempUploadFileTmp = new File(FileUtils.getRealPathFromUri(context, uploadConfig.getSourceUri()));
                }
            }

            tempUploadFile = tempUploadFileTmp;

            // The checksum is taken from the source before resizing or transcoding, so it
            // describes the original file, not the bytes that are sent.
            String md5 = FileUtils.computeMd5(context, Uri.fromFile(tempUploadFileTmp));

            // The id is handed out before any preparation so the caller can start polling
            // uploadTasks at once.
            callback.onResult(taskId);

            if (mediaType != null && "image".equals(mediaType.type())) {
                File file = prepareImageForUpload(context, tempUploadFileTmp);
                doHttpUpload(uploadConfig, file, uploadTask, taskId, mediaType, md5);
            } else if (mediaType != null && "video".equals(mediaType.type())) {

                // Marks the task as running before FFmpeg starts, so pollers do not see a new task
                // that is idle.
                uploadTasks.get(taskId).setStatus(UploadTask.Status.progress);

                prepareVideoForUpload(context, tempUploadFile, taskId, new CastlCallback<File>() {
                    @Override
                    public void onResult(File file) {
                        // Handles a null file from the preparation step by failing the task with
                        // video_encoding_error at progress 0.9.
                        if (file == null) {
                            GenericResponse error = new GenericResponse();
                            error.put("upload_error", "video_encoding_error");
                            uploadTasks.get(taskId).setResponse(error);
                            uploadTasks.get(taskId).setStatus(UploadTask.Status.error);
                            uploadTasks.get(taskId).setProgress(0.9);
                            return;
                        }

                        uploadTasks.get(taskId).setStatus(UploadTask.Status.progress);
                        // Progress restarts from 0 after the transcode's third, so the upload
                        // listener in doHttpUpload runs from 0.0 to 1.0.
                        uploadTasks.get(taskId).setProgress(0.0);
                        doHttpUpload(uploadConfig, file, uploadTask, taskId, mediaType, md5);
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Failures to copy, open or checksum the source fail the task with progress 0.9, and
            // the exception also reaches the caller's callback.
            uploadTasks.get(taskId).setProgress(0.9);
            uploadTasks.get(taskId).setStatus(UploadTask.Status.error);
            callback.onException(e);
        }
    }

    public void uploadMediaItem(long profileId, long albumId, URI uri, final CastlCallback<MediaItem> callback) {

        File uploadFile = new File(uri.getPath());

        // The file is sent as a single part named "image" with the generic multipart/form-data
        // content type.
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), uploadFile);

        MultipartBody.Part filePart = MultipartBody.Part.createFormData("image", uploadFile.getName(), requestBody);

        castlApi.uploadAlbumMedia(profileId, albumId, "image", filePart).enqueue(new retrofit2.Callback<MediaItem>() {
            @Override
            public void onResponse(Call<MediaItem> call, Response<MediaItem> response) {
            }

            @Override
            public void onFailure(Call<MediaItem> call, Throwable t) {

            }
        });
    }

    /**
     * The platform is fixed to "android"; only the name varies.
     */
    public void version(String name, CastlCallback<VersionResponse> callback) {
        castlApi.version("android", name).enqueue(callback);
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Uses the own profile id as the profile for the Mandators.
     */
    public void getMandators(boolean reload, final CastlCallback<Mandators> callback) {
        getMandators(ownProfileId, reload, callback);
    }

    /**
     * Overload that passes the mobile-api wrapper on to a MobileCallback instead of unwrapping it.
     */
    public void getProfileOverview(long profileId, final MobileCallback<SingleResponse<ProfileOverview>, ProfileOverview> callback) {
        castlMobileApi.getProfileOverview(profileId).enqueue(callback);
    }

    /**
     * Returns the cached Mandators unless none exists or a reload is asked for. A reload fetches
     * the managed profiles, builds a new Mandators for profileId, stores it and then delivers it.
     * Two overlapping reloads each build their own object, and the later one stays stored.
     */
    public void getMandators(final long profileId, boolean reload, final CastlCallback<Mandators> callback) {
        if (mandators == null || reload) {
            getManagedProfiles(new CastlCallback<List<Profile>>() {
                @Override
                public void onResult(List<Profile> profiles) {

                    mandators = new Mandators();
                    mandators.init(profileId, profiles);
                    callback.onResult(mandators);
                }
            });
        } else {
            callback.onResult(mandators);
        }
    }

    /**
     * A query within two minutes of the last fetch for the same profile answers from the cache.
     * Otherwise the profile is fetched, its state stored with the current time, and the method
     * calls itself, which now hits the cache. A query 60 s after a fetch uses the cache, and one
     * 130 s after fetches again.
     */
    public void isUserOnline(long profileId, final CastlCallback<Boolean> callback) {
        // the online state of a user is cached for two minutes
        if (lastRequestByUser.get(profileId) == null || !(lastRequestByUser.get(profileId).getLastQueryTimestamp() + 1000 * 60 * 2 >= System.currentTimeMillis())) {
            getProfileById(profileId, new CastlCallback<Profile>() {
                @Override
                public void onResult(Profile result) {
                    UserIdOnline userIdOnline = new UserIdOnline();
                    userIdOnline.setLastQueryTimestamp(System.currentTimeMillis());
                    userIdOnline.setOnline(isUserOnline(result));
                    lastRequestByUser.put(profileId, userIdOnline);
                    isUserOnline(profileId, callback);
                }
            });
        } else {
            if (lastRequestByUser.get(profileId) != null) {
                callback.onResult(lastRequestByUser.get(profileId).isOnline());
            }
        }
    }

    /**
     * Serializes with the shared Gson, custom serializers included, then parses; a source that
     * does not serialize to a JSON array gives null.
     */
    public JSONArray toJSONArray(Object source) {
        try {
            return new JSONArray(getGson().toJson(source));
        } catch (JSONException e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Same round trip as toJSONArray(Object), returning null when the source does not serialize to
     * a JSON object.
     */
    public JSONObject toJSONObject(Object source) {
        try {
            return new JSONObject(getGson().toJson(source));
        } catch (JSONException e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Restores a session from the stored token like loginGetProfile, but reports only true once
     * the Mandators are loaded, and passes API exceptions on to the caller.
     */
    public void login(final CastlCallback<Boolean> callback) {
        Call<Profile> call = castlApi.ping(getAuthToken());

        CastlCallback<Profile> result = new CastlCallback<Profile>() {
            @Override
            public void onException(Call<Profile> call, CastlAPIException e) {
                super.onException(call, e);
                callback.onException(e);
            }

            public void onResult(final Profile profile) {
                ownProfileId = profile.getId();
                currentProfileId = profile.getId();
                selectedProfileId = profile.getId();
                getMandators(ownProfileId, true, new CastlCallback<Mandators>() {
                    @Override
                    public void onResult(Mandators mandators) {
                        CastlRestClient.this.mandators = mandators;
                        callback.onResult(true);
                    }
                });
            }
        };

        call.enqueue(result);
    }

    /**
     * OkHttp overload used by doHttpUpload: only 200 passes, 401 throws
     * CastlAPIAuthenticationException, and any other status throws CastlAPIException with the text
     * "Error Code" and the number.
     */
    public void handleResponse(okhttp3.Response response) throws CastlAPIException {

        if (response.code() == 401) {
            throw new CastlAPIAuthenticationException(response.code(), "Error Code " + response.code());
        } else if (response.code() != 200) {
            throw new CastlAPIException(response.code(), "Error Code " + response.code());
        }
    }

    /**
     * Resolves the URI to a local file the same way upload() does, apart from bundled assets. It
     * runs the image through prepareImageForUpload and posts the result as a part named "file" to
     * the profile's main-picture endpoint.
     */
    public void setMainPic(Context context, long profileId, Uri uri, final CastlCallback<OkResponse> callback) {

        File tempUploadFileTmp = null;
        if (uri.getPath().startsWith("/recorded_media")) {
            tempUploadFileTmp = new File(context.getExternalCacheDir().getPath() + uri.getPath());
        } else if (uri.toString().startsWith("file:///")) {
            tempUploadFileTmp = new File(uri.getPath());
        } else {
            // A content URI without a real path is copied into the cache under a random name; a
            // copy failure is reported through onException and nothing is sent.
            if (FileUtils.getRealPathFromUri(context, uri) == null) {
                try {
                    final MediaType mediaType = MediaType.parse(context.getContentResolver().getType(uri));
                    String taskId = UUID.randomUUID().toString();
                    tempUploadFileTmp = new File(context.getExternalCacheDir().toString(), taskId + "." + mediaType.subtype());
                    try (InputStream is = context.getContentResolver().openInputStream(uri);
                         FileOutputStream os = new FileOutputStream(tempUploadFileTmp)) {
                        FileUtils.copyStream(is, os);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onException(e);
                    return;
                }
            } else {
                tempUploadFileTmp = new File(FileUtils.getRealPathFromUri(context, uri));
            }
        }

        File file = prepareImageForUpload(context, tempUploadFileTmp);

        if (file != null) {

            RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);

            MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", file.getName(), requestBody);

            castlApi.setMainPic(profileId, filePart).enqueue(callback);
        } else {
            callback.onException(new FileNotFoundException("File " + uri.getPath() + " not found."));
        }
    }

    /**
     * Same file resolution and image preparation as setMainPic, but the result goes to the
     * profile-picture endpoint for the given profile.
     */
    public void setProfilePic(Context context, long profileId, Uri uri, final CastlCallback<OkResponse> callback) {

        File tempUploadFileTmp = null;
        if (uri.getPath().startsWith("/recorded_media")) {
            tempUploadFileTmp = new File(context.getExternalCacheDir().getPath() + uri.getPath());
        } else if (uri.toString().startsWith("file:///")) {
            tempUploadFileTmp = new File(uri.getPath());
        } else {
            if (FileUtils.getRealPathFromUri(context, uri) == null) {
                try {
                    final MediaType mediaType = MediaType.parse(context.getContentResolver().getType(uri));
                    String taskId = UUID.randomUUID().toString();
                    tempUploadFileTmp = new File(context.getExternalCacheDir().toString(), taskId + "." + mediaType.subtype());
                    try (InputStream is = context.getContentResolver().openInputStream(uri);
                         FileOutputStream os = new FileOutputStream(tempUploadFileTmp)) {
                        FileUtils.copyStream(is, os);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onException(e);
                    return;
                }
            } else {
                tempUploadFileTmp = new File(FileUtils.getRealPathFromUri(context, uri));
            }
        }

        File file = prepareImageForUpload(context, tempUploadFileTmp);

        if (file != null) {

            RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);

            MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", file.getName(), requestBody);

            castlApi.setProfilePic(profileId, filePart).enqueue(callback);
        } else {
            callback.onException(new FileNotFoundException("File " + uri.getPath() + " not found."));
        }
    }

    /**
     * Forwards API exceptions to the caller without calling the base onException, and forwards
     * results unchanged.
     */
    public void addStarsToResource(AddStarsRequest addStarsRequest, final CastlCallback<AddStarsResonse> callback) {
        Call<AddStarsResonse> call;

        CastlCallback<AddStarsResonse> result = new CastlCallback<AddStarsResonse>() {
            @Override
            public void onException(Call<AddStarsResonse> call, CastlAPIException e) {
                callback.onException(e);
            }

            @Override
            public void onResult(AddStarsResonse result) {
                callback.onResult(result);
            }
        };

        call = castlApi.addStarsToResource(addStarsRequest);

        call.enqueue(result);
    }

    /**
     * Everything one image conversion needs: the URL, whose suffix picks PNG or JPEG; the uuid,
     * used for the cancel check; the caller's callback; and the bitmap once Picasso has loaded it.
     */
    public class ProcessImageTaskData {
        public String url;

        public String uuid;

        public CastlCallback<String> callback;

        public Bitmap bitmap;

        public ProcessImageTaskData(String url, String uuid, CastlCallback<String> callback) {
            this.url = url;
            this.callback = callback;
            this.uuid = uuid;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public CastlCallback<String> getCallback() {
            return callback;
        }

        public String getUrl() {
            return url;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    /**
     * Picasso target for one image load. On success it removes itself from loadImageTargets and
     * hands the bitmap to a ProcessImageTask. On failure it only removes itself, so the caller's
     * callback is not called.
     */
    public class TargetLoadImage implements Target {

        public TargetLoadImage(String url,
                               String uuid,
                               CastlCallback<String> callback) {
            data = new ProcessImageTaskData(url, uuid, callback);
        }

        public ProcessImageTaskData data;


        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            loadImageTargets.remove(this);
            ProcessImageTask processImageTask = new ProcessImageTask();
            data.setBitmap(bitmap);
            // The AsyncTask encodes off the main thread and delivers the result on it.
            processImageTask.execute(data);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            loadImageTargets.remove(this);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }

    /**
     * Encodes the loaded bitmap as a base64 data URI.
     */
    public class ProcessImageTask extends AsyncTask<ProcessImageTaskData, Void, String> {


        private ProcessImageTaskData data;

        /**
         * Instances are created only by TargetLoadImage.
         */
        private ProcessImageTask() {
        }

        /**
         * Returns null when the uuid was cancelled, and onPostExecute passes that null on. A URL
         * ending in ".png" in any case, such as "a.PNG", is re-encoded losslessly as PNG; any
         * other URL becomes JPEG at quality 90. A recycled bitmap gives a fixed placeholder data
         * URI instead.
         */
        @Override
        public String doInBackground(ProcessImageTaskData... params) {
            data = params[0];

            if (!loadImageWebvies.contains(data.uuid)) {
                return null;
            }

            Bitmap bitmap = data.getBitmap();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            String result;
            if (!bitmap.isRecycled()) {
                if (data.getUrl().toLowerCase().endsWith(".png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    byte[] bb = bos.toByteArray();
                    String encoded = Base64.encodeToString(bb, Base64.NO_WRAP);
                    result = "data:image/png;base64," + encoded;
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                    byte[] bb = bos.toByteArray();
                    String encoded = Base64.encodeToString(bb, Base64.NO_WRAP);

                    result = "data:image/jpeg;base64," + encoded;
                }
            } else {
                result = "data:image/png;base64,00";
            }

            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread, so the caller's callback can touch UI directly.
            data.getCallback().onResult(result);
        }
    }

    /**
     * A single callback stored through setUnAuthorizedHandler and returned by
     * getUnAuthorizedHandler.
     */
    public interface UnAuthorizedHandler {
        void onUnAuthorized();
    }
}
