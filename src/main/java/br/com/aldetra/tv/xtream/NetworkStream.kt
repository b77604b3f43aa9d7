package br.com.aldetra.tv.xtream

import java.io.Closeable
import java.io.InputStream
import okhttp3.Response

/** An open HTTP response whose body is read as a stream; closing it releases the connection. */
class NetworkStream(private val response: Response) : Closeable {
    val input: InputStream get() = response.body.byteStream()

    override fun close() = response.close()
}
