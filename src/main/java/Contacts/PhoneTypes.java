package Contacts;

/**
 * Labels of a phone number.
 */
final class PhoneTypes
{
	public enum Types { Home, Work, Mobile, HomeFax, WorkFax, Pager, Main, Other }
}
