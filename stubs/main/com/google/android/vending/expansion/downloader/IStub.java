/*
 * Stand-in for IStub of Google Play's expansion-file downloader library (not served here); this
 * is not that library's code.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
