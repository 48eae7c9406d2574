/*
 * Holds a contact's postal addresses, each paired with its address type.
 */
package Contacts;

import com.google.gdata.data.extensions.StructuredPostalAddress;

import java.util.ArrayList;
import java.util.Map;

/**
 * Adresses group.
 */
class AddressFields extends ContactBase
{
	
	/**
	 * An empty list is one of the conditions for markEmptyIfBlank to skip the contact.
	 */
	public ArrayList<Map.Entry<DotNet.AddressType, StructuredPostalAddress>> addresses =
		new ArrayList<Map.Entry<DotNet.AddressType, StructuredPostalAddress>>();
	
	public AddressFields(ContactDoc doc)
	{
		
	}
}
