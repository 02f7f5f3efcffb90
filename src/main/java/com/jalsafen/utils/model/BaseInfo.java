/*
 * Abstract base giving subclasses two spare public string fields.
 */
package com.jalsafen.utils.model;

public abstract class BaseInfo { 
	public String reserve1; 
	public String reserve2; 
}
