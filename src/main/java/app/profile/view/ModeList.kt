/*
 * Mutable list of media choice modes that starts with only enforce_portrait.
 */
package app.profile.view

import rocks.castl.castl.model.config.ChooseMediaConfig

class ModeList : ArrayList<ChooseMediaConfig.Mode>(listOf(ChooseMediaConfig.Mode.enforce_portrait))
