package com.my.hustlecastle;

/**
 * The launcher activity: all of its behaviour comes from AndroidCoreActivity.
 */
public class MainActivity extends AndroidCoreActivity {
}
