/*
 * Wraps a list of Data items with paging metadata and the inherited status.
 */
package rocks.castl.castl.restclient.mobileapi.response

import rocks.castl.castl.restclient.mobileapi.data.Data

class ListResponse<T : Data>(
        val data: List<T>,
        val meta: Meta): Response<T>() {

    /**
     * Appends each item's toString followed by "; ", so the result ends with a separator.
     */
    override fun toString(): String {
        var res:String = ""
        for (d in data)
            res += "${d.toString()}; "

        return res
    }
}
