package Contacts;

/**
 * The side that sends the written Google contacts to the feed (FeedSyncer).
 */
interface DocSource
{
}
