package Contacts;

/**
 * The side that holds the Notes address books (LotusSource).
 */
interface ContactsHolder
{
}
