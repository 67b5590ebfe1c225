package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Unity engine's player, which can't be had here. It holds the running activity
 * and keeps each message sent to Unity's C# side in {@link #messages}, as
 * "gameObject method message", where the example and the tests read what Unity would receive.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    /** What Unity received, oldest first; a message sent again straight after itself is kept once. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    public UnityPlayer(Activity activity) {
        currentActivity = activity;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String received = gameObject + " " + method + " " + message;
        synchronized (messages) {
            if (messages.isEmpty() || !messages.get(messages.size() - 1).equals(received)) messages.add(received);
        }
    }

    /** Unity's player would shut its engine down; this stand-in runs none, so it lets go of the activity. */
    public void quit() {
        currentActivity = null;
    }
}
