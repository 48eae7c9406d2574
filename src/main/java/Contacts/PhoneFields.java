/*
 * Holds a contact's phone numbers as type-and-number pairs, plus a primary number.
 */
package Contacts;

import java.util.ArrayList;
import java.util.Map;

class PhoneFields extends ContactBase
{
	public String primaryPhone;
	
	public ArrayList<Map.Entry<PhoneTypes.Types, String>> phones = 
		new ArrayList<Map.Entry<PhoneTypes.Types, String>>();
	
	public PhoneFields(ContactDoc doc)
	{
	}
}
