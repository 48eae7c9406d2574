package Contacts;

/**
 * Keeps the link of a Notes contact in the Google contact it is copied to.
 */
interface ContactCache
{
	void copyToGoogle(NotesContact lotusDoc, ContactInfo googleDoc);
}
