package com.soldevel.passport.xdsdk;

/** Told when the passport server answers 8899: a verify code must be entered. */
public interface IVerifyListener {
    void requestVerifyCode(boolean need);
}
