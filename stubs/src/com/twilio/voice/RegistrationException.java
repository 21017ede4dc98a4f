// Stand-in for Twilio Voice's RegistrationException: a registration that was refused.
package com.twilio.voice;

public class RegistrationException extends Exception {
    public RegistrationException(String message) {
        super(message);
    }
}
