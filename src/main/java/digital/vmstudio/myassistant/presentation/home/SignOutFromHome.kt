/*
 * Signs out when an auth manager exists, passing the context only if it is an Activity.
 */
package digital.vmstudio.myassistant.presentation.home

import android.app.Activity
import android.content.Context
import digital.vmstudio.myassistant.data.auth.AuthManager

internal suspend fun signOutFromHome(
    authManager: AuthManager?,
    context: Context
) {
    authManager?.signOut(context as? Activity)
}
