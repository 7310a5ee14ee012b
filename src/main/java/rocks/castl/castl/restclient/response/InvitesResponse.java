/*
 * Response wrapping a list of Invite objects under data with paging information under meta, the
 * same shape as PagedListResponse.
 */
package rocks.castl.castl.restclient.response;

import java.util.ArrayList;

import rocks.castl.castl.model.api.Invite;

public class InvitesResponse {

    private ArrayList<Invite> data;
    private Meta meta;

    public ArrayList<Invite> getData() { return data; }

    public Meta getMeta() { return meta; }

    public void setData(ArrayList<Invite> data) { this.data = data; }

    public void setMeta(Meta meta) { this.meta = meta; }

}
