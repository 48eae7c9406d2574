/*
 * Format texts for the contacts sync's log and error reports, grouped by the class that uses them.
 * String.format fills the %s in order and throws MissingFormatArgumentException when a %s has no
 * argument, while extra arguments are ignored, so any change to a text's placeholders must keep
 * pace with the calls that format it.
 */
package Contacts;

/**
 * Log and error texts of the contacts sync; the %s are filled with String.format.
 */
final class Messages
{
	// ContactsEngine
	static final String SyncStarted = "Contacts synchronization started.";
	static final String DatabaseOpened = "Address book opened, server: \"%s\", path: \"%s\"";
	static final String GoogleContactsFound = "Google contacts found: %s";
	static final String GoogleContactsRemoved = "Google contacts removed: %s";
	static final String LotusContactsFound = "Notes contacts found: %s";
	static final String LotusContactsRemoved = "Notes contacts removed: %s";
	static final String UnknownFirstTimeMode = "Unknown first synchronization mode: %s";
	static final String FeedRetry = "Reading the Google contacts feed failed (attempt %s): %s";
	static final String FeedFailed = "Reading the Google contacts feed failed: %s";
	/**
	 * Two values, in order: the failure text, then a second one shown in parentheses.
	 */
	static final String SyncFailed = "Contacts synchronization failed: %s (%s)";
	static final String LotusContactsCount = "Notes contacts in the view: %s";
	/**
	 * Has no placeholder, so it can be used as it stands, without String.format.
	 */
	static final String ViewNotFound = "The \"People\" view was not found in the address book.";

	// DatabaseOpener
	static final String MANUAL_DB_ERROR = "Cannot open the address book on server \"%s\", path \"%s\": %s%s";
	static final String UNSUPPORTED_BOOK = "Unsupported address book type: %s";
	static final String DB_NOT_OPEN = "The address book could not be opened.";
	static final String PEOPLE_VIEW_ERROR = "The \"People\" view of the address book cannot be read.";
	static final String LOCAL_BOOK_OPEN_WARN = "Cannot open the local address book";
	static final String LOCAL_BOOK_SEARCH_WARN = "Cannot search the private address books: %s";
	/**
	 * Four values: the book kind, its name, then two texts joined with nothing between them, so
	 * any separator must come with the values.
	 */
	static final String LOCAL_BOOK_ERROR = "Cannot open the %s address book \"%s\": %s%s";
	static final String NO_DELETE_ACCESS = "No right to delete documents in the address book.";
	static final String NO_CREATE_ACCESS = "No right to create documents in the address book.";
	static final String ACCESS_LEVEL_TOO_LOW = "The access level to the address book is too low.";
	/**
	 * The name comes first, then the reason it could not be abbreviated.
	 */
	static final String ABBREVIATE_WARN = "Cannot abbreviate the name \"%s\": %s";

	// ContactSync
	static final String SKIP_DOC_EMAIL = "Skipped a contact with empty names: %s, id: %s, name: %s";
	static final String SKIP_DOC_NOT_SELECTED = "Contact %s (%s) is not in a selected category, skipped.";
	static final String UNKNOWN_DOC_TYPE = "Unknown document type of contact %s";
}
