/*
 * Replaces ImageDecoder's creation of a decoder from a file descriptor with the stream-based
 * creation of Robolectric's ImageDecoder shadow.
 */
package com.game.core;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Host fix, named in robolectric.properties: Robolectric's default image decoder lacks the form of
 * nCreate that SDK 35 calls for a file, so MediaStore.Images.Media.insertImage(path) (job 20) found
 * no decoder. This one reads the file as a stream, which Robolectric's decoder takes.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ImageDecoderFileShadow extends ShadowImageDecoder {
    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source source) throws IOException {
        // The descriptor is wrapped in a stream, the length argument is unused, and a new byte
        // array is passed as the stream's scratch storage.
        return ShadowImageDecoder.nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, source);
    }
}
