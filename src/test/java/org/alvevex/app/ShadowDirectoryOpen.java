/*
 * Overrides libcore's Linux.open from SDK 26 on: for a directory, flags and mode are ignored and a
 * new FileDescriptor is returned, while every other path goes to Robolectric's open.
 */
package org.alvevex.app;

import android.system.ErrnoException;

import java.io.File;
import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Robolectric's open treats every path as a file, so Os.open of a directory fails with EIO. This
 * gives a directory a descriptor, as a device does, and hands every other path on to Robolectric.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
public class ShadowDirectoryOpen extends ShadowLinux {
    @Implementation
    @Override
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        // isDirectory follows links, so a link to a directory gets a descriptor too.
        if (new File(path).isDirectory()) return new FileDescriptor();
        return super.open(path, flags, mode);
    }
}
