/*
 * Defines one no-argument function object that carries out one of two actions, chosen by classId,
 * which is fixed by whichever constructor built it. The first constructor stores a context, a
 * headphones state and a permission launcher. The second stores a responder node, a coordinator
 * and a function. Both share the same three untyped fields, and invoke casts them back to the
 * types the matching constructor stored.
 */
package app.galrator.android.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.relocation.BringIntoViewResponderNode
import androidx.compose.ui.node.NodeCoordinator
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
	
	constructor(node: BringIntoViewResponderNode, coordinator: NodeCoordinator, function: Function0<*>) : super(
		0,
		Intrinsics.Kotlin::class.java,
		"localRect",
		"bringChildIntoView\$localRect(Landroidx/compose/foundation/relocation/BringIntoViewResponderNode;Landroidx/compose/ui/layout/LayoutCoordinates;Lkotlin/jvm/functions/Function0;)Landroidx/compose/ui/geometry/Rect;",
		0
	) {
		this.classId = 1
		this.ctx = node
		this.state = coordinator
		this.ask = function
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
		
		else -> BringIntoViewResponderNode.`_access$bringChildIntoView$localRect`(
			ctx as BringIntoViewResponderNode,
			state as NodeCoordinator,
			ask as Function0<*>
		)
	}
}
