/*
 * Visitor base with empty methods; subclasses override only the groups they handle, and
 * collectFields calls visitNameData through visitNames in order.
 */
package Contacts;

public class DocVisitor {
	public void visit() {
	}

	public void visitNameData(NameData n) {
	}

	public void visitEmails(EmailFields e) {
	}

	public void visitAddresses(AddressFields e) {
	}

	public void visitPhones(PhoneFields e) {
	}

	public void visitDates(DateFields e) {
	}

	public void visitNotes(WebData e) {
	}

	public void visitNames(NameFields e) {
	}
}
