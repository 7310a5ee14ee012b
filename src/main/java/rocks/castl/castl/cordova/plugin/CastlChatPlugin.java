/*
 * A Cordova plugin that exposes chat actions to JavaScript. execute finds the method whose name
 * equals the action and whose parameters are (String, JSONArray, CallbackContext), then invokes it
 * by reflection. Each such handler logs the action and then works on the main thread: it reads the
 * first argument as a profile or room id, calls ChatService or the hosting CastlActivity, and
 * completes the CallbackContext. onDestroy nulls cordova, so later steps that use it check for
 * null first and return without completing the callback.
 */
package rocks.castl.castl.cordova.plugin;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.CastlActivity;
import app.async.MainThreadCallback;
import app.auth.AppLogger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

import rocks.castl.castl.CastlApp;
import rocks.castl.castl.restclient.chat.ChatService;

public class CastlChatPlugin extends CordovaPlugin {
    private static final String TAG = "CastlChatPlugin";

    public CastlChatPlugin() {
        super();
        AppLogger.enableTag(TAG);
    }

    /**
     * Runs on the main thread through createOrGetChatForProfileId. If the first argument is
     * missing, getString throws and the callback gets the error message. On success, the service's
     * data is cast to String and returned as the room id.
     */
    private void createOrGetRoomId(JSONArray args, CallbackContext callbackContext) {
        // in case executed during/after webview destroyed
        if(cordova == null) {
            return;
        }

        try {
            final String profileId = args.getString(0);

            ChatService.getInstance().createOrGetRoomIdFor(profileId, new MainThreadCallback() {
                @Override
                public void onError(Throwable e) {
                    callbackContext.error(e.getMessage());
                }

                @Override
                public void onSuccess(Object data) {
                    final String roomId = (String) data;
                    callbackContext.success(roomId);
                }
            });
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }


    /**
     * Same lookup as createOrGetRoomId, but it also opens the room in the hosting activity and
     * resolves with no value. cordova is checked again because the service answers later.
     */
    private void createOrGetChatRoomAndOpen(JSONArray args, CallbackContext callbackContext) {
        // in case executed during/after webview destroyed
        if(cordova == null) {
            return;
        }

        try {
            final String profileId = args.getString(0);

            ChatService.getInstance().createOrGetRoomIdFor(profileId, new MainThreadCallback() {
                @Override
                public void onError(Throwable e) {
                    callbackContext.error(e.getMessage());
                }

                @Override
                public void onSuccess(Object data) {
                    final String roomId = (String) data;
                    // in case the webview was destroyed before the callback arrived
                    if(cordova == null) {
                        return;
                    }
                    ((CastlActivity)cordova.getActivity()).openChatRoom(roomId);
                    callbackContext.success();
                }
            });
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }


    /**
     * Reachable from execute by its signature; the action argument is this method's own name.
     */
    private void createOrGetChatForProfileId(String action, JSONArray args, CallbackContext callbackContext) {
        log(action, "");
        CastlApp.postToMainThread(() -> createOrGetRoomId(args, callbackContext));
    }


    private void createOrOpenChatForProfileId(String action, JSONArray args, CallbackContext callbackContext) {
        log(action, "");
        CastlApp.postToMainThread(() -> createOrGetChatRoomAndOpen(args, callbackContext));
    }


    /**
     * Copies webView to a local because onDestroy may null the field. The message ": msg" is
     * appended only when msg is non-empty. For example, action "openChatRoom" with msg "" logs
     * "openChatRoom of <url>".
     */
    private void logWithWebView(String action, String msg) {
        CordovaWebView webView =  this.webView;
        String webViewUrl = webView != null ? webView.getUrl() : "[WEBVIEW DESTROYED]";
        AppLogger.debug(TAG, action + " of " + webViewUrl + (msg != null && !msg.equals("") ? ": " + msg : ""));
    }


   /**
    * Expects the room id as the first argument. A missing id or an activity that is not a
    * CastlActivity ends in callbackContext.error.
    */
   private void openRoom(final JSONArray args, final CallbackContext callbackContext) {
        // if the webview has been destroyed, and the promise callbacks are called later, cordova is null
        if(cordova == null) {
            return;
        }

        try {
            final String roomId = args.getString(0);
            ((CastlActivity)cordova.getActivity()).openChatRoom(roomId);
            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }


    /**
     * Posts to the main looper so the web view URL is read on the UI thread, whatever thread
     * execute ran on.
     */
    private void log(String action, String msg) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(() -> logWithWebView(action, msg));
    }



    /**
     * Unlike the other handlers, the activity checks run on the calling thread, and success is
     * reported right after posting, before the screen opens. If the checks fail, the callback is
     * never completed.
     */
    private void openChatCreate(String action, JSONArray args, final CallbackContext callbackContext) {
        log(action, "");

        if(cordova != null && cordova.getActivity() != null && cordova.getActivity() instanceof CastlActivity) {
            final CastlActivity castlActivity = (CastlActivity) cordova.getActivity();

            try {
                final String profileId = args.getString(0);
                CastlApp.postToMainThread(() -> castlActivity.openChatCreate(profileId));
            } catch (JSONException e) {
                // no profile id given
                CastlApp.postToMainThread(() -> castlActivity.openChatCreate(null));
            }
            callbackContext.success();
        }
    }


    private void openChatRoom(String action, JSONArray args, CallbackContext callbackContext) {
        log(action, "");
        CastlApp.postToMainThread(() -> openRoom(args, callbackContext));
    }


    /**
     * For example, action "openChatRoom" with ["r1"] calls openChatRoom("openChatRoom", args, cb).
     * Any exception thrown inside a handler arrives wrapped in InvocationTargetException and makes
     * execute return false, and Cordova treats false as an invalid action.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        log("EXECUTE", action + " ARGS " + args.toString());

        try {
            // dispatch to the private method named like the action
            Method method = getClass().getDeclaredMethod(action, String.class, JSONArray.class, CallbackContext.class);
            method.invoke(this, method.getName(), args, callbackContext);
            return true;
        } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            AppLogger.debug(TAG, "ERROR calling action " + action);
            e.printStackTrace();
        }

        return false;
    }


    /**
     * The URL is read before the fields are cleared. Nulling cordova after super.onDestroy is what
     * the null checks in the deferred handlers rely on.
     */
    @Override
    public void onDestroy() {
        CordovaWebView webView = this.webView;
        String webViewUrl = webView != null ? webView.getUrl() : "[WEBVIEW DESTROYED]";
        AppLogger.debug(TAG, "onDestroy " + this.toString() + " of " + webViewUrl);

        super.onDestroy();
        this.webView = null;
        this.cordova = null;
        this.preferences = null;
    }

}
