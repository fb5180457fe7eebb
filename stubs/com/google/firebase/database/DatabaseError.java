// Stand-in for Firebase Realtime Database's DatabaseError. The in-memory tree never cancels a read,
// so nothing makes one; it is here for the listeners' onCancelled.
package com.google.firebase.database;

public class DatabaseError {
}
