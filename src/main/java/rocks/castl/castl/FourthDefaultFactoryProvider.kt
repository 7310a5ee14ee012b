/*
 * Returns the activity's default ViewModel factory, looked up on each invocation instead of being
 * captured when the object is built.
 */
package rocks.castl.castl

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class FourthDefaultFactoryProvider(
    private val activity: ComponentActivity,
) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
