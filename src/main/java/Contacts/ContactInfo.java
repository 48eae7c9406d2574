/*
 * Wraps one Google ContactEntry as a ContactDoc, the Google side of a pair. load() spreads the
 * entry into the field groups: names, organisation, groups, emails, phones, addresses, notes,
 * websites and dates. save() rebuilds the entry from those groups and queues it on the FeedSyncer.
 * The constructor and update() both run load(). Google rel URIs map to local labels by position in
 * the three REL arrays, and group memberships pass through the FeedSyncer, as names on read and as
 * ids on write.
 */
package Contacts;

import Syncronization.Settings;

import Xml.Index.ContactIndex;

import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.TextContent;
import com.google.gdata.data.contacts.Birthday;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.Event;
import com.google.gdata.data.contacts.GroupMembershipInfo;
import com.google.gdata.data.contacts.Website;
import com.google.gdata.data.extensions.AdditionalName;
import com.google.gdata.data.extensions.Email;
import com.google.gdata.data.extensions.FamilyName;
import com.google.gdata.data.extensions.FullName;
import com.google.gdata.data.extensions.GivenName;
import com.google.gdata.data.extensions.Name;
import com.google.gdata.data.extensions.NamePrefix;
import com.google.gdata.data.extensions.NameSuffix;
import com.google.gdata.data.extensions.OrgName;
import com.google.gdata.data.extensions.OrgTitle;
import com.google.gdata.data.extensions.Organization;
import com.google.gdata.data.extensions.PhoneNumber;
import com.google.gdata.data.extensions.StructuredPostalAddress;
import com.google.gdata.data.extensions.When;

import java.util.AbstractMap;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;

import lotus.domino.Database;

/**
 * A Google contact entry, read into the field groups and written back from them; the Google side
 * of a pair. save() hands the entry to the FeedSyncer.
 */
@SuppressWarnings("serial")
final class ContactInfo extends ContactDoc
{
	/**
	 * Index i is the Google rel for PhoneTypes.Types value i, and both load() and save() use it. A
	 * rel that is not listed reads as Other, and on write the label's ordinal indexes this array.
	 */
	private static final String[] PHONE_RELS = { PhoneNumber.Rel.HOME, PhoneNumber.Rel.WORK, PhoneNumber.Rel.MOBILE,
		PhoneNumber.Rel.HOME_FAX, PhoneNumber.Rel.WORK_FAX, PhoneNumber.Rel.PAGER, PhoneNumber.Rel.MAIN, PhoneNumber.Rel.OTHER };
	/**
	 * Listed in the same order as EmailTypes.Types: Home, Work, Other.
	 */
	private static final String[] EMAIL_RELS = { Email.Rel.HOME, Email.Rel.WORK, Email.Rel.OTHER };
	/**
	 * Listed in the same order as DotNet.AddressType: Home, Work, Other.
	 */
	private static final String[] ADDRESS_RELS = { StructuredPostalAddress.Rel.HOME, StructuredPostalAddress.Rel.WORK, StructuredPostalAddress.Rel.OTHER };

	/**
	 * save() rewrites this entry in place, and the FeedSyncer later sends this same object.
	 */
	final ContactEntry entry;
	/**
	 * Holds the entry's id as of the last load, which is null for a new entry that has not been
	 * inserted yet.
	 */
	public String googleId;
	private final Settings settings;
	private final FeedSyncer feedSyncer;
	/** the Notes document a new entry is inserted for; set by copyToGoogle */
	NotesContact linked;

	/**
	 * Loads at once, so a fresh ContactEntry yields blank groups that ContactCopier and save() can
	 * then fill.
	 */
	public ContactInfo(ContactEntry entry, ContactIndex index, ContactMerger merger, FeedSyncer feedSyncer, Database database, Settings settings)
	{
		this.entry = entry;
		this.settings = settings;
		this.feedSyncer = feedSyncer;
		docType = DotNet.DocType.Google;
		load();
	}

