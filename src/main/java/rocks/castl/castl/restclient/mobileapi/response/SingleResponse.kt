/*
 * Response carrying exactly one Data item plus the inherited status.
 */
package rocks.castl.castl.restclient.mobileapi.response

import rocks.castl.castl.restclient.mobileapi.data.Data

class SingleResponse<T : Data>(
        val data: T) : Response<T>()
