/*
 * socketpair here does not store the new fds in the FileDescriptor objects, as Android's does.
 * Only FDS links them, so read, write and shutdown reach libc only for descriptors made here.
 */
package com.renlarix.client.stubs;

import android.system.ErrnoException;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.FileDescriptor;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import libcore.io.Linux;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Stand-in for the device's socket calls, which Robolectric makes no-ops: socketpair, read, write
 * and shutdown (what Os.socketpair, Os.read, Os.write and Os.shutdown reach) done for real through
 * libc with JNA. The real fd behind each FileDescriptor made here is kept in FDS.
 */
@Implements(value = Linux.class, isInAndroidSdk = false)
public class ShadowLibcLinux extends ShadowLinux {
    static final Map<FileDescriptor, Integer> FDS = Collections.synchronizedMap(new WeakHashMap<>());

    /** The libc calls that the shadows make; a run playing the game uses them on its raw fd too. */
    public interface Libc extends Library {
        Libc C = Native.load("c", Libc.class);
        int socketpair(int domain, int type, int protocol, int[] fds);
        long read(int fd, byte[] buffer, long count);
        long write(int fd, byte[] buffer, long count);
        int shutdown(int fd, int how);
        int close(int fd);
    }

    private static long check(String call, long result) throws ErrnoException {
        if (result < 0) throw new ErrnoException(call, Native.getLastError());
        return result;
    }

    @Implementation
    protected void socketpair(int domain, int type, int protocol, FileDescriptor first, FileDescriptor second)
            throws ErrnoException {
        int[] fds = new int[2];
        check("socketpair", Libc.C.socketpair(domain, type, protocol, fds));
        FDS.put(first, fds[0]);
        FDS.put(second, fds[1]);
    }

    // Any other FileDescriptor keeps Robolectric's no-op answer.
    @Implementation
    protected int read(FileDescriptor fd, byte[] bytes, int offset, int count) throws ErrnoException {
        Integer raw = FDS.get(fd);
        if (raw == null) return 0;
        byte[] chunk = new byte[count];
        int read = (int) check("read", Libc.C.read(raw, chunk, count));
        System.arraycopy(chunk, 0, bytes, offset, read);
        return read;
    }

    @Implementation
    protected int write(FileDescriptor fd, byte[] bytes, int offset, int count) throws ErrnoException {
        Integer raw = FDS.get(fd);
        return raw == null ? 0 : (int) check("write", Libc.C.write(raw, Arrays.copyOfRange(bytes, offset, offset + count), count));
    }

    @Implementation
    protected void shutdown(FileDescriptor fd, int how) throws ErrnoException {
        Integer raw = FDS.get(fd);
        if (raw != null) check("shutdown", Libc.C.shutdown(raw, how));
    }
}
