/*
 * Holds a contact's dates: one primary value and a list of labelled dates.
 */
package Contacts;

import com.google.gdata.data.DateTime;

import java.util.ArrayList;
import java.util.Map;

class DateFields extends ContactBase
{
	public DateTime primaryDate;
	
	public ArrayList<Map.Entry<String, DateTime>> dates =
			new ArrayList<Map.Entry<String, DateTime>>();
	
	public DateFields(ContactDoc doc)
	{
	}
}
