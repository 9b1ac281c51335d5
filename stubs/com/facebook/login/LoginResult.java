package com.facebook.login;

/**
 * Stand-in for the result of a Facebook log-in (see LoginManager).
 */
public class LoginResult {
}
