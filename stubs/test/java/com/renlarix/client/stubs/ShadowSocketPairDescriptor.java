package com.renlarix.client.stubs;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for ParcelFileDescriptor's fd handling on the socket pairs that ShadowLibcLinux makes
 * (Robolectric's own shadow knows only files): getFileDescriptor, detachFd and close work on the
 * real fd. Other descriptors keep Robolectric's shadow.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowSocketPairDescriptor extends ShadowParcelFileDescriptor {
    @RealObject private ParcelFileDescriptor real;

    private FileDescriptor socket() {
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        return fd != null && ShadowLibcLinux.FDS.containsKey(fd) ? fd : null;
    }

    @Implementation
    @Override
    protected FileDescriptor getFileDescriptor() {
        FileDescriptor fd = socket();
        return fd != null ? fd : super.getFileDescriptor();
    }

    /** Hands the raw fd to the caller, who closes it; this descriptor no longer owns it. */
    @Implementation
    protected int detachFd() {
        // Unlike ParcelFileDescriptor.detachFd, which detaches any descriptor, this shadow has no
        // fallback to Robolectric's shadow for descriptors outside ShadowLibcLinux.FDS.
        return ShadowLibcLinux.FDS.remove(socket());
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        FileDescriptor fd = socket();
        if (fd == null) super.close();
        else ShadowLibcLinux.Libc.C.close(ShadowLibcLinux.FDS.remove(fd));
    }
}
