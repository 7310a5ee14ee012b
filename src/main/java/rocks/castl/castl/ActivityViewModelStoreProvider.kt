/*
 * Returns the activity's ViewModelStore, read each time it is invoked rather than stored at
 * construction.
 */
package rocks.castl.castl

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProvider(
    private val activity: ComponentActivity,
) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
