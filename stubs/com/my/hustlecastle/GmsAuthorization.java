package com.my.hustlecastle;

/**
 * Stand-in for the game's Play Games sign-in wrapper. Sign-in is not rebuilt: onCreate does nothing.
 */
public class GmsAuthorization {

    public static final GmsAuthorization instance = new GmsAuthorization();

    public void onCreate() {
    }
}
