/*
 * Holds an api key and a raw list of name/integer-value pairs. Each addSetting call appends a new
 * _Setting, so a repeated name is kept as a separate entry, in insertion order.
 */
package base.hubble.meapi.device;

import java.util.ArrayList;

public class Setting {
	private String api_key;
	
	private ArrayList settings;
	
	class _Setting {
		private String name;
		private int value;
		public _Setting(String name, int value) {
			this.name = name;
			this.value = value;
		}
	}
	
	public Setting(String api_key) {
		this.api_key = api_key;
		settings = new ArrayList();
	}
	
	public void addSetting(String key, int value) {
		_Setting s = new _Setting(key, value);
		settings.add(s);
	}
}
