package rocks.castl.castl.restclient.response;

import rocks.castl.castl.model.api.Cursor;

/**
 * Paging information of a list response.
 */
public class Meta {

    public Cursor cursor;

    public Cursor getCursor() { return cursor; }

}
