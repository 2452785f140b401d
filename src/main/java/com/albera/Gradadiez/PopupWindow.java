/*
 * Declares an empty public class with no declared members.
 */
package com.albera.Gradadiez;

public class PopupWindow {


}
