package Contacts;

/**
 * Labels of an email address.
 */
final class EmailTypes
{
	public enum Types { Home, Work, Other }
}
