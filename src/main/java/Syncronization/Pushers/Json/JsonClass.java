/*
 * Empty marker interface implemented by the JSON request and response types, including their
 * nested types.
 */
package Syncronization.Pushers.Json;

public interface JsonClass {
}
