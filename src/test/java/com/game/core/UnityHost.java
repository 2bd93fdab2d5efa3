/*
 * Runs as a single JUnit test so that Robolectric's runner supplies the Android environment, then
 * stays in a read loop until standard input ends. Each line goes through handle, which either
 * answers a pending activity, permission or date request, or invokes a method by reflection
 * through call, find and invoke. report then idles the main looper and prints the value and any
 * activities that were started. waitingForResult links the two sides: report stores the latest
 * request started for a result, and the next !result answers it and clears it.
 */
package com.game.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: plays the Unity host's part under Robolectric. It launches MainActivity (with an
 * optional deep-link URI), then reads standard input line by line. A line `<call> [<arguments>]`
 * calls a method found by name and number of parameters, as Unity's AndroidJavaObject does; a
 * dotted call chains from the activity, and `|` splits the arguments. `!result`, `!grant` and
 * `!date` answer for the camera, gallery or crop app, the permission dialog and the date dialog.
 * The system property uri gives the launching URI. It is a Robolectric run started from main, not
 * a test: the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    private MainActivity activity;
    private ShadowActivity.IntentForResult waitingForResult;

    public static void main(String[] args) {
        // JUnitCore runs the class under its RobolectricTestRunner, so run executes with Android
        // classes shadowed.
        List<Failure> failures = new JUnitCore().run(UnityHost.class).getFailures();
        for (Failure failure : failures) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only when the run had no failure.
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    @Test
    public void run() throws IOException {
        String uri = System.getProperty("uri", "");
        Intent launch = uri.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Unlike GameTestBase.launch, which uses setup(), the activity is only created, started
        // and resumed.
        activity = Robolectric.buildActivity(MainActivity.class, launch).create().start().resume().get();
        // Runs work posted during launch before the first line is read.
        shadowOf(Looper.getMainLooper()).idle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.trim().isEmpty()) {
                try {
                    handle(line);
                } catch (RuntimeException e) {
                    System.out.println("cannot read: " + line + " (" + e + ")");
                }
            }
        }
    }

    private void handle(String line) {
        // Only the first space splits the line: everything after it, spaces included, is the
        // argument text, and rest is null when there is no space.
        int space = line.indexOf(' ');
        String head = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? null : line.substring(space + 1);
        String value = null;
        if (head.equals("!result")) {
            answerResult(rest.split(" "));
        } else if (head.equals("!grant")) {
            grant();
        } else if (head.equals("!date")) {
            pickDate(LocalDate.parse(rest.trim()));
        } else {
            value = call(head, rest);
        }
        // Reports after every line, so the effects of the ! commands, such as a crop started by a
        // result, show as well.
        report(value);
    }

    /** Returns the line that tells the method's value, or null when there is none to tell. */
    private String call(String chain, String rest) {
        // Example: _getMainMgr._getBillingMgr._initialize calls activity._getMainMgr(), then
        // _getBillingMgr() on its result, then _initialize on that.
        String[] names = chain.split("\\.");
        Object target = activity;
        // Every name before the last must be a public getter with no parameters, and a null result
        // stops the walk.
        for (int i = 0; i < names.length - 1 && target != null; i++) {
            Method getter = find(target, names[i], 0);
            if (getter == null) {
                System.out.println("no such method: " + names[i]);
                return null;
            }
            target = invoke(target, getter, new Object[0]);
        }
        if (target == null) {
            System.out.println("cannot call " + chain + ": null on the way");
            return null;
        }
        // The -1 limit keeps trailing empty arguments, so Subject|Text| gives three parts, the
        // last one empty.
        String[] parts = rest == null ? new String[0] : rest.split("\\|", -1);
        Method method = find(target, names[names.length - 1], parts.length);
        // When no method of the name has that many parameters, the whole argument text, pipes
        // included, goes to a one-parameter method of that name.
        if (method == null && parts.length > 1) {
            method = find(target, names[names.length - 1], 1);
            parts = new String[] {rest};
        }
        if (method == null) {
            System.out.println("no such method: " + names[names.length - 1] + " with " + parts.length + " argument(s)");
            return null;
        }
        Object[] values = new Object[parts.length];
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < parts.length; i++) {
            // Only boolean and String parameters are converted: a boolean must read exactly true
            // or false, and any other parameter gets the raw string.
            if (types[i] == boolean.class && !parts[i].matches("true|false")) {
                throw new IllegalArgumentException("not a boolean: " + parts[i]);
            }
            values[i] = types[i] == boolean.class ? (Object) Boolean.parseBoolean(parts[i]) : parts[i];
        }
        Object value = invoke(target, method, values);
        // A void method prints nothing; otherwise the value is printed after =>, and a null value
        // prints as null.
        return method.getReturnType() == void.class ? null : "=> " + value;
    }

    private static Method find(Object target, String name, int parameterCount) {
        // getMethods lists public methods, inherited ones included; among overloads with the same
        // parameter count, the first one listed is used.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                return method;
            }
        }
        return null;
    }

    private static Object invoke(Object target, Method method, Object[] values) {
        try {
            // Unwraps the method's own exception so the printed line names it; both kinds of
            // failure become unchecked and reach the loop in run.
            return method.invoke(target, values);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(method.getName() + " threw " + e.getCause(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void answerResult(String[] words) {
        if (waitingForResult == null) {
            System.out.println("no activity waits for a result");
            return;
        }
        // words[0] is the result code, for example -1 for RESULT_OK, and an optional second word
        // is the data URI.
        Intent data = words.length > 1 ? new Intent().setData(Uri.parse(words[1])) : null;
        Intent request = waitingForResult.intent;
        // Cleared before delivery, because the handler may start the next request, such as a crop,
        // which report then records.
        waitingForResult = null;
        int resultCode = Integer.parseInt(words[0]);
        // Writes the output file first, as the tests do.
        GameTestBase.writeOutputBeforeOk(request, resultCode);
        shadowOf(activity).receiveResult(request, resultCode, data);
    }

    private void grant() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            System.out.println("no permission was requested");
            return;
        }
        // Also grants in the shadow application, so permission checks made while the result is
        // handled pass.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // Every permission of the last request is answered as granted, under that request's own
        // code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void pickDate(LocalDate date) {
        // A dismissed dialog stays the latest one, so it must also still be showing.
        if (!(ShadowDialog.getLatestDialog() instanceof DatePickerDialog dialog) || !dialog.isShowing()) {
            System.out.println("no date dialog is open");
            return;
        }
        // LocalDate months start at 1, while the dialog's months start at 0.
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Runs the main looper until idle, prints the value if any, then each activity started. */
    private void report(String value) {
        shadowOf(Looper.getMainLooper()).idle();
        if (value != null) {
            System.out.println(value);
        }
        ShadowActivity shadow = shadowOf(activity);
        List<ShadowActivity.IntentForResult> forResults = new ArrayList<>();
        // Drains both queues; inserting at the front reverses the order in which the queues hand
        // intents out.
        for (ShadowActivity.IntentForResult r; (r = shadow.getNextStartedActivityForResult()) != null; ) {
            forResults.add(0, r);
        }
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
            started.add(0, intent);
        }
        for (Intent intent : started) {
            StringBuilder text = new StringBuilder("started: ").append(intent.toUri(0));
            for (ShadowActivity.IntentForResult r : forResults) {
                // Only starts made for a result carry a request code of 0 or more; filterEquals
                // ignores extras, and the last matching request becomes the one waiting.
                if (r.requestCode >= 0 && r.intent.filterEquals(intent)) {
                    text.append(" for result, request code ").append(r.requestCode);
                    waitingForResult = r;
                }
            }
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                // For a chooser, the wrapped intent is printed too, since that is the intent that
                // carries the content.
                text.append(", wrapping ").append(intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).toUri(0));
            }
            System.out.println(text);
        }
    }
}
