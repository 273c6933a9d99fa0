package com.prineto.player;

/** Build constants. **/
public final class BuildConfig
{
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.prineto.player.redesign";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "0.11-custom";
    public static final String PANEL_URL = "https://config-host.example/panel/config.php";
}
