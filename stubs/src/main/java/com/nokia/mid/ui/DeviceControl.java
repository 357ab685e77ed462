/*
 * Stands in for the Nokia UI API's DeviceControl, which a Nokia phone provides. Only what the
 * Nokia edition calls is here.
 */
package com.nokia.mid.ui;

/**
 * The device backlight. The host has none, so setting it does nothing.
 */
public class DeviceControl
{
	public static void setLights(int num, int level)
	{
	}
}
