/*
 * Paging metadata in which every field is nullable, so any of them may be absent.
 */
package rocks.castl.castl.restclient.mobileapi.response

data class Meta(
        val prev: Long?,
        val next: Long?,
        val total: Long?,
        val seed: Long?)
