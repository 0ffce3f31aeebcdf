/*
 * Keeps listeners in a copy-on-write list, so emit's loop works on a snapshot while listeners are
 * added or removed. emit turns the payload to text at once, so later puts on the same builder do
 * not change the event, and then delivers it on the main thread.
 */
package com.privebex.sdk.core;

import com.privebex.sdk.PriveBexSdkListener;

import java.util.concurrent.CopyOnWriteArrayList;

/** Delivers events to the listeners on the main thread; a throwing listener is skipped. */
public final class EventDispatcher {

    private final CopyOnWriteArrayList<PriveBexSdkListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(PriveBexSdkListener listener) {
        // addIfAbsent ignores a listener that is already present, so each listener hears an event
        // once; null is dropped.
        if (listener != null) listeners.addIfAbsent(listener);
    }

    public void removeListener(PriveBexSdkListener listener) {
        listeners.remove(listener);
    }

    public void clear() {
        listeners.clear();
    }

    public void emit(final String name, Json.Obj payload) {
        final String json = payload.toString();
        MainThreadExecutor.post(new Runnable() {
            @Override public void run() {
                for (PriveBexSdkListener listener : listeners) {
                    try {
                        listener.onEvent(name, json);
                    } catch (RuntimeException e) {
                        SdkLogger.e("listener failed on " + name, e);
                    }
                }
            }
        });
    }
}
