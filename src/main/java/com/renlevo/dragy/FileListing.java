package com.renlevo.dragy;

import java.util.ArrayList;

/**
 * entries starts empty and is never replaced; status may stay null.
 */
public final class FileListing {
    public final ArrayList<Integer> entries = new ArrayList<>();
    public String status;
}
