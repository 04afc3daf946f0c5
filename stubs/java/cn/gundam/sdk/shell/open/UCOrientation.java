// Stand-in for the channel SDK's screen orientation (cn.gundam.sdk.shell).
package cn.gundam.sdk.shell.open;

public enum UCOrientation {
    PORTRAIT, LANDSCAPE
}
