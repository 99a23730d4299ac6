/*
 * Stand-in for Google Play licensing (LVL), which is not served: only the members the app calls.
 */
package com.google.android.vending.licensing;

public interface Obfuscator
{
}
