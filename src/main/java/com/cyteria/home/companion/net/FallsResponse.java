/*
 * Wraps the falls array of a JSON response; getFalls hands back the held list itself.
 */
package com.cyteria.home.companion.net;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FallsResponse {
    @SerializedName("falls")
    private ArrayList<FallEvent> falls;

    public List<FallEvent> getFalls() {
        return falls;
    }
}
