/*
 * STAND-IN for the app's sign-in service, which is not part of this project and cannot be had
 * here. It only keeps a signed-in flag in the app's preferences: the user counts as signed in
 * until signOut clears the flag. No account, token or server is involved.
 */
package digital.vmstudio.myassistant.data.auth

import android.app.Activity
import android.content.Context

class AuthManager(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("auth_stand_in", Context.MODE_PRIVATE)

    fun isSignedIn(): Boolean = preferences.getBoolean(KEY_SIGNED_IN, true)

    /**
     * The activity is what a real sign-in service would need to show its own screens; the
     * stand-in does not use it.
     */
    @Suppress("UNUSED_PARAMETER")
    fun signOut(activity: Activity?) {
        preferences.edit().putBoolean(KEY_SIGNED_IN, false).apply()
    }

    private companion object {
        const val KEY_SIGNED_IN = "signed_in"
    }
}
