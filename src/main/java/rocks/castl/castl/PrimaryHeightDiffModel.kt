/*
 * A HeightDiffModel whose height difference is set at construction from the constructor argument.
 */
package rocks.castl.castl

import rocks.castl.castl.model.app.HeightDiffModel

class PrimaryHeightDiffModel(heightDiff: Int) : HeightDiffModel() {
    init {
        setHeightDiff(heightDiff)
    }
}
