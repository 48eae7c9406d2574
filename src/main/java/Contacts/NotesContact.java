/*
 * Reads a Person document's items into the shared field groups and writes them back through the
 * same PHONES and ADDRESSES tables, matching groups by memberNames. save captures the old member
 * names before it rewrites FullName and InternetAddress, then lets saveGroups move the person
 * between Group documents and records the saved time in the index. link adds the Google id and URI
 * as per-account item values and an index record. Categories carry the groups unless the type is
 * Groups, and Group documents carry them unless it is Categories.
 */
package Contacts;

import Syncronization.Settings;

import Utils.LotusHelper;
import Utils.SyncException;

import Xml.Index.ContactIndex;

import com.google.gdata.data.DateTime;
import com.google.gdata.data.contacts.Event;
import com.google.gdata.data.extensions.City;
import com.google.gdata.data.extensions.Country;
import com.google.gdata.data.extensions.PostCode;
import com.google.gdata.data.extensions.Region;
import com.google.gdata.data.extensions.Street;
import com.google.gdata.data.extensions.StructuredPostalAddress;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;

/**
 * A Person document of the Notes address book, read into the field groups and written back from
 * them; the Notes side of a pair.
 */
@SuppressWarnings("serial")
final class NotesContact extends ContactDoc
{
	/**
	 * Pairs of item name and phone label used by both load and save; each label must be the exact
	 * name of a PhoneTypes.Types constant, or valueOf in load throws IllegalArgumentException.
	 */
	private static final String[][] PHONES = {
		{ "OfficePhoneNumber", "Work" }, { "PhoneNumber", "Home" }, { "CellPhoneNumber", "Mobile" },
		{ "OfficeFAXPhoneNumber", "WorkFax" }, { "HomeFAXPhoneNumber", "HomeFax" } };

	/**
	 * One row per address kind: the DotNet.AddressType constant name, then the street, city,
	 * state, zip and country items, read by position in both load and save.
	 */
	private static final String[][] ADDRESSES = {
		{ "Work", "OfficeStreetAddress", "OfficeCity", "OfficeState", "OfficeZIP", "OfficeCountry" },
		{ "Home", "StreetAddress", "City", "State", "Zip", "country" } };

	final Document doc;
	final String unid;
	final String replica;
	private final ContactIndex index;
	private final Settings settings;
	private final ContactsEngine engine;

	public NotesContact(Document doc, String replica, boolean isPAB, ContactIndex index, FeedSyncer feedSyncer,
			Settings settings, LotusSource lotusSource, ContactsEngine engine) throws NotesException
	{
		this.doc = doc;
		this.unid = doc.getUniversalID();
		this.replica = replica != null ? replica : lotusSource.contactsView.getKey().getReplicaID();
		this.index = index;
		this.settings = settings;
		this.engine = engine;
		docType = DotNet.DocType.Lotus;
		// documents of a book other than the synced one are only read
		readOnly = isPAB;
		load();
	}

