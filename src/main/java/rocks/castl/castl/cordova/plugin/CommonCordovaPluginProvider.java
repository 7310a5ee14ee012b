/*
 * Host operations a Cordova plugin can request: confirm and alert, each answered through a Boolean
 * CastlCallback, a ready notification with a ReadyConfig, and a general error hook.
 */
package rocks.castl.castl.cordova.plugin;

import rocks.castl.castl.model.config.AlertConfig;
import rocks.castl.castl.model.config.ConfirmConfig;
import rocks.castl.castl.model.config.ReadyConfig;
import rocks.castl.castl.restclient.CastlCallback;

public interface CommonCordovaPluginProvider {
    void confirm(ConfirmConfig config, CastlCallback<Boolean> cb);
    void alert(AlertConfig config, CastlCallback<Boolean> cb);
    void ready(ReadyConfig config);
    void handleGeneralError();
}
