/*
 * A concrete ArrayList of Contact entries, named as its own type.
 */
package com.cyteria.home.companion.net;

import com.cyteria.home.companion.cache.Contact;

import java.util.ArrayList;

public class ContactList extends ArrayList<Contact> {
}
