package Contacts;

import java.io.Serializable;

/**
 * Common base of a contact document and of its field groups.
 */
@SuppressWarnings("serial")
abstract class ContactBase implements Serializable
{
}
