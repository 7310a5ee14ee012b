/*
 * Mutable list of media choice modes that starts with only enforce_square.
 */
package app.profile.view

import rocks.castl.castl.model.config.ChooseMediaConfig

class SquareModeList : ArrayList<ChooseMediaConfig.Mode>(listOf(ChooseMediaConfig.Mode.enforce_square))
