/*
 * Bodiless IOException subtype; the login sync catches it separately to show dialog 3.
 */
package com.obbefen.registration;

import java.io.IOException;

public class FunnyException extends IOException {
}
