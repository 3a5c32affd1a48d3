// Stand-in for the Fast Android Networking library's request priority enum (the library is not
// served by Maven Central). Requests ignore it; OkHttp's dispatcher runs them in the order they
// are enqueued.
package com.androidnetworking.common;

/**
 * The library also has HIGH and IMMEDIATE.
 */
public enum Priority {
    LOW,
    MEDIUM
}
