/*
 * The Bluetooth headphones that playback goes to. State names the audio output in use and its
 * hardware address; Android 12 and later hide the real address from apps without the
 * Bluetooth-connect permission, which canRead tells. open shows the system Bluetooth page for
 * that device.
 */
package app.galrator.android.play

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.provider.Settings

object Headphones {
    /** A Bluetooth audio output: its product [name] and hardware [address]. */
    data class State(val name: String, val address: String)

    /** Whether device details can be read: always before Android 12, else with BLUETOOTH_CONNECT. */
    fun canRead(context: Context): Boolean =
        Build.VERSION.SDK_INT < 31 ||
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    /** The connected Bluetooth headphones, or null when none is an output (or before Android 9). */
    fun state(context: Context): State? {
        // AudioDeviceInfo.getAddress arrived in Android 9.
        if (Build.VERSION.SDK_INT < 28) return null
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val out = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP } ?: return null
        return State(out.productName.toString(), out.address)
    }

    /** Opens the Bluetooth settings with the device at [address] attached. */
    fun open(context: Context, address: String) {
        val device: BluetoothDevice? = context.getSystemService(BluetoothManager::class.java)?.adapter?.getRemoteDevice(address)
        val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
        // Outside an Activity the start needs a task of its own.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
