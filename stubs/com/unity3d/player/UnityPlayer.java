/*
 * Stand-in for the game engine's UnityPlayer, which only the engine's Android player holds. It
 * takes the messages that the plug-in sends back to the engine: each is printed as one line and
 * kept, in order, for the tests and the example to read.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** Every message sent so far, as "object.method(text)". */
    public static final List<String> messages = new ArrayList<>();

    /**
     * Unlike Unity's native call to the engine, this only prints and records the message.
     */
    public static void UnitySendMessage(String gameObject, String method, String text) {
        String message = gameObject + "." + method + "(" + text + ")";
        System.out.println("engine <- " + message);
        messages.add(message);
    }
}
