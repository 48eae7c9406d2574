/*
 * Holds a contact's name parts, extra name entries and a key-sorted map of custom fields.
 */
package Contacts;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Name fields, lastName/middleName/firstName...
 */
class NameFields extends ContactBase
{
	/**
	 * shouldSync matches keys against selected categories ignoring case and some values against
	 * system group ids; an empty map defers to isSyncNoCategory.
	 */
	public AbstractMap<String, String> customFields = new TreeMap<String, String>();
	
	public ArrayList<Map.Entry<String, String>> nameEntries = new ArrayList<Map.Entry<String,String>>();

	public String familyName;
	
	public String givenName;
	
	public String additionalName;
	
	public String namePrefix;
	
	public String nameSuffix;
	
	public ArrayList<Map.Entry<String, String>> otherNames = 
		new ArrayList<Map.Entry<String,String>>();
			
	public NameFields(ContactDoc doc)
	{
		
	}
	
}
