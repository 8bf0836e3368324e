package ru.dordevia.pdfreader.light;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
