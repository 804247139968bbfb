// Backend stand-in: a small local replacement for the apps' API server (not the real backend).
// It serves under /api/ the endpoints the apps call through SoccerApi, on the loopback address only.
package me.minebex.stub.backend

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import me.minebex.shared.network.CreateMatchRequest
import me.minebex.shared.network.CreateQuarterRequest
import me.minebex.shared.network.UploadSplitsRequest
import me.minebex.shared.network.UploadTrackRequest

/** A refusal with its HTTP status; the body becomes {"message": ...}. */
class HttpError(val status: Int, message: String) : Exception(message)

internal val gson = Gson()

internal inline fun <reified T> parse(body: String): T =
    gson.fromJson(body, T::class.java) ?: throw HttpError(400, "empty body")

/** Port: first argument, else -Dstub.port, else 8080 (0 picks a free one). */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: System.getProperty("stub.port")?.toIntOrNull() ?: 8080
    val server = startServer(port)
    println("backend stand-in listening on http://${server.address.hostString}:${server.address.port}/api/")
}

/** Starts the stand-in on the loopback address; one thread serves the requests in turn. */
fun startServer(port: Int = 8080): HttpServer {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/api/") { handle(it) }
    server.start()
    return server
}

private fun handle(ex: HttpExchange) {
    val (status, reply) = try {
        val path = ex.requestURI.path.removePrefix("/api/").trim('/').split('/')
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        200 to route(ex.requestMethod, path, query, body, ex.requestHeaders.getFirst("Authorization"))
    } catch (e: HttpError) {
        e.status to mapOf("message" to e.message)
    } catch (e: JsonParseException) {
        400 to mapOf("message" to "bad JSON: ${e.message}")
    } catch (e: NullPointerException) {
        400 to mapOf("message" to "a required field is missing")
    } catch (e: Exception) {
        e.printStackTrace()
        500 to mapOf("message" to e.toString())
    }
    val bytes = gson.toJson(reply).toByteArray()
    ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
    ex.sendResponseHeaders(status, bytes.size.toLong())
    ex.responseBody.use { it.write(bytes) }
    println("${ex.requestMethod} ${ex.requestURI} -> $status")
}

private fun route(method: String, p: List<String>, q: Map<String, String>, body: String, auth: String?): Any {
    if (method == "POST" && p.size == 2 && p[0] == "auth") return Auth.handle(p[1], body)
    val user = Auth.userOf(auth)
    val call = "$method ${p.first()}" + if (p.size == 3) " ${p[2]}" else ""
    return when {
        p == listOf("me", "active-quarter") && method == "GET" -> Store.activeQuarter()
        p.size == 1 && call == "GET matches" -> Store.listMatches(user, q["sport"], q["limit"]?.toIntOrNull())
        p.size == 1 && call == "POST matches" -> Store.createMatch(user, parse<CreateMatchRequest>(body))
        p.size == 3 && p[0] == "matches" -> {
            val m = Store.match(p[1])
            when (call) {
                "POST matches track" -> Store.uploadTrack(m, user, parse<UploadTrackRequest>(body))
                "GET matches track" -> Store.track(m, user, q["quarterId"], q["max"]?.toIntOrNull())
                "GET matches analytics" -> Store.analytics(m, user, q["quarterId"])
                "POST matches splits" -> Store.uploadSplits(m, user, parse<UploadSplitsRequest>(body))
                "GET matches splits" -> Store.splits(m, user)
                "POST matches quarters" -> Store.createQuarter(m, user, parse<CreateQuarterRequest>(body.ifBlank { "{}" }))
                else -> throw HttpError(404, "no such endpoint: $method ${p.joinToString("/")}")
            }
        }
        call == "POST quarters start" || call == "POST quarters stop" -> Store.command(p[1], user, p[2] == "start")
        else -> throw HttpError(404, "no such endpoint: $method ${p.joinToString("/")}")
    }
}
