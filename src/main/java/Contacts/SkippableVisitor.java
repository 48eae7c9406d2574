/*
 * Visitor base that adds an enabled flag, true by default.
 */
package Contacts;

public class SkippableVisitor extends DocVisitor {

	protected boolean enabled = true;
}
