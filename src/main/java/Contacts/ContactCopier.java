/*
 * Copies a contact's field groups onto another ContactDoc, one visit method per group.
 * ContactWriter drives it through the source's collectFields and then calls the target's save().
 * Lists and maps are rebuilt as new containers, so later changes to the target's lists leave the
 * source's alone, though the entries inside them are shared. Postal addresses are the exception
 * and get fresh objects.
 */
package Contacts;

import com.google.gdata.data.DateTime;
import com.google.gdata.data.extensions.StructuredPostalAddress;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Copies each field group it visits into the target document, replacing the target's values,
 * the categories (NameFields.customFields: the Google groups by name) with the rest.
 */
class ContactCopier extends DocVisitor
{
	/**
	 * This is the document written into. Each visit overwrites that group's fields rather than
	 * merging with what the target held.
	 */
	private final ContactDoc target;

	public ContactCopier(ContactDoc target)
	{
		this.target = target;
	}

	@Override
	public void visitNameData(NameData n)
	{
		target.nameData.fullName = n.fullName;
		target.nameData.givenName = n.givenName;
		target.nameData.familyName = n.familyName;
	}

	@Override
	public void visitEmails(EmailFields e)
	{
		target.emailData.primaryEmail = e.primaryEmail;
		target.emailData.emails = new ArrayList<Map.Entry<EmailTypes.Types, String>>(e.emails);
		target.emailData.secondaryEmails = new ArrayList<Map.Entry<EmailTypes.Types, String>>(e.secondaryEmails);
	}

	@Override
	public void visitAddresses(AddressFields e)
	{
		// The list is cleared first, so the target ends with exactly the source's addresses in the
		// same order. Each address gets a new StructuredPostalAddress because ContactInfo.save
		// sets the rel on the objects it holds, and shared objects would change the source too.
		// Only street, city, region, postcode and country are carried over; the label travels as
		// the entry's key.
		target.addressData.addresses.clear();
		for (Map.Entry<DotNet.AddressType, StructuredPostalAddress> a : e.addresses)
		{
			StructuredPostalAddress copy = new StructuredPostalAddress();
			copy.setStreet(a.getValue().getStreet());
			copy.setCity(a.getValue().getCity());
			copy.setRegion(a.getValue().getRegion());
			copy.setPostcode(a.getValue().getPostcode());
			copy.setCountry(a.getValue().getCountry());
			target.addressData.addresses.add(new AbstractMap.SimpleEntry<DotNet.AddressType, StructuredPostalAddress>(a.getKey(), copy));
		}
	}

	@Override
	public void visitPhones(PhoneFields e)
	{
		target.phoneData.primaryPhone = e.primaryPhone;
		target.phoneData.phones = new ArrayList<Map.Entry<PhoneTypes.Types, String>>(e.phones);
	}

	@Override
	public void visitDates(DateFields e)
	{
		target.dateData.primaryDate = e.primaryDate;
		target.dateData.dates = new ArrayList<Map.Entry<String, DateTime>>(e.dates);
	}

	@Override
	public void visitNotes(WebData e)
	{
		target.webData.notes = e.notes;
		target.webData.websites = new ArrayList<String>(e.websites);
	}

	@Override
	public void visitNames(NameFields e)
	{
		target.nameFields.familyName = e.familyName;
		target.nameFields.givenName = e.givenName;
		target.nameFields.additionalName = e.additionalName;
		target.nameFields.namePrefix = e.namePrefix;
		target.nameFields.nameSuffix = e.nameSuffix;
		target.nameFields.nameEntries = new ArrayList<Map.Entry<String, String>>(e.nameEntries);
		target.nameFields.otherNames = new ArrayList<Map.Entry<String, String>>(e.otherNames);
		// The categories become a sorted map keyed by group name. ContactInfo.save reads only the
		// keys and turns each into a group id.
		target.nameFields.customFields = new TreeMap<String, String>(e.customFields);
	}
}
