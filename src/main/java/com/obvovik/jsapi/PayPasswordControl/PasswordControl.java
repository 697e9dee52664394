/*
 * Contract for a password entry control: read input, observe completion, reset.
 */
package com.obvovik.jsapi.PayPasswordControl;

/**
 * 密码框接口，提供一些重要的接口函数
 *
 */
public interface PasswordControl {
    String getPassword();
    void setPasswordCompletedListener(PayPasswordView.PasswordCompletedListener listener);
    void reset();
}
