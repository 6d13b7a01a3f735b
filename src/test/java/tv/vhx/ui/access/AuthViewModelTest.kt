package tv.vhx.ui.access

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.ApiReplacement
import tv.vhx.VHXApplication

@RunWith(RobolectricTestRunner::class)
class AuthViewModelTest {

    private val api = ApiReplacement()
    private val authViewModel = AuthViewModel()

    @After
    fun stopApi() = api.stop()

    @Test
    fun signsInWithEmailAndPassword() {
        authViewModel.setCredentials("viewer@example.com", "secret")

        val token = authViewModel.fetchOauthToken().blockingGet()

        assertEquals(token.accessToken, VHXApplication.preferences.accessToken)
        val requests = api.server.requests()
        assertEquals("POST /login", requests[0])
        assertTrue(requests[1].startsWith("GET /oauth/codes/"))
    }

    @Test
    fun wrongPasswordSignsNobodyIn() {
        authViewModel.setCredentials("viewer@example.com", "wrong")

        authViewModel.fetchOauthToken().test().await().assertError { true }

        assertNull(VHXApplication.preferences.accessToken)
    }
}
