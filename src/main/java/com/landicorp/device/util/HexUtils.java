package com.landicorp.device.util;

/**
 * HexUtil 的另一个名字
 */
public class HexUtils extends HexUtil {
}
