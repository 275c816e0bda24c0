/*
 * Stand-in for the Anko library (org.jetbrains.anko), which no registry here serves: only the
 * members that the app calls, written on Android's own classes.
 */
package org.jetbrains.anko

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.telephony.TelephonyManager
import android.widget.TextView
import java.io.Serializable

val Context.telephonyManager: TelephonyManager
    get() = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    val intent = Intent(this, T::class.java)
    // A value that isn't Serializable fails this cast with ClassCastException, unlike Anko, which
    // also puts Parcelables, Bundles and arrays.
    params.forEach { (key, value) -> intent.putExtra(key, value as Serializable?) }
    startActivity(intent)
}

class AlertBuilder(context: Context) {
    val builder = AlertDialog.Builder(context)

    fun positiveButton(textResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(textResource) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(textResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(textResource) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): AlertDialog = builder.show()
}

fun Context.alert(messageResource: Int, init: AlertBuilder.() -> Unit): AlertBuilder =
        AlertBuilder(this).apply {
            builder.setMessage(messageResource)
            init()
        }

fun Context.indeterminateProgressDialog(messageResource: Int, init: ProgressDialog.() -> Unit): ProgressDialog =
        ProgressDialog(this).apply {
            isIndeterminate = true
            setMessage(getString(messageResource))
            init()
            show()
        }

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)
