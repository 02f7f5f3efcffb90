/*
 * Saves one BluetoothCommParam as a single XML element and loads it back; read also serves other
 * XML streams. Both save and load report any failure as false instead of throwing.
 */
package com.landicorp.liu.comm.api;

import android.os.Build;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 把蓝牙连接参数存成XML文件，或从XML文件读回
 */
public class BluetoothParamStore {
	private BluetoothCommParam param;

	public BluetoothParamStore() {
	}

	public BluetoothParamStore(BluetoothCommParam param) {
		this.param = param;
	}

	public BluetoothCommParam getParam() {
		return param;
	}

	/**
	 * param must be set through the constructor, or the NullPointerException is caught and save
	 * returns false.
	 */
	public boolean save(String path) {
		try (OutputStream out = new FileOutputStream(path)) {
			// No model attribute is written, so read takes this element as the fallback entry; the
			// bytes use the platform charset.
			out.write(("<bluetooth rfCommMethod=\"" + param.XCP_getRfCommMethod() + "\" sleepTime=\""
					+ param.XCP_getSleepTime() + "\" needPair=\"" + param.XCP_getNeedPair() + "\"/>").getBytes());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean load(String path) {
		try (InputStream in = new FileInputStream(path)) {
			// param changes only after read returns, so a failed load keeps the earlier value.
			param = read(in, "bluetooth");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 读名为 tag 的项：model 与本机型号相同的项优先，否则用不写 model 的项
	 */
	static BluetoothCommParam read(InputStream in, String tag) throws Exception {
		NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName(tag);
		Element found = null;
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			String model = item.getAttribute("model");
			// A model match replaces any earlier choice, while an element without a model is taken
			// only if nothing is chosen yet; with two matches, the last one wins.
			if (model.equals(Build.MODEL) || (found == null && model.isEmpty())) {
				found = item;
			}
		}
		// With no usable element, found is null and a NullPointerException follows; a missing
		// attribute reads as "" and throws NumberFormatException.
		return new BluetoothCommParam(Short.parseShort(found.getAttribute("rfCommMethod")),
				Short.parseShort(found.getAttribute("sleepTime")), Short.parseShort(found.getAttribute("needPair")));
	}
}
