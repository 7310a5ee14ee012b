package app.auth;

import rocks.castl.castl.model.config.UpdatePageConfig;

/**
 * Defines a simple container for callbacks from a higher interface implementation to handle
 * page updates.
 */
public interface PageUpdateListener {

  /**
   * Processes the incoming page update configuration.
   *
   * @param config The configuration to be applied to the fragment.
   */
  void updatePage(UpdatePageConfig config);

}
