/*
 * Points a post at another entity by its ReferenceType and numeric id.
 */
package rocks.castl.castl.restclient.mobileapi.data

class Reference(
    val type: ReferenceType,
    val id: Long
)
