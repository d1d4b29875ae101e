/*
 * Reopens MainActivity after boot only when the launch-on-boot preference is on and a user is
 * stored; other broadcasts are ignored.
 */
package com.belbenix.p2pvip

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.belbenix.p2pvip.data.PreferenceManager

/**
 * Abre o app automaticamente após o boot quando "iniciar ao ligar" está ativo.
 */
class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return

        val prefs = PreferenceManager(context.applicationContext)
        if (!prefs.getLaunchOnBoot()) return
        if (prefs.getUser().isBlank()) return

        val launch = Intent(context, MainActivity::class.java).apply {
            // A receiver has no task of its own, so starting an activity from it needs NEW_TASK.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(launch)
    }
}
