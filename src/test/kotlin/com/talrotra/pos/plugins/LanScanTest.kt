/*
 * The test binds one listener on each address of the namespace, both on the same port, then asks
 * the printer plug-in to scan that port with a 150 ms timeout. It expects the scan to report only
 * the address that is not the device's own.
 */
package com.talrotra.pos.plugins

import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * scanLanPrinters probes every host of the local /24, so this test runs only inside the network
 * namespace that .ci/run makes (a veth pair 10.213.7.1/24 and 10.213.7.9/24), and fails before it
 * scans anywhere else. A plain `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class LanScanTest {
  @Test
  fun scanFindsTheOtherHostOfTheLocalNetworkThatAcceptsThePort() {
    val hosts = listOf("10.213.7.1", "10.213.7.9")
    // The test keeps IPv4 addresses of non-loopback interfaces only; loopback and IPv6 addresses
    // do not count toward the comparison.
    val addresses = NetworkInterface.getNetworkInterfaces().toList().filter { !it.isLoopback }
      .flatMap { it.inetAddresses.toList() }.filterIsInstance<Inet4Address>().map { it.hostAddress }
    assertEquals("not inside the test network namespace", hosts.toSet(), addresses.toSet())
    // Binding to port 0 takes a free port, which the second listener then reuses on the other
    // address.
    val first = ServerSocket().apply { bind(InetSocketAddress(hosts[0], 0)) }
    ServerSocket().apply { bind(InetSocketAddress(hosts[1], first.localPort)) }.use {
      first.use {
        val result = Host().call("VokePrinter", "scanLanPrinters", JSONObject().put("port", first.localPort).put("timeoutMs", 150)).result!!
        // localIp is the address the plug-in reports as its own, so the only expected find is the
        // other host, even though both listen.
        val other = hosts.single { it != result.getString("localIp") }
        val items = result.getJSONArray("items")
        assertEquals(1, items.length())
        val found = items.getJSONObject(0)
        assertEquals(listOf("lan", other, first.localPort), listOf(found.getString("transport"), found.getString("address"), found.getInt("port")))
      }
    }
  }
}
