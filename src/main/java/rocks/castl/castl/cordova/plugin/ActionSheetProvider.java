/*
 * A contract for presenting an action sheet built from an ActionSheetConfig and returning the
 * chosen action through a CastlCallback.
 */
package rocks.castl.castl.cordova.plugin;

import rocks.castl.castl.model.config.ActionSheetConfig;
import rocks.castl.castl.restclient.CastlCallback;

public interface ActionSheetProvider {
    void actionSheet(ActionSheetConfig config, CastlCallback<ActionSheetConfig.Action> cb);
}
