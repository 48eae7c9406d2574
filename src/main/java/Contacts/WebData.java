package Contacts;

import java.util.ArrayList;

/**
 * The free-text note and the web sites of a contact.
 */
class WebData
{
	public String notes;

	public ArrayList<String> websites = new ArrayList<String>();
}
