/*
 * Generic response pairing a page of ApiModel items under data with a Meta object under meta;
 * subclasses fix the item type.
 */
package rocks.castl.castl.restclient.response;

import java.util.ArrayList;

import rocks.castl.castl.model.api.ApiModel;

public class PagedListResponse<T extends ApiModel> {

    public ArrayList<T> data;
    public Meta meta;

    public ArrayList<T> getData() { return data; }

    public Meta getMeta() { return meta; }

    public void setData(ArrayList<T> data) { this.data = data; }

    public void setMeta(Meta meta) { this.meta = meta; }

}
