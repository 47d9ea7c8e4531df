/*
 * Defines a Material 3 `Typography` that uses a bundled Lato family at one shared weight for every
 * style it sets. The family lists the font resources by weight and style, and Compose picks among
 * them when text is drawn.
 */
package com.calralin.mmd

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.galrator.android.R

/**
 * Covers five weights, each upright and italic. `lato_regular` takes the default Normal (400)
 * weight, and there is no Medium face.
 */
private val fonts=listOf(Font(R.font.lato_regular),Font(R.font.lato_italic,style = FontStyle.Italic),Font(R.font.lato_thin,FontWeight.Thin),Font(R.font.lato_thin_italic,FontWeight.Thin,FontStyle.Italic),Font(R.font.lato_bold,FontWeight.Bold),Font(R.font.lato_bold_italic,FontWeight.Bold,FontStyle.Italic),Font(R.font.lato_light,FontWeight.Light),Font(R.font.lato_light_italic,FontWeight.Light,FontStyle.Italic),Font(R.font.lato_black,FontWeight.Black),Font(R.font.lato_black_italic,FontWeight.Black,FontStyle.Italic))
/**
 * Lets Compose choose the face that best matches each requested weight and style.
 */
private val family= FontFamily(fonts)
/**
 * Every style below requests Medium (500). No 500 face is listed, so Compose falls back to the
 * closest one, which is Regular.
 */
private val weight= FontWeight.Medium
/**
 * Styles left out here, such as `displayLarge` or `headlineMedium`, keep Material's defaults and
 * not Lato. For example, `bodyLarge` at 20sp is larger than `titleSmall` at 16sp.
 */
val eInkTypography= Typography(headlineLarge=TextStyle(fontSize=28.sp,fontWeight=weight,fontFamily=family),titleLarge=TextStyle(fontSize=24.sp,fontWeight=weight,fontFamily=family),titleMedium=TextStyle(fontSize=20.sp,fontWeight=weight,fontFamily=family),titleSmall=TextStyle(fontSize=16.sp,fontWeight=weight,fontFamily=family),bodyLarge=TextStyle(fontSize=20.sp,fontWeight=weight,fontFamily=family),bodyMedium=TextStyle(fontSize=18.sp,fontWeight=weight,fontFamily=family),bodySmall=TextStyle(fontSize=15.sp,fontWeight=weight,fontFamily=family),labelLarge=TextStyle(fontSize=18.sp,fontWeight=weight,fontFamily=family),labelMedium=TextStyle(fontSize=15.sp,fontWeight=weight,fontFamily=family),labelSmall=TextStyle(fontSize=14.sp,fontWeight=weight,fontFamily=family))