	private void load()
	{
		googleId = sourceId = entry.getId();
		newFields();

		// A missing name becomes an empty Name, so every part reads as "" and never as null. Given
		// and family name go into both nameData and nameFields.
		Name name = entry.hasName() ? entry.getName() : new Name();
		nameData.fullName = name.hasFullName() ? name.getFullName().getValue() : "";
		nameData.givenName = nameFields.givenName = name.hasGivenName() ? name.getGivenName().getValue() : "";
		nameData.familyName = nameFields.familyName = name.hasFamilyName() ? name.getFamilyName().getValue() : "";
		nameFields.additionalName = name.hasAdditionalName() ? name.getAdditionalName().getValue() : "";
		nameFields.namePrefix = name.hasNamePrefix() ? name.getNamePrefix().getValue() : "";
		nameFields.nameSuffix = name.hasNameSuffix() ? name.getNameSuffix().getValue() : "";
		// Only the first organisation is read. Its name and title are always added under
		// CompanyName and JobTitle, blank when absent, and save() looks for these keys.
		Organization org = entry.getOrganizations().isEmpty() ? new Organization() : entry.getOrganizations().get(0);
		nameFields.otherNames.add(new AbstractMap.SimpleEntry<String, String>("CompanyName", org.hasOrgName() ? org.getOrgName().getValue() : ""));
		nameFields.otherNames.add(new AbstractMap.SimpleEntry<String, String>("JobTitle", org.hasOrgTitle() ? org.getOrgTitle().getValue() : ""));
		// a group is matched by its name: a system group's, or a user group's title
		for (GroupMembershipInfo group : entry.getGroupMembershipInfos())
			nameFields.customFields.put(feedSyncer.groupName(group.getHref()), group.getHref());
		displayName = nameData.fullName;

		for (Email email : entry.getEmailAddresses())
		{
			// type() turns the rel into an ordinal, giving Other for an unknown rel or a custom
			// label. A primary address is put at the front, so emails[0] is the primary.
			Map.Entry<EmailTypes.Types, String> e = new AbstractMap.SimpleEntry<EmailTypes.Types, String>(EmailTypes.Types.values()[type(EMAIL_RELS, email.getRel(), EmailTypes.Types.Other.ordinal())], email.getAddress());
			if (email.getPrimary()) emailData.emails.add(0, e); else emailData.emails.add(e);
		}
		if (!emailData.emails.isEmpty()) emailData.primaryEmail = emailData.emails.get(0).getValue();

		for (PhoneNumber phone : entry.getPhoneNumbers())
			phoneData.phones.add(new AbstractMap.SimpleEntry<PhoneTypes.Types, String>(PhoneTypes.Types.values()[type(PHONE_RELS, phone.getRel(), PhoneTypes.Types.Other.ordinal())], phone.getPhoneNumber()));
		// The first phone in the entry's order counts as primary.
		if (!phoneData.phones.isEmpty()) phoneData.primaryPhone = phoneData.phones.get(0).getValue();

		// The entry's own address objects are kept rather than copied, so save() setting their rel
		// changes these same objects.
		for (StructuredPostalAddress address : entry.getStructuredPostalAddresses())
			addressData.addresses.add(new AbstractMap.SimpleEntry<DotNet.AddressType, StructuredPostalAddress>(DotNet.AddressType.values()[type(ADDRESS_RELS, address.getRel(), DotNet.AddressType.Other.ordinal())], address));

		// Only plain-text content becomes notes; any other content reads as blank.
		webData.notes = entry.getContent() instanceof TextContent ? ((TextContent) entry.getContent()).getContent().getPlainText() : "";
		for (Website site : entry.getWebsites())
			webData.websites.add(site.getHref());
		// a birthday without a year ("--MM-DD") has no date to keep
		if (entry.hasBirthday() && !entry.getBirthday().getWhen().startsWith("--")) dateData.primaryDate = DateTime.parseDate(entry.getBirthday().getWhen());
		for (Event event : entry.getEvents())
			if (event.hasWhen()) dateData.dates.add(new AbstractMap.SimpleEntry<String, DateTime>(event.hasRel() ? event.getRel() : event.getLabel(), event.getWhen().getStartTime()));

		// Without an updated time, modified and modifiedDate keep their earlier values.
		// ContactWriter.syncPair compares modifiedDate with the index.
		if (entry.getUpdated() != null)
		{
			modified = entry.getUpdated();
			modifiedDate = new Date(modified.getValue());
		}
		markEmptyIfBlank(settings);
	}

	/**
	 * Returns the position of rel in rels, or other when it is absent. A null rel never matches,
	 * so it also gets other. For example, type(EMAIL_RELS, Email.Rel.WORK, 2) returns 1.
	 */
	private static int type(String[] rels, String rel, int other)
	{
		for (int i = 0; i < rels.length; i++)
			if (rels[i].equals(rel)) return i;
		return other;
	}

	@Override
	public boolean update()
	{
		load();
		// Always reports true once the fields are re-read.
		return true;
	}

