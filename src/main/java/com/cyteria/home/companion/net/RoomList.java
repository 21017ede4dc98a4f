/*
 * A concrete ArrayList of Room objects, named as its own type.
 */
package com.cyteria.home.companion.net;

import java.util.ArrayList;

public class RoomList extends ArrayList<Room>
{
}
