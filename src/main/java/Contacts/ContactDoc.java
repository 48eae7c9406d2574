package Contacts;

import Syncronization.Settings;

import Utils.SyncException;

import com.google.gdata.data.DateTime;

import java.util.Date;

/**
 * Contactdoc contains a list of contact fields to be individually 
 * compared between docs
 * 
 * This will aid in sync-ing values between documents.
 */
@SuppressWarnings("serial")
abstract class ContactDoc extends ContactBase
{
	public String displayName;
	
	public String sourceId;

	/** where is this document from; to be set
	 * at initialization
	 */
	public DotNet.DocType docType = DotNet.DocType.NotSet;
	
	boolean skipped = false;

	boolean readOnly = false;
	
	/**
	 * time of last update
	 */
	DateTime modified = new DateTime(0);
	
	Date modifiedDate = new Date(0);
	
	
	NameData nameData;


	public String note;
	
	EmailFields emailData;


	AddressFields addressData;


	PhoneFields phoneData;

	
	DateFields dateData;

	WebData webData;

	NameFields nameFields;

	
	public ContactDoc()
	{
		// do nothing
	}
	
	/**
	 * Empty field groups, before a document is read into them.
	 */
	protected final void newFields()
	{
		nameData = new NameData();
		nameFields = new NameFields(this);
		emailData = new EmailFields(this);
		phoneData = new PhoneFields(this);
		addressData = new AddressFields(this);
		dateData = new DateFields(this);
		webData = new WebData();
	}

	/**
	 * Marks the doc skipped only when skip-empty is on, every name is blank and there are no
	 * phones and no addresses; emails do not count. nameData, nameFields, phoneData and
	 * addressData must be set.
	 */
	protected final void markEmptyIfBlank(Settings settings)
	{
		if(settings.isSkipEmptyNameContacts() &&
				Helpers.isBlank(nameData.fullName) &&
				Helpers.isBlank(nameData.givenName) &&
				Helpers.isBlank(nameData.familyName) &&
				Helpers.isBlank(nameFields.givenName) &&
				phoneData.phones.isEmpty() &&
				addressData.addresses.isEmpty())
			skipped = true;
	}

	/**
	 * Within-object update. (if necessary; don't change changed-flags here)
	 * After this method is called, all comparison operations involving the object
	 * in question (this one) should be updated.
	 */
	public abstract boolean 
	update() throws SyncException;

	
	public abstract void save();
	

	/**
	 * Accept a visitor, passing it each field group in turn.
	 */
	protected void collectFields(DocVisitor vis)
	{
		// Groups are visited in this fixed order; webData goes to visitNotes.
		vis.visitNameData(nameData);
		vis.visitEmails(emailData);
		vis.visitAddresses(addressData);
		vis.visitPhones(phoneData);
		vis.visitDates(dateData);
		vis.visitNotes(webData);
		vis.visitNames(nameFields);
	}

	
	@Override
	public String toString()
	{
		// Example: "Ann", "Lee" with first email "a@x" gives "Ann Lee (a@x)". With no names it
		// gives just "a@x", and with nothing it gives "".
		String fullName = "";
		if(Helpers.isBlank(nameData.givenName) && Helpers.isBlank(nameData.familyName))
		{
			if(!Helpers.isBlank(nameData.fullName)) fullName = nameData.fullName;
		}
		else
		{
			fullName = (nameData.givenName + " " + nameData.familyName).trim();
		}
		if(emailData.emails.size() > 0)
		{
			if(Helpers.isBlank(fullName))
				fullName = emailData.emails.get(0).getValue();
			else
				fullName = fullName+" ("+emailData.emails.get(0).getValue()+")";
		}
		
		return fullName; 
	}

}
