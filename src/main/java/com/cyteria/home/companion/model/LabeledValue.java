/*
 * Serializable pair of a text label and an integer count, set only in the constructor and exposed
 * by no accessor.
 */
package com.cyteria.home.companion.model;

import java.io.Serializable;

public class LabeledValue implements Serializable {

    private String label;
    private int count;

    public LabeledValue(String label, int count) {
        this.label = label;
        this.count = count;
    }
}
