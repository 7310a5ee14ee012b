/*
 * A contract for choosing media, which yields a list of MediaAsset, and for editing one asset,
 * which yields a single MediaAsset. Each is driven by its own config and answered through a
 * CastlCallback.
 */
package rocks.castl.castl.cordova.plugin;

import java.util.List;

import rocks.castl.castl.model.app.MediaAsset;
import rocks.castl.castl.model.config.ChooseMediaConfig;
import rocks.castl.castl.model.config.EditMediaAssetConfig;
import rocks.castl.castl.restclient.CastlCallback;

public interface MediaChooserProvider {
    void chooseMedia(ChooseMediaConfig config, CastlCallback<List<MediaAsset>> cb);

    void editMediaAsset(EditMediaAssetConfig config, CastlCallback<MediaAsset> cb);
}
