package Contacts;

/**
 * Which side a contact document comes from, and the labels of a postal address.
 */
public final class DotNet
{
	public enum DocType { NotSet, Lotus, Google }

	public enum AddressType { Home, Work, Other }
}
