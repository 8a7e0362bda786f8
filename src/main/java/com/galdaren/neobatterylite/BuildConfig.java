package com.galdaren.neobatterylite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
