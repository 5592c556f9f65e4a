package com.lorvitro.kashmir.voicecall

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.OutputStream
import kotlin.math.max
import kotlin.math.min

/**
 * Local call recording: mic PCM -> Opus (16kHz, 24 kbps) -> .ogg via MediaMuxer,
 * encoded chunk by chunk.
 *
 * The recorder keeps one open AudioRecord for the whole call and also feeds the
 * current Live turn through a per-turn pipe.
 */
class CallAudioRecorder(private val file: File) {

    private var record: AudioRecord? = null
    private var codec: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    private var track = -1
    private var muxerStarted = false
    @Volatile private var running = false
    private var thread: Thread? = null
    @Volatile private var sink: OutputStream? = null
    private var samples = 0L

    // When set, captured audio is zeroed before it is sent to the turn and encoded.
    @Volatile var muted = false

    // Set when recording broke; the file is then not handed out.
    @Volatile
    var failed = false
        private set

    /** Opens the mic, the Opus encoder and the muxer and starts the capture thread. */
    @SuppressLint("MissingPermission")
    fun start(context: Context): Boolean {
        if (!supported(context)) return false
        try {
            val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val record = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                max(minBuffer, BUFFER_BYTES),
            )
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                return false
            }
            // Each part is kept as soon as it is made, so releaseAll frees it if a later step throws.
            this.record = record
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, SAMPLE_RATE, 1)
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
            val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)
            this.codec = codec
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            file.parentFile?.mkdirs()
            muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG)
            record.startRecording()
            running = true
            thread = Thread({ loop() }, "kashmir-call-audio").also { it.start() }
            Log.i(TAG, "call audio recording")
            return true
        } catch (e: Exception) {
            Log.w(TAG, "call audio not started", e)
            releaseAll()
            return false
        }
    }

    /** A read end of the per-turn pipe for one Live call; the other end is fed while this turn's audio flows. */
    fun sourceForTurn(): ParcelFileDescriptor? {
        if (!running || failed) return null
        // Only one turn is fed at a time; a still-open earlier pipe is closed first.
        closeTurn()
        return try {
            val pipe = ParcelFileDescriptor.createPipe()
            sink = ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])
            pipe[0]
        } catch (e: IOException) {
            Log.w(TAG, "call audio pipe failed", e)
            null
        }
    }

    /** Closes the current turn's pipe (when [only] is given, only if it is still that pipe); recording goes on. */
    @Synchronized
    fun closeTurn(only: OutputStream? = null) {
        // The sink is taken and cleared before closing, as both the capture thread and callers
        // close turns.
        val open = sink ?: return
        if (only != null && open !== only) return
        sink = null
        runCatching { open.close() }
    }

    /** Marks the recording failed, stops it and deletes the partial file. */
    fun fail() {
        failed = true
        // failed is set first so stop returns null.
        stop()
        file.delete()
    }

    /**
     * Ends recording and returns the file, or null if the recorder failed or
     * the file is missing or empty.
     */
    fun stop(): File? {
        // Already stopped: no join or release again, same result as the first stop.
        if (!running && thread == null) return file.takeIf { !failed && it.exists() && it.length() > 0 }
        // Clearing running ends the capture loop, which then sends end of stream before the codec
        // is released below.
        running = false
        closeTurn()
        // Bounded so stop can't hang on a blocked read.
        thread?.join(2000)
        thread = null
        releaseAll()
        return file.takeIf { !failed && it.exists() && it.length() > 0 }
            .also { Log.i(TAG, "call audio stopped bytes=${it?.length() ?: 0}") }
    }

    private fun loop() {
        val record = record ?: return
        val codec = codec ?: return
        val buffer = ByteArray(CHUNK_BYTES)
        try {
            while (running) {
                val read = record.read(buffer, 0, buffer.size)
                // Zero or negative reads, including AudioRecord error codes, are skipped.
                if (read <= 0) continue
                // Muting silences both the turn's feed and the recording.
                if (muted) buffer.fill(0, 0, read)
                val out = sink
                try {
                    out?.write(buffer, 0, read)
                } catch (_: IOException) {
                    // The turn's reader went away; stop feeding it, but not a newer turn's pipe.
                    closeTurn(out)
                }
                encode(codec, buffer, read, endOfStream = false)
            }
            // An empty end-of-stream input flushes what the encoder still holds.
            encode(codec, ByteArray(0), 0, endOfStream = true)
        } catch (e: Exception) {
            Log.w(TAG, "call audio failed", e)
            // A failed loop makes stop return null.
            failed = true
        }
    }

    private fun encode(codec: MediaCodec, data: ByteArray, size: Int, endOfStream: Boolean) {
        var index = codec.dequeueInputBuffer(TIMEOUT_US)
        // Draining output frees input buffers. After INPUT_TRIES waits of 10 ms with none free,
        // the chunk is dropped but output is still drained.
        repeat(INPUT_TRIES) {
            if (index >= 0) return@repeat
            drain(codec, endOfStream = false)
            index = codec.dequeueInputBuffer(TIMEOUT_US)
        }
        if (index >= 0) {
            val input = codec.getInputBuffer(index)!!
            input.clear()
            // Only what fits in the input buffer is queued, and samples advances by that amount,
            // so timestamps follow queued audio.
            val length = min(size, input.remaining())
            input.put(data, 0, length)
            // Timestamps come from samples queued so far, not the clock. After three 640-byte
            // chunks samples is 960, so pts is 960 * 1_000_000 / 16000 = 60000 us (60 ms).
            val pts = samples * 1_000_000 / SAMPLE_RATE
            samples += length / 2
            val flags = if (endOfStream) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
            codec.queueInputBuffer(index, 0, length, pts, flags)
        }
        drain(codec, endOfStream)
    }

    private fun drain(codec: MediaCodec, endOfStream: Boolean) {
        val info = MediaCodec.BufferInfo()
        while (true) {
            when (val index = codec.dequeueOutputBuffer(info, if (endOfStream) TIMEOUT_US * 10 else 0)) {
                // Mid-stream this returns at once so capture isn't held up; at end of stream it
                // keeps waiting until the end-of-stream buffer comes out.
                MediaCodec.INFO_TRY_AGAIN_LATER -> if (!endOfStream) return else continue
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // The track can only be added once the encoder reports its output format, and
                    // the muxer must start before samples are written; output before that is
                    // released unwritten.
                    track = muxer?.addTrack(codec.outputFormat) ?: return
                    muxer?.start()
                    muxerStarted = true
                }
                else -> if (index >= 0) {
                    val output = codec.getOutputBuffer(index)!!
                    // Codec-config buffers are not written as samples.
                    if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && muxerStarted) {
                        output.position(info.offset)
                        output.limit(info.offset + info.size)
                        muxer?.writeSampleData(track, output, info)
                    }
                    codec.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }

    private fun releaseAll() {
        // Each step is guarded on its own, so one failing release doesn't skip the rest.
        runCatching { record?.stop() }
        runCatching { record?.release() }
        record = null
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        codec = null
        // MediaMuxer.stop throws if the muxer never started.
        if (muxerStarted) runCatching { muxer?.stop() }
        runCatching { muxer?.release() }
        muxer = null
        muxerStarted = false
    }

    companion object {
        const val SAMPLE_RATE = 16000
        private const val BIT_RATE = 24000
        private const val CHUNK_BYTES = 640 // 20 ms of 16-bit mono PCM
        /**
         * 2560 bytes is 80 ms of 16-bit mono PCM at 16 kHz, the least used even if the minimum
         * buffer is smaller.
         */
        private const val BUFFER_BYTES = 2560
        private const val TIMEOUT_US = 10_000L
        private const val INPUT_TRIES = 20
        private const val TAG = "KashmirVoiceCall"

        // Files older than this are treated as leftovers of earlier calls.
        private const val LEFTOVER_AGE_MS = 120_000L

        /**
         * A missing or unreadable directory gives null from listFiles, so nothing is deleted.
         */
        fun clearLeftovers(dir: File, now: Long = System.currentTimeMillis()) {
            dir.listFiles()
                ?.filter { now - it.lastModified() > LEFTOVER_AGE_MS }
                ?.forEach { runCatching { it.delete() } }
        }

        /** Needs Android 13+ and the mic permission. */
        fun supported(context: Context): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }
}
