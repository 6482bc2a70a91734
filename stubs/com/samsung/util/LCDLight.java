// Stand-in for Samsung's backlight API (com.samsung.util), which no registry serves:
// the emulator's screen has no backlight to switch.
package com.samsung.util;

public class LCDLight {
    public static void off() {
    }
}
