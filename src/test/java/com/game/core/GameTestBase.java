package com.game.core;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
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
        System.setOut(new PrintStream(printed, true));
        activity = launch(null);
    }

    @After
    public void restoreOut() {
        System.setOut(standardOut);
    }

    protected static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Runs the main looper, then returns each "callback#payload" sent to Lua since the last call. */
    protected List<String> luaCalls() {
        shadowOf(getMainLooper()).idle();
        List<String> calls = new ArrayList<>();
        for (String line : printed.toString().split("\n")) {
            if (line.startsWith(LUA_PREFIX)) {
                calls.add(line.substring(LUA_PREFIX.length(), line.length() - 1));
            }
        }
        printed.reset();
        return calls;
    }

    protected Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }
}
