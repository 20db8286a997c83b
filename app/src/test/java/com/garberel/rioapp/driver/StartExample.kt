package com.garberel.rioapp.driver

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start: MainActivity under Robolectric as the Android host, with the Dart side's part
 * read from the script file named by -Dscript, one line each:
 * call CHANNEL METHOD [JSON] | listen | wait MS | location LAT LON SPEED | alarm | boot |
 * result REQUEST CODE. Everything that reaches Dart or the user is printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun run() {
        val script = File(System.getProperty("script") ?: error("name the script: -Dscript=FILE"))
        val host = AndroidHost().start()
        flush(host)
        for (line in script.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val words = line.split(Regex("\\s+"), 4)
            when (words[0]) {
                "call" -> host.call(words[1], words[2], words.getOrNull(3)?.let { ObjectMapper().readValue(it, Any::class.java) })
                "listen" -> host.listen()
                "wait" -> host.pass(words[1].toLong())
                "location" -> host.location(words[1].toDouble(), words[2].toDouble(), words[3].toFloat())
                "alarm" -> host.alarm()
                "boot" -> host.boot()
                "result" -> host.result(words[1].toInt(), words[2].toInt())
                else -> println("unknown line: $line")
            }
            host.serve()
            flush(host)
        }
        host.close()
    }

    private fun flush(host: AndroidHost) {
        while (true) println(host.output.poll() ?: break)
    }
}
