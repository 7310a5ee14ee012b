/*
 * Mutable list of profile-changed properties that starts with only pics.
 */
package app.profile.view

import rocks.castl.castl.model.appnotification.ProfileChangedNotification.ProfileChangedProperty

class PicsPropertyList : ArrayList<ProfileChangedProperty>(listOf(ProfileChangedProperty.pics))