	private void load() throws NotesException
	{
		sourceId = unid;
		newFields();

		// the last FullName value is the plain one; the first may be the hierarchical name
		Vector<?> fullNames = doc.getItemValue("FullName");
		// An empty FullName item gives an empty full name rather than an error.
		nameData.fullName = fullNames.isEmpty() ? "" : String.valueOf(fullNames.get(fullNames.size() - 1));
		nameData.givenName = nameFields.givenName = doc.getItemValueString("FirstName");
		nameData.familyName = nameFields.familyName = doc.getItemValueString("LastName");
		nameFields.additionalName = doc.getItemValueString("MiddleInitial");
		nameFields.namePrefix = doc.getItemValueString("Title");
		nameFields.nameSuffix = doc.getItemValueString("Suffix");
		nameFields.otherNames.add(entry("CompanyName", doc.getItemValueString("CompanyName")));
		nameFields.otherNames.add(entry("JobTitle", doc.getItemValueString("JobTitle")));
		// Categories become custom-field keys unless the type is Groups; only the keys matter, and
		// entries that are blank after trimming are skipped.
		if (settings.getContactsGroupType() != Settings.ContactsGroupType.Groups)
			for (Object categ : doc.getItemValue("Categories"))
				if (!Helpers.isEmpty(String.valueOf(categ).trim())) nameFields.customFields.put(String.valueOf(categ).trim(), "");
		// Groups: the Group documents that list the person among their Members
		if (settings.getContactsGroupType() != Settings.ContactsGroupType.Categories)
		{
			DocumentCollection groups = groups();
			Vector<Object> names = memberNames(doc);
			// A group counts when any of its Members values equals one of the person's member
			// names exactly, by equals, so the match is case-sensitive.
			for (Document group = groups.getLastDocument(); group != null; group = groups.getPrevDocument())
				if (!Collections.disjoint(group.getItemValue("Members"), names)) nameFields.customFields.put(group.getItemValueString("ListName"), "");
		}
		displayName = nameData.fullName;

		String mail = doc.getItemValueString("InternetAddress");
		// InternetAddress is read as the Work email and, because it is added first, becomes the
		// primary email when it is set.
		if (!Helpers.isBlank(mail)) emailData.emails.add(new AbstractMap.SimpleEntry<EmailTypes.Types, String>(EmailTypes.Types.Work, mail.trim()));
		if (engine.lotusHasEmail)
			for (int i = 1; i <= 3; i++)
			{
				String other = doc.getItemValueString("email_" + i);
				if (!Helpers.isBlank(other)) emailData.emails.add(new AbstractMap.SimpleEntry<EmailTypes.Types, String>(EmailTypes.Types.Other, other.trim()));
			}
		if (!emailData.emails.isEmpty()) emailData.primaryEmail = emailData.emails.get(0).getValue();

		for (String[] phone : PHONES)
		{
			String number = doc.getItemValueString(phone[0]);
			if (!Helpers.isBlank(number)) phoneData.phones.add(new AbstractMap.SimpleEntry<PhoneTypes.Types, String>(PhoneTypes.Types.valueOf(phone[1]), number.trim()));
		}
		if (!phoneData.phones.isEmpty()) phoneData.primaryPhone = phoneData.phones.get(0).getValue();

		for (String[] a : ADDRESSES)
		{
			String street = doc.getItemValueString(a[1]), city = doc.getItemValueString(a[2]), state = doc.getItemValueString(a[3]),
				zip = doc.getItemValueString(a[4]), country = doc.getItemValueString(a[5]);
			if (Helpers.isBlank(street + city + state + zip + country)) continue;
			StructuredPostalAddress address = new StructuredPostalAddress();
			if (!Helpers.isBlank(street)) address.setStreet(new Street(street));
			if (!Helpers.isBlank(city)) address.setCity(new City(city));
			if (!Helpers.isBlank(state)) address.setRegion(new Region(state));
			if (!Helpers.isBlank(zip)) address.setPostcode(new PostCode(zip));
			if (!Helpers.isBlank(country)) address.setCountry(new Country(null, country));
			addressData.addresses.add(new AbstractMap.SimpleEntry<DotNet.AddressType, StructuredPostalAddress>(DotNet.AddressType.valueOf(a[0]), address));
		}

		webData.notes = doc.getItemValueString("Comment");
		String site = doc.getItemValueString("WebSite");
		if (!Helpers.isBlank(site)) webData.websites.add(site.trim());
		// dateItem returns null for an item without a date, so Birthday may leave primaryDate null
		// and a missing Anniversary adds nothing.
		dateData.primaryDate = dateItem("Birthday");
		if (dateItem("Anniversary") != null) dateData.dates.add(new AbstractMap.SimpleEntry<String, DateTime>(Event.Rel.ANNIVERSARY, dateItem("Anniversary")));

		modifiedDate = doc.getLastModified().toJavaDate();
		modified = new DateTime(modifiedDate);
		markEmptyIfBlank(settings);
	}

	private static Map.Entry<String, String> entry(String key, String value)
	{
		return new AbstractMap.SimpleEntry<String, String>(key, value);
	}

	@Override
	public boolean update() throws SyncException
	{
		try
		{
			load();
			return true;
		}
		catch (NotesException e)
		{
			throw new SyncException(e.text, e);
		}
	}

