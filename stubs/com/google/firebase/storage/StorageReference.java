// Replacement for Firebase Storage (a server, not to be had here): a file's download url is its
// file: url; a missing file fails the task.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {
    private final File m_file;

    StorageReference(File file) {
        m_file = file;
    }

    public Task<Uri> getDownloadUrl() {
        Task<Uri> task = new Task<>();
        if (m_file.isFile()) task.setResult(Uri.fromFile(m_file)); else task.setException(new FileNotFoundException("Object does not exist at location: " + m_file));
        return task;
    }
}
