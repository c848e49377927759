/*
 * Checks under Robolectric that a user and a cookie jar written through AppPreferences read back
 * with the same values.
 */
package app.preferences

import com.garvelin.data.gkmodels.GKUser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun userAndCookiesSurviveTheSecurePreferences() {
        val user = GKUser()
        user.email = "pat@example.org"
        AppPreferences.setGKUser(context, user)
        assertEquals("pat@example.org", AppPreferences.getGKUser(context).email)

        // The jar is read, given one cookie and written back, and the assertion then reads it
        // again through getCookieJar.
        val jar = AppPreferences.getCookieJar(context)
        jar.put("_garvelin_session", "abc123")
        AppPreferences.setCookieJar(context, jar)
        assertEquals("abc123", AppPreferences.getCookieJar(context)["_garvelin_session"])
    }
}
