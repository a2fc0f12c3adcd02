/*
 * A plain stand-in for SDL's Java activity, written from AlveVexActivity's calls alone. SDL's Java
 * classes are served by no registry and its native libraries can't run on this host, so nothing
 * native is loaded or started: the library names and the native main's arguments are kept in
 * order where a run can read them.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class SDLActivity extends Activity {
    public final List<String> loadedLibraries = new ArrayList<>();
    public String[] mainArguments;

    /**
     * SDL's own default names its SDL and main libraries, but this stub names none.
     */
    protected String[] getLibraries() {
        return new String[0];
    }

    protected String[] getArguments() {
        return new String[0];
    }

    public void loadLibraries() {
        for (String library : getLibraries()) loadedLibraries.add(library);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadLibraries();
        mainArguments = getArguments();
    }
}
