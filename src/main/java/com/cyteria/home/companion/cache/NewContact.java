package com.cyteria.home.companion.cache;

/**
 * Pairs a contact to be added with whether the contact is to be notified of it.
 */
public class NewContact {

    private Contact contact;
    private boolean notify;

    public NewContact(Contact contact, boolean notify) {
        this.contact = contact;
        this.notify = notify;
    }

    public Contact getContact() {
        return contact;
    }

    public boolean shouldNotify() {
        return notify;
    }
}
