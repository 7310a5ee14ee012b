package rocks.castl.castl.restclient.response;

import java.util.ArrayList;

import rocks.castl.castl.model.api.ApiModel;

/**
 * Legacy response that returns a plain list.
 */
public class LegacyListResponse<T extends ApiModel> extends ArrayList<T> {
}
