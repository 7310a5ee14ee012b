/*
 * Base for typed responses, holding a numeric status that starts at zero.
 */
package rocks.castl.castl.restclient.mobileapi.response

import rocks.castl.castl.restclient.mobileapi.data.Data

abstract class Response<T : Data> {
    var status: Long = 0
}
