package com.getcapacitor;

import java.util.ArrayList;

/**
 * The photo sync batch being sent, saved between runs: b holds its items, c the server's transfer
 * id once created, d the base64 batch key, e the computer's id and f the folder name.
 */
public final class d_2 {
    public final ArrayList b = new ArrayList<>();
    public String c;
    public String d;
    public String e;
    public String f;
}
