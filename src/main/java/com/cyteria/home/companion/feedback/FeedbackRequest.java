/*
 * Holds the four strings of a feedback message under the JSON keys email, name, subject and
 * comments; they are set once in the constructor and have no getters.
 */
package com.cyteria.home.companion.feedback;

import com.google.gson.annotations.SerializedName;

public class FeedbackRequest {


    @SerializedName("email")
    private String email;

    @SerializedName("name")
    private String name;

    @SerializedName("subject")
    private String subject;

    @SerializedName("comments")
    private String comments;

    public FeedbackRequest(String email, String name, String subject, String comments) {
        this.email = email;
        this.name = name;
        this.subject = subject;
        this.comments = comments;
    }
}
