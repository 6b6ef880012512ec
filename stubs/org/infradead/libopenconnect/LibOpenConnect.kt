// Stand-in for openconnect's Java binding (its JNI library is not served): hands the work to Debian's `openconnect`
// command in script-tun mode, with the password on stdin and the server's certificate trusted through the setting OC_CAFILE.
package org.infradead.libopenconnect

import kotlin.concurrent.thread

/**
 * The library's LibOpenConnect is abstract, with callbacks that answer its login form and native
 * calls such as obtainCookie and makeCSTPConnection; this class connects through a single connect
 * call instead.
 */
class LibOpenConnect {
    data class IPInfo(val addr: String, val netmask: String, val DNS: List<String>)

    var ipInfo: IPInfo? = null
        private set
    private var process: Process? = null

    /** Connects and returns 0, or UNKNOWN_HOST, CANT_CONNECT, AUTH_FAILED or -1 (another failure). */
    fun connect(host: String?, user: String?, password: String?): Int {
        val p = ProcessBuilder("openconnect", "--non-inter", "--user=$user", "--passwd-on-stdin", "--cafile=" + System.getenv("OC_CAFILE"),
                "-S", "--script", "echo IP4 \$INTERNAL_IP4_ADDRESS \$INTERNAL_IP4_NETMASK \$INTERNAL_IP4_DNS >&2; exec cat >/dev/null", "$host")
                .redirectErrorStream(true).start()
        process = p
        p.outputStream.use { it.write("$password\n".toByteArray()) }
        val lines = p.inputStream.bufferedReader().lineSequence().iterator()
        for (line in lines) {
            val code = when {
                line.startsWith("IP4 ") -> 0
                "getaddrinfo failed" in line -> UNKNOWN_HOST
                "Failed to open HTTPS" in line -> CANT_CONNECT
                "Failed to complete authentication" in line -> AUTH_FAILED
                else -> continue
            }
            if (code == 0) {
                val f = line.split(" ")
                ipInfo = IPInfo(f[1], f[2], f.drop(3))
                thread { runCatching { lines.forEach { } } }
            } else p.destroy()
            return code
        }
        return -1
    }

    /** Ends the session: openconnect says BYE to the server on SIGTERM. */
    fun disconnect() {
        process?.destroy()
    }

    companion object {
        const val UNKNOWN_HOST = 1
        const val CANT_CONNECT = 2
        const val AUTH_FAILED = 3
    }
}
