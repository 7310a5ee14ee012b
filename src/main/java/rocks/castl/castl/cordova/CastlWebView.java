package rocks.castl.castl.cordova;

import android.view.KeyEvent;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;

/**
 * The web view that CordovaFragment makes: Cordova's own, knowing the uuid of the page it shows.
 * With the back key disabled, the key goes to the page instead of navigating back.
 */
public class CastlWebView extends CordovaWebViewImpl {

    private String uuid;
    private boolean disableScroll;

    public CastlWebView(CordovaWebViewEngine engine) {
        super(engine);
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setDisableBackKey(boolean disableBackKey) {
        setButtonPlumbedToJs(KeyEvent.KEYCODE_BACK, disableBackKey);
    }

    public boolean isDisableScroll() {
        return disableScroll;
    }
}
