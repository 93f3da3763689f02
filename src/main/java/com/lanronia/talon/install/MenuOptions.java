/*
 * Four constants naming menu choices; the enum holds no other state.
 */
package com.lanronia.talon.install;

enum MenuOptions {
	NEW_PROGRAM_GROUP, EXISTING_PROGRAM_GROUP, OTHER_FOLDER, DO_NOT_CREATE;
}
