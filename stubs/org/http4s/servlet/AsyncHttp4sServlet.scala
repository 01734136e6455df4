// Stand-in for http4s-servlet, not served by the registry.
package org.http4s.servlet

import cats.effect._
import cats.syntax.all._
import fs2.io.readInputStream
import javax.servlet.http._
import org.http4s._
import org.http4s.server.ServiceErrorHandler
import org.http4s.syntax.kleisli._

import scala.concurrent.ExecutionContext
import scala.concurrent.duration.Duration
import scala.jdk.CollectionConverters._

case class BlockingServletIo[F[_]](chunkSize: Int, executionContext: ExecutionContext)

class AsyncHttp4sServlet[F[_]: ContextShift](
    service: HttpRoutes[F],
    asyncTimeout: Duration,
    servletIo: BlockingServletIo[F],
    serviceErrorHandler: ServiceErrorHandler[F])(implicit F: ConcurrentEffect[F])
    extends HttpServlet {

  private val app = service.orNotFound
  private val blocker = Blocker.liftExecutionContext(servletIo.executionContext)

  override def service(servletRequest: HttpServletRequest, servletResponse: HttpServletResponse): Unit = {
    val asyncContext = servletRequest.startAsync()
    asyncContext.setTimeout(asyncTimeout.toMillis)
    // This stub builds the URI from the request path alone, unlike http4s, which also parses the
    // query string, so query parameters never reach the routes here.
    val request = Request[F](
      method = Method.fromString(servletRequest.getMethod).valueOr(throw _),
      uri = Uri(path = servletRequest.getRequestURI),
      headers = Headers(servletRequest.getHeaderNames.asScala.toList.flatMap(name =>
        servletRequest.getHeaders(name).asScala.map(Header(name, _)))),
      body = readInputStream(F.delay(servletRequest.getInputStream), servletIo.chunkSize, blocker))
    val written = app.run(request).recoverWith(serviceErrorHandler(request)).flatMap { response =>
      servletResponse.setStatus(response.status.code)
      response.headers.foreach(header => servletResponse.addHeader(header.name.toString, header.value))
      response.body.compile.to(Array).map(bytes => servletResponse.getOutputStream.write(bytes))
    }
    F.runAsync(written)(_ => IO(asyncContext.complete())).unsafeRunSync()
  }
}
