package Contacts;

/**
 * The names a contact is shown under: full, given and family name.
 */
class NameData
{
	public String fullName;

	public String givenName;

	public String familyName;
}
