package com.qualeno.mylib.objects;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * API parametrelerini anahtar/değer çiftleri olarak tutar.
 */
public class Params {
	private StringBuilder mBuilder;
	private Map<String,String> mPairs;
	
	public Params(){
		mBuilder = new StringBuilder();
		mPairs = new HashMap<String,String>();
		
	}
	
	/**
	 * 
	 * @param pair eklenecek {@link NameValuePair}
	 */
	public void add(NameValuePair pair){
		// If a pair with the same name already exists, its value is replaced.
		mPairs.put(pair.getName(), pair.getValue());
	}
	
	/**
	 * 
	 * @param key Key ismi
	 * @param value Key değeri
	 */
	public void add(String key,String value){
		mPairs.put(key, value);
	}
	
	/**
	 * Çiftleri "&key=value&key=value" biçiminde içteki builder'a ekler.
	 * @return StringBuilder toString
	 */
	@Override
	public String toString() {
		// The output always starts with '&'; {a=1,b=2} gives "&a=1&b=2" or "&b=2&a=1".
		mBuilder.setLength(0);
		if(mBuilder.length() == 0){
			mBuilder.append("&");
		}
		boolean shouldAddEt = false;
		// HashMap order is unspecified, so the pairs may not appear in the order they were added.
		Set<String> theKeys = mPairs.keySet();
		for (String key : theKeys) {
			if(shouldAddEt){
				mBuilder.append("&");
			}
			String val =  mPairs.get(key);
			mBuilder.append(key);
			mBuilder.append("=");
			mBuilder.append(val);
			shouldAddEt = true;
		}
		 return mBuilder.toString();
	}
	/**
	 * 
	 * @return Kapsadığım Map i dönüyorum
	 */
	public Map<String,String> getPairs(){
		// Returns the live map, so changes made through it show up here.
		return mPairs;
	}
	
	/**
	 * 
	 * @param key bakmak istediğiniz key in ismi
	 * @return DOĞRU - eğer bu key varsa
	 */
	public boolean paramsHas(String key){
		return mPairs.containsKey(key);
	}
	
	/**
	 * 
	 * @param key değeri istenen key
	 * @return String key in değeri
	 */
	public String get(String key){
		return mPairs.get(key);
	}
}
