package com.hp.mcps.runner;

public class ConfigItem {
	public static int HPX_INDEX = 2;
	public static int WIN_INDEX = 3;
	public static int LNX_INDEX = 4;
	
	boolean oneVal = false;
	private String[] info = null;
	
	/**
	 * A three-element array holds the name, the description, and one default used for every
	 * platform index. A row without a default at the asked index gives its HP-UX default.
	 */
	public ConfigItem( String[] infoIn ) {
		info = infoIn;
		if(info.length == 3)
			oneVal = true;
	}
	public String getDefault(int index) {
		if(oneVal || index >= info.length)//a single default value is stored at HPX_INDEX
			return info[HPX_INDEX];
		else
			return info[index];
	}
	public String getName() {
		return info[0];
	}
	public String getDesc() {
		return info[1];
	}
}
