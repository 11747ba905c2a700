/*
 * Local stand-in for the Google User Messaging Platform consent SDK (com.google.android.ump),
 * written from this app's own calls only. It shows no consent form and uses no network.
 */
package com.google.android.ump;

/** Plain error object handed to the consent failure and dismissal listeners. */
public class FormError {
}
