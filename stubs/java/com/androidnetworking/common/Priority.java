// Stand-in for the Fast Android Networking library's request priority enum (the library is not
// served by Maven Central). Priorities are recorded on the request only; OkHttp's dispatcher runs
// requests in the order they are enqueued.
package com.androidnetworking.common;

public enum Priority {
    LOW,
    MEDIUM,
    HIGH,
    IMMEDIATE
}
