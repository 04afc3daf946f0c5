// Stand-in for the channel SDK's event receiver base (cn.gundam.sdk.shell): UCGameSdk calls its
// subclasses' @Subscribe methods.
package cn.gundam.sdk.shell.even;

public abstract class SDKEventReceiver {
}
