/*
 * Receives decode outcomes: the decoded text on success, or onFailure with no detail.
 */
package com.dalrovo.tech.util;

public interface ScanCallback {
    void onSuccess(String result);
    void onFailure();
}
