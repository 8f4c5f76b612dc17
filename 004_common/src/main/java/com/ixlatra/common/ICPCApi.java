package com.ixlatra.common;

/**
 * Marks the types (users, computers) that the central authority hands out and the clients show.
 */
public interface ICPCApi {
}
