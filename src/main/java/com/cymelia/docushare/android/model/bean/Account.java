/*
 * Mutable bean holding one server account's connection details, credentials and display colour;
 * SessionHelper builds the session URL and user name from its fields.
 */
package com.cymelia.docushare.android.model.bean;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class Account {

	public String id;

	public String description;
	public String domain;
	public String serverAddress, port;
	public boolean https;
	public String serviceDocument;
	public String username, password;
	public String accountColor;

	@Override
	public String toString() {
		// Only the description is returned, so the credentials never appear in the text form.
		return description;
	}
	
	// picks one of the predefined account colors at random
		public static String getRandomAccountColor() {
			 Map<String, String> colorsCollection = new HashMap<String, String>(); 
			 colorsCollection.put("ORANGE", "#FF7B00");
			 colorsCollection.put("GREEN", "#41BD01");
			 colorsCollection.put("PURPLE", "#B200FB");
			 colorsCollection.put("YELLOW", "#F1D109");
			 colorsCollection.put("BLUE", "#218ACE");
			 
			 Random generator = new Random(); 
			 // The values come out in hash order, which does not matter because the index is
			 // uniform; the result is a hex colour string such as #41BD01.
			 Object[] values = colorsCollection.values().toArray();
			 return values[generator.nextInt(values.length)].toString();
		}
}
