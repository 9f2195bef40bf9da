/*
 * Encodes and decodes length-prefixed messages on byte streams: a one-byte type, a four-byte
 * little-endian length, then the payload. Each writer builds the five-byte header, then sends
 * header, payload and flush while holding a lock on the stream, so writers sharing a stream
 * through this method never interleave bytes. The HELLO and ERROR writers serialize JSON to UTF-8
 * before framing. The reader fills the header and then the payload, and returns null on end of
 * stream or an out-of-range length.
 */
package co.pelrivia.companion

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.json.JSONObject

/**
 * Wire framing. Every message is:
 *
 *   type   : 1 byte (unsigned)
 *   length : 4 bytes, little-endian int
 *   data   : [length] bytes
 *
 * HELLO carries UTF-8 JSON { deviceWidth, deviceHeight, model, sdkInt, source, quality }.
 * ERROR carries UTF-8 JSON { message }.
 */
object WireProtocol {
    const val TYPE_VIDEO = 1
    const val TYPE_HELLO = 2
    const val TYPE_INPUT = 3
    const val TYPE_ERROR = 5
    const val TYPE_SET_SOURCE = 6
    const val TYPE_SET_QUALITY = 7
    const val TYPE_REQUEST_KEYFRAME = 8
    const val TYPE_INPUT_RESULT = 9
    const val TYPE_RTC_SIGNAL = 16

    /**
     * Frames from readFrame carry the header byte read as unsigned, so type is in 0..255.
     */
    data class Frame(val type: Int, val payload: ByteArray)

    @JvmStatic
    @Throws(IOException::class)
    fun writeFrame(out: OutputStream, type: Int, payload: ByteArray) {
        val header = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN)
        /**
         * toByte keeps only the low eight bits, so a type of 257 goes out as 1.
         */
        header.put(type.toByte()).putInt(payload.size)
        /**
         * The header and payload are separate writes, so both must happen under one lock.
         */
        synchronized(out) {
            out.write(header.array())
            out.write(payload)
            out.flush()
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun writeHello(
        out: OutputStream,
        width: Int,
        height: Int,
        model: String,
        sdkInt: Int,
        source: String,
        quality: String
    ) {
        val json = JSONObject()
            .put("deviceWidth", width)
            .put("deviceHeight", height)
            .put("model", model)
            .put("sdkInt", sdkInt)
            .put("source", source)
            .put("quality", quality)
            .toString()
        writeFrame(out, TYPE_HELLO, json.toByteArray(Charsets.UTF_8))
    }

    @JvmStatic
    @Throws(IOException::class)
    fun writeError(out: OutputStream, message: String) {
        val json = JSONObject().put("message", message).toString()
        writeFrame(out, TYPE_ERROR, json.toByteArray(Charsets.UTF_8))
    }

    /** Read one frame, or null on EOF or a length outside 0..[maxPayloadBytes]. */
    @JvmStatic
    @Throws(IOException::class)
    fun readFrame(input: InputStream, maxPayloadBytes: Int = 16 * 1024 * 1024): Frame? {
        val header = ByteArray(5)
        if (!readFully(input, header)) return null
        // Masking reads the byte as unsigned, so 0xF0 becomes 240 rather than -16.
        val type = header[0].toInt() and 0xFF
        val length = ByteBuffer.wrap(header, 1, 4).order(ByteOrder.LITTLE_ENDIAN).int
        // The length is read as a signed int, so header bytes FF FF FF FF give -1 and are
        // rejected. The default limit is 16 MiB (16777216 bytes).
        if (length < 0 || length > maxPayloadBytes) {
            return null
        }
        val payload = ByteArray(length)
        // A payload cut short by end of stream gives null, the same result as a clean end of
        // stream.
        if (!readFully(input, payload)) return null
        return Frame(type, payload)
    }

    /** Returns true if [buf] was completely filled, false on EOF. */
    @Throws(IOException::class)
    private fun readFully(input: InputStream, buf: ByteArray): Boolean {
        var off = 0
        while (off < buf.size) {
            // A read may return fewer bytes than requested, so the loop moves the offset forward
            // until the buffer is full. An empty buffer returns true without reading.
            val n = input.read(buf, off, buf.size - off)
            if (n == -1) return false
            off += n
        }
        return true
    }
}
