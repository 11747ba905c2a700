package com.priralin.dailyconfesson.util;

/**
 * Server addresses and API paths. HOST_URL is a setting: the system property
 * "dailyconfesson.host_url", or the picture server on this machine.
 */
public class Constants {
    public static final String HOST_URL = System.getProperty("dailyconfesson.host_url", "http://localhost:8080/");
    public static final String PICS_URL = HOST_URL + "pics/";
    public static final String AVATARS_URL = HOST_URL + "avatars/";

    public static final String API_BLESSING_PICTURE = "api/blessing_picture";
    public static final String API_GET_COMMENTS_FOR_PIC = "api/comments_for_pic";
    public static final String API_GET_LIKE = "api/get_like";
    public static final String API_ADD_LIKE = "api/add_like";
    public static final String API_REMOVE_LIKE = "api/remove_like";
    public static final String API_GET_LIKED_PICS = "api/liked_pics";
    public static final String API_GET_LIKED_BY_USER_PICS = "api/liked_by_user_pics";
    public static final String API_GET_ARCHIVE_PICS = "api/archive_pics";
    public static final String API_REGISTER_USER = "api/register_user";
    public static final String API_LOGIN_USER = "api/login_user";
    public static final String API_GET_AVATAR = "api/get_avatar";

    // Wallpaper choices; the chosen index is SetImageAsWallpaperHelper's select value.
    public static final String[] options = {"Home screen", "Lock screen", "Both"};
}