	/**
	 * Writes the field groups into the document and saves it; the index keeps its new time.
	 */
	@Override
	public void save()
	{
		try
		{
			// Captured before FullName and InternetAddress are rewritten, so that saveGroups can
			// tell which listed names a rename drops.
			Vector<Object> former = memberNames(doc);
			doc.replaceItemValue("Form", "Person");
			doc.replaceItemValue("FirstName", text(nameData.givenName));
			doc.replaceItemValue("LastName", text(nameData.familyName));
			doc.replaceItemValue("MiddleInitial", text(nameFields.additionalName));
			doc.replaceItemValue("Title", text(nameFields.namePrefix));
			doc.replaceItemValue("Suffix", text(nameFields.nameSuffix));
			// A blank full name is rebuilt from the given and family names: a given name of Ann
			// with no family name gives Ann.
			String fullName = Helpers.isBlank(nameData.fullName) ? (text(nameData.givenName) + " " + text(nameData.familyName)).trim() : nameData.fullName;
			Vector<Object> fullNames = new Vector<Object>(doc.getItemValue("FullName"));
			// Only the last value is replaced, the one load reads; an earlier value such as a
			// hierarchical name stays, and an empty item gets the single name.
			if (fullNames.isEmpty()) fullNames.add(fullName); else fullNames.set(fullNames.size() - 1, fullName);
			doc.replaceItemValue("FullName", fullNames);
			for (Map.Entry<String, String> other : nameFields.otherNames)
				doc.replaceItemValue(other.getKey(), text(other.getValue()));
			if (settings.getContactsGroupType() != Settings.ContactsGroupType.Groups)
				doc.replaceItemValue("Categories", nameFields.customFields.isEmpty() ? "" : new Vector<String>(nameFields.customFields.keySet()));

			// Emails are written by position, not by type: the first goes to InternetAddress.
			doc.replaceItemValue("InternetAddress", emailData.emails.isEmpty() ? "" : emailData.emails.get(0).getValue());
			if (engine.lotusHasEmail)
				for (int i = 1; i <= 3; i++)
					doc.replaceItemValue("email_" + i, i < emailData.emails.size() ? emailData.emails.get(i).getValue() : "");
			if (settings.getContactsGroupType() != Settings.ContactsGroupType.Categories)
				saveGroups(former, memberNames(doc));

			for (String[] phone : PHONES)
			{
				String number = "";
				for (Map.Entry<PhoneTypes.Types, String> p : phoneData.phones)
					if (p.getKey().name().equals(phone[1]) && number.length() == 0) number = p.getValue();
				doc.replaceItemValue(phone[0], number);
			}

			for (String[] a : ADDRESSES)
			{
				StructuredPostalAddress address = new StructuredPostalAddress();
				for (Map.Entry<DotNet.AddressType, StructuredPostalAddress> e : addressData.addresses)
					if (e.getKey().name().equals(a[0])) { address = e.getValue(); break; }
				doc.replaceItemValue(a[1], address.hasStreet() ? address.getStreet().getValue() : "");
				doc.replaceItemValue(a[2], address.hasCity() ? address.getCity().getValue() : "");
				doc.replaceItemValue(a[3], address.hasRegion() ? address.getRegion().getValue() : "");
				doc.replaceItemValue(a[4], address.hasPostcode() ? address.getPostcode().getValue() : "");
				doc.replaceItemValue(a[5], address.hasCountry() ? address.getCountry().getValue() : "");
			}

			doc.replaceItemValue("Comment", text(webData.notes));
			doc.replaceItemValue("WebSite", webData.websites.isEmpty() ? "" : webData.websites.get(0));
			DateTime anniversary = null;
			for (Map.Entry<String, DateTime> d : dateData.dates)
				if (Event.Rel.ANNIVERSARY.equals(d.getKey())) anniversary = d.getValue();
			doc.replaceItemValue("Birthday", notesDate(dateData.primaryDate));
			doc.replaceItemValue("Anniversary", notesDate(anniversary));

			// The first argument forces the save even when the document was changed elsewhere
			// after it was read.
			doc.save(true, false);
			modifiedDate = doc.getLastModified().toJavaDate();
			modified = new DateTime(modifiedDate);
			// The time is read again after the save, so modified and the index hold the stored
			// time, not the one before the write.
			index.lotusModified.put(unid, modifiedDate);
		}
		catch (NotesException e)
		{
			throw new RuntimeException(e.text, e);
		}
	}

	/** the address book's Group documents */
	private DocumentCollection groups() throws NotesException
	{
		// A null cutoff and a limit of 0 return every Group document of the synced book.
		return engine.lotusSource.contactsView.getKey().search("Form=\"Group\"", null, 0);
	}

	/**
	 * The names a person is listed under in the Members of a group: the full names that are not
	 * blank, else the Internet address; none when that is blank too.
	 */
	static Vector<Object> memberNames(Document person) throws NotesException
	{
		Vector<Object> names = new Vector<Object>(person.getItemValue("FullName"));
		// Only exact empty strings are dropped, so a value of spaces stays; when FullName is all
		// empty, the Internet address alone is returned.
		names.removeAll(Collections.singleton(""));
		if (names.isEmpty() && !Helpers.isBlank(person.getItemValueString("InternetAddress"))) names.add(person.getItemValueString("InternetAddress"));
		return names;
	}

