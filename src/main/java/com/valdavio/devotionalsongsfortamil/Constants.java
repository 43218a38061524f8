/*
 * Process-wide mutable flags and fixed settings shared by the list screen, the purchase checks and
 * the song fetch worker.
 */
package com.valdavio.devotionalsongsfortamil;

public class Constants {
    public static boolean PLAY_ALL;
    public static boolean PURCHASED;
    public static String BASE_URL = "https://app.songs-label.example/songsjson/";
    public static final String JSON_LINK = "ABIAPP022.json";
    public static int CLICKS;
    public static int FULL_AD_CLICK = 2;
    public static int NATIVE_AD_COUNT = 4;
    public static final String SKU = "abiapp022premium";
}
