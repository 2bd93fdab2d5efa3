// Stand-in for the Unity engine's UnityPlayer: only the members this plug-in calls. The engine
// itself is not here; a message meant for a game object is printed as one line on standard output.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Unity instead calls methodName, with the message, on the named game object.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + methodName + ", " + message + ")");
    }
}
