// Replacement for the Firebase Realtime Database (a server, not to be had here): the tree in memory
// has no error to report, so none is made.
package com.google.firebase.database;

public class DatabaseError {
}
