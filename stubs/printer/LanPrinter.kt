/*
 * Stand-in for a LAN ESC/POS printer (a device): listens on 127.0.0.1 and saves the bytes of each
 * job, one connection, to a file job-N.bin in a folder.
 */
package printer

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

class LanPrinter(port: Int, private val folder: File) : Closeable {
  private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())

  init {
    folder.mkdirs()
    Thread {
      var job = 0
      runCatching {
        while (true) {
          // Sends nothing back, unlike a real printer answering ESC/POS status requests.
          server.accept().use { socket -> File(folder, "job-${++job}.bin").writeBytes(socket.getInputStream().readBytes()) }
        }
      }
    }.apply { isDaemon = true }.start()
  }

  override fun close() = server.close()
}