	/**
	 * Lists the person, by the last of its names, in the Members of the Group documents named in
	 * the list and in no other; a name of the list without a Group document gets one. The former
	 * names that a rename drops are taken out of every group.
	 */
	private void saveGroups(Vector<Object> former, Vector<Object> names) throws NotesException
	{
		// former keeps only the names no longer in use; with an unchanged name it becomes empty
		// and no group loses anyone.
		former.removeAll(names);
		// The sorted copy leaves customFields untouched, so missing groups are created in name
		// order; with no names nothing is listed, so lastElement never runs on an empty vector.
		TreeMap<String, String> missing = new TreeMap<String, String>(names.isEmpty() ? Collections.<String, String>emptyMap() : nameFields.customFields);
		DocumentCollection groups = groups();
		for (Document group = groups.getLastDocument(); group != null; group = groups.getPrevDocument())
		{
			Vector<Object> members = new Vector<Object>(group.getItemValue("Members"));
			// Taking the name out of missing marks its group as found; whatever remains afterwards
			// has no Group document.
			boolean listed = missing.remove(group.getItemValueString("ListName")) != null;
			// The group is left alone when no former name was taken out and its membership already
			// matches: listed and present, or unlisted and absent.
			if (!members.removeAll(former) && listed != Collections.disjoint(members, names)) continue;
			members.removeAll(names);
			// Any of the person's names is replaced by the last one, the plain full name by load's
			// rule.
			if (listed) members.add(names.lastElement());
			group.replaceItemValue("Members", members);
			group.save(true, false);
		}
		for (String name : missing.keySet())
		{
			// Missing groups are created in the synced book with the person as their only member.
			Document group = engine.lotusSource.contactsView.getKey().createDocument();
			group.replaceItemValue("Form", "Group");
			group.replaceItemValue("ListName", name);
			group.replaceItemValue("Members", names.lastElement());
			group.save(true, false);
		}
	}

	/**
	 * Links the document to its Google contact: the GoogleContact* items (one value per account,
	 * "<imapUser> - <value>") and the index record. The document is saved.
	 */
	void link(String googleId, String selfUri, Date googleUpdated, String resolvedName) throws NotesException
	{
		doc.replaceItemValue("GoogleContactUnid", unid);
		setPrefixedItem("GoogleContactId", googleId);
		setPrefixedItem("GoogleContactUri", selfUri);
		doc.save(true, false);
		modifiedDate = doc.getLastModified().toJavaDate();
		String fullName = doc.getItemValueString("FullName");
		// The index record follows the save, so lotusModified holds the time that the link itself
		// produced.
		index.addRecord(googleId, unid, selfUri, fullName, replica, resolvedName);
		index.googleModified.put(googleId, googleUpdated);
		index.lotusModified.put(unid, modifiedDate);
	}

	private void setPrefixedItem(String item, String value) throws NotesException
	{
		// Each account owns one value, marked by its IMAP user and " - ": for user u, the values u
		// - 1 and v - 2 with new value 3 become v - 2 and u - 3.
		String prefix = settings.getImapUser() + " - ";
		Vector<String> values = new Vector<String>();
		for (Object old : doc.getItemValue(item))
			if (!String.valueOf(old).startsWith(prefix)) values.add(String.valueOf(old));
		values.add(prefix + value);
		doc.replaceItemValue(item, values);
	}

	/** the day a Notes date item holds, as a date-only value; null when it holds none */
	private DateTime dateItem(String item) throws NotesException
	{
		Vector<?> v = doc.getItemValue(item);
		// Only the first value counts, and only when it is a Notes date; %tF renders its day as
		// yyyy-MM-dd in the JVM time zone, which parseDate turns into a date-only value.
		return v.isEmpty() || !(v.get(0) instanceof lotus.domino.DateTime) ? null : DateTime.parseDate(String.format("%tF", ((lotus.domino.DateTime) v.get(0)).toJavaDate()));
	}

	/** a Notes date for the day of the value, "" for none */
	private Object notesDate(DateTime date) throws NotesException
	{
		// The first ten characters of the value are its yyyy-MM-dd day, which
		// java.sql.Date.valueOf reads as local midnight; "" clears the item.
		return date == null ? "" : LotusHelper.openSession(null, null).createDateTime(new Date(java.sql.Date.valueOf(date.toString().substring(0, 10)).getTime()));
	}

	private static String text(String s)
	{
		return s == null ? "" : s;
	}
}