	/**
	 * Writes the field groups into the entry and queues it: an insert when it has no id yet,
	 * otherwise an update.
	 */
	@Override
	public void save()
	{
		// The name is rebuilt from scratch, and blank parts stay unset instead of being written as
		// empty elements.
		Name name = new Name();
		if (!Helpers.isBlank(nameData.fullName)) name.setFullName(new FullName(nameData.fullName, null));
		if (!Helpers.isBlank(nameData.givenName)) name.setGivenName(new GivenName(nameData.givenName, null));
		if (!Helpers.isBlank(nameData.familyName)) name.setFamilyName(new FamilyName(nameData.familyName, null));
		if (!Helpers.isBlank(nameFields.additionalName)) name.setAdditionalName(new AdditionalName(nameFields.additionalName, null));
		if (!Helpers.isBlank(nameFields.namePrefix)) name.setNamePrefix(new NamePrefix(nameFields.namePrefix));
		if (!Helpers.isBlank(nameFields.nameSuffix)) name.setNameSuffix(new NameSuffix(nameFields.nameSuffix));
		entry.setName(name);

		// At most one organisation is written, labelled work, and only when it has a name or a
		// title.
		entry.getOrganizations().clear();
		Organization org = new Organization();
		for (Map.Entry<String, String> other : nameFields.otherNames)
		{
			if (Helpers.isBlank(other.getValue())) continue;
			if (other.getKey().equals("CompanyName")) org.setOrgName(new OrgName(other.getValue()));
			if (other.getKey().equals("JobTitle")) org.setOrgTitle(new OrgTitle(other.getValue()));
		}
		if (org.hasOrgName() || org.hasOrgTitle())
		{
			org.setRel(Organization.Rel.WORK);
			entry.addOrganization(org);
		}

		// Every list is cleared before it is written, so the entry mirrors the groups exactly.
		entry.getEmailAddresses().clear();
		for (Map.Entry<EmailTypes.Types, String> e : emailData.emails)
		{
			Email email = new Email();
			email.setAddress(e.getValue());
			email.setRel(EMAIL_RELS[e.getKey().ordinal()]);
			// The first address written becomes primary, which is emails[0], the one load() moved
			// to the front.
			email.setPrimary(entry.getEmailAddresses().isEmpty());
			entry.addEmailAddress(email);
		}

		entry.getPhoneNumbers().clear();
		for (Map.Entry<PhoneTypes.Types, String> p : phoneData.phones)
		{
			PhoneNumber phone = new PhoneNumber();
			phone.setPhoneNumber(p.getValue());
			phone.setRel(PHONE_RELS[p.getKey().ordinal()]);
			entry.addPhoneNumber(phone);
		}

		entry.getStructuredPostalAddresses().clear();
		for (Map.Entry<DotNet.AddressType, StructuredPostalAddress> a : addressData.addresses)
		{
			// This sets the rel on the shared address object itself, derived from the key's
			// ordinal.
			a.getValue().setRel(ADDRESS_RELS[a.getKey().ordinal()]);
			entry.addStructuredPostalAddress(a.getValue());
		}

		// Null notes are written as empty text.
		entry.setContent(new PlainTextConstruct(webData.notes == null ? "" : webData.notes));
		entry.getWebsites().clear();
		for (String site : webData.websites)
			entry.addWebsite(new Website(site, null, null, Website.Rel.HOME_PAGE));
		// A null primaryDate removes the birthday.
		entry.setBirthday(dateData.primaryDate == null ? null : new Birthday(dateData.primaryDate.toString()));
		entry.getEvents().clear();
		for (Map.Entry<String, DateTime> d : dateData.dates)
		{
			// Only the anniversary and other rels go back as a rel; every other key becomes the
			// event's label.
			boolean rel = Event.Rel.ANNIVERSARY.equals(d.getKey()) || Event.Rel.OTHER.equals(d.getKey());
			Event event = new Event(rel ? d.getKey() : null, rel ? null : d.getKey());
			event.setWhen(new When());
			event.getWhen().setStartTime(d.getValue());
			entry.addEvent(event);
		}

		// "Move to My Contacts": contacts from Notes join the system group 6; then the groups of the list, by name
		LinkedHashSet<String> groups = new LinkedHashSet<String>();
		// The LinkedHashSet keeps insertion order and drops a repeated id. groupId() may create a
		// missing user group on Google.
		if (settings.isMoveToMyContacts())
			groups.add(feedSyncer.myContactsGroup());
		for (String group : nameFields.customFields.keySet())
			groups.add(feedSyncer.groupId(group));
		entry.getGroupMembershipInfos().clear();
		for (String group : groups)
			entry.addGroupMembershipInfo(new GroupMembershipInfo(null, group));

		// An entry with no id was never inserted. The FeedSyncer sends it at flush, and for an
		// insert it links the result to the Notes document held in linked.
		if (entry.getId() == null)
			feedSyncer.insert(this);
		else
			feedSyncer.update(this);
	}
}
