package net.midevio.sessions.app.recover;

/**
 * Three outcomes only: OK, RETRY and FAILED, with ordinals 0 to 2.
 */
public enum FetchVerdict { OK, RETRY, FAILED }
