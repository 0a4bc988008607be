package com.example.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in plugins (stubs/plugins/game, stubs/plugins/remote): the trace their
 * components leave as the host drives them, read by the host tests.
 */
public final class PluginLog {
    public static final List<String> events = new ArrayList<String>();
    public static Object last;

    public static void add(Object who, String event) {
        last = who;
        events.add(who.getClass().getSimpleName() + "." + event);
    }
}
