package ru.beltevo.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.beltevo.app";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.1.4";
    public static final int VERSION_CODE = 5;
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    /** Адрес сервера по умолчанию; пользователь может задать свой. */
    public static final String SERVER = "https://server.example/app";
}
