/*
 * Holds a contact's email addresses as type-and-value pairs, plus a primary address.
 */
package Contacts;

import java.util.ArrayList;
import java.util.Map;

/**
 * Email fields all located in the same group 
 */
class EmailFields extends ContactBase
{
	public String primaryEmail;

	/**
	 * The first entry's value is what toString and the skip log show for the contact.
	 */
	public ArrayList<Map.Entry<EmailTypes.Types, String>> emails = 
		new ArrayList<Map.Entry<EmailTypes.Types, String>>();
	public ArrayList<Map.Entry<EmailTypes.Types, String>> secondaryEmails = 
		new ArrayList<Map.Entry<EmailTypes.Types, String>>();
			
	public EmailFields(ContactDoc doc)
	{
	}
}
