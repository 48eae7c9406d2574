package Contacts;

import java.util.ArrayList;
import java.util.Map;

/**
 * Adresses group.
 */
class AddressFields extends ContactBase
{
	
	/**
	 * An empty addresses list is one of the conditions for skipping a doc.
	 */
	public ArrayList<Map.Entry<DotNet.AddressType, OsDetector>> addresses =
		new ArrayList<Map.Entry<DotNet.AddressType, OsDetector>>();
	
	public AddressFields(ContactDoc doc)
	{
		
	}
}
