/*
 * Registers an http4s route set as an asynchronous servlet mapped to every path when the servlet
 * context starts. contextInitialized creates the IO ContextShift and ConcurrentEffect instances
 * that mountService's context bounds require, then passes the routes through. mountService builds
 * the servlet and returns its registration after configuring it.
 */
package net.obranor.testapp

import javax.servlet.ServletContextEvent
import javax.servlet.ServletContextListener
import javax.servlet.annotation.WebListener

import cats.effect.ConcurrentEffect
import cats.effect.ContextShift
import cats.effect.IO
import org.http4s.HttpRoutes
import org.http4s.dsl.io._
import org.http4s.server.DefaultServiceErrorHandler
import org.http4s.servlet.AsyncHttp4sServlet
import org.http4s.servlet.BlockingServletIo

import scala.concurrent.ExecutionContext
import scala.concurrent.duration.Duration

@WebListener
class TestAppBootstrap extends ServletContextListener {

  override def contextInitialized(sce: ServletContextEvent): Unit = {

    val context = sce.getServletContext
    
    // Must be an implicit in scope before mountService is called, since its context bounds and
    // BlockingServletIo resolve it.
    implicit val contextShift: ContextShift[IO] = IO.contextShift(ExecutionContext.Implicits.global)

    implicit val concurrentEffect: ConcurrentEffect[IO] = IO.ioConcurrentEffect
    
    mountService(context, "test http4s", service, "/*")
  }

  def mountService[F[_]: ConcurrentEffect: ContextShift](
      context: javax.servlet.ServletContext,
      name: String,
      service: HttpRoutes[F],
      mapping: String): javax.servlet.ServletRegistration.Dynamic = {

    // Request bodies are read in 4096-byte chunks on their own pool; requests time out after 30
    // seconds.
    val servlet = new AsyncHttp4sServlet(
      service = service,
      asyncTimeout = Duration("30 seconds"),
      servletIo = BlockingServletIo[F](4096, ExecutionContext.fromExecutor(java.util.concurrent.Executors.newCachedThreadPool())),
      serviceErrorHandler = DefaultServiceErrorHandler)

    val reg = context.addServlet(name, servlet)

    reg.setLoadOnStartup(1)
    // AsyncHttp4sServlet starts asynchronous request processing, which the servlet container
    // rejects unless async support is enabled on the registration.
    reg.setAsyncSupported(true)
    reg.addMapping(mapping)
    
    reg
  }

  /**
   * Example: a PUT to /size with body "abc" decodes the whole body as one string and replies
   * "Received 3".
   */
  val service = HttpRoutes.of[IO] {
    case GET -> Root / "ping" => Ok("pong")
    case req @ PUT -> Root / "size" => req.as[String].flatMap(text => Ok(s"Received ${text.length}"))
  }

  override def contextDestroyed(sce: ServletContextEvent): Unit = ()

}
