package app.galrator.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun freshInstallOpensOnWelcomeAndBackLandsOnHome() {
        open()
        compose.onNodeWithText("A calm podcast player").assertExists()
        Espresso.pressBack()
        settle()
        compose.onNodeWithText("My Feed").assertExists()
    }
}
