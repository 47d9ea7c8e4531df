/*
 * Checks that eInkTypography's body font family is a list of ten resource fonts, five of them
 * italic, that titleLarge uses Medium weight, and that each listed font loads as a Typeface from
 * the test's resources.
 */
package com.calralin.mmd

import android.graphics.Typeface
import androidx.compose.ui.text.font.FontListFontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.ResourceFont
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Robolectric runs this test under a plain Application, so only the app's resources are used.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TypographyMMDTest {
  /** The app's type draws with the bundled Lato faces: every face the family lists loads from res/font. */
  @Test
  fun latoFacesLoadFromTheResourceApk() {
    val context = ApplicationProvider.getApplicationContext<Context>()
    // If the family is not a font list, this cast throws and the test fails.
    val family = eInkTypography.bodyLarge.fontFamily as FontListFontFamily
    val fonts = family.fonts.map { it as ResourceFont }
    assertEquals(10, fonts.size)
    // With ten fonts, five italic leaves five upright.
    assertEquals(5, fonts.count { it.style == FontStyle.Italic })
    assertEquals(FontWeight.Medium, eInkTypography.titleLarge.fontWeight)
    for (font in fonts) {
      val typeface: Typeface? = context.resources.getFont(font.resId)
      // The message names the resource entry, which shows which face failed to load.
      assertNotNull("font ${context.resources.getResourceEntryName(font.resId)}", typeface)
    }
    // This checks order too: the last font listed must be the lato_black_italic resource.
    assertEquals("lato_black_italic", context.resources.getResourceEntryName(fonts.last().resId))
  }
}
