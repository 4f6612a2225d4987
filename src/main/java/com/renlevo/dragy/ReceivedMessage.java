package com.renlevo.dragy;

import java.util.ArrayList;

// A transfer that arrived, as the page describes it to notifyArrival.
public final class ReceivedMessage {
    public String id;
    public String kind;
    public String title;
    public String body;
    public String text;
    public String url;
    public String code;
    public boolean risky;
    public ArrayList<String> paths;
}
