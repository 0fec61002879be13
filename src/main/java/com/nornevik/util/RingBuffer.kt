package com.nornevik.util

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import com.nornevik.Globals
import com.nornevik.model.Capture
import java.io.File
import java.nio.ByteBuffer

/**
 * Creates a ring buffer of video packets.
 * @param bitRate The bitrate of the video.
 * @param frameRate The frame rate of the video.
 * @param bufferDurationSeconds The length in seconds of the buffer.
 * @param videoFormat The format of the video encoder output.
 * @param listener Receives an event when the file has been fully saved.
 */
class RingBuffer(
    bitRate: Int,
    frameRate: Int,
    bufferDurationSeconds: Float,
    videoFormat: MediaFormat,
    private val listener: OnFileSaveCompleteListener?) {

    companion object {
        const val TAG = "RingBuffer"
        const val OUTPUT_FORMAT = MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4
    }

    interface OnFileSaveCompleteListener {
        fun onFileSaveComplete(capture: Capture)
    }

    /**
     * Byte capacity is bitRate times seconds divided by 8, so 8,000,000 bps over 5 seconds gives
     * 5,000,000 bytes.
     */
    private val dataBufferLength = (bitRate * bufferDurationSeconds / 8).toInt()
    private val buffer = ByteArray(dataBufferLength)
    private val bufferWrapper = ByteBuffer.wrap(buffer)

    /**
     * Metadata slots are twice the expected frame count, so 30 fps over 5 seconds gives 300 slots.
     */
    private val metadataBufferLength = (frameRate * bufferDurationSeconds * 2).toInt()
    private val packetStartIndices = IntArray(metadataBufferLength)
    private val packetLengths = IntArray(metadataBufferLength)
    private val packetFlags = IntArray(metadataBufferLength)
    private val packetPTSs = LongArray(metadataBufferLength)

    /**
     * Head equal to tail means empty, so at most metadataBufferLength - 1 packets are held at
     * once.
     */
    private var metadataHead = 0 // Points to the index to be put.
    private var metadataTail = 0 // Points to the oldest index in the metadata buffer.
    private var currentBufferIndex = 0 // Points to the index in data buffer to be put.

    private var encoderOutputFormat = videoFormat

    /**
     * Attempts to add a packet to the circular buffer. If the buffer is full, the oldest packet
     * is removed.
     * @param data The bytes which represent the packet.
     * @param flags The flags associated with the packet.
     * @param pts Presentation time stamp associated with the packet.
     */
    fun addPacket(data: ByteBuffer, flags: Int, pts: Long) {
        // Counts only the remaining bytes between position and limit, which the copies below
        // consume.
        val packetSize = data.limit() - data.position()
        // Drops the oldest packets until both the metadata ring and the byte ring have room for
        // this one.
        while (!canAddPacket(packetSize)) {
            removeMetadataTail()
        }

        // Add metadata.
        packetFlags[metadataHead] = flags
        packetPTSs[metadataHead] = pts
        packetStartIndices[metadataHead] = currentBufferIndex
        packetLengths[metadataHead] = packetSize
        metadataHead = (metadataHead + 1) % metadataBufferLength

        // A packet that would end exactly at the array end takes the split path, with a second
        // piece of zero bytes.
        if (currentBufferIndex + packetSize < dataBufferLength) {
            data.get(buffer, currentBufferIndex, packetSize)
            currentBufferIndex += packetSize
        } else {
            // Wrap around packet should be split.
            // Piece 1 piece of the packet to be added.
            val piece1Size = dataBufferLength - currentBufferIndex
            data.get(buffer, currentBufferIndex, piece1Size)

            // Place the rest of piece 2 at the beginning of the buffer.
            val piece2Size = packetSize - piece1Size
            data.get(buffer, 0, piece2Size)
            currentBufferIndex = piece2Size
        }
    }

    /**
     * Finds the closest key frame to the current metadata tail in the circular buffer.
     * @return The index of the first key frame in the metadata buffer.
     */
    private fun getIndexOfFirstKeyFrame(): Int {
        // Starts from the oldest packet, because output has to begin at a key frame to be
        // decodable.
        var currentIndex = metadataTail

        while (currentIndex != metadataHead) {
            if (packetFlags[currentIndex] and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0) {
                return currentIndex
            }
            currentIndex = (currentIndex + 1) % metadataBufferLength
        }
        Log.w(TAG, "No key frame in buffer.")
        return -1
    }

    /**
     * Retrieves a packet of the circular buffer and populates a buffer info object.
     * @param index The index of the packet to retrieve.
     * @param info A buffer info object to populate with flags, PTS, size, and offset.
     * @return A ByteBufffer packet of the packet at [index].
     */
    private fun getPacket(index: Int, info: MediaCodec.BufferInfo): ByteBuffer {
        // If the packet is wrapped around the edge of the buffer, create a new buffer.
        val startIndex = packetStartIndices[index]
        val endIndex = startIndex + packetLengths[index]
        val packetBuffer: ByteBuffer

        info.flags = packetFlags[index]
        // The offset points into the shared backing array, since the whole array is wrapped.
        info.offset = startIndex
        info.presentationTimeUs = packetPTSs[index]
        info.size = packetLengths[index]

        // A packet that fits without wrapping is read straight from the shared wrapper with no
        // copy.
        if (endIndex <= buffer.size) {
            packetBuffer = bufferWrapper
        } else {
            // A wrapped packet is put back together in a new buffer, with offset 0.
            packetBuffer = ByteBuffer.allocateDirect(packetLengths[index])

            val piece1Size = buffer.size - startIndex
            packetBuffer.put(buffer, packetStartIndices[index], piece1Size)

            val piece2Size = packetLengths[index] - piece1Size
            packetBuffer.put(buffer, 0, piece2Size)

            info.offset = 0
        }

        return packetBuffer
    }

    /**
     * Gets the index of the next metadata packet after [currentMetadataIndex]
     * @return The index of the next packet or -1 if there is none.
     */
    private fun getNextMetadataIndex(currentMetadataIndex: Int): Int {
        val nextMetadataIndex = (currentMetadataIndex + 1) % metadataBufferLength
        // Reaching the head ends the walk, so the newest packet is the last one written.
        return if (nextMetadataIndex == metadataHead) {
            -1
        } else {
            nextMetadataIndex
        }
    }

    /**
     * Removes a single packet from the ring buffer.
     */
    private fun removeMetadataTail() {
        // Don't remove if tail == head (ring buffer is empty)
        if (metadataHead != metadataTail) {
            metadataTail =  (metadataTail + 1) % metadataBufferLength
        }
    }

    /**
     * Determines if the circular buffer can add a packet of the given size.
     * @param packetSize the size of the encoded packet in bytes.
     * @return Whether the buffer can be added without removing previous packets.
     */
    private fun canAddPacket(packetSize: Int): Boolean {
        // A packet larger than the whole data buffer could never fit, even once every other packet
        // is dropped.
        if (packetSize > dataBufferLength) {
            throw RuntimeException("Attempted to add packet greater than the total buffer size.")
        }

        if (metadataHead == metadataTail) {
            // Buffer is currently empty.
            return true
        }

        // Check if there will be an overflow. Circular buffer highest index to lowest.
        if ((metadataHead + 1) % metadataBufferLength == metadataTail) {
            return false
        }

        // Check if there will be an overwrite on the circular data buffer.
        val startOfTail = packetStartIndices[metadataTail]
        // Free bytes run from the write position up to the oldest packet's start, wrapping past
        // the end when the tail lies behind.
        val backBufferAvailable = if (startOfTail < currentBufferIndex) {
            dataBufferLength - currentBufferIndex + startOfTail
        } else {
            startOfTail - currentBufferIndex
        }

        return packetSize <= backBufferAvailable
    }

    fun setOutputFormat(format: MediaFormat) {
        encoderOutputFormat = format
    }

    /**
     * Iterates over the circular buffer and populates an MP4 container with the packets.
     * @param capture The capture record containing the filename.
     */
    fun saveVideo(capture: Capture) {
        // The path is made from the global video directory, the capture filename and its
        // extension.
        val filepath = Globals.videoFileDirectory + "/" + capture.videoFilename + capture.extension
        val mediaMuxer = MediaMuxer(filepath, OUTPUT_FORMAT)
        val packetInfo = MediaCodec.BufferInfo()

        // Need to add the output format of the mediacodec, which is not the same as the
        // one provided by Camera2.
        val newTrackIndex = mediaMuxer.addTrack(encoderOutputFormat)

        // Is -1 when no key frame is buffered: nothing decodable can be saved, so neither the file
        // nor the capture is kept.
        var packetIndex = getIndexOfFirstKeyFrame()
        if (packetIndex < 0) {
            mediaMuxer.release()
            File(filepath).delete()
            return
        }
        // Tracks must be added before start, which is why addTrack comes first.
        mediaMuxer.start()

        do {
            val packet = getPacket(packetIndex, packetInfo)
            mediaMuxer.writeSampleData(newTrackIndex, packet, packetInfo)
            packetIndex = getNextMetadataIndex(packetIndex)
        } while (packetIndex >= 0)

        mediaMuxer.stop()
        mediaMuxer.release()
        // The listener is told only after the muxer is stopped and released, once the file is
        // complete.
        listener?.onFileSaveComplete(capture)
    }
}
