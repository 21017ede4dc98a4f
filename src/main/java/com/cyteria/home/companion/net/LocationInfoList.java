/*
 * A concrete ArrayList of LocationInfo items, named as its own type.
 */
package com.cyteria.home.companion.net;

import java.util.ArrayList;

public class LocationInfoList extends ArrayList<LocationInfo>
{
}
