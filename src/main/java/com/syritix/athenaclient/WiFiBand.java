/*
 * Lists Wi-Fi bands, with Unknown for a band not yet determined.
 */
package com.syritix.athenaclient;

public enum WiFiBand
{
    Unknown,
    Band_802_11_A,
    Band_802_11_B,
    Band_802_11_Y
}
