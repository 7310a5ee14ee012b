/*
 * Returns the given activity's ViewModelStore, read at call time rather than captured when
 * constructed.
 */
package rocks.castl.castl

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class SeventhViewModelStoreProvider(
    private val activity: ComponentActivity,
) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
