/*
 * An ArrayList of ResultEntry values with its own type name.
 */
package com.cyteria.home.companion.presentation;

import java.util.ArrayList;

public class ResultList extends ArrayList<ResultEntry> {
}
