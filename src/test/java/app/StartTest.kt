package app

import app.storage.AppConfigStore
import app.storage.UserStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import selreno.vpn.app.R

class StartTest : AppTestBase() {

    @Test
    fun splashCreatesAppUserStoresConfigAndOpensConnectScreen() {
        val main = startMain()

        assertEquals(R.id.nav_connect, destination(main))
        assertTrue(UserStore.getInstance(main).userCode.isNotEmpty())
        val config = AppConfigStore.getInstance(main)
        assertEquals(true, config.getConfigValue("rate_enabled"))
        assertEquals(1, config.mCtx.getSharedPreferences(config.prefsName, 0).getInt(config.sessionCountKey, 0))
    }
}
