/*
 * Callback base class; result receives a status string and does nothing unless a subclass
 * overrides it.
 */
package com.velrenex.plugin.hotpush;

// 结果回调
public abstract class CallbackResult {

    public void result(String result){}
}
