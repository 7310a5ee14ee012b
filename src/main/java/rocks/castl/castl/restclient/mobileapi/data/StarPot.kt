/*
 * Holds a star pot's total count as a read-only property.
 */
package rocks.castl.castl.restclient.mobileapi.data

class StarPot(
    val total: Long, unused: Long
)
