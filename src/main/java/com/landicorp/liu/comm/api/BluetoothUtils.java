/*
 * Calls Bluetooth device methods for pairing and RFCOMM by reflection, all through call. call
 * looks up a public method by its name and parameter types on the given class and invokes it on
 * device. A missing method throws NoSuchMethodException, and an exception raised inside the method
 * arrives wrapped in InvocationTargetException.
 */
package com.landicorp.liu.comm.api;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

/**
 * 用反射调用 BluetoothDevice 上旧版本SDK没有公开的方法：配对、设置配对密码、建立RFCOMM连接
 */
public class BluetoothUtils {

	private static Object call(Class<? extends BluetoothDevice> cls, BluetoothDevice device, String name,
			Class<?>[] types, Object... args)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// getMethod finds public methods, including inherited ones; the parameter types must match
		// exactly, and varargs box primitive arguments, which invoke unboxes.
		return cls.getMethod(name, types).invoke(device, args);
	}

	public static boolean createBond(Class<? extends BluetoothDevice> cls, BluetoothDevice device) throws Exception {
		// The Boolean result is unboxed, so the method must return a boolean.
		return (Boolean) call(cls, device, "createBond", new Class<?>[0]);
	}

	public static boolean setPin(Class<? extends BluetoothDevice> cls, BluetoothDevice device, String pin)
			throws Exception {
		// The pin is sent as its bytes in the platform charset.
		return (Boolean) call(cls, device, "setPin", new Class<?>[] { byte[].class }, pin.getBytes());
	}

	public static boolean setPasskey(Class<? extends BluetoothDevice> cls, BluetoothDevice device, String passkey)
			throws Exception {
		// passkey must be decimal digits; otherwise NumberFormatException is thrown before any
		// lookup.
		return (Boolean) call(cls, device, "setPasskey", new Class<?>[] { int.class }, Integer.parseInt(passkey));
	}

	public static boolean setPairingConfirmation(Class<? extends BluetoothDevice> cls, BluetoothDevice device,
			boolean confirm) throws Exception {
		return (Boolean) call(cls, device, "setPairingConfirmation", new Class<?>[] { boolean.class }, confirm);
	}

	/**
	 * 带外配对：设备方法不带参数，data 不传
	 */
	public static boolean setRemoteOutOfBandData(Class<? extends BluetoothDevice> cls, BluetoothDevice device,
			String data) throws Exception {
		// The lookup asks for a method with no parameters, so the data argument never reaches the
		// device.
		return (Boolean) call(cls, device, "setRemoteOutOfBandData", new Class<?>[0]);
	}

	/**
	 * 按服务UUID建立不加密的RFCOMM连接
	 */
	public static BluetoothSocket createSocket(Class<? extends BluetoothDevice> cls, BluetoothDevice device, UUID uuid)
			throws IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// The UUID is passed as the only argument; the result is cast to BluetoothSocket.
		return (BluetoothSocket) call(cls, device, "createInsecureRfcommSocketToServiceRecord",
				new Class<?>[] { UUID.class }, uuid);
	}

	/**
	 * 直接在RFCOMM通道 channel 上建立连接
	 */
	public static BluetoothSocket createSocket(Class<? extends BluetoothDevice> cls, BluetoothDevice device,
			int channel) throws IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// channel is boxed to Integer by varargs and matched against an int parameter.
		return (BluetoothSocket) call(cls, device, "createRfcommSocket", new Class<?>[] { int.class }, channel);
	}
}
