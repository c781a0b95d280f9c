/*
 * Column names for rows of badge data, including package, class and count.
 */
package com.jalbebex.samsung.badger;

interface BadgeColumns {
  String ID = "_id";
  String PACKAGE = "package";
  String CLASS = "class";
  String ICON = "icon";
  String BADGE_COUNT = "badgecount";
}
