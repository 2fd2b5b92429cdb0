package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import java.util.Map;
import java.util.Set;

public final class b implements Runnable {
    public final int k;
    public final Object m;
    public final Object l;

    public b(Object first, int kind, Object second) {
        this.k = kind;
        this.m = first;
        this.l = second;
    }

    private final void a() {
        LazySet lazySet = (LazySet) this.m;
        Provider provider = (Provider) this.l;
        Object obj = provider;
        synchronized (lazySet) {
            Set set;
            // While b is still null the set is not yet materialised, so the provider itself is
            // queued; once b exists the value is resolved immediately.
            if (lazySet.b == null) {
                set = lazySet.a;
            } else {
                set = lazySet.b;
                obj = provider.get();
            }
            set.add(obj);
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 0 installs a provider into an OptionalProvider, kind 1 adds to a LazySet, and any
        // other kind delivers an event to a handler.
        switch (this.k) {
            case 0:
                OptionalProvider optionalProvider = (OptionalProvider) this.m;
                Provider provider = (Provider) this.l;
                // This check runs outside the lock, so two racing calls can both pass it before
                // either one sets b.
                if (optionalProvider.b != OptionalProvider.d) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                Deferred.DeferredHandler deferredHandler;
                synchronized (optionalProvider) {
                    deferredHandler = optionalProvider.a;
                    optionalProvider.a = null;
                    optionalProvider.b = provider;
                }
                // The handler is read and cleared under the lock, and this throws if it was
                // already null.
                deferredHandler.getClass();
                return;
            case 1:
                a();
                return;
            default:
                Map.Entry entry = (Map.Entry) this.m;
                Event event = (Event) this.l;
                EventHandler eventHandler = (EventHandler) entry.getKey();
                eventHandler.a(event);
                return;
        }
    }
}
