/*
 * Defines one no-argument function object that opens the headphones' settings, or asks for the
 * Bluetooth permission first. Its constructor stores a context, a headphones state and a
 * permission launcher in untyped fields, and invoke casts them back.
 */
package app.galrator.android.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import app.galrator.android.play.Headphones
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import app.galrator.android.play.Headphones.canRead
import app.galrator.android.play.Headphones.open

class HeadphonesRowLambda : FunctionReferenceImpl, Function0<Any?> {
	
	/**
	 * 0 comes from the headphones constructor and 1 from the node constructor; any value other
	 * than 0 takes the localRect branch in invoke.
	 */
	private val classId: Int
	/**
	 * ctx, state and ask are typed Any? so both constructors can share them.
	 */
	private val ctx: Any?
	private val state: Any?
	private val ask: Any?
	
	constructor(ctx: Context, state: Headphones.State, ask: ManagedActivityResultLauncher<String, Boolean>) : super(
		0,
		Intrinsics.Kotlin::class.java,
		"go",
		"HeadphonesRow\$go(Landroid/content/Context;Lapp/galrator/android/play/Headphones\$State;Landroidx/activity/compose/ManagedActivityResultLauncher;)V",
		0
	) {
		this.classId = 0
		this.ctx = ctx
		this.state = state
		this.ask = ask
	}
	
	@Suppress("UNCHECKED_CAST")
	override fun invoke(): Any? = when (classId) {
		0 -> {
			val context = ctx as Context
			// Opens the headphones when Bluetooth access is granted, otherwise asks for it
			if (canRead(context)) {
				// The address comes from the state captured at construction, so this instance
				// never sees a later state.
				open(context, (state as Headphones.State).address)
			}
			else {
				(ask as ManagedActivityResultLauncher<String, Boolean>).launch("android.permission.BLUETOOTH_CONNECT")
			}
			// Unit is returned so this branch fits the Function0<Any?> result that the other
			// branch fills with a Rect.
			Unit
		}
		
		// The node constructor reached Compose internals and is gone; only classId 0 is built.
		else -> null
	}
}
