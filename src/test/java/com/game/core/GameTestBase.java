/*
 * Gives each test a freshly launched MainActivity and captures standard output, where messages for
 * Lua appear as printed lines. startGame swaps System.out for a buffer before launching, so
 * messages sent during the launch itself are captured, and restoreOut puts the real stream back
 * after the test. luaCalls reads and then clears that buffer, so each call returns only what
 * arrived since the previous one.
 */
package com.game.core;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts MainActivity as Robolectric builds it and collects what reaches Lua. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    private static final String LUA_PREFIX = "UnitySendMessage(StartMain, NativeCallLua, ";

    protected MainActivity activity;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream standardOut;

    @Before
    public void startGame() {
        standardOut = System.out;
        // Autoflush pushes each printed line into the buffer at once.
        System.setOut(new PrintStream(printed, true));
        activity = launch(null);
    }

    @After
    public void restoreOut() {
        System.setOut(standardOut);
    }

    protected static MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume until it is visible; a null
        // intent launches it without a URI.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Runs the main looper, then returns each "callback#payload" sent to Lua since the last call. */
    protected List<String> luaCalls() {
        // Idling first runs work posted to the main thread, whose messages would otherwise arrive
        // after this read.
        shadowOf(getMainLooper()).idle();
        List<String> calls = new ArrayList<>();
        for (String line : printed.toString().split("\n")) {
            if (line.startsWith(LUA_PREFIX)) {
                // Drops the prefix and the last character, the closing parenthesis of the message
                // line.
                calls.add(line.substring(LUA_PREFIX.length(), line.length() - 1));
            }
        }
        printed.reset();
        return calls;
    }

    /** Before an OK answer, writes the output file that the camera or crop app was given, as those apps do. */
    static void writeOutputBeforeOk(Intent request, int resultCode) {
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        if (resultCode == Activity.RESULT_OK && output != null) {
            try {
                // Writes two fixed bytes to the output's path; an IOException is rethrown
                // unchecked so callers declare nothing.
                Files.write(new File(output.getPath()).toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8});
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    protected Intent nextStarted() {
        // Pops a started intent, or returns null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }
}
