package com.soldevel.passport.xdsdk;

/** Told when the passport server answers 32203: the service is stopped, with the server's message. */
public interface ILoginEventListener {
    void stopService(String msg);
}
