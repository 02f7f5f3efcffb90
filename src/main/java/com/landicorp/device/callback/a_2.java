package com.landicorp.device.callback;

/**
 * com.landicorp.b.a.a_2 的另一个名字：它的回调 q、aq 等在这里也可用
 */
public interface a_2 extends com.landicorp.b.a.a_2 {
}
