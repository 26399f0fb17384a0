/*
 * A class that declares no members and no behavior.
 */
package com.lanvarex.bondi;

public class BondiCallActivity {
}
