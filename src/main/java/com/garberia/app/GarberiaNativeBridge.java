package com.garberia.app;

/** The native jobs that the shop page reaches as window.GARBERIA; each hands on to MainActivity. */
public class GarberiaNativeBridge {
    private final MainActivity activity;

    public GarberiaNativeBridge(MainActivity activity) {
        this.activity = activity;
    }
}
