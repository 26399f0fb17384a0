/*
 * Stand-in for Firebase Storage's StorageReference: a path in the stand-in bucket. putFile copies
 * the content behind a Uri to that path's file (on the main looper, the way the upload's result
 * arrives); getDownloadUrl answers with that file's file:// Uri, or fails when nothing is stored.
 */
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) continue;
            if (segment.equals(".") || segment.equals("..")) {
                throw new IllegalArgumentException("Invalid storage path: " + pathString);
            }
            if (joined.length() > 0) joined.append('/');
            joined.append(segment);
        }
        return new StorageReference(storage, joined.toString());
    }

    public UploadTask putFile(Uri uri) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                copy(uri);
                source.setResult(new UploadTask.TaskSnapshot());
            } catch (IOException | RuntimeException e) {
                source.setException(e);
            }
        });
        return new UploadTask(source.getTask());
    }

    /**
     * The returned task is already complete when it is returned, unlike Firebase, which asks the
     * storage server for the URL asynchronously.
     */
    public Task<Uri> getDownloadUrl() {
        File file = file();
        if (path.isEmpty() || !file.isFile()) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        }
        return Tasks.forResult(Uri.fromFile(file));
    }

    private File file() {
        return new File(storage.getRoot(), path);
    }

    private void copy(Uri uri) throws IOException {
        if (path.isEmpty()) throw new IOException("Cannot upload to the root reference");
        File target = file();
        File temp = new File(target.getPath() + ".part");
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create " + parent);
        try (InputStream in = storage.getContext().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(temp)) {
            if (in == null) throw new FileNotFoundException("Cannot open " + uri);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("Cannot store " + path);
        }
    }
}
