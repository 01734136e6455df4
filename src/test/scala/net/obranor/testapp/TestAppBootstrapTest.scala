/*
 * Starts Jetty on a free port with TestAppBootstrap as a context listener, then asserts the
 * response bodies of two real HTTP calls.
 */
package net.obranor.testapp

import java.net.http.{HttpClient, HttpRequest, HttpResponse}

import org.eclipse.jetty.server.Server
import org.eclipse.jetty.servlet.ServletContextHandler
import org.junit.Assert.assertEquals
import org.junit.Test

class TestAppBootstrapTest {

  @Test def answersPingAndSize(): Unit = {
    val server = new Server(0)
    new ServletContextHandler(server, "/").addEventListener(new TestAppBootstrap)
    server.start()
    def send(method: String, path: String, body: String = "") = HttpClient.newHttpClient().send(
      HttpRequest.newBuilder(server.getURI.resolve(path)).method(method, HttpRequest.BodyPublishers.ofString(body)).build(),
      HttpResponse.BodyHandlers.ofString())
    try {
      assertEquals("pong", send("GET", "/ping").body)
      // The body is five characters but six UTF-8 bytes, so the asserted count shows the service
      // counts characters, not bytes.
      assertEquals("Received 5", send("PUT", "/size", "h\u00e9llo").body)
    } finally server.stop()
  }
}
