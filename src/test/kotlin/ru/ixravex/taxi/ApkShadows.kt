/*
 * Robolectric shadows that let the app's APK signature checks run on the JVM. One replaces a
 * platform file data source, so that signing-block bytes reach the digester through a JVM memory
 * map. The other displaces Robolectric's SigningInfo shadow, so that the signer data Android read
 * from the APK reaches the app.
 */
package ru.ixravex.taxi

import android.content.pm.SigningInfo
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Android maps APK signing blocks with a constructor of its own java.nio.DirectByteBuffer, which
 * the JVM under Robolectric does not let it call: this reads the same bytes through a JVM map.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMemoryMappedFileDataSource {
    private lateinit var fd: FileDescriptor
    private var filePosition = 0L
    private var size = 0L

    /**
     * Robolectric calls __constructor__ in place of the real constructor, so these three fields
     * are all this shadow keeps.
     */
    @Implementation
    fun __constructor__(fd: FileDescriptor, filePosition: Long, size: Long) {
        this.fd = fd
        this.filePosition = filePosition
        this.size = size
    }

    @Implementation
    fun size() = size

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") md: Any, offset: Long, size: Int) {
        // The mapped window starts at the source's file position plus offset; for example, a
        // source made at 100 and asked for offset 20 reads size bytes from byte 120.
        val bytes = FileInputStream(fd).channel.map(FileChannel.MapMode.READ_ONLY, filePosition + offset, size.toLong())
        // DataDigester is not an SDK type, so its consume(ByteBuffer) is found and called by
        // reflection.
        md.javaClass.getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(md, bytes)
    }
}

/**
 * Robolectric's own SigningInfo shadow answers only the signers that a test sets on it; this one
 * takes its place and leaves Android's SigningInfo, with the signers its APK verifier read.
 */
@Implements(SigningInfo::class)
class ShadowVerifiedSigningInfo
