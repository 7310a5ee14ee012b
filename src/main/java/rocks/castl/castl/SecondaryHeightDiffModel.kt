/*
 * A HeightDiffModel whose height difference is set at construction from the given value.
 */
package rocks.castl.castl

import rocks.castl.castl.model.app.HeightDiffModel

class SecondaryHeightDiffModel(heightDiff: Int) : HeightDiffModel() {
    init {
        setHeightDiff(heightDiff)
    }
}
