// Stand-in for the channel SDK's exception (cn.gundam.sdk.shell): a call was made without an activity.
package cn.gundam.sdk.shell.exception;

public class AliLackActivityException extends Exception {
}
