package com.bradera.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds at most max keys and evicts the oldest inserted key first; a max of zero or less means no
 * limit. Null keys are ignored.
 */
public class FIFOHashMap<K, V> extends HashMap<K, V> {

	protected int max = 0;

	protected ArrayList<K> listKeys = null;

	public FIFOHashMap(int max) {
		this.max = max;
		this.listKeys = new ArrayList<K>();
	}

	@Override
	public V put(K key, V value) {
		if (key == null) {
			return null;
		}

		// only new keys take a slot; updating an existing key keeps its position
		if (max > 0 && !containsKey(key)) {
			if (size() >= max) {
				super.remove(listKeys.remove(0));
			}

			listKeys.add(key);
		}

		return super.put(key, value);
	}

	@Override
	public V remove(Object key) {
		// a removed key gives up its slot
		listKeys.remove(key);
		return super.remove(key);
	}
}
