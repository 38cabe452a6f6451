/*
 * The example: starts the plugin as Tauri does (Host) and plays the calls file named by the system
 * property "calls", line by line, printing each answer and what the phone did.
 *   command {json}     invokes the command; a value now, now+N or now-N stands for a clock time
 *   grant | refuse     the user answers the open permission dialog
 *   network OK | CODE  the network's answer to every part sent from now on (an SmsManager code)
 *   wait MILLIS        time passes
 */
package com.garralix.sms

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    @Test
    fun run() {
        val host = Host()
        println("load: plugin loaded")
        for (line in File(System.getProperty("calls", "example/calls.txt")).readLines()) {
            if (line.isBlank() || line.startsWith("#")) continue
            println("> $line")
            val word = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            val answer = when (word) {
                "grant", "refuse" -> host.permission(word == "grant")
                "network" -> {
                    host.network = if (rest == "OK") Activity.RESULT_OK else rest.toInt()
                    null
                }
                "wait" -> {
                    host.advance(rest.toLong())
                    null
                }
                else -> host.call(word, Regex("(?<=:)now([+-]\\d+)?").replace(rest.ifEmpty { "{}" }) {
                    (host.now() + (it.groupValues[1].ifEmpty { "0" }).toLong()).toString()
                })
            }
            host.log.forEach { println("  $it") }
            host.log.clear()
            if (answer != null) println("  answer: $answer")
        }
    }
}
