// Stand-in for Twilio Voice's LogLevel: how much the Voice stand-in logs.
package com.twilio.voice;

public enum LogLevel {
    DEBUG
}
